/*
 * Refuses to delete a body system while any fpm_report record refers to it through bodysys, using
 * one existence query per entity in the batch.
 */
package kd.tmc.fpm.business.validate.basesetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * desc: 体系管理删除校验
 * 1.资金计划编报对象在体系内已存在，无法删除
 */
public class BodySysMangeDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            //资金计划编报对象在体系内已存在，无法删除
            if (TmcDataServiceHelper.exists("fpm_report", new QFilter[]{
                    new QFilter("bodysys", "=", dy.getPkValue())
            })) {
                // The error does not stop the loop, so every entity in the batch is still checked.
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("资金计划编报单据已存在于体系中，暂时无法删除。", "BodySysMangeDeleteValidator_0", "tmc-fpm-business", new Object[0]));
            }
        }
    }
}
