/*
 * For each saved dimension member with useassistbasedata set, scans its entryentity rows for
 * missing auxiliary base data. It adds at most one Error message per member. Members with the flag
 * off are not checked.
 */
package kd.tmc.fpm.business.validate.basesetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class DimensionMemberSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dyObj = extendedDataEntity.getDataEntity();

            if (dyObj.getBoolean("useassistbasedata")) {
                DynamicObjectCollection entryDataColl = dyObj.getDynamicObjectCollection("entryentity");

                for (DynamicObject entryData : entryDataColl) {
                    // Matches only an empty string in assistbasedatadetailcode or
                    // assistbasedatadetail. A null value does not equal "" and so does not add the
                    // message.
                    if ("".equals(entryData.get("assistbasedatadetailcode")) || "".equals(entryData.get("assistbasedatadetail"))) {
                        addMessage(extendedDataEntity, ResManager.loadKDString("成员映射>辅助业务基础资料必填。",
                                "DimensionMemberSaveValidator_0", "tmc-fpm-business", new Object[]{}), ErrorLevel.Error);
                        // Stops scanning after the first bad row, so a member with several empty
                        // rows still gets a single message.
                        break;
                    }
                }
            }
        }
    }
}
