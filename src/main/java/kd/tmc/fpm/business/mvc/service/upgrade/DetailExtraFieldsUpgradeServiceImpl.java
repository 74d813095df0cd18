/*
 * Adds the custom detail-field slots EXTRA_9 to EXTRA_16 for each body system that has fewer than
 * 16 EXTRA_ fields. It counts the existing EXTRA_ rows of fpm_detailplanfields per bodysys and
 * loads the systems that qualify. For each one it builds eight enabled, audited field records with
 * sort values 17 to 24, then saves all of them in one save operation. A system with no EXTRA_ rows
 * at all is missing from the count map, so it gets no new fields.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
 * fpm_detailplanfields  自定义字段扩展
 *
 */
public class DetailExtraFieldsUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(DetailExtraFieldsUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[DetailExtraFieldsUpgradeServiceImpl] >>>> 自定义字段扩展升级任务开始... ");
        String selectProp = String.join(",", "bodysys", "detaildimtype");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_detailplanfields", selectProp, new QFilter[]{new QFilter("detaildimtype", "like", "EXTRA_%")});
        // The map goes from bodysys id to its number of EXTRA_ rows. A system with eight such rows
        // maps to 8.
        Map<Long, Long> systemExtraFieldsCountMap = dynamicObjectCollection.stream().collect(Collectors.groupingBy(dy -> dy.getLong("bodysys"), Collectors.counting()));
        List<Long> needUpgradeSystemIdList = new ArrayList<>(systemExtraFieldsCountMap.size());
        systemExtraFieldsCountMap.forEach((k, v) -> {
            // With a threshold of 16, a system with 8 extras is upgraded and one with 16 is
            // skipped.
            if (v < 16) {
                needUpgradeSystemIdList.add(k);
            }
        });
        // 没有自定义字段少于16个的体系时无需升级
        if (needUpgradeSystemIdList.size() == 0) {
            return;
        }
        // The capacity is eight per system because each system gets exactly eight new records.
        List<DynamicObject> dataList = new ArrayList<>(needUpgradeSystemIdList.size() * 8);
        DynamicObject[] bodySystemDynamicObjects = TmcDataServiceHelper.load("fpm_bodysysmanage", "id", new QFilter[] {new QFilter("id", "in", needUpgradeSystemIdList)});
        // All new records share the same user and timestamp as creator, modifier and both times.
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        for (DynamicObject system : bodySystemDynamicObjects) {
            // sort restarts at 17 for each system, so EXTRA_9 gets 17 and EXTRA_16 gets 24.
            int sort = 17;
            // i runs from 9 to 16 inclusive, which gives eight iterations.
            for (int i = 9; i < 17; i++) {
                DynamicObject newObj = TmcDataServiceHelper.newDynamicObject("fpm_detailplanfields");
                newObj.set("bodysys", system);
                newObj.set("createtime", date);
                newObj.set("creator", userId);
                newObj.set("enable", BaseEnableEnum.ENABLE.getValue());
                newObj.set("status", BillStatusEnum.AUDIT.getValue());
                newObj.set("sort", sort);
                newObj.set("modifytime", date);
                newObj.set("modifier", userId);
                String typeNumber = "EXTRA_" + i;
                newObj.set("syssetpre", false);
                // The enum looked up by "EXTRA_" + i supplies both the display name and the stored
                // detaildimtype value.
                DetailDimTypeEnum extraDetailType = DetailDimTypeEnum.getByValue(typeNumber);
                newObj.set("fieldname", extraDetailType.getName());
                newObj.set("detaildimtype", extraDetailType.getValue());
                dataList.add(newObj);
                sort++;
            }
        }
        // Records for all systems are saved in one call after the loop.
        TmcOperateServiceHelper.execOperate("save","fpm_detailplanfields", dataList.toArray(new DynamicObject[] {}), OperateOption.create());
        logger.info("[DetailExtraFieldsUpgradeServiceImpl] >>>> 自定义字段扩展升级任务结束");
    }

}
