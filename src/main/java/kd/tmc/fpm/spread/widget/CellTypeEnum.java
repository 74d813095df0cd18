package kd.tmc.fpm.spread.widget;

/**
 * Kinds of sheet cells: how a cell's value is edited and shown.
 */
public enum CellTypeEnum {
    TEXT("文本"),
    AMOUNT("金额"),
    PERCENT("百分比"),
    DATE("日期"),
    F7WIDGET("基础资料"),
    DOWNBOXWIDGET("下拉列表"),
    MUTITYPEWIDGET("混合类型");

    private final String name;

    CellTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
