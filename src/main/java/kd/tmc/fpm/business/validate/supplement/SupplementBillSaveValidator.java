/*
 * Rejects saving a supplement registration bill whose entryentity collection has no lines, adding
 * one error for each such entity.
 */
package kd.tmc.fpm.business.validate.supplement;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description: 补录登记单保存时校验
 */
public class SupplementBillSaveValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds no fields beyond the base selector.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        return selector;
    }

    /**
     * Every entity in the batch is checked.
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // An empty batch returns before any entity is read.
        if (extendedDataEntities.length == 0) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
            // The message is loaded under key SupplementBillSaveValidator_0 from the
            // tmc-fpm-formplugin resource project; the submit validator reuses the same key and
            // text.
            if (dynamicObjectCollection.size() == 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("至少需要录入一行计划额度占用登记明细数据，请确认。", "SupplementBillSaveValidator_0", "tmc-fpm-formplugin", new Object[0]));
            }
        }
    }
}
