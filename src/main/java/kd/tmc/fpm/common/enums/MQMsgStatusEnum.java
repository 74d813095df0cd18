/*
 * Lists the five delivery states of an MQ record (initial, sent, resent, finished and error), each
 * a short lowercase code with a localizable label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 消息状态 of an MQ record, stored in its msgstatus.
 */
public enum MQMsgStatusEnum {

    /**
     * Codes are three or four letters (init, send, rep, fin, err); getValue returns the exact
     * string stored in msgstatus, so comparisons must match case.
     */
    INIT("init", new MultiLangEnumBridge("初始", "MQMsgStatusEnum_0", "tmc-fpm-common")),
    SEND("send", new MultiLangEnumBridge("已发送", "MQMsgStatusEnum_1", "tmc-fpm-common")),
    REP("rep", new MultiLangEnumBridge("重新发送", "MQMsgStatusEnum_2", "tmc-fpm-common")),
    FIN("fin", new MultiLangEnumBridge("已完成", "MQMsgStatusEnum_3", "tmc-fpm-common")),
    ERR("err", new MultiLangEnumBridge("异常", "MQMsgStatusEnum_4", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    MQMsgStatusEnum(String value, MultiLangEnumBridge name) {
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
