/*
 * Backs up each selected funds-plan system: copySystem saves a new system record named from the
 * old one, and the copy handlers then copy the system's dimensions, members, detail plan fields,
 * auxiliary fields and templates into it. A fresh copy context per system carries the old-to-new
 * id mappings from one handler to the next, starting with the system's own mapping.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fpm.business.service.fundsys.copy.BaseDataCopyHandler;
import kd.tmc.fpm.business.service.fundsys.copy.DimCopyHandler;
import kd.tmc.fpm.business.service.fundsys.copy.MemberCopyHandler;
import kd.tmc.fpm.business.service.fundsys.copy.SystemDataCopyHandler;
import kd.tmc.fpm.business.service.fundsys.copy.TemplateCopyHandler;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

/**
 * @description: 体系备份：复制体系为“名称V版本号.0”，再复制其维度、成员、明细计划字段、辅助列字段及范本
 */
public class BodySysManageCopyService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject system : dataEntities) {
            BaseDataCopyContext context = new BaseDataCopyContext();
            // Registering the system mapping first lets every handler find the new system by the
            // old one.
            context.setCopyBDInfoS("fpm_bodysysmanage", Collections.singletonList(copySystem(system)));
            // 维度-成员-明细计划字段-辅助列字段-范本：后者读取前者记录的新旧id
            for (BaseDataCopyHandler handler : Arrays.asList(new DimCopyHandler(), new MemberCopyHandler(),
                    new SystemDataCopyHandler("fpm_detailplanfields", "bodysys"),
                    new SystemDataCopyHandler("fpm_auxiliaryfields", "bodysys"), new TemplateCopyHandler())) {
                // The context must be set before handler runs, since each handler reads the
                // mappings of earlier steps from it.
                handler.setContext(context);
                handler.handler();
            }
        }
    }

    private BaseDataCopyContext.CopyBaseDataInfo copySystem(DynamicObject system) {
        // The system is reloaded by its primary key, so the copy takes the stored values rather
        // than those on the passed entity.
        DynamicObject oldSystem = TmcDataServiceHelper.loadSingle(system.getPkValue(), "fpm_bodysysmanage");
        // 备份名称：V之前的名称 + V + (已备份数 + 2) + .0，与备份校验一致
        String prefixName = oldSystem.getString("name").split("V")[0] + "V";
        // Counts distinct names that begin with the exact prefix; the like query is narrowed again
        // with indexOf. E.g. old name "PlanV2.0" gives prefix "PlanV"; with "PlanV2.0" and
        // "PlanV3.0" stored the count is 2, so the new name is "PlanV4.0".
        long backedSysNameSize = QueryServiceHelper.query("fpm_bodysysmanage", "name",
                        new QFilter[]{new QFilter("name", "like", prefixName + "%")}).stream()
                .map(dy -> dy.getString("name"))
                .filter(name -> name.indexOf(prefixName) == 0)
                .distinct()
                .count();

        DynamicObject newSystem = BusinessDataServiceHelper.newDynamicObject("fpm_bodysysmanage");
        // Identity, naming and audit fields are left out of the copy so the new record gets its
        // own number, name and creator below.
        DynamicObjectUtil.copy(oldSystem, newSystem,
                new String[]{"id", "number", "name", "createtime", "creator", "modifytime", "modifier", "masterid"});
        newSystem.set("name", prefixName + (backedSysNameSize + 2) + ".0");
        newSystem.set("number", CodeRuleHelper.generateNumber("fpm_bodysysmanage", newSystem, null, ""));
        newSystem.set("creator", RequestContext.get().getCurrUserId());
        newSystem.set("createtime", new Date());
        // 直接保存，不走保存操作：维度由复制得来，不再预置
        SaveServiceHelper.save(new DynamicObject[]{newSystem});

        BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
        copyBaseDataInfo.setOldId((Long) oldSystem.getPkValue());
        // The new id is read from the record after it has been saved.
        copyBaseDataInfo.setNewId(newSystem.getLong("id"));
        copyBaseDataInfo.setNewObj(newSystem);
        return copyBaseDataInfo;
    }
}
