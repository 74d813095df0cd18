/*
 * Static factory methods that assemble index-tree strategies, mostly by wrapping a base strategy
 * in decorators. For report data and complete-subject strategies, the base is wrapped in
 * DetailPeriodStrategy when the report period type has a detail period type. That result is then
 * wrapped in ReferencePeriodStrategy when the source is a Report with a reference period member.
 * The analysis strategy gets the same optional detail wrapper, then MultiAnalysisOrgScopeStrategy
 * when the analysis report type is multi. The aggregate, member-scope and internal-offset
 * strategies are created directly without wrappers.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class IndexTreeGenerateStrategyFactory {

    public static IndexTreeGenerateStrategy createReportDataStrategy(final ReportDataSource reportDataSource,
                                                                     final FundPlanSystem system) {
        // Each wrapper receives the strategy built so far, so ReferencePeriodStrategy, when
        // applied, is the outermost layer around DetailPeriodStrategy and the base.
        IndexTreeGenerateStrategy strategy = new ReportDataIndexTreeStrategy(reportDataSource, system);
        if (reportDataSource.getReportPeriodType().getDetailPeriodType() != null) {
            strategy = new DetailPeriodStrategy(reportDataSource, system, strategy);
        }
        // Only Report carries a reference period member, so other ReportDataSource types never get
        // this wrapper.
        if (reportDataSource instanceof Report) {
            Report report = (Report) reportDataSource;
            if (report.getReferencePeriodMember() != null) {
                strategy = new ReferencePeriodStrategy(report, strategy);
            }
        }
        return strategy;
    }

    public static IndexTreeGenerateStrategy createAggregateStrategy(final List<DimensionInfo> dimensionInfos) {
        return new AggregateIndexTreeGenerateStrategy(dimensionInfos);
    }

    public static IndexTreeGenerateStrategy createDimensionMemberScopeStrategy(final List<TemplateDim> dimMemberScope,final FundPlanSystem system) {
        return new DimensionMemberScopeIndexTreeStrategy(dimMemberScope ,system);
    }

    public static IndexTreeGenerateStrategy createCompleteSubjectStrategy(final ReportDataSource reportDataSource,
                                                                     final FundPlanSystem system) {
        // Same wrapping order as createReportDataStrategy; only the base strategy differs.
        IndexTreeGenerateStrategy strategy = new CompleteSubjectIndexTreeStrategy(reportDataSource, system);
        if (reportDataSource.getReportPeriodType().getDetailPeriodType() != null) {
            strategy = new DetailPeriodStrategy(reportDataSource, system, strategy);
        }
        if (reportDataSource instanceof Report) {
            Report report = (Report) reportDataSource;
            if (report.getReferencePeriodMember() != null) {
                strategy = new ReferencePeriodStrategy(report, strategy);
            }
        }
        return strategy;
    }

    public static IndexTreeGenerateStrategy createInternalOffsetIndexTreeStrategy(final FundPlanSystem fundPlanSystem){
        return new InternalOffsetIndexTreeStrategy(fundPlanSystem);
    }
    public static IndexTreeGenerateStrategy getAnalysisReportDataStrategy(final ReportDataSource reportDataSource,
                                                                          final FundPlanSystem system) {
        // The AnalysisIndexTreeStrategy constructor casts the source to AnalysisReport.
        IndexTreeGenerateStrategy analysisIndexTreeStrategy = new AnalysisIndexTreeStrategy(reportDataSource, system);
        if (reportDataSource.getReportPeriodType().getDetailPeriodType() != null) {
            analysisIndexTreeStrategy = new DetailPeriodStrategy(reportDataSource, system, analysisIndexTreeStrategy);
        }
        if (!(reportDataSource instanceof AnalysisReport)) {
            return analysisIndexTreeStrategy;
        }

        AnalysisReport analysisReport = (AnalysisReport) reportDataSource;
        // The org-scope strategy wraps the analysis strategy together with any detail-period
        // layer, and is returned as the outermost strategy.
        if(analysisReport.getAnalysisReportType().isMulti()){
            return new MultiAnalysisOrgScopeStrategy(analysisIndexTreeStrategy, analysisReport);
        }

        return analysisIndexTreeStrategy;
    }
}
