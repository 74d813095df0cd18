/*
 * Checks records being saved for the first time, meaning their primary key is not yet stored in
 * fpm_auxiliaryfields. At most 10 such records may exist per body system, and the number must not
 * already exist. Records that are already stored skip both checks.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * desc;
 * 新增时判断体系下辅助列字段数量上限
 * 新增时判断编码是否已存在
 */
public class AuxiliaryFieldsSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("bodysys");
        selector.add("number");
        return selector;
    }

    /**
     * Every entity in the batch is checked against both limits.
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The primary key lookup tells an insert from an update; updates pass without any
            // check.
            boolean dataExist = TmcDataServiceHelper.exists(dataEntity.getPkValue(), "fpm_auxiliaryfields");
            if(!dataExist){
                Long modelId = dataEntity.getLong("bodysys.id");
                QFilter countFilter = new QFilter("bodysys", "=", modelId);
                // Only stored rows are counted. With 9 stored the record passes; with 10 stored it
                // would be the eleventh and is rejected.
                int count = TmcDataServiceHelper.count("fpm_auxiliaryfields", new QFilter[] {countFilter});
                if(count >= 10){
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("新增保存失败。体系下最多可支持10个辅助列备注字段，请确认。", "AuxiliaryFieldsSaveValidator_0", "tmc-fpm-business", new Object[0]));
                    // Skips the number check, so a rejected record gets only the limit message.
                    continue;
                }
                // The number filter has no body system condition, so the number must be unique
                // across all systems.
                QFilter numberFilter = new QFilter("number", "=", dataEntity.getString("number"));
                boolean numberExist = TmcDataServiceHelper.exists("fpm_auxiliaryfields", new QFilter[] {numberFilter});
                if(numberExist){
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("该编码已存在于系统中，请重新填写。", "AuxiliaryFieldsSaveValidator_1", "tmc-fpm-business", new Object[0]));
                }
            }
        }
    }
}
