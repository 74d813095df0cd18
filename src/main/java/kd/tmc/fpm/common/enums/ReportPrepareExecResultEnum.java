package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 编报准备执行结果, stored in the execresult of a report preparation entry; the values are the numbers of ExecuteResult.
 */
public enum ReportPrepareExecResultEnum {

    /**
     * The value must match the ExecuteResult number exactly as spelled, because execresult stores
     * it. No lookup exists here, so callers compare against getValue.
     */
    SUCCESS("succcess", new MultiLangEnumBridge("成功", "ReportPrepareExecResultEnum_0", "tmc-fpm-common")),
    FAIL("failure", new MultiLangEnumBridge("失败", "ReportPrepareExecResultEnum_1", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    ReportPrepareExecResultEnum(String value, MultiLangEnumBridge name) {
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
