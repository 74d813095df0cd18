/*
 * Lists the detail dimension fields, each keyed by a lowercase code. Some carry an extra value: an
 * entity name for bank category, bank account and business partner, and for counterparty type a
 * localized JSON list of key/value pairs. EXTRA_1 to EXTRA_22 share the same lookup, but
 * isExtraField counts only EXTRA_1 to EXTRA_20 as extended detail fields.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 综合维度类型
 */
public enum DetailDimType {

    /**
     * The extra value is a JSON array that maps entity keys to labels, wrapped in a bridge so that
     * getExtVal returns it as localized text.
     */
    CONNTERPARTY_TYPE("connterparty_type", new MultiLangEnumBridge("[{\"key\":\"bd_customer\",\"value\":\"客户\"},{\"key\":\"bd_supplier\",\"value\":\"供应商\"},{\"key\":\"bos_user\",\"value\":\"职员\"},{\"key\":\"bos_org\",\"value\":\"公司\"}]","DetailDimType_0","tmc-fpm-business")),
    COUNTERPARTY_NAME("counterparty_name"),
    INVEST_FIN_CATE("invest_fin_cate"),
    BANK_CATE("bank_cate", "bd_bankcgsetting"),
    CONTRACT_NO("contract_no"),
    CONTRACT_NAME("contract_name"),
    PLAN_DATE("plan_date"),
    PLAN_AMOUNT("plan_amount"),
    BANK_ACCOUNT("bank_account", "bd_accountbanks"),
    BUSINESS_PARTNER("business_partner", "bd_bizpartner"),
    EXTRA_1("extra_1"),
    EXTRA_2("extra_2"),
    EXTRA_3("extra_3"),
    EXTRA_4("extra_4"),
    EXTRA_5("extra_5"),
    EXTRA_6("extra_6"),
    EXTRA_7("extra_7"),
    EXTRA_8("extra_8"),
    EXTRA_9("extra_9"),
    EXTRA_10("extra_10"),
    EXTRA_11("extra_11"),
    EXTRA_12("extra_12"),
    EXTRA_13("extra_13"),
    EXTRA_14("extra_14"),
    EXTRA_15("extra_15"),
    EXTRA_16("extra_16"),
    EXTRA_17("extra_17"),
    EXTRA_18("extra_18"),
    EXTRA_19("extra_19"),
    EXTRA_20("extra_20"),
    EXTRA_21("extra_21"),
    EXTRA_22("extra_22"),
    REMARK("remark");

    private String number;

    /**
     * Null for constants built with the one-argument constructor; otherwise either a String entity
     * name or a MultiLangEnumBridge.
     */
    private Object extVal;

    DetailDimType(String number) {
        this.number = number;
    }

    DetailDimType(String number, Object extVal) {
        this.number = number;
        this.extVal = extVal;
    }

    public String getNumber() {
        return number;
    }

    /**
     * A bridge is resolved to its string on each call, while a plain value is returned as stored;
     * constants without an extra value return null.
     */
    public Object getExtVal() {
        if (extVal instanceof MultiLangEnumBridge) {
            return ((MultiLangEnumBridge) extVal).loadKDString();
        }
        return extVal;
    }


    /**
     * Case-insensitive match on the code; an unknown code returns null, and null input throws
     * NullPointerException.
     */
    public static DetailDimType getDimsionByNumber(String number) {
        for (DetailDimType mt : values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }

    /**
     * 判断是否是扩展明细字段
     *
     * @return
     */
    public static boolean isExtraField(DetailDimType detailDimType) {
        // Builds the list on every call and tests membership; EXTRA_21, EXTRA_22, null and every
        // non-extra type give false.
        return Arrays.asList(DetailDimType.EXTRA_9, DetailDimType.EXTRA_10, DetailDimType.EXTRA_11,
                DetailDimType.EXTRA_12, DetailDimType.EXTRA_13, DetailDimType.EXTRA_14,
                DetailDimType.EXTRA_15, DetailDimType.EXTRA_16, DetailDimType.EXTRA_17,
                DetailDimType.EXTRA_18, DetailDimType.EXTRA_19, DetailDimType.EXTRA_20,
                DetailDimType.EXTRA_1, DetailDimType.EXTRA_2, DetailDimType.EXTRA_3,
                DetailDimType.EXTRA_4, DetailDimType.EXTRA_5, DetailDimType.EXTRA_6,
                DetailDimType.EXTRA_7, DetailDimType.EXTRA_8).contains(detailDimType);
    }

    /**
     * An unknown key maps to null and so gives false, but a null key throws in the lookup.
     */
    public static boolean isExtraCode(String key) {
        return isExtraField(DetailDimType.getDimsionByNumber(key));
    }

    public boolean isExtraField() {
        return isExtraField(this);
    }
}
