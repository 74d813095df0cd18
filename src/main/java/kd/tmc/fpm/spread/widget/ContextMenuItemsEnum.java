/*
 * Each constant pairs a fixed key string with a name bridge. getKey returns the key unchanged,
 * while getName loads the label from the bridge on every call, so only the key is a stable
 * identifier.
 */
package kd.tmc.fpm.spread.widget;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * Items of the sheet's right-key menu, with the key the sheet control knows each by.
 */
public enum ContextMenuItemsEnum {
    /**
     * Keys are camel case and differ from the constant names (PASTEALL has "pasteAll"), so compare
     * against getKey rather than name().
     */
    CUT("cut", new MultiLangEnumBridge("剪切", "ContextMenuItemsEnum_0", "tmc-fpm-business")),
    COPY("copy", new MultiLangEnumBridge("复制", "ContextMenuItemsEnum_1", "tmc-fpm-business")),
    PASTEALL("pasteAll", new MultiLangEnumBridge("粘贴", "ContextMenuItemsEnum_2", "tmc-fpm-business")),
    PASTEVALUES("pasteValues", new MultiLangEnumBridge("粘贴值", "ContextMenuItemsEnum_3", "tmc-fpm-business")),
    PASTEFORMULA("pasteFormula", new MultiLangEnumBridge("粘贴公式", "ContextMenuItemsEnum_4", "tmc-fpm-business")),
    PASTEFORMATTING("pasteFormatting", new MultiLangEnumBridge("粘贴格式", "ContextMenuItemsEnum_5", "tmc-fpm-business")),
    INSERTROWS("insertRows", new MultiLangEnumBridge("插入行", "ContextMenuItemsEnum_6", "tmc-fpm-business")),
    INSERTCOLUMNS("insertColumns", new MultiLangEnumBridge("插入列", "ContextMenuItemsEnum_7", "tmc-fpm-business")),
    /**
     * This is the command whose AskExecuteEvent carries the row indexes; each new item also needs
     * its own bridge resource key, numbered here in declaration order.
     */
    DELETEROWS("deleteRows", new MultiLangEnumBridge("删除行", "ContextMenuItemsEnum_8", "tmc-fpm-business")),
    DELETECOLUMNS("deleteColumns", new MultiLangEnumBridge("删除列", "ContextMenuItemsEnum_9", "tmc-fpm-business")),
    CLEARCONTENTS("clearContents", new MultiLangEnumBridge("清除内容", "ContextMenuItemsEnum_10", "tmc-fpm-business")),
    FILTER("filter", new MultiLangEnumBridge("筛选", "ContextMenuItemsEnum_11", "tmc-fpm-business")),
    SORT("sort", new MultiLangEnumBridge("排序", "ContextMenuItemsEnum_12", "tmc-fpm-business")),
    MERGECELLS("mergeCells", new MultiLangEnumBridge("合并单元格", "ContextMenuItemsEnum_13", "tmc-fpm-business"));

    private final String key;
    private final MultiLangEnumBridge name;

    ContextMenuItemsEnum(String key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name.loadKDString();
    }
}
