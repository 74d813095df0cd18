/*
 * Maps each template purpose onto the stored value of TemplateUsesEnum and exposes it through
 * ITypeEnum, with helpers that group purposes for report checks.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.TemplateUsesEnum;

/**
 * @description 模板用途
 */
public enum TemplateUseType implements ITypeEnum {

    PLANING(TemplateUsesEnum.PLANING),
    SUMMARY(TemplateUsesEnum.SUMMARY),
    ANALYSIS(TemplateUsesEnum.ANALYSIS),
    STATISTIC(TemplateUsesEnum.STATISTIC), //统计用途
    ;

    private String number;

    @Override
    public String getNumber() {
        return number;
    }

    TemplateUseType(TemplateUsesEnum templateUsesEnum){
        // The number is copied from the common enum, so the stored value stays whatever
        // TemplateUsesEnum defines.
        this.number = templateUsesEnum.getValue();
    }

    //是否为统计用途的报表
    public boolean isStatistic() {
        // Treats both ANALYSIS and STATISTIC as statistical, so code branching on this cannot tell
        // the two apart.
        return this == ANALYSIS || this == STATISTIC;
    }
    //是否为汇总用途的报表
    public boolean isSummary() {
        return this == SUMMARY;
    }
    //是否为计划用途的报表
    public boolean isPlan() {
        return this == PLANING;
    }

}
