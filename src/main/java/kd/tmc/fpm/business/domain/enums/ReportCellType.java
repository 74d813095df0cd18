package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 报表单元格类型. The detail value kinds carry the names of the MemberType constants, so a cell type
 * can be taken by name from a member type.
 */
public enum ReportCellType {

    TEXT(new MultiLangEnumBridge("文本", "ReportCellType_0", "tmc-fpm-business")),
    AMOUNT(new MultiLangEnumBridge("金额", "ReportCellType_1", "tmc-fpm-business")),
    PERCENT(new MultiLangEnumBridge("百分比", "ReportCellType_2", "tmc-fpm-business")),
    DATE(new MultiLangEnumBridge("日期", "ReportCellType_3", "tmc-fpm-business")),
    BASE_DATA(new MultiLangEnumBridge("基础资料", "ReportCellType_4", "tmc-fpm-business")),
    MUTI_BASE_DATA(new MultiLangEnumBridge("多选基础资料", "ReportCellType_5", "tmc-fpm-business")),
    ENUM(new MultiLangEnumBridge("枚举", "ReportCellType_6", "tmc-fpm-business"));

    private final MultiLangEnumBridge name;

    ReportCellType(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        // The text is loaded from the bridge on each call, not cached here.
        return name.loadKDString();
    }

    /**
     * The cell type at the given ordinal, as kept in a cell's style bits.
     */
    public static ReportCellType getReportCellType(int ordinal) {
        // There is no range check: an ordinal outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException. Reordering the constants changes what a stored ordinal
        // means.
        return values()[ordinal];
    }
}
