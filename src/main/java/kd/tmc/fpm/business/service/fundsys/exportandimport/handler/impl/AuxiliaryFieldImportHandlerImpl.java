/*
 * Imports auxiliary fields, skipping preset ones, and for each other record registers the clone
 * under the original id and runs resetProp on it. Before processing, it maps the batch's body
 * system to its new id and loads that system's existing auxiliary fields keyed by type. After the
 * base save, each original record whose type matches one of those existing fields is registered
 * against it with registerNewIdExists.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.business.service.fundsys.exportandimport.mapper.DynamicObjectMapper;

/**
 * 辅助字段导入处理实现类
 *
 */
public class AuxiliaryFieldImportHandlerImpl extends AbstractBodySystemImportHandler {


    /**
     * Existing auxiliary fields of the target body system, keyed by type; filled in beforeHandler
     * and read in afterHandler.
     */
    private DynamicObjectMapper dynamicObjectMapper;

    public AuxiliaryFieldImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_auxiliaryfields";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        register(getId(originalDy), clone);
        resetProp(clone);
    }

    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        // 跳过系统预置的
        return dynamicObject.getBoolean("ispreset");
    }

    @Override
    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }
        // Only the first record's bodysys is read, so one target system is looked up for the whole
        // batch.
        long oldSystemId = dynamicObjectList.get(0).getDynamicObject("bodysys").getLong("id");
        Long newSystemId = bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getId(oldSystemId);
        this.dynamicObjectMapper = new DynamicObjectMapper(dy -> dy.getString("type"));
        this.dynamicObjectMapper.init("fpm_auxiliaryfields", new QFilter("bodysys", "=", newSystemId));
    }

    @Override
    protected void afterHandler(List<DynamicObject> dynamicObjectList) {
        super.afterHandler(dynamicObjectList);
        // Covers every record, preset ones included, so each maps to the target system's field of
        // the same type when one exists.
        for (DynamicObject dynamicObject : dynamicObjectList) {
            DynamicObjectMapper.MapperObjectHolder mapperObjectHolder = this.dynamicObjectMapper.getMapperObjectHolder(dynamicObject.getString("type"));
            if (Objects.nonNull(mapperObjectHolder)) {
                getIdPool().registerNewIdExists(getId(dynamicObject), mapperObjectHolder.getDynamicObject());
            }
        }
    }


}
