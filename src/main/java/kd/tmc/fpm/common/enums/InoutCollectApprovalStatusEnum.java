/*
 * Holds the two approval states of an inout collect bill, each a one-letter code with a
 * localizable label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 收支归集审批状态, stored in the approvalstatus of an inout collect bill.
 */
public enum InoutCollectApprovalStatusEnum {

    /**
     * A means not approved and B approved; these letters overlap those of
     * InoutCollectApplyStatusEnum, so a code only has meaning together with the field it came
     * from.
     */
    NOT_APPROVAL("A", new MultiLangEnumBridge("未审批", "InoutCollectApprovalStatusEnum_0", "tmc-fpm-common")),
    APPROVED("B", new MultiLangEnumBridge("已审批", "InoutCollectApprovalStatusEnum_1", "tmc-fpm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    InoutCollectApprovalStatusEnum(String code, MultiLangEnumBridge name) {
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
