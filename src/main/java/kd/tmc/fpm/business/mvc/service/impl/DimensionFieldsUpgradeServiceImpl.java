/*
 * Adds the missing preset detail plan fields, plan date and plan amount, to each body system.
 * updateData queries which of these types each system already has and groups them by system id. It
 * then walks every body system and creates an enabled, audited, system-preset field for each type
 * the system lacks, in PRESET_FIELDS order. All new fields are saved with one save operation.
 * Systems that already have both types get nothing, so repeated runs add nothing more.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;

/**
 * 明细维度字段升级：给体系补上缺少的系统预置明细计划字段（计划日期、计划金额）。
 */
public class DimensionFieldsUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(DimensionFieldsUpgradeServiceImpl.class);

    /**
     * The preset fields in their sort order.
     */
    private static final List<DetailDimTypeEnum> PRESET_FIELDS = Arrays.asList(DetailDimTypeEnum.PLAN_DATE, DetailDimTypeEnum.PLAN_AMOUNT);

    @Override
    public void updateData() {
        logger.info("[DimensionFieldsUpgradeServiceImpl] >>>> 预置明细计划字段升级开始... ");
        List<String> presetTypes = PRESET_FIELDS.stream().map(DetailDimTypeEnum::getValue).collect(Collectors.toList());
        // Only rows of the preset types are read, so other detail fields never enter the map.
        DynamicObjectCollection existFields = QueryServiceHelper.query("fpm_detailplanfields", "bodysys,detaildimtype",
                new QFilter[]{new QFilter("detaildimtype", "in", presetTypes)});
        // The preset types each body system already has.
        Map<Long, Set<String>> systemTypeMap = existFields.stream().collect(Collectors.groupingBy(dy -> dy.getLong("bodysys"),
                Collectors.mapping(dy -> dy.getString("detaildimtype"), Collectors.toSet())));
        DynamicObject[] systems = TmcDataServiceHelper.load("fpm_bodysysmanage", "id", null);
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        // The capacity assumes the worst case, in which every system is missing every preset
        // field.
        List<DynamicObject> dataList = new ArrayList<>(systems.length * PRESET_FIELDS.size());
        for (DynamicObject system : systems) {
            // This is null when the system has no preset field yet, and then every type is
            // created.
            Set<String> existTypes = systemTypeMap.get(system.getLong("id"));
            for (int i = 0; i < PRESET_FIELDS.size(); i++) {
                DetailDimTypeEnum type = PRESET_FIELDS.get(i);
                // Only the missing types are added: a system with plan date but not plan amount
                // gets a single plan amount field with sort 2.
                if (existTypes != null && existTypes.contains(type.getValue())) {
                    continue;
                }
                DynamicObject newObj = TmcDataServiceHelper.newDynamicObject("fpm_detailplanfields");
                newObj.set("bodysys", system);
                newObj.set("createtime", date);
                newObj.set("creator", userId);
                newObj.set("enable", BaseEnableEnum.ENABLE.getValue());
                newObj.set("status", BillStatusEnum.AUDIT.getValue());
                newObj.set("sort", i + 1);
                newObj.set("modifytime", date);
                newObj.set("modifier", userId);
                newObj.set("syssetpre", true);
                newObj.set("fieldname", type.getName());
                newObj.set("detaildimtype", type.getValue());
                dataList.add(newObj);
            }
        }
        // Nothing is saved when every system already has both types.
        if (dataList.isEmpty()) {
            logger.info("[DimensionFieldsUpgradeServiceImpl] >>>> 体系均已有预置明细计划字段，无需升级 ");
            return;
        }
        // One save operation with default options covers the new fields of all systems.
        TmcOperateServiceHelper.execOperate("save", "fpm_detailplanfields", dataList.toArray(new DynamicObject[0]), OperateOption.create());
        logger.info("[DimensionFieldsUpgradeServiceImpl] >>>> 预置明细计划字段升级结束，共计新增：{}条 ", dataList.size());
    }
}
