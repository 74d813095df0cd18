/*
 * Adapts the inherited formula processing to plan change reports. The constructor resolves the
 * adjustment data type dimension and its adjust amount member. filterAdjustMember uses both to
 * tell whether a cell's dimension info points at that member. The remaining overrides fill
 * period-start cells from period-end values and reset subtotals, but only for plan change reports.
 * They also limit processing to a summary reset unless the report is a staged planning change.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * <p> 报表生成公式处理逻辑
 */
public class PlanChangeFormulaProcessV3Action extends FormulaProcessV3Action {

    private final static Log logger = LogFactory.getLog(PlanChangeFormulaProcessV3Action.class);

    /**
     * The system's adjustment data type dimension; its id is looked up in each cell's dimension id
     * list.
     */
    protected Dimension adjDim;
    private DimMember adjustMember;

    public PlanChangeFormulaProcessV3Action(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource) {
        super(fundPlanSystem, reportDataSource);
        adjDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        List<DimMember> adjDimAllDimMemberList = adjDim.getAllDimMemberList();
        // Every member is checked, so with several matching numbers the last one wins; without a
        // match, adjustMember stays null.
        for (DimMember dimMember : adjDimAllDimMemberList) {
            if (dimMember.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue())) {
                adjustMember = dimMember;
            }
        }
    }

    /**
     * 执行填充报表操作，支持子类扩展
     */
    @Override
    protected void handleBeginEndDataCell(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList,
                                          CalcValColQueryIndex queryIndex, Map<Long, AccountMember> periodEndMap) {
        // Reports of any other type leave period-start and summary cells unchanged here.
        if (!(this.report instanceof PlanChangeReport)) {
            return;
        }
        // 每个科目维度值对应的维度 + 科目期末成员
        Map<Integer, ReportCalcVal> subjectDimRowMap = getAllPeriodEndSubjectRowDimInfo(reportCalcModel, periodEndMap);
        // Summary cells are reset only after the period-start cells have been filled from
        // period-end values through subjectDimRowMap.
        doProcessSetPeriodStartByPeriodEndValue(reportCalcModel, queryIndex, periodEndMap, subjectDimRowMap);
        // 重置小计单元格
        resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodEndMap, queryIndex);
    }

    @Override
    protected boolean onlyNeedResetSummaryCell() {
        // Returns false only when the template is used for planning, the report is a plan change
        // report, and its record bill status is STAGE; any other combination returns true.
        if (report.getTemplate().getTemplateUse() != TemplateUseType.PLANING) {
            return true;
        }
        if (!(this.report instanceof PlanChangeReport)) {
            return true;
        }
        return ((PlanChangeReport) this.report).getRecordBillStatus() != BillStatus.STAGE;
    }

    @Override
    protected boolean filterNotActAmtMetricAndResetForReference(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        // Always false for plan change reports, whatever the cell.
        return false;
    }

    @Override
    protected boolean filterAdjustMember(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        // memberIdList is read at the same position as the adjustment dimension id, so the two
        // lists must run in parallel.
        int index = dimensionIdList.indexOf(adjDim.getId());
        // 报表模板上不存在调整维度
        if (index == -1) {
            return true;
        }
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        Object memberId = memberIdList.get(index);
        // Returns false only for cells whose adjustment member is the adjust amount member; any
        // other adjustment member gives true.
        return !Objects.equals(memberId, adjustMember.getId());
    }
}
