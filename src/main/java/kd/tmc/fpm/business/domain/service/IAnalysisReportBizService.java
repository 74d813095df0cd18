/*
 * Loads an analysis report for a header and fund plan system, wrapped in an FpmOperateResult. The
 * report type is either passed in or left to the one the header carries. The cache-based sum plan
 * sub-report loader is deprecated.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;

public interface IAnalysisReportBizService {
    FpmOperateResult<Report> loadReport(AnalysisReportType analysisReportType, AnalysisHeader analysisHeader, FundPlanSystem system);

    FpmOperateResult<Report> loadReport(AnalysisHeader analysisHeader, FundPlanSystem system);

    /**
     * 废弃
     */
    @Deprecated
    FpmOperateResult<Report> loadSumPlanSubReport(AnalysisHeader analysisHeader, FundPlanSystem system, IFpmPageCacheService cacheService);
}
