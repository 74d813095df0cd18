/*
 * Lists budget period granularities from day to year, plus the MIX kinds, each keyed by a short
 * letter code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 预算期间类型
 */
public enum PeriodType {

    /**
     * 日
     */
    DAY("D"),

    /**
     * 年周
     */
    YEAR_WEEK("YW"),

    /**
     * 月周
     */
    MONTH_WEEK("MW"),

    /**
     * 旬
     */
    TEN_DAY("TD"),

    /**
     * 月
     */
    MONTH("M"),

    /**
     * 季
     */
    QUARTER("Q"),

    /**
     * 半年
     */
    HALF_YEAR("HY"),

    /**
     * 年
     */
    YEAR("Y"), MIX("MIX"),

    /**
     * MIX的估算明细期间
     */
    MIX_DETAIL("MIX_DETAIL");

    private String number;

    PeriodType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Matches ignoring case, so "m" and "M" both give MONTH. An unknown code returns null, and a
     * null code throws NullPointerException.
     */
    public static PeriodType getByNumber(String number) {
        for (PeriodType periodType : PeriodType.values()) {
            if (number.equalsIgnoreCase(periodType.getNumber())) {
                return periodType;
            }
        }
        return null;
    }
}
