/*
 * Checks a batch of reports before submission and adds an error message to each report that may
 * not be submitted. A batch whose reports belong to more than one system is rejected as a whole
 * before any other check runs. Each remaining report is then checked in order: it must be a
 * plan-type report and its deadline must not have passed. A sub-table report is blocked while its
 * main report is locked for editing, and a main-table report is blocked while any of its
 * sub-reports is unaudited. Finally, a report is blocked if a committed report already exists at a
 * parent organisation that the summary configuration marks as an audit node; that configuration is
 * cached per report type for one call.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.helper.ReportMutexHelper;
import kd.tmc.fpm.business.mvc.repository.impl.DimMemberRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;
import kd.tmc.fpm.common.helper.StringHelper;

import org.apache.commons.collections.CollectionUtils;

public class ReportPlanSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Every property that validate reads from the data entity is added here, including the
        // nested template, period and organisation paths, so that the loaded entity carries them.
        List<String> selector = super.getSelector();
        selector.add("informant");
        selector.add("initflag");
        selector.add("bodysys.id");
        selector.add("reportperiod.reporttype.id");
        selector.add("reportperiod.id");
        selector.add("name");
        selector.add("declaredeadline");
        selector.add("template.templatetype");
        selector.add("template.ismaintable");
        selector.add("reportorg.id");
        selector.add("templatebak.templateid");
        selector.add("reportperiod.id");
        selector.add("reportplantype");
        selector.add("billno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        /**
         * 提交操作有且仅支持同一体系下多个报表。不支持跨系统多选  提交的报表类型必须为报表计划填报
         */
        if (this.isManySystem(extendedDataEntities)) {
            // isManySystem has already put an error on every entity, so no per-report check is
            // run.
            return;
        }

        // The summary config is loaded per report type of each entity, using the system id, which
        // is the same for every entity after the check above.
        DynamicObject reportPlan = extendedDataEntities[0].getDataEntity();

        long systemId = reportPlan.getLong("bodysys.id");

        // Keyed by report type id and filled lazily, so reports of the same type share one
        // configuration load within a call.
        Map<Long, SumPlanParamConfig> sumPlanParamConfigMap = new HashMap<>();


        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();


            if (!Objects.equals(ReportPlanTypeEnum.REPORTPLAN.getValue(), dy.getString("reportplantype"))) {
                // 只有报表计划类型能提交
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("提交失败，报表【%1$s】不是计划编制类型。", "ReportPlanSubmitValidator_6", "tmc-fpm-business", new Object[0]), dy.getString("billno")));
                // The continue means a report that is not plan type gets only this error and none
                // of the later checks.
                continue;
            }

            // 报表截止时间小于当前时间时不允许提交
            Date closeDate = dy.getDate("declaredeadline");
            // Only a deadline strictly before now fails; a deadline equal to the current instant
            // still passes. When it fails, every remaining check sits in the else branch, so this
            // stays the report's only error.
            if (closeDate.compareTo(new Date()) < 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已超过【%1$s】的申报截止时间，暂不允许提交，请确认后再处理", "ReportPlanSubmitValidator_1", "tmc-fpm-business", new Object[0]), dy.getString("name")));
            } else {
                // 判断是否有锁
                boolean isMainTable = dy.getBoolean("template.ismaintable");
                if (!isMainTable) {
                    // A sub-table report is checked against the lock on its parent main report,
                    // whose id comes from the report repository.
                    Long parentId = (new ReportRepository()).queryParentReportId(Long.valueOf(dy.getLong("id")));
                    // True here means the lockMainReport mutex on the parent could not be taken,
                    // so someone is editing the main report.
                    if (mainReportLockValidator(parentId)) {
                        String reportName = dy.getString("name");
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_report", "name", new QFilter[]{new QFilter("id", "=", parentId)});
                        String userName = ReportMutexHelper.getMutexUserNameByOpKey(StringHelper.getStringValue(parentId), "lockMainReport", "fpm_report");
                        // If the parent row is not found, the message uses an empty main report
                        // name.
                        String mainReportName = dynamicObject == null ? "" : dynamicObject.getString("name");
                        String message = String.format(ResManager.loadKDString("“%1$s”所对应的主表“%2$s”正在编辑中，退出主表编辑才能提交本报表。", "ReportPlanSubmitValidator_0", "tmc-fpm-business", new Object[0]), new Object[]{dy.getString("name"), mainReportName});
                        // When the lock holder's user name is known, the more specific message
                        // naming that user replaces the generic one.
                        if (EmptyUtil.isNoEmpty(userName)) {
                            message = String.format(ResManager.loadKDString("用户【%1$s】正在编辑【%2$s】所对应的主表【%3$s】，退出主表编辑方可提交本报表！", "ReportPlanSubmitValidator_4", "tmc-fpm-business", new Object[0]), new Object[]{userName, reportName, mainReportName});
                        }
                        addErrorMessage(dataEntity, message);
                        continue;
                    }
                }

                // 判断主表下的所有子维度报表是否已经审核
                if (dy.getBoolean("template.ismaintable")) {

                    // Finds reports whose parent template is this report's templatebak.templateid
                    // and that share its period and organisation but are not audited. For example,
                    // two such sub-reports A and B block the submission.
                    QFilter qFilter = (new QFilter("parenttemplate.id", "=", dy.get("templatebak.templateid"))).and("reportperiod", "=", dy.get("reportperiod.id")).and("reportorg", "=", dy.get("reportorg.id")).and("billstatus", "!=", BillStatus.AUDITED.getNumber());

                    DynamicObjectCollection unAuditSubReportList = QueryServiceHelper.query("fpm_report", "name", qFilter.toArray());
                    if (!EmptyUtil.isEmpty(unAuditSubReportList)) {
                        // Sub-report names are joined with commas, so the message lists them as
                        // "A,B".
                        String subNameList = unAuditSubReportList.stream().map((o) -> o.getString("name")).collect(Collectors.joining(","));
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("【%1$s】所对应的%2$s尚未审核，请确认所有子表均已审核后，方可提交本报表！", "ReportPlanSubmitValidator_2", "tmc-fpm-business", new Object[0]), dy.getString("name"), subNameList));
                        continue;
                    }
                }

                // 判断上级组织是否汇总是审核节点 并且上级组织的汇总单据是否已经提交
                long reportTypeId = dy.getLong("reportperiod.reporttype.id");
                // computeIfAbsent stores no entry when the loader returns null, so a report type
                // without a configuration is looked up again for each report of that type.
                SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigMap.computeIfAbsent(reportTypeId, typeId -> new SumPlanRepository().loadSumConfigBySystem(systemId, typeId));
                if (sumPlanParamConfig != null) {
                    List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
                    // 根据汇总配置信息，拿到组织是否为汇总审核节点
                    Map<Long, Boolean> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));

                    Long reportOrgId = dy.getLong("reportorg.id");
                    // The report organisation is loaded as an OrgMember so that its ancestor chain
                    // is available.
                    OrgMember reportOrg = (OrgMember) (new DimMemberRepository()).getOrgDimMembers(Collections.singletonList(reportOrgId)).get(reportOrgId);
                    List<DimMember> allParentMember = reportOrg.getAllParentMember();
                    // 找到审核节点
                    List<Long> parentMemberIdList = allParentMember.stream().filter((item) -> Boolean.TRUE.equals(configInfoMap.get(item.getId()))).map(DimMember::getId).collect(Collectors.toList());

                    if (CollectionUtils.isNotEmpty(parentMemberIdList)) {
                        // Matches a report at any of those audit-node ancestors that has the same
                        // period and plan type and is in committed status.
                        QFilter qFilter = (new QFilter("reportorg", "in", parentMemberIdList)).and("reportperiod", "=", Long.valueOf(dy.getLong("reportperiod.id"))).and("reportplantype", "=", dy.getString("reportplantype")).and("billstatus", "=", BillStatus.COMMITTED.getNumber());

                        boolean isExist = QueryServiceHelper.exists("fpm_report", qFilter.toArray());
                        if (isExist) {
                            // This is the last check, so no continue is needed after the error.
                            addErrorMessage(dataEntity, ResManager.loadKDString("上级汇总单据已提交，下级不允许提交。", "ReportPlanSubmitValidator_3", "tmc-fpm-business", new Object[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Probes the main report's lock by trying to take the lockMainReport mutex on it. It returns
     * true when the request fails, meaning another holder has the lock, and false when the request
     * succeeds.
     */
    private Boolean mainReportLockValidator(Long mainReportId) {
        List<String> reportIdS = new ArrayList<>(1);
        List<String> requestSuccessIds = new ArrayList<>(1);
        List<String> requestFailIds = new ArrayList<>(1);
        reportIdS.add(mainReportId.toString());

        try {
            // The map is keyed by the id strings in reportIdS, with true for each id whose mutex
            // was granted.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(reportIdS, "fpm_report", "lockMainReport");
            Iterator<Map.Entry<String, Boolean>> entries = request.entrySet().iterator();

            while (entries.hasNext()) {
                Map.Entry<String, Boolean> entry = entries.next();
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }

            // Any failed id means the main report is locked by someone else.
            if (requestFailIds.size() > 0) {
                return true;
            }
        } finally {
            // Runs on every exit path, including the early return and exceptions, and releases
            // only the ids this probe actually acquired. The check therefore never leaves the main
            // report locked and never frees a lock that someone else holds.
            MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockMainReport");
        }

        return false;
    }


    // 多个报表只能同一体系
    private boolean isManySystem(ExtendedDataEntity[] extendedDataEntities) {
        // Collects the distinct bodysys ids. A set of size one, or zero for an empty array, counts
        // as a single system.
        Set<Long> systemIdSet = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity).map(dy -> dy.getLong("bodysys.id")).collect(Collectors.toSet());
        if (systemIdSet.size() > 1) {
            for (ExtendedDataEntity dataEntity : extendedDataEntities) {
                // The same error is attached to every report in the batch, so none of them
                // proceed.
                addErrorMessage(dataEntity, ResManager.loadKDString("多个报表提交必须处于同一体系下。", "ReportPlanSubmitValidator_5", "tmc-fpm-business", new Object[0]));
            }
            return true;
        }
        return false;
    }
}
