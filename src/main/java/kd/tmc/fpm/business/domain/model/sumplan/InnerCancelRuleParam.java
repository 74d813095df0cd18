/*
 * Carries the filters for looking up internal offset rules: a system id, a single organization id
 * and report type id, id lists of currencies, optional dimension members, organizations and report
 * types, and a flag about disabled rules. Instances are meant to come from builder(). The class
 * declares no setters, so a built param cannot be changed through it, but the lists it holds are
 * the caller's own objects and stay open to change.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

/**
 * What internal offset rules are looked up with.
 */
public class InnerCancelRuleParam implements Serializable {
    private List<Long> currencyIdList;
    private List<Long> optionalDimMemIdList;
    private List<Long> orgIdList;
    private List<Long> reportTypeIdList;
    private Long systemId;
    /**
     * A primitive, so a param built without calling filterDisabled holds false here.
     */
    private boolean filterDisabled;
    /**
     * Held apart from orgIdList; nothing here merges the single id into the list, so a reader of
     * the param must check both.
     */
    private Long orgId;
    private Long reportTypeId;

    public static InnerCancelRuleParamBuilder builder() {
        return new InnerCancelRuleParamBuilder();
    }

    /**
     * Collects values one at a time; each method returns the same builder so calls can be chained,
     * and a value set twice keeps the last one.
     */
    public static class InnerCancelRuleParamBuilder {
        private Long systemId;
        private Long orgId;
        private Long reportTypeId;
        private List<Long> currencyIdList;
        private List<Long> optionalDimMemIdList;
        private List<Long> orgIdList;
        private List<Long> reportTypeIdList;
        private boolean filterDisabled;

        public InnerCancelRuleParamBuilder systemId(Long systemId) {
            this.systemId = systemId;
            return this;
        }

        public InnerCancelRuleParamBuilder orgId(Long orgId) {
            this.orgId = orgId;
            return this;
        }

        public InnerCancelRuleParamBuilder reportTypeId(Long reportTypeId) {
            this.reportTypeId = reportTypeId;
            return this;
        }

        public InnerCancelRuleParamBuilder currencyIdList(List<Long> currencyIdList) {
            this.currencyIdList = currencyIdList;
            return this;
        }

        public InnerCancelRuleParamBuilder optionalDimMemIdList(List<Long> optionalDimMemIdList) {
            this.optionalDimMemIdList = optionalDimMemIdList;
            return this;
        }

        public InnerCancelRuleParamBuilder orgIdList(List<Long> orgIdList) {
            this.orgIdList = orgIdList;
            return this;
        }

        public InnerCancelRuleParamBuilder reportTypeIdList(List<Long> reportTypeIdList) {
            this.reportTypeIdList = reportTypeIdList;
            return this;
        }

        public InnerCancelRuleParamBuilder filterDisabled(boolean filterDisabled) {
            this.filterDisabled = filterDisabled;
            return this;
        }

        /**
         * Each call makes a new param from the builder's current values, so one builder can
         * produce several params; the list references are shared, not copied, among the builder
         * and every param it built.
         */
        public InnerCancelRuleParam build() {
            InnerCancelRuleParam result = new InnerCancelRuleParam();
            result.systemId = systemId;
            result.orgId = orgId;
            result.reportTypeId = reportTypeId;
            result.currencyIdList = currencyIdList;
            result.optionalDimMemIdList = optionalDimMemIdList;
            result.orgIdList = orgIdList;
            result.reportTypeIdList = reportTypeIdList;
            result.filterDisabled = filterDisabled;
            return result;
        }
    }

    public List<Long> getCurrencyIdList() {
        return currencyIdList;
    }

    public List<Long> getOptionalDimMemIdList() {
        return optionalDimMemIdList;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public List<Long> getReportTypeIdList() {
        return reportTypeIdList;
    }

    public Long getSystemId() {
        return systemId;
    }

    public boolean isFilterDisabled() {
        return filterDisabled;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }
}
