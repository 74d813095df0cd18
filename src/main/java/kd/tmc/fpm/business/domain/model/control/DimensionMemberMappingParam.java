/*
 * Carries the inputs for mapping one bill's values to dimension members: the bill, its match rule,
 * the funds plan system, a match listener, and a callback that receives each dimension with a
 * value of type T. It is made through the nested builder, whose build copies the five fields into
 * a new param; after that only the callback can be replaced.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.function.BiConsumer;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimMatchListener;

/**
 * What to map a bill's values to dimension members with: the bill, the match rule, the system, and what to do with each member found.
 */
public class DimensionMemberMappingParam<T> implements Serializable {
    private BillBizInfo billBizInfo;
    private BillMatchRule billMatchRule;
    /**
     * Receives a dimension and a value of type T; what it does with them is up to whoever builds
     * the param.
     */
    private BiConsumer<Dimension, T> callBack;
    private IDimMatchListener dimMatchListener;
    private FundPlanSystem fundPlanSystem;

    public static <T> DimensionMemberMappingParamBuilder<T> builder() {
        return new DimensionMemberMappingParamBuilder<>();
    }

    /**
     * Fluent builder: each setter stores its argument and returns the same builder, so calls chain
     * in any order, and fields never set stay null in the built param.
     */
    public static class DimensionMemberMappingParamBuilder<T> {
        private BillBizInfo billBizInfo;
        private BillMatchRule billMatchRule;
        private BiConsumer<Dimension, T> callBack;
        private FundPlanSystem fundPlanSystem;
        private IDimMatchListener dimMatchListener;

        public DimensionMemberMappingParamBuilder<T> billBizInfo(BillBizInfo billBizInfo) {
            this.billBizInfo = billBizInfo;
            return this;
        }

        public DimensionMemberMappingParamBuilder<T> billMatchRule(BillMatchRule billMatchRule) {
            this.billMatchRule = billMatchRule;
            return this;
        }

        public DimensionMemberMappingParamBuilder<T> callBack(BiConsumer<Dimension, T> callBack) {
            this.callBack = callBack;
            return this;
        }

        public DimensionMemberMappingParamBuilder<T> fundPlanSystem(FundPlanSystem fundPlanSystem) {
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }

        public DimensionMemberMappingParamBuilder<T> dimMatchListener(IDimMatchListener dimMatchListener) {
            this.dimMatchListener = dimMatchListener;
            return this;
        }

        /**
         * Each call makes a new param from the builder's current fields, so one builder can build
         * several params, and later builder calls leave params already built unchanged.
         */
        public DimensionMemberMappingParam<T> build() {
            DimensionMemberMappingParam<T> result = new DimensionMemberMappingParam<>();
            result.billBizInfo = billBizInfo;
            result.billMatchRule = billMatchRule;
            result.callBack = callBack;
            result.fundPlanSystem = fundPlanSystem;
            result.dimMatchListener = dimMatchListener;
            return result;
        }
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public BillMatchRule getBillMatchRule() {
        return billMatchRule;
    }

    public BiConsumer<Dimension, T> getCallBack() {
        return callBack;
    }

    /**
     * The only setter on the param, letting a caller swap the callback on a param that is already
     * built.
     */
    public void setCallBack(BiConsumer<Dimension, T> callBack) {
        this.callBack = callBack;
    }

    public IDimMatchListener getDimMatchListener() {
        return dimMatchListener;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }
}
