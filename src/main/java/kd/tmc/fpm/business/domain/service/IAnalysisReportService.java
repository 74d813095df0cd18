/*
 * Covers analysis report work around sum plans. It builds a sub-report template from a system, sum
 * plan parameter config, header and page cache, and calculates a sub-report from sum plan info and
 * a header. Each result comes back in an FpmOperateResult. Rebuilding system info and generating a
 * report straight from a template are both deprecated.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public interface IAnalysisReportService {

    @Deprecated
    FpmOperateResult<Void> rebuildSystemInfo(FundPlanSystem fundPlanSystem, AnalysisReportType curLoadAnalysisReportType, AnalysisHeader header);

    @Deprecated
    FpmOperateResult<Report> generateAnalysisReport(ReportTemplate reportTemplate, AnalysisHeader header);

    /**
     * The page cache service is passed in by the caller rather than held by the implementation.
     */
    FpmOperateResult<ReportTemplate> generateSumPlanSubReportTemplate(FundPlanSystem system, SumPlanParamConfig sumPlanParamConfig, AnalysisHeader header, IFpmPageCacheService cacheService);

    FpmOperateResult<Report> calculateSumPlanSubReport(SumPlanInfo sumPlanInfo, AnalysisHeader header);
}
