/*
 * Wraps the three BillStatusEnum states, copying each one's code and name when the enum is loaded,
 * so getNumber and getName return fixed strings.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.BillStatusEnum;

/**
 * @description: 单据状态枚举
 */
public enum BillState implements ITypeEnum {

    //初始状态
    STAGE(BillStatusEnum.STAGE),

    //审批中
    COMMITTED(BillStatusEnum.COMMITTED),

    //已生效
    AUDITED(BillStatusEnum.AUDITED);

    private String number;

    private String name;

    BillState(BillStatusEnum billStatusEnum) {
        this.number = billStatusEnum.getCode();
        // The name is resolved once here and kept, unlike the enums beside it that call
        // loadKDString in their getter.
        this.name = billStatusEnum.getName().loadKDString();
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
