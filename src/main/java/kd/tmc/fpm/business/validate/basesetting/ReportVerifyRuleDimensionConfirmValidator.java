/*
 * Validates the dimension entry rows of a report verification rule before they are persisted. Each
 * row that names a dimension must carry at least one member, and a currency-dimension row may
 * carry no more than one. validate runs the two checks in that order for each entity and stops at
 * the first that fails, so an entity gets at most one message.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * description:账表校验规则
 * 持久层数据校验
 */
public class ReportVerifyRuleDimensionConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntityArr) throws KDBizException {
        // Each failing entity gets its own message, and later entities in the batch are still
        // checked.
        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
            // step1.选择维度-必填校验
            if (handleDimensionConfirmValid(extendedDataEntity.getDataEntity())) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败。维度成员字段值不能为空，请确认。", "ReportVerifyRuleDimensionEdit_1", "tmc-fpm-formplugin"));
                continue;
            // step2.币种维度多选校验
            } else if (handleMembersConfirmValid(extendedDataEntity.getDataEntity())) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败。币种维度下维度成员不允许多选。", "ReportVerifyRuleDimensionEdit_2", "tmc-fpm-formplugin"));
                continue;
            }

        }
    }

    /**
     * step1.校验选择维度是否填写
     */
    private boolean handleDimensionConfirmValid(DynamicObject dynamicObject) {
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        // An absent or empty entry passes this check, and the currency check treats it the same
        // way.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return false;
        }

        for (DynamicObject row : entryEntity) {
            DynamicObject item = row.getDynamicObject("dimension");
            if (item == null) {
                // Rows without a dimension are ignored, so a blank row never fails.
                continue;
            }
            // 行上有维度所对应的维度成员
            DynamicObjectCollection mulmembers = row.getDynamicObjectCollection("mulmembers");
            if (CollectionUtils.isEmpty(mulmembers)) {
                // The first row that has a dimension but no members fails the whole entity.
                return true;
            }
        }
        return false;
    }

    /**
     * step2.校验币种维度多选
     */
    private boolean handleMembersConfirmValid(DynamicObject dynamicObject) {
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return false;
        }

        for (DynamicObject row : entryEntity) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            // Only rows whose dimension number equals the currency enum's number are examined
            // here.
            if (Objects.isNull(dimension) || !DimsionEnums.CURRENCY.getNumber().equals(dimension.get("number"))) {
                continue;
            }
            DynamicObjectCollection members = row.getDynamicObjectCollection("mulmembers");
            // For example, a currency row with two members returns true; a row with no members
            // passes here but has already been caught by the first check.
            if (CollectionUtils.isNotEmpty(members) && members.size() > 1) {
                return true;
            }
        }
        return false;
    }

}
