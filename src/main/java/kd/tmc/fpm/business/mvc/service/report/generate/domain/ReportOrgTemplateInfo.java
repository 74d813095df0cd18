/*
 * Binds an organization member to the template used for its report, with a list of child templates
 * that starts empty and grows through addChildTemplate.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class ReportOrgTemplateInfo {

    /**
     * 组织成员
     */
    private final OrgMember orgMember;

    /**
     * 模板
     */
    private final ReportTemplate reportTemplate;

    /**
     * 子模板
     */
    private final List<ReportTemplate> childTemplateList;

    public ReportOrgTemplateInfo(OrgMember orgMember, ReportTemplate reportTemplate) {
        this.orgMember = orgMember;
        this.reportTemplate = reportTemplate;
        this.childTemplateList = new ArrayList<>(16);
    }

    public void addChildTemplate(ReportTemplate reportTemplate) {
        this.childTemplateList.add(reportTemplate);
    }

    public OrgMember getOrgMember() {
        return orgMember;
    }

    public ReportTemplate getReportTemplate() {
        return reportTemplate;
    }

    /**
     * Returns the live list, so additions made through it or through addChildTemplate are seen by
     * every holder of this object.
     */
    public List<ReportTemplate> getChildTemplateList() {
        return childTemplateList;
    }
}
