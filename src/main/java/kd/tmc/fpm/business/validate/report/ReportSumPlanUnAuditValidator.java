/*
 * Checks whether summary-plan bills in a batch may be un-audited, and adds a fatal error to each
 * bill that may not. Some data is loaded once for the whole batch: the balance-flow subject ids of
 * every system involved, the bill ids still in unfinished distributed transactions, and the bill
 * ids already used as sources of execution-bias analysis records. Each bill is then rebuilt as a
 * SumPlanRecord and its reports are loaded. Checks run in a fixed order: actual and locked
 * amounts, summary-config availability and changes, child plan adjustments, parent summary bill
 * status, and approved parent quotas. Most failures skip the remaining checks for that bill.
 */
package kd.tmc.fpm.business.validate.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigSnapshot;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.property.SummaryConfigSnapshotProp;
import kd.tmc.fpm.common.utils.MD5Utils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Collaborators are created per validator instance, and every bill in the batch shares them.
 */
public class ReportSumPlanUnAuditValidator extends AbstractTmcBizOppValidator {

    private ISumPlanRepository repository = new SumPlanRepository();

    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();

    private IDimensionRepository dimensionRepository = new DimensionRepository();

    private ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("id");
        selector.add("billno");
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("reporttype");
        selector.add("originalreportids");
        selector.add("planstatus");
        selector.add("offsetornot");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // An empty batch returns before any system, transaction or query lookups run.
        if (extendedDataEntities.length == 0) {
            return;
        }
        // The balance subjects of every system in the batch are gathered, so a batch may span
        // several bodysys values.
        Set<Long> periodBeginningSet = Arrays.stream(extendedDataEntities)
                .map(data -> (Long) data.getDataEntity().getDynamicObject("bodysys").getPkValue())
                .distinct()
                .map(systemId -> dimensionRepository.loadSystem(systemId).getMainDimensionByDimType(DimensionType.SUBJECTS))
                .flatMap(subject -> subject.getAllDimMemberList().stream())
                .map(AccountMember.class::cast)
                .filter(accountMember ->
                    Objects.nonNull(accountMember.getFlowType()) && accountMember.getFlowType() == FlowType.BALANCE)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // Ids are held as strings because the transaction check works on string ids, so the lookup
        // below uses String.valueOf(id).
        Set<String> positiveTxLockedBillIdSet = loadPositiveTxLockedBillIdSet(extendedDataEntities);
        List<Long> reportId = Arrays.stream(extendedDataEntities)
                .map(i -> i.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // Stays null when no bias-analysis record exists, which is why the check further down
        // tests for emptiness first.
        Set<Long> existExecIdSet = null;
        // A single query covers the whole batch, returning the sourcebill of every bias-analysis
        // record that points at one of these bills.
        DynamicObjectCollection existExecId = QueryServiceHelper.query("fpm_execbiasanalys",
                "sourcebill",
                new QFilter[]{new QFilter("sourcebill", "in", reportId)});
        if (CollectionUtils.isNotEmpty(existExecId)) {
            existExecIdSet = existExecId.stream().map(item -> item.getLong("sourcebill")).collect(Collectors.toSet());
        }
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject sumPlanDO = data.getDataEntity();
            Long id = sumPlanDO.getLong("id");
            //承接单据汇总是否锁定
            SumPlanRecord sumPlanRecord = getSumPlanRecord(sumPlanDO);
            // The return value is ignored; the call fills the record's report list, which is read
            // on the next line.
            sumPlanBizService.getSumPlanReports(null, sumPlanRecord, null);
            List<Report> currReportList = sumPlanRecord.getSumPlanReportList().stream().map(item -> (Report) item).collect(Collectors.toList());
            // A bill with no reports passes without any check, including the transaction-lock
            // check.
            if (CollectionUtils.isEmpty(currReportList)) {
                continue;
            }
            // This check has no continue, so later checks still run and can add more errors to the
            // same bill.
            if (positiveTxLockedBillIdSet.contains(String.valueOf(id))) {
                String errorMessage = String.format(ResManager.loadKDString(
                        "操作失败，汇总处理单【%1$s】还在分布式事务中，不能操作。",
                        "ReportSumPlanUnAuditValidator_4",
                        "tmc-fpm-business"), sumPlanRecord.getNumber());
                addFatalErrorMessage(data, errorMessage);
            }
            if (CollectionUtils.isNotEmpty(existExecIdSet) && existExecIdSet.contains(sumPlanDO.getLong("id"))) {
                String errorMessage = ResManager.loadKDString("已生成执行计划偏差分析记录，不允许反审核。",
                        "ReportSumPlanUnAuditValidator_7",
                        "tmc-fpm-business");
                addFatalErrorMessage(data, errorMessage);
                continue;
            }
            // The first company member of the first report is taken as the reporting org for every
            // config and hierarchy lookup below.
            OrgMember reportOrg = currReportList.get(0).getCompanyMemberList().get(0);
            //不是期初维度
            long sum = currReportList.get(0).getReportDataList().stream()
                    .filter(rd -> isBeginningSubject(rd, periodBeginningSet))
                    .mapToLong(reportData -> reportData.getActAmt().abs().add(reportData.getLockAmt().abs()).longValue()).sum();
            if (sum != 0) {
                String errorMessage = ResManager.loadKDString(
                        "操作失败。当前报表已有实际数/预占数记录，不允许操作反审核。",
                        "ReportSumPlanUnAuditValidator_0",
                        "tmc-fpm-business");
                addFatalErrorMessage(data, errorMessage);
                continue;
            }
            Long reportPeriodId = (Long) sumPlanDO.getDynamicObject("reportperiod").getPkValue();
            // Only the first id in originalreportids is used. The result may be a snapshot, a live
            // config or null.
            SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService
                    .getSummaryParamConfig(Long.valueOf(sumPlanDO.getString("originalreportids").split(",")[0]));
            // A live, non-snapshot config comes back unchanged. Otherwise the newest enabled
            // config for the system and report type is queried.
            SumPlanParamConfig newestParamConfig = this.getNewestEnableSummaryParamConfig(sumPlanParamConfig, sumPlanDO);
            if (newestParamConfig == null) {
                String errorMessage = ResManager.loadKDString("操作失败，当前编报类型下没有“可用”状态的汇总参数配置记录，不允许操作反审核，请先启用汇总参数配置再操作。",
                        "ReportSumPlanUnAuditValidator_6",
                        "tmc-fpm-business");
                addFatalErrorMessage(data, errorMessage);
                continue;
            }
            // With no config for the report, the newest one stands in. It is not a snapshot, so
            // the change check below returns empty.
            if (sumPlanParamConfig == null) {
                sumPlanParamConfig = newestParamConfig;
            }
            // Keyed by org member id; when an id repeats, the first entry is kept.
            Map<Long, SumPlanParamConfigInfo> configMap = sumPlanParamConfig.getConfigInfoList().stream()
                    .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, v -> v, (k1, k2) -> k1));

            // 判断汇总参数配置是否发生变化
            Optional<String> errorMessage1 = isSumPlanParamConfigChanged(sumPlanDO, sumPlanParamConfig, configMap, newestParamConfig);
            if (errorMessage1.isPresent()) {
                addFatalErrorMessage(data, errorMessage1.get());
                continue;
            }

            // 校验非汇总节点的下级组织本期没有计划调整记录
            List<SumPlanParamConfigInfo> subPlanOrgList = configMap.get(reportOrg.getId()).getAllChildren()
                    .stream().filter(item -> !item.isSumAuditNode()).collect(Collectors.toList());
            List<Long> idList = subPlanOrgList.stream().map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());
            // Matches this period's report plans of those descendants whose change status is
            // either changing or changed.
            QFilter qFilter = new QFilter("reportperiod", "=", reportPeriodId)
                    .and("reportorg", "in", idList)
                    .and("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber())
                    .and(new QFilter("changestatus", "=", ReportPlanChangeStatusEnum.CHANGING.getValue())
                            .or("changestatus", "=", ReportPlanChangeStatusEnum.CHANGED.getValue()));
            if (TmcDataServiceHelper.exists("fpm_report", new QFilter[]{qFilter})) {
                String errorMessage = ResManager.loadKDString("操作失败，下级编报主体本期已产生计划调整记录，不允许操作反审核，请确认。",
                        "ReportSumPlanUnAuditValidator_1",
                        "tmc-fpm-business");
                addFatalErrorMessage(data, errorMessage);
                continue;
            }

            // Parent summary orgs above the reporting org in the config hierarchy; an empty list
            // means the org sits under no summary org.
            List<Long> sumOrgMemberIdList = SumPlanRelationHelper.listAllParentSumOrgId(reportOrg.getId(), sumPlanParamConfig);
            // 如果不属于汇总组织直接跳过下面的逻辑
            if (CollectionUtils.isNotEmpty(sumOrgMemberIdList)) {
                // 过滤找出所有的父进行了编报的组织
                QFilter parentSumOrgReportFilter = new QFilter("reportorg", "in", sumOrgMemberIdList)
                        .and("reportperiod", "=", reportPeriodId).and("reportplantype", "=", ReportPlanType.SUMPLAN.getNumber());
                DynamicObjectCollection parentSumOrgReportDyColl = QueryServiceHelper.query("fpm_report", "id,reportorg.id", parentSumOrgReportFilter.toArray());
                // The list is replaced by only those parents that filed a summary plan this
                // period. For example, parents [5, 9] with only 9 filed become [9].
                sumOrgMemberIdList = parentSumOrgReportDyColl.stream().map(dy -> dy.getLong("reportorg.id")).collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(sumOrgMemberIdList)) {
                // Nothing above this bill needs checking, so it passes.
                continue;
            }
            // Parent bills are loaded by org and period. Any parent that is not in the staging
            // status blocks the un-audit.
            List<SumPlanRecord> parentRecords = repository.loadSumPlanRecord(sumOrgMemberIdList, reportPeriodId);
            //校验：上级汇总单据处于非暂存状态时，不允许直接做反审核
            List<String> collect = parentRecords.stream().filter(
                    record -> record.getStatus() != BillStatus.STAGE).map(SumPlanRecord::getNumber).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(collect)) {
                // Numbers A and B become "A】【B", so the message shows each number in its own
                // bracket.
                String join = String.join("】【", collect);
                String errorMessage = String.format(ResManager.loadKDString("操作失败。汇总处理单“%1$s”关联的上级汇总单据“%2$s”处于非暂存状态，暂时无法进行反审核操作。",
                        "ReportSumPlanUnAuditValidator_2",
                        "tmc-fpm-business"), sumPlanRecord.getNumber(), join);
                addFatalErrorMessage(data, errorMessage);
                continue;
            }
            List<Long> recordIds = parentRecords.stream().map(SumPlanRecord::getId).collect(Collectors.toList());
            //校验：上级汇总组织本期是否存在计划额度已被核定的记录，如果存在，则不允许操作
            QFilter approvedFilter = new QFilter("reportid", "in", recordIds);
            // Counts approved-quota records whose reportid is one of the parent bills; even one
            // blocks the un-audit.
            int approvedCount = TmcDataServiceHelper.count("fpm_approvedplanquota", new QFilter[]{approvedFilter});
            if (approvedCount > 0) {
                String errorMessage = ResManager.loadKDString(
                        "反审核失败。上级汇总编报主体本期已对下级计划额度进行了核定修改，暂不支持反审核处理。如需调整上报额度，请直接在上级汇总层级进行核定修改。",
                        "ReportSumPlanUnAuditValidator_3",
                        "tmc-fpm-business");
                addFatalErrorMessage(data, errorMessage);
            }
        }
    }


    /**
     * Returns true for rows whose subject is not a balance subject, so only those rows count
     * toward the amount sum. An empty set lets every row count.
     */
    private boolean isBeginningSubject(ReportData rd, Set<Long> periodBeginningSet) {
        if (CollectionUtils.isEmpty(periodBeginningSet)) {
            return true;
        }
        // A row whose subject value is null is not in the set, so it is counted.
        Long subjectMem = (Long) rd.getDimValByDimType(DimensionType.SUBJECTS, null);

        return !periodBeginningSet.contains(subjectMem);
    }

    private Set<String> loadPositiveTxLockedBillIdSet(ExtendedDataEntity[] extendedDataEntities) {
        // Collects the batch's bill ids as strings for the unfinished-transaction lookup.
        List<String> businessIdList = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getLong("id"))
                .map(String::valueOf)
                .collect(Collectors.toList());
        // Only reached with an empty batch if called from elsewhere, because validate returns
        // earlier on empty input.
        if (businessIdList.isEmpty()) {
            return new HashSet<>(2);
        }
        // Returns the subset of the given ids that still have unfinished distributed transactions.
        List<String> lockBusinessIds = TxCheckUtil.loadUnfinishedTx(businessIdList);
        if (!lockBusinessIds.isEmpty()) {
            return new HashSet<>(lockBusinessIds);
        }
        return new HashSet<>(2);
    }

    /**
     * 判断汇总参数配置快照与最新可用配置相比是否发生变化，有变化时返回错误提示
     */
    private Optional<String> isSumPlanParamConfigChanged(DynamicObject sumPlanDO, SumPlanParamConfig sumPlanParamConfigSnapshot, Map<Long, SumPlanParamConfigInfo> configMap, SumPlanParamConfig newestEnableConfig) {
        // The org read here comes from the bill's reportorg field, not from the report's company
        // member used in validate.
        Long reportOrgId = (Long) sumPlanDO.getDynamicObject("reportorg").getPkValue();
        ReportStatus reportStatus = ReportStatus.getByVal(sumPlanDO.getString("planstatus"));
        // 快照不为null 并且 快照中的配置表包括当前组织 并且 是汇总节点
        if (sumPlanParamConfigSnapshot instanceof SumPlanParamConfigSnapshot && configMap.containsKey(reportOrgId) && configMap.get(reportOrgId).isSumAuditNode()) {
            // Bills in any status other than enabled skip the comparison and report no change.
            if (reportStatus == ReportStatus.ENABLE) {
                String errorMessage = String.format(ResManager.loadKDString("操作失败，当前报表的组织汇总层级关系与对应编报类型下的“可用”状态的汇总参数配置记录【%1$s】不一致，不允许操作反审核，请先启用原汇总参数配置再操作。",
                        "ReportSumPlanUnAuditValidator_5",
                        "tmc-fpm-business"), newestEnableConfig.getNumber());
                Set<Long> snapSumAuditNodeOrgIdSet = sumPlanParamConfigSnapshot
                        .getConfigInfoList()
                        .stream()
                        .filter(SumPlanParamConfigInfo::isSumAuditNode)
                        .map(SumPlanParamConfigInfo::getOrgMemberId)
                        .collect(Collectors.toSet());
                Set<Long> sumAuditNodeOrgIdSet = newestEnableConfig
                        .getConfigInfoList()
                        .stream()
                        .filter(SumPlanParamConfigInfo::isSumAuditNode)
                        .map(SumPlanParamConfigInfo::getOrgMemberId)
                        .collect(Collectors.toSet());
                // A conflict means some summary node in the snapshot is not a summary node in the
                // newest config. Snapshot {1,2} against newest {1,3} conflicts because 2 is
                // missing, while newest {1,2,3} does not.
                boolean conflict = snapSumAuditNodeOrgIdSet.stream().anyMatch(orgId -> !sumAuditNodeOrgIdSet.contains(orgId));
                // 汇总范围不一致，提示错误
                if (conflict) {
                    return Optional.of(errorMessage);
                }
                // 最新配置与快照相同
                if (Objects.equals(newestEnableConfig.getId(), ((SumPlanParamConfigSnapshot) sumPlanParamConfigSnapshot).getSummaryConfigId())) {
                    return Optional.empty();
                }
                // 配置记录不同，但是配置信息没有发生变化
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter();//要过滤的bean
                // Only the properties listed for MD5 are serialized. WriteMapNullValue keeps null
                // fields in the JSON, so they affect the hash too.
                filter.getIncludes().addAll(SummaryConfigSnapshotProp.CALCULATE_MD5_PROPS);

                SerializeFilter[] filters = {filter};
                String newestConfigInfoJson;
                newestConfigInfoJson = JSON.toJSONString(newestEnableConfig.getConfigInfoList(), filters, SerializerFeature.WriteMapNullValue);
                //md5
                String newestConfigInfoMD5 = MD5Utils.getMD5Code(newestConfigInfoJson);
                // The comparison holds only if the snapshot's stored MD5 came from the same
                // property set, serializer features and list order.
                boolean nonChanged = Objects.equals(newestConfigInfoMD5, ((SumPlanParamConfigSnapshot) sumPlanParamConfigSnapshot).getConfigInfoListMD5());
                if (nonChanged) {
                    return Optional.empty();
                }
                // Different records whose selected properties differ are treated like a hierarchy
                // conflict and share its message.
                return Optional.of(errorMessage);
            }
        }
        return Optional.empty();
    }

    /**
     * Can return null when no enabled config exists for the system and report type; validate turns
     * that into a fatal error.
     */
    private SumPlanParamConfig getNewestEnableSummaryParamConfig(SumPlanParamConfig sumPlanParamConfig, DynamicObject sumPlanDO) {
        //快照兼容
        if (sumPlanParamConfig != null && !(sumPlanParamConfig instanceof SumPlanParamConfigSnapshot)) {
            return sumPlanParamConfig;
        }
        Long systemId = (Long) sumPlanDO.getDynamicObject("bodysys").getPkValue();
        Long reportTypeId = (Long) sumPlanDO.getDynamicObject("reporttype").getPkValue();
        return iSummaryConfigService.getNewestEnableSummaryParamConfig(systemId, reportTypeId);
    }

    /**
     * Builds a minimal record holding only id, number, source report ids and the offset flag,
     * which is all that the report loading in validate needs.
     */
    private SumPlanRecord getSumPlanRecord(DynamicObject sumPlanDO) {
        Long id = sumPlanDO.getLong("id");
        String reportIds = sumPlanDO.getString("originalreportids");
        // A blank value gives an empty list. "11,12" gives [11, 12], and a non-numeric part throws
        // NumberFormatException.
        List<Long> originalReportIdList = EmptyUtil.isEmpty(reportIds) ?
                Collections.emptyList() :
                Arrays.stream(reportIds.split(","))
                        .map(Long::parseLong)
                        .collect(Collectors.toList());
        SumPlanRecord sumPlanRecord = new SumPlanRecord();
        sumPlanRecord.setId(id);
        sumPlanRecord.setOriginalReportIdList(originalReportIdList);
        sumPlanRecord.setInnerCancel(sumPlanDO.getBoolean("offsetornot"));
        sumPlanRecord.setNumber(sumPlanDO.getString("billno"));
        return sumPlanRecord;
    }

}
