/*
 * Holds the identity and context of one report (id, number, system id, template, period member,
 * org member and an init flag) and serves it through the ReportDataSource interface. Only
 * getTemplate returns a stored value among the interface methods; the period type, data list and
 * period member lists are always null. Setters return this so a caller can chain them while
 * building the object.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class VerifyReport implements ReportDataSource {
    private Long id;
    private String number;
    private Long systemId;
    private ReportTemplate template;
    private PeriodMember periodMember;
    private OrgMember orgMember;
    /**
     * Starts as false rather than null, so getInitflag returns false unless a caller sets it, or
     * explicitly sets it to null.
     */
    private Boolean initflag = false;

    public Long getId() {
        return id;
    }

    public VerifyReport setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getSystemId() {
        return systemId;
    }

    public VerifyReport setSystemId(Long systemId) {
        this.systemId = systemId;
        return this;
    }

    public VerifyReport setTemplate(ReportTemplate template) {
        this.template = template;
        return this;
    }

    public PeriodMember getPeriodMember() {
        return periodMember;
    }

    public VerifyReport setPeriodMember(PeriodMember periodMember) {
        this.periodMember = periodMember;
        return this;
    }

    public OrgMember getOrgMember() {
        return orgMember;
    }

    public VerifyReport setOrgMember(OrgMember orgMember) {
        this.orgMember = orgMember;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public VerifyReport setNumber(String number) {
        this.number = number;
        return this;
    }

    public Boolean getInitflag() {
        return initflag;
    }

    public VerifyReport setInitflag(Boolean initflag) {
        this.initflag = initflag;
        return this;
    }

    @Override
    public ReportTemplate getTemplate() {
        return this.template;
    }

    /**
     * Returns null, so any ReportDataSource consumer handed this object must handle a null period
     * type.
     */
    @Override
    public ReportPeriodType getReportPeriodType() {
        return null;
    }

    /**
     * Returns null rather than an empty list, so callers iterating the data list must check for
     * null first.
     */
    @Override
    public List<ReportData> getReportDataList() {
        return null;
    }

    @Override
    public List<PeriodMember> getPeriodMemberList() {
        return null;
    }

    @Override
    public List<PeriodMember> getCurrentAllPeriodMembers() {
        return null;
    }
}
