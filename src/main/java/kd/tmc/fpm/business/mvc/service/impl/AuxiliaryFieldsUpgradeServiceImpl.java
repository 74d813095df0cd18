/*
 * Adds one preset adjust-reason auxiliary field to each body system that lacks one. updateData
 * first collects the ids of body systems that already own a field of that type. It then loads
 * every body system and builds an enabled, audited, preset field for each system not in that set.
 * The whole batch is saved with one save operation, so a second run adds nothing for systems
 * already covered.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.enums.AuxiliaryFieldTypeEnum;

/**
 * 辅助字段升级：给还没有系统预置“调整原因”辅助字段的体系补上该字段。
 */
public class AuxiliaryFieldsUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(AuxiliaryFieldsUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[AuxiliaryFieldsUpgradeServiceImpl] >>>> 辅助字段升级开始... ");
        String adjustReason = AuxiliaryFieldTypeEnum.ADJUST_REASON.getValue();
        DynamicObjectCollection existFields = QueryServiceHelper.query("fpm_auxiliaryfields", "bodysys",
                new QFilter[]{new QFilter("type", "=", adjustReason)});
        // The ids go into a set so the per-system check in the loop is a single lookup; a system
        // with several such fields still counts once.
        Set<Long> presetSystemIds = existFields.stream().map(dy -> dy.getLong("bodysys")).collect(Collectors.toSet());
        // A null filter loads every body system, with no condition on its status.
        DynamicObject[] systems = TmcDataServiceHelper.load("fpm_bodysysmanage", "id,number", null);
        String userId = RequestContext.get().getUserId();
        // One timestamp and one user are shared by every new field, so all rows of a run carry the
        // same creation and modification values.
        Date date = new Date();
        List<DynamicObject> dataList = new ArrayList<>(systems.length);
        for (DynamicObject system : systems) {
            if (presetSystemIds.contains(system.getLong("id"))) {
                continue;
            }
            DynamicObject field = TmcDataServiceHelper.newDynamicObject("fpm_auxiliaryfields");
            // For a system numbered S01, the number set below is S01 and the type value joined by
            // an underscore.
            field.set("bodysys", system);
            // The number must be unique over all systems, so it carries the system number.
            field.set("number", String.join("_", system.getString("number"), adjustReason));
            field.set("name", AuxiliaryFieldTypeEnum.ADJUST_REASON.getName());
            field.set("type", adjustReason);
            field.set("ispreset", true);
            field.set("enable", BaseEnableEnum.ENABLE.getValue());
            field.set("status", BillStatusEnum.AUDIT.getValue());
            field.set("creator", userId);
            field.set("createtime", date);
            field.set("modifier", userId);
            field.set("modifytime", date);
            dataList.add(field);
        }
        // Returning here skips the save operation when no system is missing the field.
        if (dataList.isEmpty()) {
            logger.info("[AuxiliaryFieldsUpgradeServiceImpl] >>>> 体系均已有预置辅助字段，无需升级 ");
            return;
        }
        // All new fields go through one save operation with default options, and its result is not
        // checked here.
        TmcOperateServiceHelper.execOperate("save", "fpm_auxiliaryfields", dataList.toArray(new DynamicObject[0]), OperateOption.create());
        logger.info("[AuxiliaryFieldsUpgradeServiceImpl] >>>> 辅助字段升级结束，共计新增：{}条 ", dataList.size());
    }
}
