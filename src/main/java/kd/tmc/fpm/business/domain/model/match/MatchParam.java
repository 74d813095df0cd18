/*
 * Mutable holder of the inputs for matching one bill: its business info, the plan system, the
 * match rule, the organization, the subject and a unique id. Every field starts null and is set
 * separately by its setter, so a caller must set each value it needs before passing the param on;
 * nothing here checks that the set is complete.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * What one bill is matched to report data with.
 */
public class MatchParam implements Serializable {
    private BillBizInfo billBizInfo;
    private FundPlanSystem fundPlanSystem;
    private BillMatchRule matchRule;
    private Long reportOrgId;
    private Long subjectId;
    /**
     * A string key set by the caller; this class neither generates nor checks it.
     */
    private String uniqueId;

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
