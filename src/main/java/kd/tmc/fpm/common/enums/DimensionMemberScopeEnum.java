/*
 * Lists the three scopes a template dimension's members can take, each pairing a stored code with
 * a localizable label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 维度成员范围, stored in the dimmemberscope of a template dimension.
 */
public enum DimensionMemberScopeEnum {

    /**
     * getValue gives the lowercase code written to storage; getName asks the bridge for the label
     * again on every call instead of keeping a resolved string.
     */
    FIXED_MEMBER("fixedmember", new MultiLangEnumBridge("固定成员", "DimensionMemberScopeEnum_0", "tmc-fpm-common")),
    DIRECT_SUB_LEVEL("directsublevel", new MultiLangEnumBridge("直接下级", "DimensionMemberScopeEnum_1", "tmc-fpm-common")),
    SUM_NODE_THIS_LEVEL("sumnodethislevel", new MultiLangEnumBridge("汇总节点本级", "DimensionMemberScopeEnum_2", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    DimensionMemberScopeEnum(String value, MultiLangEnumBridge name) {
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
