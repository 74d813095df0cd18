/*
 * Holds a snapshot of report-progress counts and bill id strings for a summary plan. Values go in
 * through the nested builder and come out only through getters, since the class has no setters.
 * The builder keeps its own copy of every field. build() copies those values into a new instance,
 * so one builder can be reused, and later setter calls on it do not change objects it has already
 * built. The class declares no constructor, so new SumPlanRecordCount() also works and gives an
 * instance with every count 0 and every id string null.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

/**
 * How the sub-organizations of a summary plan have reported: counts and bill ids, reported and not.
 */
public class SumPlanRecordCount implements Serializable {
    /**
     * A count the builder never set stays 0, so a reader cannot tell an unset count from a real
     * zero.
     */
    private int noSumPlanOrgCnt;
    private int noReportPlanBillCnt;
    /**
     * Each id field is a single String, not a list; this class neither joins nor splits these
     * strings, and they stay null when not set.
     */
    private String noReportPlanBillIds;
    private String reportPlanBillIds;
    private String noReportLLSumBillIds;
    private String reportLLSumBillIds;
    private int noReportLLSumBillCnt;
    private int reportPlanBillCnt;
    private int reportLLSumBillCnt;
    private int subPlanNum;
    private int subSumPlanNum;
    private int reportedPlanNum;
    private int unReportedPlanNum;

    /**
     * Returns a fresh builder on each call, so separate builders share no state.
     */
    public static SumPlanRecordCountBuilder builder() {
        return new SumPlanRecordCountBuilder();
    }

    /**
     * Its fields mirror the outer class one to one, so adding a field means adding it in three
     * places: the outer class, a setter here and the copy in build(); a field left out of build()
     * silently stays at its default.
     */
    public static class SumPlanRecordCountBuilder {
        private int noSumPlanOrgCnt;
        private int noReportPlanBillCnt;
        private String noReportPlanBillIds;
        private String reportPlanBillIds;
        private String noReportLLSumBillIds;
        private String reportLLSumBillIds;
        private int noReportLLSumBillCnt;
        private int reportPlanBillCnt;
        private int reportLLSumBillCnt;
        private int subPlanNum;
        private int subSumPlanNum;
        private int reportedPlanNum;
        private int unReportedPlanNum;

        /**
         * Each setter stores its argument without checks and returns this for chaining. Negative
         * counts and null strings pass through, and a second call to the same setter overwrites
         * the first.
         */
        public SumPlanRecordCountBuilder noSumPlanOrgCnt(int noSumPlanOrgCnt) {
            this.noSumPlanOrgCnt = noSumPlanOrgCnt;
            return this;
        }

        public SumPlanRecordCountBuilder noReportPlanBillCnt(int noReportPlanBillCnt) {
            this.noReportPlanBillCnt = noReportPlanBillCnt;
            return this;
        }

        public SumPlanRecordCountBuilder noReportPlanBillIds(String noReportPlanBillIds) {
            this.noReportPlanBillIds = noReportPlanBillIds;
            return this;
        }

        public SumPlanRecordCountBuilder reportPlanBillIds(String reportPlanBillIds) {
            this.reportPlanBillIds = reportPlanBillIds;
            return this;
        }

        public SumPlanRecordCountBuilder noReportLLSumBillIds(String noReportLLSumBillIds) {
            this.noReportLLSumBillIds = noReportLLSumBillIds;
            return this;
        }

        public SumPlanRecordCountBuilder reportLLSumBillIds(String reportLLSumBillIds) {
            this.reportLLSumBillIds = reportLLSumBillIds;
            return this;
        }

        public SumPlanRecordCountBuilder noReportLLSumBillCnt(int noReportLLSumBillCnt) {
            this.noReportLLSumBillCnt = noReportLLSumBillCnt;
            return this;
        }

        public SumPlanRecordCountBuilder reportPlanBillCnt(int reportPlanBillCnt) {
            this.reportPlanBillCnt = reportPlanBillCnt;
            return this;
        }

        public SumPlanRecordCountBuilder reportLLSumBillCnt(int reportLLSumBillCnt) {
            this.reportLLSumBillCnt = reportLLSumBillCnt;
            return this;
        }

        public SumPlanRecordCountBuilder subPlanNum(int subPlanNum) {
            this.subPlanNum = subPlanNum;
            return this;
        }

        public SumPlanRecordCountBuilder subSumPlanNum(int subSumPlanNum) {
            this.subSumPlanNum = subSumPlanNum;
            return this;
        }

        public SumPlanRecordCountBuilder reportedPlanNum(int reportedPlanNum) {
            this.reportedPlanNum = reportedPlanNum;
            return this;
        }

        public SumPlanRecordCountBuilder unReportedPlanNum(int unReportedPlanNum) {
            this.unReportedPlanNum = unReportedPlanNum;
            return this;
        }

        /**
         * Creates a new instance on each call with the values the builder holds at that moment.
         * For example, after reportPlanBillCnt(3).build() and then reportPlanBillCnt(5).build(),
         * the two results hold 3 and 5.
         */
        public SumPlanRecordCount build() {
            SumPlanRecordCount result = new SumPlanRecordCount();
            result.noSumPlanOrgCnt = noSumPlanOrgCnt;
            result.noReportPlanBillCnt = noReportPlanBillCnt;
            result.noReportPlanBillIds = noReportPlanBillIds;
            result.reportPlanBillIds = reportPlanBillIds;
            result.noReportLLSumBillIds = noReportLLSumBillIds;
            result.reportLLSumBillIds = reportLLSumBillIds;
            result.noReportLLSumBillCnt = noReportLLSumBillCnt;
            result.reportPlanBillCnt = reportPlanBillCnt;
            result.reportLLSumBillCnt = reportLLSumBillCnt;
            result.subPlanNum = subPlanNum;
            result.subSumPlanNum = subSumPlanNum;
            result.reportedPlanNum = reportedPlanNum;
            result.unReportedPlanNum = unReportedPlanNum;
            return result;
        }
    }

    /**
     * The getters return the fields exactly as build() stored them; the String getters return null
     * for any id field the builder never set.
     */
    public int getNoSumPlanOrgCnt() {
        return noSumPlanOrgCnt;
    }

    public int getNoReportPlanBillCnt() {
        return noReportPlanBillCnt;
    }

    public String getNoReportPlanBillIds() {
        return noReportPlanBillIds;
    }

    public String getReportPlanBillIds() {
        return reportPlanBillIds;
    }

    public String getNoReportLLSumBillIds() {
        return noReportLLSumBillIds;
    }

    public String getReportLLSumBillIds() {
        return reportLLSumBillIds;
    }

    public int getNoReportLLSumBillCnt() {
        return noReportLLSumBillCnt;
    }

    public int getReportPlanBillCnt() {
        return reportPlanBillCnt;
    }

    public int getReportLLSumBillCnt() {
        return reportLLSumBillCnt;
    }

    public int getSubPlanNum() {
        return subPlanNum;
    }

    public int getSubSumPlanNum() {
        return subSumPlanNum;
    }

    public int getReportedPlanNum() {
        return reportedPlanNum;
    }

    public int getUnReportedPlanNum() {
        return unReportedPlanNum;
    }
}
