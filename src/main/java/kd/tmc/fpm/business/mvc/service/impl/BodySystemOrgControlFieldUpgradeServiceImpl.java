/*
 * Upgrade that fills the orgcontrol field of each plan body system where the field is still empty.
 * For each such system it loads the system's org-dimension members, splits them into leaf and
 * non-leaf ids, and counts the fpm_report records of the report-plan type whose reportorg is in
 * each group. Reports only on leaves, or no reports at all, give LAST_STAGE; reports only on
 * non-leaves give MID_STAGE; reports on both give ALL_STAGE. All changed systems are saved in one
 * batch inside a new transaction, and that transaction is marked for rollback on any Throwable.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OrgControlEnum;

import org.apache.commons.collections.CollectionUtils;

public class BodySystemOrgControlFieldUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BodySystemOrgControlFieldUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[BodySystemOrgControlFieldUpgradeServiceImpl] >>>> 体系-编报组织控制字段升级... ");
        //1.加载数据
        String prop = String.join(",", "number", "id", "orgcontrol");
        String memberProp = String.join(",", "number", "id", "level", "isleaf");
        // A null filter loads every body system, with only number, id and orgcontrol.
        DynamicObject[] systemDOList = TmcDataServiceHelper.load("fpm_bodysysmanage", prop, null);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        //2.开启事务
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (DynamicObject system : systemDOList) {
                    // 此处是判断存在就不更新
                    if(!StringUtils.isEmpty(system.getString("orgcontrol"))){
                       logger.info("[BodySystemOrgControlFieldUpgradeServiceImpl] >>>> 当前体系已存在数据，无需升级 ");
                       continue;
                    }
                    long systemId = system.getLong("id");
                    //2.1加载成员数据
                    DynamicObject[] orgMembers = TmcDataServiceHelper.load("fpm_member", memberProp, new QFilter[]{new QFilter("bodysystem", "=", systemId),new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber())});
                    // A system with no org members is skipped, and its orgcontrol stays empty.
                    if(orgMembers == null || orgMembers.length == 0){
                        continue;
                    }
                    OrgControlEnum orgControl;
                    OrgControlEnum leafControl = null;
                    OrgControlEnum unLeafControl = null;

                    // Leaf ids and non-leaf ids are counted separately, so that it is known where
                    // reports were made.
                    List<Long> leafOrgMemberIds = Arrays.stream(orgMembers).filter(item -> item.getBoolean("isleaf")).map(item -> item.getLong("id")).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(leafOrgMemberIds)){
                        //2.2.1统计叶子组织关联的编报
                        int count = TmcDataServiceHelper.count("fpm_report", new QFilter[]{new QFilter("reportorg", "in", leafOrgMemberIds),new QFilter("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber())});
                        if(count > 0){
                            leafControl = OrgControlEnum.LAST_STAGE;
                        }
                    }
                    List<Long> unLeafOrgMemberIds = Arrays.stream(orgMembers).filter(item -> !item.getBoolean("isleaf")).map(item -> item.getLong("id")).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(unLeafOrgMemberIds)){
                        //2.2.2统计非叶子组织关联的编报
                        int count = TmcDataServiceHelper.count("fpm_report", new QFilter[]{new QFilter("reportorg", "in", unLeafOrgMemberIds),new QFilter("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber())});
                        if(count > 0){
                            unLeafControl = OrgControlEnum.MID_STAGE;
                        }
                    }
                    // The two flags pick the mode; for example, reports only on non-leaf members
                    // leave leafControl null and set unLeafControl, so the third branch gives
                    // MID_STAGE.
                    if(leafControl == null && unLeafControl == null){
                        orgControl = OrgControlEnum.LAST_STAGE;
                    }else if(leafControl != null && unLeafControl == null){
                        orgControl = OrgControlEnum.LAST_STAGE;
                    }else if(leafControl == null){
                        orgControl = OrgControlEnum.MID_STAGE;
                    }else {
                        orgControl = OrgControlEnum.ALL_STAGE;
                    }
                    system.set("orgcontrol", orgControl.getCode());
                    dynamicObjects.add(system);
                }
                // One save after the loop writes every changed system together; if none changed,
                // an empty array is passed.
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            } catch (Throwable error) {
                // The error is logged and not rethrown, so updateData returns normally even when
                // nothing was saved.
                logger.error("[MemberAggFieldUpgradeServiceImpl] 升级失败，原因：{}", error.getMessage(), error);
                // Rolling back discards the batch save, so a failure on any system leaves every
                // system unchanged.
                tx.markRollback();
            }
        }
        logger.info("[BodySystemOrgControlFieldUpgradeServiceImpl] >>>> 体系-编报组织控制字段升级结束... ");

    }
}
