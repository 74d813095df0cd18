/*
 * Copies every record of one entity that belongs to the old funds-plan system onto the new system,
 * one record at a time. It records each old and new id in the shared copy context under that
 * entity's name. It needs the system record to be copied first, because the old system id and the
 * new system object are read from the context entry of fpm_bodysysmanage. Subclasses can change
 * the copy order, the skipped fields and how references to other copied data are rewired.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext.CopyBaseDataInfo;

/**
 * 复制体系下的基础资料（如明细计划字段、辅助列字段）：逐条挂到新体系，记录新旧id
 */
public class SystemDataCopyHandler extends BaseDataCopyHandler {

    private final String entityName;

    private final String systemField;

    public SystemDataCopyHandler(String entityName, String systemField) {
        this.entityName = entityName;
        this.systemField = systemField;
    }

    @Override
    public void handler() {
        // Takes the first recorded system copy; a null or empty entry for fpm_bodysysmanage makes
        // this line throw.
        CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName,
                new QFilter[]{new QFilter(systemField, "=", fundSysInfo.getOldId())}, null, -1);
        DynamicObject[] oldObjs = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));

        List<CopyBaseDataInfo> copyBDInfoS = new ArrayList<>();
        for (DynamicObject oldObj : sort(oldObjs)) {
            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            // Copies everything except ignoreProps(); the system field and the audit fields are
            // set just below instead.
            DynamicObjectUtil.copy(oldObj, newObj, ignoreProps());
            newObj.set(systemField, fundSysInfo.getNewObj());
            setReferences(oldObj, newObj);
            newObj.set("creator", RequestContext.get().getCurrUserId());
            newObj.set("createtime", new Date());
            // Each record is saved on its own before its ids are taken, so the new id read below
            // belongs to the saved record.
            SaveServiceHelper.save(new DynamicObject[]{newObj});

            CopyBaseDataInfo copyBaseDataInfo = new CopyBaseDataInfo();
            copyBaseDataInfo.setOldId((Long) oldObj.getPkValue());
            copyBaseDataInfo.setNewId(newObj.getLong("id"));
            copyBDInfoS.add(copyBaseDataInfo);
        }
        context.setCopyBDInfoS(entityName, copyBDInfoS);
    }

    /**
     * 复制顺序，默认按加载顺序
     */
    protected DynamicObject[] sort(DynamicObject[] oldObjs) {
        return oldObjs;
    }

    /**
     * 不复制的字段：标识、所属体系及审计字段
     */
    protected String[] ignoreProps() {
        return new String[]{"id", systemField, "createtime", "creator", "modifytime", "modifier", "masterid"};
    }

    /**
     * 引用其他已复制数据的字段改挂到新数据上，默认无
     */
    protected void setReferences(DynamicObject oldObj, DynamicObject newObj) {
    }
}
