package kd.tmc.fpm.business.domain.enums;

/**
 * 参照位置类型: the amount a reference column shows, stored as comma-separated numbers in a
 * template report type's refrencepos. Each maps to the preset metric whose member it uses.
 */
public enum TemplateReferencePosType implements ITypeEnum {

    //计划额度
    PLANAMT("PLANAMT", TemplateMetricType.PLANAMT),

    //已执行额度
    ACTMAT("ACTMAT", TemplateMetricType.ACTMAT),

    //余额: plan minus actual
    BANLANCE("BANLANCE", TemplateMetricType.EXECUTEAMT),

    //可用余额: plan minus actual minus locked
    AVLIABLEBANLANCE("AVLIABLEBANLANCE", TemplateMetricType.AVAILABLEAMT);

    private final String number;

    private final TemplateMetricType metricType;

    TemplateReferencePosType(String number, TemplateMetricType metricType) {
        this.number = number;
        this.metricType = metricType;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * The type stored under the given number; null when the number is null or unknown.
     */
    public static TemplateReferencePosType getByNumber(String number) {
        // A null or unknown number gives null. refrencepos holds comma-separated numbers, so each
        // one must be split off before lookup.
        return ITypeEnum.getByNumber(number, TemplateReferencePosType.class);
    }

    /**
     * The preset metric type of the given reference position type.
     */
    public static TemplateMetricType getByTemplateReferencePosType(TemplateReferencePosType referencePosType) {
        // Throws NullPointerException for null. BANLANCE maps to EXECUTEAMT and AVLIABLEBANLANCE
        // to AVAILABLEAMT, not to metrics of the same name.
        return referencePosType.metricType;
    }
}
