/*
 * Blocks submitting an approval-processing bill that has no declaration rows. Each entity whose
 * entryentity collection is empty gets an error, and the whole batch is checked, so every failing
 * entity is reported rather than just the first.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 收支报批处理-提交校验
 */
public class ApprovalDisposeSubmitValidate extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            // The collection is only tested for emptiness; its rows are not inspected.
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                addErrorMessage(entity,
                        ResManager.loadKDString("提交失败。请填写收支计划申报信息。",
                                "ApprovalDisposeSubmitValidate_0",
                                "tmc-fpm-business", new Object[] {}));
            }
        }
    }
}
