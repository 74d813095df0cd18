/*
 * Imports the metric members of a body system. beforeHandler first narrows the list to
 * metric-dimension members and maps preset members, by preset type, onto metric members already in
 * the new system. It then removes the presets and orders the rest with base metrics first. Each
 * remaining member is registered under its old id without a number reset and passed to the base
 * property reset. skip drops any member whose old id already maps to an object in this handler's
 * pool.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.business.service.fundsys.exportandimport.mapper.DynamicObjectMapper;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

/**
 * 度量成员导入处理器实现
 */
public class MetricMemberImportHandlerImpl extends AbstractBodySystemImportHandler {

    private static final Log logger = LogFactory.getLog(MetricMemberImportHandlerImpl.class);

    /**
     * Built in registerSystemPreSet, keyed by metricpresettype, over the new system's
     * metric-dimension members.
     */
    private DynamicObjectMapper dynamicObjectMapper;

    public MetricMemberImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_member";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {

        // Registers without the number-reset step that the other import handlers use.
        register(getId(originalDy), clone);

        resetProp(clone);

    }

    @Override
    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }

        // Only members whose dimtype equals the metric dimension number stay. The caller's list is
        // changed in place.
        dynamicObjectList.removeIf(dy -> {
            String dimType = dy.getString("dimtype");
            return !Objects.equals(dimType, DimensionType.METRIC.getNumber());
        });

        // 注册系统预设的度量成员 id-新id
        registerSystemPreSet(dynamicObjectList);

        //过滤掉预置
        dynamicObjectList.removeIf(dy -> dy.getBoolean("preset"));

        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }

        // getIntValue gives -1 to base metrics and 1 to all others, so base metrics come first.
        // List.sort is stable, so the order within each group is kept.
        dynamicObjectList.sort(Comparator.comparing(this::getIntValue));
    }

    /**
     * 注册系统预设度量，按预置类型映射到新体系中已有的度量成员
     */
    private void registerSystemPreSet(List<DynamicObject> dynamicObjectList) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }

        // The first member's body system and dimension are used for the whole list, so the list is
        // expected to come from one system.
        DynamicObject dynamicObject = dynamicObjectList.get(0);

        //获取度量的对象（其实拿一个体系的度量值元素即可，其他同理）
        dynamicObjectMapper = new DynamicObjectMapper(dy -> dy.getString("metricpresettype"));

        long oldSystemId = dynamicObject.getDynamicObject("bodysystem").getLong("id");

        // Translates the old system id to the id of the already-imported system.
        Long newSystemId = bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getId(oldSystemId);

        // 注册度量值维度
        registerMetricDim(dynamicObject, newSystemId);

        //这里需要保证当前体系一定存在一个 MetricMemberTypeEnum.METRIC 的度量置
        dynamicObjectMapper.init(getHandleEntity(), new QFilter("bodysystem", "=", newSystemId)
                .and(new QFilter("dimtype", "=", DimensionType.METRIC.getNumber())));

        for (DynamicObject dy : dynamicObjectList) {
            String metricPresetType = dy.getString("metricpresettype");
            DynamicObjectMapper.MapperObjectHolder mapperObjectHolder = dynamicObjectMapper.getMapperObjectHolder(metricPresetType);

            // A preset with no member of the same preset type in the new system is left unmapped.
            if (mapperObjectHolder == null) {
                continue;
            }

            // Maps the old preset id to the existing new member, so no new member is created for
            // it.
            getIdPool().registerNewIdExists(getId(dy), mapperObjectHolder.getDynamicObject());

        }
    }

    /**
     * 注册度量值维度
     */
    private void registerMetricDim(DynamicObject dynamicObject, Long newSystemId) {
        // Looks up the new system's metric dimension by its basedata value. If none is found, a
        // warning is logged and no dimension mapping is registered.
        DynamicObject newDimension = BusinessDataServiceHelper.loadSingle("fpm_dimension", new QFilter[]{
                new QFilter("bodysystem", "=", newSystemId)
                        .and(new QFilter("basedata", "=", DimensionType.METRIC.getNumber()))
        });

        if (EmptyUtil.isEmpty(newDimension)) {
            logger.warn("体系：{}找不到度量值维度。", newSystemId);
            return;
        }
        DynamicObject dimensionDy = dynamicObject.getDynamicObject("dimension");
        // Registers the old dimension id against the existing new dimension in the fpm_dimension
        // pool, so later references to the metric dimension resolve.
        bodySystemImportIdPool.getIdPool("fpm_dimension").registerNewIdExists(getId(dimensionDy), newDimension);
    }


    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        // A member already mapped, such as a preset registered in beforeHandler, is not imported
        // again.
        return Objects.nonNull(getIdPool().getDynamicObjectByOldId(getId(dynamicObject)));
    }


    private int getIntValue(DynamicObject dynamicObject) {
        String metricType = dynamicObject.getString("metrictype"); // 基础度量值为-1
        // For example, a metrictype equal to the BASE value yields -1 and any other value yields
        // 1.
        return Objects.equals(metricType, MetricMemberTypeEnum.BASE.getValue()) ? -1 : 1;
    }


}
