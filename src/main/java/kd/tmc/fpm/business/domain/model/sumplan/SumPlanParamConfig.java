/*
 * Holds one summary configuration: its identity, the system it belongs to, the report period type
 * ids it covers, a status type, two switches, and the top nodes of the organization tree as
 * SumPlanParamConfigInfo entries. It is a plain mutable bean whose lists are stored and returned
 * by reference.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.SumRepulseStatusType;

/**
 * The summary configuration of a system and report type: the tree of organizations that sum.
 */
public class SumPlanParamConfig implements Serializable {
    /**
     * Top-level nodes only; deeper nodes hang from each node's children, and
     * SumPlanParamConfigInfo.getAllChildren flattens one subtree.
     */
    private List<SumPlanParamConfigInfo> configInfoList;
    private Long id;
    private String name;
    private String number;
    /**
     * Null until set, not an empty list.
     */
    private List<Long> reportPeriodTypeIdS;
    /**
     * Null until set; no default status is chosen here.
     */
    private SumRepulseStatusType sumRepulseStatusType;
    /**
     * Boxed, so it is null until set.
     */
    private Long systemId;
    /**
     * Both switches are primitives and read false until set.
     */
    private boolean allowSubmit;
    private boolean enable;

    public List<SumPlanParamConfigInfo> getConfigInfoList() {
        return configInfoList;
    }

    public void setConfigInfoList(List<SumPlanParamConfigInfo> configInfoList) {
        this.configInfoList = configInfoList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<Long> getReportPeriodTypeIdS() {
        return reportPeriodTypeIdS;
    }

    public void setReportPeriodTypeIdS(List<Long> reportPeriodTypeIdS) {
        this.reportPeriodTypeIdS = reportPeriodTypeIdS;
    }

    public SumRepulseStatusType getSumRepulseStatusType() {
        return sumRepulseStatusType;
    }

    public void setSumRepulseStatusType(SumRepulseStatusType sumRepulseStatusType) {
        this.sumRepulseStatusType = sumRepulseStatusType;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public boolean isAllowSubmit() {
        return allowSubmit;
    }

    public void setAllowSubmit(boolean allowSubmit) {
        this.allowSubmit = allowSubmit;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
