package kd.tmc.fpm.business.domain.enums;

/**
 * 计划调整类型, stored in the adjusttype of a plan change record: within the plan amount, or an additional amount.
 */
public enum AdjustType implements ITypeEnum {

    /**
     * The numbers are the stored adjusttype values. A record holding any other text matches no
     * constant.
     */
    AMOUNT_WITHIN("amountwithin"),
    AMOUNT_ADDITIONAL("amountadditional");

    private final String number;

    AdjustType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
