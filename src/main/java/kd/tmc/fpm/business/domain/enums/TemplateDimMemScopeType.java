/*
 * Three member-scope choices whose numbers are copied from DimensionMemberScopeEnum when the enum
 * loads, keeping both enums' stored numbers identical.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;

/**
 * 模板维度成员范围; the numbers are the values of DimensionMemberScopeEnum.
 */
public enum TemplateDimMemScopeType implements ITypeEnum {

    //固定成员
    FIXED_MEMBER(DimensionMemberScopeEnum.FIXED_MEMBER),

    //直接下级
    DIRECT_SUB_LEVEL(DimensionMemberScopeEnum.DIRECT_SUB_LEVEL),

    //汇总节点本级
    SUM_NODE_THIS_LEVEL(DimensionMemberScopeEnum.SUM_NODE_THIS_LEVEL);

    private final String number;

    TemplateDimMemScopeType(DimensionMemberScopeEnum scopeEnum) {
        // Read once per constant, so this enum carries no literals and follows
        // DimensionMemberScopeEnum.
        this.number = scopeEnum.getValue();
    }

    @Override
    public String getNumber() {
        return number;
    }
}
