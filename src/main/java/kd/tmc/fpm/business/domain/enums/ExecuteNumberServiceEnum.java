/*
 * Names the services tied to execution amount calculation, each with a service code and a
 * localized display name. They cover writing, deleting, releasing and updating the actual
 * occupation, and writing, deleting and releasing the pre-occupation.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 执行数计算关联的服务
 */
public enum ExecuteNumberServiceEnum {

    //执行数写入（实占）
    ACTUAL_OCCUPY("NumberOfExecWrite", new MultiLangEnumBridge("执行数写入（实占）", "ExecuteNumberServiceEnum_0", "tmc-fpm-business")),
    //取消实占
    CANCLE_ACTUAL_OCCUPY("NumberOfExecDelete", new MultiLangEnumBridge("执行数删除（取消实占）", "ExecuteNumberServiceEnum_1", "tmc-fpm-business")),
    //释放实占
    RELEASE_ACTUAL_OCCUPY("NumberOfExecRelease", new MultiLangEnumBridge("执行数释放（释放实占）", "ExecuteNumberServiceEnum_2", "tmc-fpm-business")),
    //预占
    PREEMPTED_OCCUPY("PreOccupyNumberWrite", new MultiLangEnumBridge("预占时机", "ExecuteNumberServiceEnum_3", "tmc-fpm-business")),
    //取消预占
    CANCLE_PREEMPTED_OCCUPY("PreOccupyNumberDelete", new MultiLangEnumBridge("取消预占时机", "ExecuteNumberServiceEnum_4", "tmc-fpm-business")),
    //释放预占
    RELEASE_PREEMPTED_OCCUPY("PreOccupyNumberRelease", new MultiLangEnumBridge("释放预占时机", "ExecuteNumberServiceEnum_5", "tmc-fpm-business")),
    //更新实占
    UPDATE_ACTUAL_OCCUPY("NumberOfExecUpdate", new MultiLangEnumBridge("执行数（实占）更新", "ExecuteNumberServiceEnum_6", "tmc-fpm-business"));


    /**
     * The service identifier, which differs from the constant name; for example, ACTUAL_OCCUPY
     * uses "NumberOfExecWrite".
     */
    private String code;

    private MultiLangEnumBridge name;

    ExecuteNumberServiceEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName(){
        return name.toString();
    }
}
