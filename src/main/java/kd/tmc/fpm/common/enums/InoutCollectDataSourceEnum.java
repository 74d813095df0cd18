/*
 * Records where an inout collect bill's data came from; the periodic plan is the only source
 * defined.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 收支归集数据来源, stored in the datasource of an inout collect bill.
 */
public enum InoutCollectDataSourceEnum {

    /**
     * The code is the lowercase word cronplan, and getCode returns it for storing in datasource.
     */
    CRON_PLAN("cronplan", new MultiLangEnumBridge("周期性计划", "InoutCollectDataSourceEnum_0", "tmc-fpm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    InoutCollectDataSourceEnum(String code, MultiLangEnumBridge name) {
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
