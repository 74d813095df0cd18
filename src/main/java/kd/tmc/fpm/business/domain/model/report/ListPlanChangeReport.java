/*
 * Bundles the result of a plan change: the changed reports, the adjusted amount entries and a
 * record id. The class has no setters, so its fields are filled by the nested builder, whose build
 * call copies the three references into a new instance.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * The reports of a plan change with their adjusted sums.
 */
public class ListPlanChangeReport implements Serializable {
    private List<AdjustAmtInfo> adjustAmtInfoList;
    private Long recordId;
    private List<PlanChangeReport> reportList;

    public static ListPlanChangeReportBuilder builder() {
        return new ListPlanChangeReportBuilder();
    }

    public static class ListPlanChangeReportBuilder {
        private List<PlanChangeReport> reportList;
        private List<AdjustAmtInfo> adjustAmtInfoList;
        private Long recordId;

        public ListPlanChangeReportBuilder reportList(List<PlanChangeReport> reportList) {
            this.reportList = reportList;
            return this;
        }

        public ListPlanChangeReportBuilder adjustAmtInfoList(List<AdjustAmtInfo> adjustAmtInfoList) {
            this.adjustAmtInfoList = adjustAmtInfoList;
            return this;
        }

        public ListPlanChangeReportBuilder recordId(Long recordId) {
            this.recordId = recordId;
            return this;
        }

        /**
         * Any field never given to the builder stays null. The lists are shared with the builder
         * rather than copied, so two builds from one builder hold the same list objects.
         */
        public ListPlanChangeReport build() {
            ListPlanChangeReport result = new ListPlanChangeReport();
            result.reportList = reportList;
            result.adjustAmtInfoList = adjustAmtInfoList;
            result.recordId = recordId;
            return result;
        }
    }

    public List<AdjustAmtInfo> getAdjustAmtInfoList() {
        return adjustAmtInfoList;
    }

    public Long getRecordId() {
        return recordId;
    }

    public List<PlanChangeReport> getReportList() {
        return reportList;
    }
}
