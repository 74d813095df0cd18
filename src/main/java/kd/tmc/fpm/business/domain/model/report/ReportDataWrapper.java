/*
 * Pairs a ReportData with a newData flag marking data that is new, either fully new or new after
 * dimension members were added. The one-argument constructor marks the data as not new, and
 * isAuxiliaryInfo reads through to the wrapped data, so that data must be set first.
 */
package kd.tmc.fpm.business.domain.model.report;

public class ReportDataWrapper {

    private ReportData reportData;
    /**
     * 是否是新数据，包括全量新数据，也包括新增维度成员后数据，此时需要复制全维的数据
     */
    private boolean newData;

    public ReportDataWrapper(ReportData reportData) {
        this(reportData, false);
    }

    public ReportDataWrapper(ReportData reportData, boolean newData) {
        this.reportData = reportData;
        this.newData = newData;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public boolean isNewData() {
        return newData;
    }

    public void setNewData(boolean newData) {
        this.newData = newData;
    }

    public boolean isAuxiliaryInfo() {
        return reportData.isAuxiliaryInfo();
    }
}
