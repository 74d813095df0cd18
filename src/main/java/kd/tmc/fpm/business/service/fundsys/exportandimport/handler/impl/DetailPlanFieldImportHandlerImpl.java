/*
 * Imports detail plan field records ("fpm_detailplanfields") into a target body system, merging
 * into fields that system already has. beforeHandler loads the target system's fields keyed by
 * detaildimtype and registers each incoming record whose type already exists against that existing
 * object in the id pool. skip then copies name, visibility, the required flag and, for non-preset
 * fields, the data type settings onto the existing object and returns true. Records with no match
 * return false, and doHandler registers their clones by source id. afterHandler saves every object
 * the id pool returns.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.business.service.fundsys.exportandimport.mapper.DynamicObjectMapper;
import kd.tmc.fpm.common.enums.DetailPlanFieldDataTypeEnum;

public class DetailPlanFieldImportHandlerImpl extends AbstractBodySystemImportHandler {
    /**
     * Target-system fields keyed by detaildimtype; set only in beforeHandler, so skip depends on
     * beforeHandler having run on a non-empty list, because skip dereferences this without a null
     * check.
     */
    private DynamicObjectMapper dynamicObjectMapper;
    private static final Log logger = LogFactory.getLog(DetailPlanFieldImportHandlerImpl.class);

    public DetailPlanFieldImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_detailplanfields";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        register(originalDy.getLong("id"), clone);
        resetProp(clone);
    }

    @Override
    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }
        // The first record's bodysys is taken to stand for the whole list, so every record is
        // expected to belong to the same source system.
        DynamicObject dynamicObject = dynamicObjectList.get(0);
        DynamicObject bodySystem = dynamicObject.getDynamicObject("bodysys");
        this.dynamicObjectMapper = new DynamicObjectMapper(dy -> dy.getString("detaildimtype"));
        Long oldSystemId = bodySystem.getLong("id");
        // Translates the source system id into the id of the system already imported under
        // "fpm_bodysysmanage"; the mapper is then filled only with fields of that new system.
        Long newSystemId = bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getId(oldSystemId);
        this.dynamicObjectMapper.init(getHandleEntity(), new QFilter("bodysys", "=", newSystemId));
        // Example: if the target system already has a field of type X, an incoming record with id
        // 100 and type X is registered as mapping to that existing field instead of a new one.
        dynamicObjectList.forEach(dy -> {
            String detailDimType = dy.getString("detaildimtype");
            DynamicObjectMapper.MapperObjectHolder mapperObjectHolder = this.dynamicObjectMapper.getMapperObjectHolder(detailDimType);
            // Inside the lambda this return only moves on to the next record.
            if (mapperObjectHolder == null) {
                return;
            }
            getIdPool().registerNewIdExists(dy.getLong("id"), mapperObjectHolder.getDynamicObject());
        });
    }

    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        String detailDimType = dynamicObject.getString("detaildimtype");
        DynamicObjectMapper.MapperObjectHolder mapperObjectHolder = this.dynamicObjectMapper.getMapperObjectHolder(detailDimType);
        if (Objects.isNull(mapperObjectHolder)) {
            return false;
        }
        DynamicObject existsDy = mapperObjectHolder.getDynamicObject();
        existsDy.set("name", dynamicObject.get("name"));
        existsDy.set("isshow", dynamicObject.get("isshow"));
        existsDy.set("ismustinput", dynamicObject.get("ismustinput"));
        long oldSystemId = dynamicObject.getDynamicObject("bodysys").getLong("id");
        DynamicObject newSystem = bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getDynamicObjectByOldId(oldSystemId);
        // Preset fields (syssetpre true) keep the existing object's datatype, basedatatype and
        // option untouched.
        boolean systemPre = dynamicObject.getBoolean("syssetpre");
        if (!systemPre) {
            String dataType = dynamicObject.getString("datatype");
            String newDataType = dataType;
            // For base-data fields the id of the referenced basedatatype is used as an entity
            // name; if metadata lookup throws or returns null, the data type falls back to TEXT
            // and basedatatype is not changed. Example: an unknown entity name leads to datatype
            // TEXT.
            if (EmptyUtil.isNoEmpty(dataType) && Objects.equals(dataType, DetailPlanFieldDataTypeEnum.BASEDATA.getValue())) {
                DynamicObject basData = dynamicObject.getDynamicObject("basedatatype");
                // A missing basedatatype gives an empty entity name, which leads to the TEXT
                // fallback below.
                String entityName = Objects.isNull(basData) ? "" : String.valueOf(basData.get("id"));
                MainEntityType dataEntityType = null;
                try {
                    dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
                } catch (Exception ignore) {
                    logger.error(ignore.getMessage(), ignore);
                }
                if (dataEntityType == null) {
                    logger.warn("体系：{} 导入明细计划字{} 为基础资料，但找不到对应的基础资料类型:{}", newSystem.getString("name"), dynamicObject.getString("name"), entityName);
                    newDataType = DetailPlanFieldDataTypeEnum.TEXT.getValue();
                } else {
                    if (basData != null) {
                        existsDy.set("basedatatype", newDynamicObject(basData.getDataEntityType().getName(), entityName));
                    }
                }
            } else if (EmptyUtil.isNoEmpty(dataType) && Objects.equals(dataType, DetailPlanFieldDataTypeEnum.ENUM.getValue())) {
                // Enum fields carry their option text over as-is.
                existsDy.set("option", dynamicObject.getString("option"));
            }
            // Written for every non-preset field, so non-base-data types are copied unchanged and
            // base-data types may be downgraded to TEXT.
            existsDy.set("datatype", newDataType);
        }
        return true;
    }

    @Override
    protected void afterHandler(List<DynamicObject> dynamicObjectList) {
        super.afterHandler(dynamicObjectList);
        List<DynamicObject> allDynamicObjectList = this.getIdPool().getAllDynamicObjectList();
        // Saves, in one call, the whole list the id pool returns, after the base afterHandler has
        // run.
        SaveServiceHelper.save(allDynamicObjectList.toArray(new DynamicObject[0]));
    }
}
