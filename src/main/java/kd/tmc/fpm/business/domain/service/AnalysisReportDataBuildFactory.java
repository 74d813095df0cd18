/*
 * Builds the report data service for an analysis header. The header's report type picks a base
 * service built from the header and fund plan system. The base service is then extended by chained
 * wrapper and wrapperCast calls, and each addSumDimension call receives the id of the system's
 * main dimension of a given type. The three-argument getService only fills in a missing report
 * type and then delegates to the two-argument one. That one fails through the not-null assertion
 * for any type without a case.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalyseReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.service.impl.AbstractAnalysisReportDataBuildService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportDataDimensionCleanService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportDataDimensionSumService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportDataRebuildService;
import kd.tmc.fpm.business.domain.service.impl.LinkSearchAnalyseReportDataBuildServiceImpl;
import kd.tmc.fpm.business.domain.service.impl.MetricValueMapFillReportDataBuildService;
import kd.tmc.fpm.business.domain.service.impl.MultiAnalysisReportDataBuildServiceImpl;
import kd.tmc.fpm.business.domain.service.impl.PlanExecAnalysisReportDataBuildServiceImpl;
import kd.tmc.fpm.business.domain.service.impl.PositionAnalysisReportDataBuildServiceImpl;
import kd.tmc.fpm.business.domain.service.impl.SynthesisReportDataBuildServiceImpl;
import kd.tmc.fpm.business.spread.generator.actions.impl.MultiAnalysisNetInFlowReportDataService;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class AnalysisReportDataBuildFactory {

    public static AnalysisReportDataBuildService getService(AnalysisReportType analysisReportType,
                                                           FundPlanSystem system, AnalysisHeader analysisHeader) {
        // The passed type is used only when the header has none. A header that already carries a
        // type keeps it, and the argument is ignored. The header object itself is changed here, so
        // the caller sees the filled-in type afterwards.
        if (Objects.isNull(analysisHeader.getAnalysisReportType())) {
           analysisHeader.setAnalysisReportType(analysisReportType);
        }
        return getService(system, analysisHeader);
    }

    public static  AnalysisReportDataBuildService getService(FundPlanSystem system, AnalysisHeader analysisHeader) {
        // Stays null for any report type that reaches the default branch, and the assertion at the
        // end turns that into a failure.
        AbstractAnalysisReportDataBuildService analysisReportDataBuildService = null;
        // Switching on an enum throws NullPointerException if the header's type is null. Such a
        // header fails here rather than at the assertion.
        switch (analysisHeader.getAnalysisReportType()) {
            case MULTI:
                // Each addSumDimension is called on whatever the preceding wrapperCast returned,
                // so reordering the chain changes which class receives which dimension id. Here
                // SUBJECTS goes with the clean step, ORG with the sum step, and the net inflow
                // service comes last.
                analysisReportDataBuildService = new MultiAnalysisReportDataBuildServiceImpl(analysisHeader, system)
                        .wrapperCast(AnalysisReportDataDimensionCleanService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId())
                        .wrapper(AnalysisReportDataRebuildService.class)
                        .wrapperCast(AnalysisReportDataDimensionSumService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())
                        .wrapper(MultiAnalysisNetInFlowReportDataService.class);
                break;
            case POSITION:
                // The same shape as MULTI but with the dimensions swapped: ORG for the clean step
                // and SUBJECTS for the sum step. The chain ends after the sum step.
                analysisReportDataBuildService = new PositionAnalysisReportDataBuildServiceImpl(analysisHeader, system)
                        .wrapperCast(AnalysisReportDataDimensionCleanService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())
                        .wrapper(AnalysisReportDataRebuildService.class)
                        .wrapperCast(AnalysisReportDataDimensionSumService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId());
                break;
            case PLANEXECANALYS:
                // There is no clean step here. The chain is rebuild, then sum over ORG, then
                // metric value fill.
                analysisReportDataBuildService = new PlanExecAnalysisReportDataBuildServiceImpl(analysisHeader, system)
                        .wrapper(AnalysisReportDataRebuildService.class)
                        .wrapperCast(AnalysisReportDataDimensionSumService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())
                        .wrapper(MetricValueMapFillReportDataBuildService.class);
                break;
            case SYNTHESIS:
                // The sum step gets ORG, then the clean step gets three ids in order: CURRENCY,
                // ORG and PERIOD. Metric value fill is added last.
                analysisReportDataBuildService = new SynthesisReportDataBuildServiceImpl(analysisHeader, system)
                        .wrapper(AnalysisReportDataRebuildService.class)
                        .wrapperCast(AnalysisReportDataDimensionSumService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())
                        .wrapperCast(AnalysisReportDataDimensionCleanService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.CURRENCY).getId())
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.PERIOD).getId())
                        .wrapper(MetricValueMapFillReportDataBuildService.class);
                break;
            case LINK_SEARCH_ANALYSE:
                // This type's base service takes a query param carrying the system and header
                // instead of the two-argument constructor. After that it uses the same chain as
                // SYNTHESIS.
                AnalyseReportQueryParam analyseReportQueryParam = new AnalyseReportQueryParam();
                analyseReportQueryParam.setSystem(system);
                analyseReportQueryParam.setAnalysisHeader(analysisHeader);
                analysisReportDataBuildService = new LinkSearchAnalyseReportDataBuildServiceImpl(analyseReportQueryParam)
                        .wrapper(AnalysisReportDataRebuildService.class)
                        .wrapperCast(AnalysisReportDataDimensionSumService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())
                        .wrapperCast(AnalysisReportDataDimensionCleanService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.CURRENCY).getId())
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.PERIOD).getId())
                        .wrapper(MetricValueMapFillReportDataBuildService.class);
                break;
            default:
                break;
        }
        FpmAssertUtil.isNotNull(analysisReportDataBuildService, "analyse service is null");
        return analysisReportDataBuildService;
    }
}
