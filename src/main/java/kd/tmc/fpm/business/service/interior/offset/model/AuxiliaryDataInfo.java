package kd.tmc.fpm.business.service.interior.offset.model;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;

/**
 * The members an internal offset run is limited to: the period, the currency and the optional
 * dimension members, with the subject configuration of the rule.
 */
public class AuxiliaryDataInfo {

    private DimMember periodDimMember;

    private DimMember currencyDimMember;

    /**
     * Null when the builder never set it.
     */
    private List<DimMember> optionalDimMembers;

    private InnerRuleSubjectConfig subjectConfig;

    public DimMember getPeriodDimMember() {
        return periodDimMember;
    }

    public DimMember getCurrencyDimMember() {
        return currencyDimMember;
    }

    /**
     * The id of the currency (base data) that the currency member stands for.
     */
    public Long getCurrencyId() {
        // Null when no currency member is set.
        return currencyDimMember == null ? null : currencyDimMember.getSourceId();
    }

    public List<DimMember> getOptionalDimMembers() {
        return optionalDimMembers;
    }

    public InnerRuleSubjectConfig getSubjectConfig() {
        return subjectConfig;
    }

    /**
     * Builds the auxiliary data of a run.
     */
    public static class AuxiliaryDataInfoBuilder {

        /**
         * Every builder fills one instance, and builder() hands out that instance itself, so
         * setters called afterwards change the returned object too.
         */
        private final AuxiliaryDataInfo info = new AuxiliaryDataInfo();

        public AuxiliaryDataInfoBuilder setPeriodDimMember(DimMember periodDimMember) {
            info.periodDimMember = periodDimMember;
            return this;
        }

        public AuxiliaryDataInfoBuilder setCurrencyDimMember(DimMember currencyDimMember) {
            info.currencyDimMember = currencyDimMember;
            return this;
        }

        public AuxiliaryDataInfoBuilder setOptionalDimMembers(List<DimMember> optionalDimMembers) {
            info.optionalDimMembers = optionalDimMembers;
            return this;
        }

        public AuxiliaryDataInfoBuilder setSubjectConfig(InnerRuleSubjectConfig subjectConfig) {
            info.subjectConfig = subjectConfig;
            return this;
        }

        public AuxiliaryDataInfo builder() {
            return info;
        }
    }
}
