/*
 * Gives the three apply states of an inout collect bill as one-letter codes with localizable
 * labels.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 收支归集申请状态, stored in the applystatus of an inout collect bill.
 */
public enum InoutCollectApplyStatusEnum {

    /**
     * Codes A, B and C stand for not applied, applying and applied; this enum exposes its code
     * through getCode rather than getValue, unlike several sibling enums.
     */
    NOT_APPLY("A", new MultiLangEnumBridge("未申请", "InoutCollectApplyStatusEnum_0", "tmc-fpm-common")),
    APPLYING("B", new MultiLangEnumBridge("申请中", "InoutCollectApplyStatusEnum_1", "tmc-fpm-common")),
    APPLIED("C", new MultiLangEnumBridge("已申请", "InoutCollectApplyStatusEnum_2", "tmc-fpm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    InoutCollectApplyStatusEnum(String code, MultiLangEnumBridge name) {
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
