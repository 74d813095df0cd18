/*
 * Holds the head field keys of the MQ record entity: business type, message status, business
 * status and topic name, plus the message and error texts, each of which also has a key ending in
 * _tag.
 */
package kd.tmc.fpm.common.property;

/**
 * Field keys of the MQ record entity (tmc_mq_record).
 */
public class TMCMQRecordProp {

    public static final String HEAD_BUSINESSTYPE = "businesstype";

    public static final String HEAD_MSGSTATUS = "msgstatus";

    public static final String HEAD_BUSINESSSTATUS = "businessstatus";

    public static final String HEAD_TOPICNAME = "topicname";

    public static final String HEAD_MSGINFO = "msginfo";

    public static final String HEAD_MSGINFO_TAG = "msginfo_tag";

    public static final String HEAD_ERRORMSG = "errormsg";

    public static final String HEAD_ERRORMSG_TAG = "errormsg_tag";
}
