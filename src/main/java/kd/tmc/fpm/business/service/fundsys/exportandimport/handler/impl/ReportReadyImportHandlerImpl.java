/*
 * Imports report preparation records. A record is imported only when it is enabled, its report
 * type maps to a new report type, and that new type is one of the report types applied on the
 * already-imported body system. Each rejection is logged at info level. Imported clones are
 * registered with a reset number, lose their entryentity rows, and then go through the base
 * property reset.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;

/**
 * 编报准备导入实现
 */
public class ReportReadyImportHandlerImpl extends AbstractBodySystemImportHandler {

    private static final Log logger = LogFactory.getLog(ReportReadyImportHandlerImpl.class);


    public ReportReadyImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_reportpreparation";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        registerAndResetNumber(getId(originalDy), clone);
        // Clears entryentity before resetProp, so that no rows from the source record carry over.
        clearGenerateRecordEntry(clone);
        resetProp(clone);
    }

    private void clearGenerateRecordEntry(DynamicObject clone) {
        DynamicObjectCollection dynamicObjectCollection = clone.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return;
        }

        dynamicObjectCollection.clear();

    }

    @Override
    protected boolean skip(DynamicObject dynamicObject) {

        if (!dynamicObject.getBoolean("enable")) {
            logger.info("当前编报准备：{}不可用，不导入", dynamicObject.getString("number"));
            return true;
        }

        DynamicObject reportTypeDy = dynamicObject.getDynamicObject("orgreporttype");
        // Translates the old report-type id through the fpm_orgreporttype pool. An empty result
        // means the type has no counterpart in the new system.
        Long newReportTypeId = bodySystemImportIdPool.register("fpm_orgreporttype").getId(getId(reportTypeDy));

        if (EmptyUtil.isEmpty(newReportTypeId)) {
            logger.info("当前编报准备：{}不可用，绑定的编报类型在新系统中不存在对应的编报类型，不导入。", dynamicObject.getString("number"));
            return true;
        }


        // Still the old system reference, since skip runs on the source record.
        Long oldSystemId = getId(dynamicObject.getDynamicObject("bodysysmanage"));

        //获取已经导入的体系
        DynamicObject newSystemDy = bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getDynamicObjectByOldId(oldSystemId);

        // Gathers the primary keys of the new system's applied report types. Example: if the types
        // are 10 and 11 and the translated id is 11, the record is imported, while a translated id
        // of 12 is rejected.
        Set<Object> reportTypeIds = newSystemDy.getDynamicObjectCollection("applyrereportentry")
                .stream().map(dy-> dy.getDynamicObject("rerporttype")).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        if (reportTypeIds.contains(newReportTypeId)) {
            return false;
        }

        logger.info("当前编报准备：{}对应的编报类型，不在体系：{}的配置的编报类型中，不导入。", dynamicObject.getString("number"), newSystemDy.getString("name"));
        return true;
    }

}
