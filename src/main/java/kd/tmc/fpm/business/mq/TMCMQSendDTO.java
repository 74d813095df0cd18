/*
 * Carries what a sender hands over for one queue message: the application and topic to address,
 * the business type as an enum, and the content. It has plain getters and setters and no checks,
 * so any field may be left null.
 */
package kd.tmc.fpm.business.mq;

import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

/**
 * What is sent to the queue: the application, the topic, the business type and the content.
 */
public class TMCMQSendDTO {

    private String appId;
    private String topicName;
    private MQBusinessTypeEnum businessType;
    private Object msgContent;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public MQBusinessTypeEnum getBusinessType() {
        return businessType;
    }

    public void setBusinessType(MQBusinessTypeEnum businessType) {
        this.businessType = businessType;
    }

    public Object getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(Object msgContent) {
        this.msgContent = msgContent;
    }
}
