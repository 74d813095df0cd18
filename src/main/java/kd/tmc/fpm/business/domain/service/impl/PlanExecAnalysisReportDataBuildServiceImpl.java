package kd.tmc.fpm.business.domain.service.impl;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;

/**
 * 计划执行分析表：按表头选择的分析模板构建报表，从编制数据取计划、占用及实占金额，
 * 动态计算指标值由外层的指标值填充处理完成。
 */
public class PlanExecAnalysisReportDataBuildServiceImpl extends MultiAnalysisReportDataBuildServiceImpl {

    public PlanExecAnalysisReportDataBuildServiceImpl(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
    }

    /**
     * Execution amounts are read from the report data itself, where they are kept up to date by
     * every control request.
     */
    @Override
    AnalysisReportDataService getAnalysisReportDataService() {
        return addDimensionMemberRules(new ReportSearchRelationAnalysisReportDataService(system, analysisReport, queryAllDimensionIds)
                .dynamicCalculate());
    }
}
