package kd.tmc.fpm.business.domain.model.report;

/**
 * A summary report data under evaluation, the amounts of the data it merges added in.
 */
public class EvalReportData extends ReportData {
    private Long approvalReportDataId;
    private String reportDataIdStr;

    private static final long serialVersionUID = 1L;

    /**
     * Built from the given data through the ReportData constructor that takes another row.
     */
    public EvalReportData(ReportData reportData) {
        super(reportData);
    }

    /**
     * Merges the amounts of a report data of the same combination into this one.
     */
    public void addReportData(ReportData reportData) {
        // The merge is done entirely by ReportData.add, and this method adds nothing else.
        add(reportData);
    }

    public void setApprovalReportDataId(Long approvalReportDataId) {
        this.approvalReportDataId = approvalReportDataId;
    }

    public void setReportDataIdStr(String reportDataIdStr) {
        this.reportDataIdStr = reportDataIdStr;
    }
}
