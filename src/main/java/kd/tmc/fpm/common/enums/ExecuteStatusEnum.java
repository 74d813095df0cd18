/*
 * Names the four states of an execute operation on a plan execute record, each with a one-letter
 * stored code and a localizable label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 执行操作状态 of a plan execute record, stored in executeoperatorstatus.
 */
public enum ExecuteStatusEnum {

    /**
     * Codes run A to D in declaration order; compare against getValue rather than the ordinal,
     * since the stored field holds the letter.
     */
    INITIALIZE("A", new MultiLangEnumBridge("初始化", "ExecuteStatusEnum_0", "tmc-fpm-common")),
    WITHHOLDING("B", new MultiLangEnumBridge("预扣中", "ExecuteStatusEnum_1", "tmc-fpm-common")),
    SUCCESSFUL("C", new MultiLangEnumBridge("成功", "ExecuteStatusEnum_2", "tmc-fpm-common")),
    FAILURE("D", new MultiLangEnumBridge("失败", "ExecuteStatusEnum_3", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    ExecuteStatusEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
