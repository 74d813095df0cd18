// Replacement of the maker's framework.
package kd.tmc.fbp.common.enums;

/**
 * The values of a bill's billstatus field.
 */
public enum BillStatusEnum {
    SAVE("A", new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "tmc-fbp-common")),
    SUBMIT("B", new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "tmc-fbp-common")),
    AUDIT("C", new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "tmc-fbp-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    BillStatusEnum(String value, MultiLangEnumBridge name) {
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
