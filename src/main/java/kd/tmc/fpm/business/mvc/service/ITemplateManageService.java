/*
 * Template operations hand back the template wrapped in FpmOperateResult, while refreshReport
 * builds a ReportModel from a template for a period type.
 */
package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Creates, loads, saves, lays out and releases report templates and previews their report.
 */
public interface ITemplateManageService {

    FpmOperateResult<ReportTemplate> createTemplate(TemplateBaseInfo baseInfo);

    /**
     * The id is a primitive long, so a null id cannot be passed.
     */
    FpmOperateResult<ReportTemplate> loadTemplate(long templateId);

    FpmOperateResult<ReportTemplate> saveTemplate(ReportTemplate template);

    FpmOperateResult<ReportModel> refreshReport(ReportTemplate template, Long periodTypeId);

    /**
     * Same as the plain refresh, with a sumOrgId added.
     */
    FpmOperateResult<ReportModel> refreshReport(ReportTemplate template, Long periodTypeId, Long sumOrgId);

    FpmOperateResult<ReportTemplate> releaseTemplate(ReportTemplate reportTemplate);

    FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout layout);
}
