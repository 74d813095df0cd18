/*
 * Imports execution-time records into a new body system. Each record that is not skipped is cloned
 * and registered under its old id with a reset number. Its controlled report types are then
 * narrowed to those the already-imported system applies, and the base property reset runs last. A
 * record is skipped when it is disabled, or when any occupy bill on either entry list does not
 * resolve to an entity type. The two occupy-bill fields are reported to the base class as skipped
 * properties.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;

/**
 * 执行时机导入处理
 */
public class ExecuteTimeImportHandlerImpl extends AbstractBodySystemImportHandler {

    private static final Log logger = LogFactory.getLog(ExecuteTimeImportHandlerImpl.class);

    public ExecuteTimeImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_executetime";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        // Maps the source record's id to the clone first, using the inherited helper that also
        // resets the number.
        registerAndResetNumber(getId(originalDy), clone);

        resetControlReportTypeIfNeed(clone);
        resetProp(clone);

    }

    /**
     * Keeps only controlled report types whose mapped new id is among the report types on the new
     * system's applyrereportentry rows. A null or empty collection is left as is. Example: the new
     * system applies types 10 and 11, and an entry's old type maps to 12, so that entry is
     * removed.
     */
    private void resetControlReportTypeIfNeed(DynamicObject clone) {
        // 执行时机中生效的管控报表类型（报表类型）
        DynamicObjectCollection dynamicObjectCollection = clone.getDynamicObjectCollection("controlledreporttype");
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return;
        }

        // The clone still holds the source system reference here, because resetProp has not run
        // yet. Its id is therefore the old id used to find the imported system.
        Long oldSystemId = getId(clone.getDynamicObject("bodysys"));

        //获取已经导入的体系
        DynamicObject newSystemDy = bodySystemImportIdPool.getIdPool("fpm_bodysysmanage")
                .getDynamicObjectByOldId(oldSystemId);

        // Collects the new system's report-type primary keys as Long values, so the test below
        // compares new ids with new ids.
        Set<Long> reportTypeIds = newSystemDy.getDynamicObjectCollection("applyrereportentry")
                .stream()
                .map(dy -> dy.getDynamicObject("rerporttype"))
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toSet());

        // Each entry's old report-type id is translated through the fpm_orgreporttype pool before
        // the membership test. An entry whose translated id is not in the set is dropped.
        dynamicObjectCollection.removeIf(dy -> !reportTypeIds.contains(
                bodySystemImportIdPool.getIdPool("fpm_orgreporttype").getId(getId(dy.getDynamicObject("fbasedataid")))
        ));
    }

    @Override
    protected boolean skip(DynamicObject dynamicObject) {

        // Disabled records are not imported.
        if (!dynamicObject.getBoolean("enable")) {
            return true;
        }



        //匹配占用单
        DynamicObjectCollection dc = dynamicObject.getDynamicObjectCollection("entryentity");
        // Gathers the bill keys from entryentity and entryentity_actual as strings into one set,
        // so each distinct bill is checked once.
        Set<String> occupyBills = dc.stream().map(dy -> dy.getDynamicObject("entry_businessbill"))
                .map(DataEntityBase::getPkValue)
                .map(String::valueOf)
                .collect(Collectors.toSet());
        DynamicObjectCollection actualDc = dynamicObject.getDynamicObjectCollection("entryentity_actual");
        occupyBills.addAll(actualDc.stream().map(dy -> dy.getDynamicObject("entry_aclbusinessbill"))
                .map(DataEntityBase::getPkValue)
                .map(String::valueOf)
                .collect(Collectors.toSet()));

        // Each bill key is used as an entity number. If the metadata lookup throws for any one of
        // them, the error is logged and the whole record is skipped.
        for (String occupyBill : occupyBills) {
            try {
                EntityMetadataCache.getDataEntityType(occupyBill);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return true;
            }
        }

        return false;
    }

    /**
     * Both occupy-bill fields are reported as skipped properties, whichever entry list they belong
     * to.
     */
    @Override
    protected boolean isSkipProperty(IDataEntityProperty dataEntityProperty) {
        //如果当前是占用单
        return Objects.equals("entry_businessbill", dataEntityProperty.getName())
                || Objects.equals("entry_aclbusinessbill", dataEntityProperty.getName());
    }

}
