package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;

/**
 * Form controller of the report template page: creates, loads, copies, saves, lays out and
 * releases a template and previews its report.
 */
public interface ITemplateManageController {

    void newTemplate(TemplateBaseInfo baseInfo);

    /**
     * Template ids are primitive long here and in copyTemplate, so a null id cannot be passed.
     */
    void loadTemplate(long templateId);

    void copyTemplate(long templateId);

    void saveTemplate(ReportTemplate template);

    void refreshReport(ReportTemplate template, Long periodTypeId);

    /**
     * Same as the two-argument refreshReport, with sumOrgId passed in addition.
     */
    void refreshReport(ReportTemplate template, Long periodTypeId, Long sumOrgId);

    void updateDimLayout(ReportTemplate template, TemplateLayout layout);

    void updateAccountSetting(ReportTemplate template);

    void updateBaseInfo(ReportTemplate template, TemplateBaseInfo templateBaseInfo);

    void releaseTemplate(ReportTemplate template);
}
