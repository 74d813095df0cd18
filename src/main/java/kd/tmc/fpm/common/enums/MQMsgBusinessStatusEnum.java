/*
 * Declares the business processing status of an MQ record; to-do is the only state defined.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 业务处理状态 of an MQ record, stored in its businessstatus.
 */
public enum MQMsgBusinessStatusEnum {

    TODO("todo", new MultiLangEnumBridge("待处理", "MQMsgBusinessStatusEnum_0", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    MQMsgBusinessStatusEnum(String value, MultiLangEnumBridge name) {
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
