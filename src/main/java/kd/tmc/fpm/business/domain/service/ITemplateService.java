/*
 * Declares template operations: creating a template for a system from base info, checking template
 * parameters, applying a layout to a template's dimensions, and a release-or-assign check that
 * answers with a String rather than a result object.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;

/**
 * Creates, checks and lays out report templates.
 */
public interface ITemplateService {

    FpmOperateResult<ReportTemplate> newTemplate(FundPlanSystem system, TemplateBaseInfo baseInfo);

    FpmOperateResult checkTemplate(TemplateParamDTO templateParamDTO);

    FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout layout);

    String checkForReleaseOrAssign(TemplateParamDTO templateParamDTO);
}
