package kd.tmc.fpm.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.utils.MetricValueUtils;

/**
 * Metric members looked up during a control check, kept for the current thread between
 * {@link #set()} and {@link #remove()}.
 */
public class ControlMetricCalculateHelper {

    private static final ThreadLocal<Map<String, MetricMember>> METRIC_MEMBERS = new ThreadLocal<>();

    private ControlMetricCalculateHelper() {
    }

    /**
     * Starts keeping the metric members looked up by the current thread.
     */
    public static void set() {
        // Each set() starts a new empty map, dropping whatever the thread kept before.
        METRIC_MEMBERS.set(new HashMap<>(8));
    }

    public static void remove() {
        // Must be called on the same thread after set(), or the map stays attached to that thread.
        METRIC_MEMBERS.remove();
    }

    /**
     * The metric member of the type in the system's metric dimension (null when there is none),
     * kept for the thread when keeping is on.
     */
    public static MetricMember getMetricMember(FundPlanSystem system, TemplateMetricType type) {
        Map<String, MetricMember> members = METRIC_MEMBERS.get();
        // Outside set() and remove(), every call looks the member up again.
        if (members == null) {
            return MetricValueUtils.getMetricMember(system, type);
        }
        String key = system.getId() + "_" + type;
        // Uses containsKey rather than a null check, so a type with no member is also kept and not
        // looked up again.
        if (!members.containsKey(key)) {
            members.put(key, MetricValueUtils.getMetricMember(system, type));
        }
        return members.get(key);
    }
}
