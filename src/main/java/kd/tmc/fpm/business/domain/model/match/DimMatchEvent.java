/*
 * Holds the result of matching a value to a dimension member, and stays unchanged once built. Its
 * fields are set only in DimMatchEventBuilder.build and read through getters, with no setters.
 * Each builder method stores one value and returns the builder so calls chain, and any value not
 * given stays null in the event. Each build call makes a new event from the builder's current
 * values, so one builder can produce several events.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * What happened when a business value was matched to a dimension member: the rule, mapping, dimension, the original value and the member matched.
 */
public class DimMatchEvent implements Serializable {
    private Dimension dimension;
    private MatchMapping matchMapping;
    /**
     * The value as a string before matching; matchedValue holds the result, typed as Object so any
     * member value can be stored.
     */
    private String originalStringValue;
    private BillMatchRule billMatchRule;
    private FundPlanSystem fundPlanSystem;
    private Object matchedValue;

    /**
     * The new builder has every field null, and nothing must be set before build.
     */
    public static DimMatchEventBuilder builder() {
        return new DimMatchEventBuilder();
    }

    public static class DimMatchEventBuilder {
        private BillMatchRule billMatchRule;
        private FundPlanSystem fundPlanSystem;
        private MatchMapping matchMapping;
        private Object matchedValue;
        private Dimension dimension;
        private String originalStringValue;

        public DimMatchEventBuilder billMatchRule(BillMatchRule billMatchRule) {
            this.billMatchRule = billMatchRule;
            return this;
        }

        public DimMatchEventBuilder fundPlanSystem(FundPlanSystem fundPlanSystem) {
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }

        public DimMatchEventBuilder matchMapping(MatchMapping matchMapping) {
            this.matchMapping = matchMapping;
            return this;
        }

        public DimMatchEventBuilder matchedValue(Object matchedValue) {
            this.matchedValue = matchedValue;
            return this;
        }

        public DimMatchEventBuilder dimension(Dimension dimension) {
            this.dimension = dimension;
            return this;
        }

        public DimMatchEventBuilder originalStringValue(String originalStringValue) {
            this.originalStringValue = originalStringValue;
            return this;
        }

        /**
         * Copies the six builder fields into a new event; only references are copied, and the
         * builder keeps its values, so later builder calls affect only later builds.
         */
        public DimMatchEvent build() {
            DimMatchEvent result = new DimMatchEvent();
            result.billMatchRule = billMatchRule;
            result.fundPlanSystem = fundPlanSystem;
            result.matchMapping = matchMapping;
            result.matchedValue = matchedValue;
            result.dimension = dimension;
            result.originalStringValue = originalStringValue;
            return result;
        }
    }

    public Dimension getDimension() {
        return dimension;
    }

    public MatchMapping getMatchMapping() {
        return matchMapping;
    }

    public String getOriginalStringValue() {
        return originalStringValue;
    }

    public BillMatchRule getBillMatchRule() {
        return billMatchRule;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public Object getMatchedValue() {
        return matchedValue;
    }
}
