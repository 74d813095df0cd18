package kd.tmc.fpm.business.domain.enums;

/**
 * 指标数据类型, stored in the metricdatatype of a metric member.
 */
public enum TemplateMetricDataType implements ITypeEnum {

    AMOUNT("amount"),
    PERCENT("percent");

    private final String number;

    TemplateMetricDataType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Only PERCENT is true. AMOUNT and a null lookup result need separate handling.
     */
    public boolean isPercent() {
        return this == PERCENT;
    }
}
