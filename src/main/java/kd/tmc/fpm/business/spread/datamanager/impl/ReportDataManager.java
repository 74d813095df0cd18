/*
 * Holds, without changing them, the report id, page id, report model, template and fund plan
 * system for one report on one page. The references are stored as given, with no checks. Only the
 * id and the model are reachable through IReportDataManager, so a caller that needs the page,
 * template or system must hold this concrete class.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;

/**
 * The data of one report shown on a page: the report, the page, the model built for it, its
 * template and system.
 */
public class ReportDataManager implements IReportDataManager {

    private final Long reportId;

    private final String pageId;

    private final ReportModel reportModel;

    private final ReportTemplate reportTemplate;

    private final FundPlanSystem system;

    /**
     * No argument is checked here, so any of them may be null.
     */
    public ReportDataManager(Long reportId, String pageId, ReportModel reportModel, ReportTemplate reportTemplate, FundPlanSystem system) {
        this.reportId = reportId;
        this.pageId = pageId;
        this.reportModel = reportModel;
        this.reportTemplate = reportTemplate;
        this.system = system;
    }

    @Override
    public Long getReportId() {
        return reportId;
    }

    @Override
    public ReportModel getReportModel() {
        return reportModel;
    }

    public String getPageId() {
        return pageId;
    }

    public ReportTemplate getReportTemplate() {
        return reportTemplate;
    }

    public FundPlanSystem getSystem() {
        return system;
    }
}
