/*
 * Takes each constant's stored number from the matching ReportPlanTypeEnum value, so
 * ITypeEnum.getByNumber matches what that enum stores.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

/**
 * 报表方案类型
 */
public enum ReportPlanType implements ITypeEnum {

    //计划编报
    REPORTPLAN(ReportPlanTypeEnum.REPORTPLAN),

    //汇总计划
    SUMPLAN(ReportPlanTypeEnum.SUMPLAN);

    private final String number;

    ReportPlanType(ReportPlanTypeEnum reportPlanTypeEnum) {
        this.number = reportPlanTypeEnum.getValue();
    }

    @Override
    public String getNumber() {
        return number;
    }
}
