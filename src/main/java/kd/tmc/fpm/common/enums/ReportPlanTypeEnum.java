package kd.tmc.fpm.common.enums;

import java.util.Objects;

/**
 * 报表方案类型, stored in reportplantype: a plan report or a summary plan.
 */
public enum ReportPlanTypeEnum {

    REPORTPLAN("reportplan"),
    SUMPLAN("sumplan");

    private final String value;

    ReportPlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSumPlan(String value) {
        // Objects.equals makes a null value give false. Any value other than sumplan, including
        // null, is not a summary plan.
        return Objects.equals(SUMPLAN.value, value);
    }
}
