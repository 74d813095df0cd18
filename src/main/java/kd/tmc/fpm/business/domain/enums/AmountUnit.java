/*
 * Defines the amount units a plan can be shown in, each with a lowercase code and a localized
 * display name, plus FROMPARENT, which takes the unit from the main table. Codes are looked up
 * ignoring case. The two convert methods map between this enum and the common AmountUnitEnum in
 * both directions. FROMPARENT has no case in either switch and so converts to null.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;
import kd.tmc.fpm.common.enums.AmountUnitEnum;

public enum AmountUnit {
    //元
    ONE("one", new MultiLangEnumBridge("元", "AmountUnit_0", "tmc-fpm-business")),
    //千元
    THOUSAND("thousand", new MultiLangEnumBridge("千元", "AmountUnit_1", "tmc-fpm-business")),
    //万元
    TEN_THOUSAND("ten_thousand", new MultiLangEnumBridge("万元", "AmountUnit_2", "tmc-fpm-business")),
    //百万元
    MILLION("million", new MultiLangEnumBridge("百万元", "AmountUnit_3", "tmc-fpm-business")),
    //亿元
    HUNDRED_MILLION("hundred_million", new MultiLangEnumBridge("亿元", "AmountUnit_4", "tmc-fpm-business")),
    /**
     * The only constant without a case in either convert method, and the only one left out of
     * getAmountUnitList.
     */
    FROMPARENT("fromparent", new MultiLangEnumBridge("沿用主表", "AmountUnit_5", "tmc-fpm-business"));

    private String number;

    private MultiLangEnumBridge name;

    AmountUnit(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Loads the display text through the bridge on every call instead of storing a resolved
     * string.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matches ignoring case, so "Thousand" gives THOUSAND; an unknown or null number gives null,
     * because equalsIgnoreCase(null) is false for every code.
     */
    public static AmountUnit getByNumber(String number) {
        return Arrays.stream(values()).filter(unit -> unit.number.equalsIgnoreCase(number)).findFirst().orElse(null);
    }

    /**
     * Switching on a null unit throws NullPointerException, and FROMPARENT matches no case and
     * returns null, so callers must handle a null result.
     */
    public static AmountUnitEnum convert(AmountUnit unit) {
        AmountUnitEnum amountUnit = null;
        switch (unit) {
            case ONE:
                amountUnit = AmountUnitEnum.ONE;
                break;
            case MILLION:
                amountUnit = AmountUnitEnum.MILLION;
                break;
            case THOUSAND:
                amountUnit = AmountUnitEnum.THOUSAND;
                break;
            case TEN_THOUSAND:
                amountUnit = AmountUnitEnum.TEN_THOUSAND;
                break;
            case HUNDRED_MILLION:
                amountUnit = AmountUnitEnum.HUNDRED_MILLION;
                break;
        }
        return amountUnit;
    }

    /**
     * A null argument throws NullPointerException, and any AmountUnitEnum constant without a case
     * here returns null.
     */
    public static AmountUnit convert(AmountUnitEnum amountUnitEnum) {
        AmountUnit amountUnit = null;
        switch (amountUnitEnum) {
            case ONE:
                amountUnit = AmountUnit.ONE;
                break;
            case MILLION:
                amountUnit = AmountUnit.MILLION;
                break;
            case THOUSAND:
                amountUnit = AmountUnit.THOUSAND;
                break;
            case TEN_THOUSAND:
                amountUnit = AmountUnit.TEN_THOUSAND;
                break;
            case HUNDRED_MILLION:
                amountUnit = AmountUnit.HUNDRED_MILLION;
                break;
        }
        return amountUnit;
    }

    /**
     * Lists the five real unit codes, without FROMPARENT, in the order ONE, MILLION, THOUSAND,
     * TEN_THOUSAND, HUNDRED_MILLION rather than in declaration order.
     */
    public static List<String> getAmountUnitList() {
        return Arrays.asList(ONE.getNumber(), MILLION.getNumber(), THOUSAND.getNumber(), TEN_THOUSAND.getNumber(), HUNDRED_MILLION.getNumber());
    }
}
