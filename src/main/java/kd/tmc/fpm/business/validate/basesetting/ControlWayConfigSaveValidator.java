/*
 * Rejects a save when a tree-entry row breaks one of two fill-in rules. A rigid or soft control
 * intensity needs a control coefficient, and detail control switched on needs a detail control
 * basis. validate runs checkBeforeSave on each entity, which runs checkEntry on each row and
 * records an error for each failing row.
 */
package kd.tmc.fpm.business.validate.basesetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.ControlIntensityEnum;

/**
 * @description：保存时校验
 */
public class ControlWayConfigSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // Checks every entity in the batch, so each entity with an invalid row reports its own
            // errors.
            this.checkBeforeSave(extendedDataEntity);
        }
    }

    /**
     * Does not stop at the first bad row, so every failing row adds its own message. The returned
     * flag is false if any row failed.
     */
    private boolean checkBeforeSave(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection objectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
        boolean flag = true;
        for (DynamicObject dynamicObject : objectCollection) {
            if (!this.checkEntry(extendedDataEntity, dynamicObject)) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * The coefficient rule is tested first and the method returns on the first failure, so a row
     * that breaks both rules reports only the coefficient message. Neither message carries a row
     * number.
     */
    private boolean checkEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dynamicObject) {
        String controlIntensity = dynamicObject.getString("entry_controlintensity");
        // Intensities other than these two skip the coefficient rule entirely.
        if ((StringUtils.equals(controlIntensity, ControlIntensityEnum.RIGID.getValue()) ||
                StringUtils.equals(controlIntensity, ControlIntensityEnum.SOFT.getValue()))
                && EmptyUtil.isEmpty(dynamicObject.get("entry_controlcoefficient"))) {
            String errorMessage = String.format(ResManager.loadKDString("保存失败，控制强度为“%1$s”或“%2$s”控制系数不能为空。",
                    "ControlWayConfigSaveValidator_7", "tmc-fpm-business"),
                    ControlIntensityEnum.RIGID.getName().getDescription(), ControlIntensityEnum.SOFT.getName().getDescription());
            this.addErrorMessage(extendedDataEntity, errorMessage);
            return false;
        }
        // The basis is required only while the detail-control flag is on; with the flag off an
        // empty basis passes.
        if (dynamicObject.getBoolean("entry_detailcontrol")
                && EmptyUtil.isEmpty(dynamicObject.get("entry_detailcontrolbasis"))) {
            String errorMessage = ResManager.loadKDString("保存失败，按明细项控制开启后，明细项控制依据不能为空",
                    "ControlWayConfigSaveValidator_8", "tmc-fpm-business");
            addErrorMessage(extendedDataEntity, errorMessage);
            return false;
        }
        return true;
    }


    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }

}
