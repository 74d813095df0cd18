/*
 * Serializable bean holding a view's metric member ids; the list is stored and returned as the
 * same reference, without a copy or check.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * The metric members shown by a report view.
 */
public class MetricHeader implements Serializable {
    private List<Long> metricMemberIds;

    public List<Long> getMetricMemberIds() {
        return metricMemberIds;
    }

    public void setMetricMemberIds(List<Long> metricMemberIds) {
        this.metricMemberIds = metricMemberIds;
    }
}
