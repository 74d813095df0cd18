/*
 * Defines the summing mode of a member; addition is the only mode.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 成员汇总方式, stored in the sumtype of a member.
 */
public enum MemberSumEnum {

    /**
     * The code is the plus sign itself, so a stored sumtype holds a symbol rather than a word.
     */
    PLUS("+", new MultiLangEnumBridge("加", "MemberSumEnum_0", "tmc-fpm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    MemberSumEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }
}
