package kd.tmc.fpm.business.domain.enums;

/**
 * 汇总方式 of a summary plan record, stored in its summarytype.
 */
public enum SumPlanSumType implements ITypeEnum {

    /**
     * The only summary type. Any other stored summarytype reads back as null.
     */
    REPORTPLAN("reportplan");

    private final String number;

    SumPlanSumType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
