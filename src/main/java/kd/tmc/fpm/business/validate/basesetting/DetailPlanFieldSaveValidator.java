/*
 * Stops a save that turns a detail-plan field from visible to hidden when
 * DetailPlanFieldsHelper.showChangeValidator rejects the change. The stored copies of the batch
 * are loaded by primary key and compared with the incoming isshow flag. Only the visible-to-hidden
 * change is checked, and entities with no stored copy are skipped.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.helper.DetailPlanFieldsHelper;

public class DetailPlanFieldSaveValidator extends AbstractTmcBizOppValidator {


    /**
     * Extends the base selector so that id, bodysys and isshow are loaded on the incoming
     * entities, which validate reads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("bodysys");
        selector.add("isshow");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        Set<Object> idSet = Arrays.stream(extendedDataEntities).map(e -> e.getDataEntity().getPkValue()).collect(Collectors.toSet());
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idSet.toArray(), MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
        // Stays null when none of the batch is stored yet, in which case the loop below checks
        // nothing.
        Map<Object, DynamicObject> dbDataMap = null;
        if (dbDataArr.length > 0) {
            dbDataMap = Arrays.stream(dbDataArr).collect(Collectors.toMap(e -> e.getPkValue(), Function.identity()));
        }

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            // The body system id is read before the stored copy is looked up, so bodysys has to be
            // set on every entity in the batch.
            Object modelPkValue = dataEntity.getDynamicObject("bodysys").getPkValue();
            if (dbDataMap != null) {
                DynamicObject dbData = dbDataMap.get(pkValue);
                // 尚未保存过的数据没有库中记录，无需校验
                if (dbData == null) {
                    continue;
                }
                boolean dbIsShow = dbData.getBoolean("isshow");
                boolean currIsShow = dataEntity.getBoolean("isshow");
                // Only a stored true with an incoming false triggers the check. Hiding a field
                // that is already hidden, or showing one, passes without calling the helper.
                if (!currIsShow && dbIsShow) {
                    // The helper gets the body system id and the field's own id. A false result
                    // adds an error-level message to this entity.
                    Boolean validator = DetailPlanFieldsHelper.showChangeValidator(modelPkValue, pkValue);
                    if (!validator) {
                        addMessage(extendedDataEntity, ResManager.loadKDString("此字段已被模板引用并已被选中，不可设置为不可见。", "DetailPlanFieldSaveValidator_0", "tmc-fpm-business"), ErrorLevel.Error);
                    }
                }

            }

        }
    }
}
