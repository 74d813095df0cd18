/*
 * A serializable bean holding one cube value: the dimension numbers and their member numbers as
 * two parallel lists, the metric code and the metric value.
 */
package kd.tmc.fpm.olap.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * One value of a cube: its dimensions and their members (in the same order), its metric and
 * amount.
 */
public class ShrekReportData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Must stay in step with members: the dimension at index i takes the member at index i. For
     * example, dimensions [D1, D2] with members [M1, M2] pair D1 with M1 and D2 with M2.
     */
    private List<String> dimensions;

    private List<String> members;

    private String metricCode;

    /**
     * A BigDecimal, so amounts keep their exact scale; it is null until set.
     */
    private BigDecimal metricValue;

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public void setMetricCode(String metricCode) {
        this.metricCode = metricCode;
    }

    public BigDecimal getMetricValue() {
        return metricValue;
    }

    public void setMetricValue(BigDecimal metricValue) {
        this.metricValue = metricValue;
    }
}
