package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.ReportCellType;

public class ReportValueType implements Serializable {
    private ReportCellType reportCellType;
    private Map<String, String> value;

    public ReportCellType getReportCellType() {
        return reportCellType;
    }

    public void setReportCellType(ReportCellType reportCellType) {
        this.reportCellType = reportCellType;
    }

    public Map<String, String> getValue() {
        return value;
    }

    public void setValue(Map<String, String> value) {
        this.value = value;
    }
}
