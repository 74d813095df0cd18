package kd.tmc.fpm.spread.widget;

/**
 * Items of the sheet's right-key menu, with the key the sheet control knows each by.
 */
public enum ContextMenuItemsEnum {
    CUT("cut", "剪切"),
    COPY("copy", "复制"),
    PASTEALL("pasteAll", "粘贴"),
    PASTEVALUES("pasteValues", "粘贴值"),
    PASTEFORMULA("pasteFormula", "粘贴公式"),
    PASTEFORMATTING("pasteFormatting", "粘贴格式"),
    INSERTROWS("insertRows", "插入行"),
    INSERTCOLUMNS("insertColumns", "插入列"),
    DELETEROWS("deleteRows", "删除行"),
    DELETECOLUMNS("deleteColumns", "删除列"),
    CLEARCONTENTS("clearContents", "清除内容"),
    FILTER("filter", "筛选"),
    SORT("sort", "排序"),
    MERGECELLS("mergeCells", "合并单元格");

    private final String key;
    private final String name;

    ContextMenuItemsEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
