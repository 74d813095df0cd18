/*
 * Lists the sheet cell kinds, each holding a multi-language name bridge whose text getName loads
 * on every call.
 */
package kd.tmc.fpm.spread.widget;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * Kinds of sheet cells: how a cell's value is edited and shown.
 */
public enum CellTypeEnum {
    TEXT(new MultiLangEnumBridge("文本", "CellTypeEnum_0", "tmc-fpm-business")),
    AMOUNT(new MultiLangEnumBridge("金额", "CellTypeEnum_1", "tmc-fpm-business")),
    PERCENT(new MultiLangEnumBridge("百分比", "CellTypeEnum_2", "tmc-fpm-business")),
    DATE(new MultiLangEnumBridge("日期", "CellTypeEnum_3", "tmc-fpm-business")),
    F7WIDGET(new MultiLangEnumBridge("基础资料", "CellTypeEnum_4", "tmc-fpm-business")),
    DOWNBOXWIDGET(new MultiLangEnumBridge("下拉列表", "CellTypeEnum_5", "tmc-fpm-business")),
    MUTITYPEWIDGET(new MultiLangEnumBridge("混合类型", "CellTypeEnum_6", "tmc-fpm-business"));

    private final MultiLangEnumBridge name;

    CellTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    /**
     * The constant keeps only the bridge, so the returned text is whatever the bridge loads at the
     * time of the call.
     */
    public String getName() {
        return name.loadKDString();
    }
}
