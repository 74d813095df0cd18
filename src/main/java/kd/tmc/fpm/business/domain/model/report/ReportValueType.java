package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportCellType;

/**
 * The type of a report cell and the value that goes with it, such as the entity of a base data cell.
 */
public class ReportValueType implements Serializable {
    private ReportCellType reportCellType;

    private Object value;

    /**
     * The value; its type depends on the cell type (an entity name, a map of options, ...).
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        // The cast is unchecked. A caller that asks for the wrong type gets a ClassCastException
        // at its own assignment, not here.
        return (T) value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ReportCellType getReportCellType() {
        return reportCellType;
    }

    public void setReportCellType(ReportCellType reportCellType) {
        this.reportCellType = reportCellType;
    }
}
