/*
 * Copies the dimension rows of an old fund-system plan onto the new plan made earlier in the same
 * copy run, and records old-to-new id pairs for later handlers. handler reads the plan's copy
 * entry from the shared context, queries the ids of the dimensions bound to the old plan and loads
 * them in full. It then saves copies in a fixed order: organization, currency, period, subject and
 * metric, then every other (custom) dimension. copyDim inserts one row at a time and appends its
 * id pair, and the collected list is stored in the context under fpm_dimension.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.collections.CollectionUtils;

/**
 * 复制维度数据
 *
 */
public class DimCopyHandler extends BaseDataCopyHandler {
    @Override
    public void handler() {
        // Only the first plan entry is used, so the plan copy must already be registered in the
        // context under fpm_bodysysmanage before this handler runs.
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        Long oldSystemId = fundSysInfo.getOldId();

        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter(String.join(".", "bodysystem", "id"), "=", oldSystemId);
        DynamicObjectCollection dimenIdColl = QueryServiceHelper.query("fpm_dimension", "id", qFilters);

        List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfoS = new ArrayList<>();
        // When the old plan has no dimensions, nothing is copied, but an empty list is still
        // stored at the end, so later readers find the key.
        if (EmptyUtil.isNoEmpty(dimenIdColl)) {
            List<Object> idList = dimenIdColl.stream().map(e -> e.get("id")).collect(Collectors.toList());

            DynamicObject[] dimColl = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_dimension"));

            DynamicObject bSysManage = (DynamicObject) fundSysInfo.getNewObj();
            List<DynamicObject> dimList = Arrays.stream(dimColl).collect(Collectors.toList());
            // This early return skips the final setCopyBDInfoS, so in this case the context gets
            // no fpm_dimension entry at all.
            if (CollectionUtils.isEmpty(dimList)) {
                return;
            }
            // 组织-币种-期间-科目-指标
            copyDim(copyBDInfoS, bSysManage, this.getDimByType(dimList, DimsionEnums.ORG));
            // getDimByType yields only the first row of each built-in type, and the custom filter
            // below excludes all five types, so a second row of a built-in type is copied by
            // neither path.
            copyDim(copyBDInfoS, bSysManage, this.getDimByType(dimList, DimsionEnums.CURRENCY));
            copyDim(copyBDInfoS, bSysManage, this.getDimByType(dimList, DimsionEnums.PERIOD));
            copyDim(copyBDInfoS, bSysManage, this.getDimByType(dimList, DimsionEnums.SUBJECT));
            copyDim(copyBDInfoS, bSysManage, this.getDimByType(dimList, DimsionEnums.METRIC));
            // A row whose basedata is null also lands here, because none of the equals checks
            // match null.
            List<DynamicObject> otherDims = dimList.stream().filter(item -> {
                String type = item.getString("basedata");
                return !DimsionEnums.ORG.getNumber().equals(type)
                        && !DimsionEnums.CURRENCY.getNumber().equals(type)
                        && !DimsionEnums.PERIOD.getNumber().equals(type)
                        && !DimsionEnums.SUBJECT.getNumber().equals(type)
                        && !DimsionEnums.METRIC.getNumber().equals(type);
            }).collect(Collectors.toList());

            // 自定义维度
            if (CollectionUtils.isNotEmpty(otherDims)) {
                otherDims.forEach(item -> copyDim(copyBDInfoS, bSysManage, item));
            }
        }


        context.setCopyBDInfoS("fpm_dimension", copyBDInfoS);
    }

    /**
     * 根据维度的类型取出对应维度数据行
     *
     * @param dimList      模型关联的维度
     * @param dimsionEnums 维度类型
     */
    private DynamicObject getDimByType(List<DynamicObject> dimList, DimsionEnums dimsionEnums) {
        // Returns the first row whose basedata equals the type number, or null; copyDim treats
        // null as "type absent" and skips it.
        List<DynamicObject> orgDim = dimList.stream().filter(item -> {
            return dimsionEnums.getNumber().equals(item.getString("basedata"));
        }).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(orgDim)) {
            return orgDim.get(0);
        }
        return null;
    }

    private void copyDim(List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfoS, DynamicObject bSysManage, DynamicObject oldDim) {
        if (Objects.isNull(oldDim)) {
            return;
        }
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("fpm_dimension");

        // Id, owner, audit fields and masterid are excluded so that the new row gets its own
        // identity instead of overwriting or pointing at the old one.
        DynamicObjectUtil.copy(oldDim, newDyn,
                new String[]{"id", "bodysystem", "createtime", "creator", "modifytime", "modifier", "masterid"});

        // The copy is rebound to the new plan, and its creator and creation time are set to the
        // current user and now.
        newDyn.set("bodysystem", bSysManage);
        newDyn.set("creator", RequestContext.get().getCurrUserId());
        newDyn.set("createtime", new Date());

        // Each dimension is saved on its own, so a failure affects only that row.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newDyn});

        // If the save returns no object, no mapping is recorded, so later handlers cannot
        // translate this old dimension id.
        if (EmptyUtil.isEmpty(save[0])) {
            return;
        }

        BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
        // The cast assumes the dimension primary key is a Long.
        copyBaseDataInfo.setOldId((Long) oldDim.getPkValue());
        copyBaseDataInfo.setNewId(((DynamicObject) save[0]).getLong("id"));
        copyBDInfoS.add(copyBaseDataInfo);
    }

}
