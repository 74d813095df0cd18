/*
 * Keeps at most one enabled report-preparation record per body-system and report-type pair.
 * validate first gathers every pair in the batch and queries the enabled records for those systems
 * and types in one call. It indexes them in a BitMap keyed by the two ids as a set. A second pass
 * flags each not-yet-enabled entity whose pair is already indexed, and otherwise adds the entity
 * so a later duplicate in the same batch fails.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.utils.ListHelper;

/**
 * description:编报准备，启用状态校验；
 */
public class ReportPreparationEnableValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Fields read in validate are added to the base selector so they are loaded on the
        // entities.
        selector.add("bodysysmanage");
        selector.add("orgreporttype");
        selector.add("enable");
        selector.add("number");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Set<Long> systemIds = new HashSet<>(2);
        Set<Long> reportTypeIds = new HashSet<>(2);
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dyObj = entity.getDataEntity();
            systemIds.add((Long) dyObj.getDynamicObject("bodysysmanage").getPkValue());
            reportTypeIds.add((Long) dyObj.getDynamicObject("orgreporttype").getPkValue());
        }
        // The in-filters match systems and types independently, so a record may pair one entity's
        // system with another's type; the pair lookup below narrows this to exact pairs.
        QFilter qFilter1 = new QFilter("bodysysmanage", "in", systemIds);
        QFilter qFilter2 = new QFilter("orgreporttype", "in", reportTypeIds);
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        String selectFields = String.join(",", "id", "number", "bodysysmanage", "orgreporttype");
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_reportpreparation", selectFields, new QFilter[]{qFilter1, qFilter2, qFilter3});
        BitMap<Long, DynamicObject> bitMap = new BitMap<>(16);
        for (DynamicObject dynamicObject: query){
            bitMap.addValue(ListHelper.asSet(Long.valueOf(dynamicObject.getLong("bodysysmanage")), Long.valueOf(dynamicObject.getLong("orgreporttype"))), dynamicObject);
        }
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dyObj = entity.getDataEntity();
            String enable = dyObj.getString("enable");
            // Only entities not already enabled are checked; an already enabled entity neither
            // fails nor claims its pair.
            if (!StringUtils.equals(enable, "1")){
                Long systemId = (Long) dyObj.getDynamicObject("bodysysmanage").getPkValue();
                Long reportTypeId = (Long) dyObj.getDynamicObject("orgreporttype").getPkValue();
                Set<Long> keys = ListHelper.asSet(systemId, reportTypeId);
                // For example, system 1 with type 7 already enabled as record P001 gives an error
                // citing P001.
                DynamicObject existObj = bitMap.findOne(keys);
                //操作的数据不是启用状态，且存在启用状态的，则校验不通过；
                if (existObj != null){
                    addErrorMessage(entity, String.format(ResManager.loadKDString("编码%s记录已启用，同一个体系+编报类型下的编报准备记录仅可存在一条。请确认后再操作。", "ReportPreparationEnableValidator_0", "tmc-fpm-business"),
                            existObj.getString("number")));
                }else {
                    //这里把操作的数据缓存下，其它数据不是启用与它冲突的，本次操作也校验不通过
                    bitMap.addValue(keys, dyObj);
                }
            }
        }
    }
}
