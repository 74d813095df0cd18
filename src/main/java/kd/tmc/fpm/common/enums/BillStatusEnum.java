package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 单据状态: A 暂存, B 已提交, C 已审核. The STAGE/COMMITTED/AUDITED names and the
 * SAVE/SUBMIT/AUDIT names stand for the same three stored codes.
 */
public enum BillStatusEnum {

    STAGE("A", new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "tmc-fpm-common")),
    COMMITTED("B", new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "tmc-fpm-common")),
    AUDITED("C", new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "tmc-fpm-common")),
    /**
     * These share codes with the three above, so getByCode never returns them; compare by code to
     * treat SAVE and STAGE alike.
     */
    SAVE("A", new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "tmc-fpm-common")),
    SUBMIT("B", new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "tmc-fpm-common")),
    AUDIT("C", new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "tmc-fpm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    BillStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return code;
    }

    /**
     * Returns the bridge, not the loaded text, unlike getName of most enums here.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * The first constant with the given code (STAGE, COMMITTED or AUDITED); null when none has it.
     */
    public static BillStatusEnum getByCode(String code) {
        for (BillStatusEnum status : values()) {
            // code is never null, so a null argument gives null.
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
