/*
 * Checks plan adjustment bills at audit time against the state of their parent summary reports.
 * The bills are first grouped by report type and report period. For each group, one summary plan
 * parameter config is loaded, taken from the first original report id of the group's first bill.
 * Each bill is then checked against its group's config. With no config, a bill fails if any
 * summary report exists for the same system and period. With a config, a bill fails if any parent
 * summary report for the same system and period is not audited.
 */
package kd.tmc.fpm.business.validate.report;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 计划调整单审核校验器，校验上级汇总表的状态，如果存在未审核的上级汇总表，审核失败。
 */
public class ReportChangeAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Used only to load a summary plan parameter config from a report id, once for each batch.
     */
    private ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);

    @Override
    public List<String> getSelector() {
        // Each field read later on the data entity is added here: bill number, original report
        // ids, system, report org, report type and report period.
        List<String> selector = super.getSelector();
        selector.add("billno");
        // Read as one comma-separated string of report ids, and only its first id is used.
        selector.add("originalreportids");
        selector.add("bodysys.id");
        selector.add("reportorg.id");
        selector.add("reporttype.id");
        selector.add("reportperiod.id");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 将报表类型、报表期间相同的调整单进行分组
        // 构建 批次 - 汇总方案参数配置映射
        Map<String, SumPlanParamConfig> sameBatchSumParamConfigMap = loadAdjustBillSumPlanParamConfigMap(extendedDataEntities);
        // Each bill is checked on its own and the boolean result is not used here; a failure shows
        // only as an error message added for that entity.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            validateParentSumReportStatus(extendedDataEntity, sameBatchSumParamConfigMap);
        }
    }

    private String getBatchKey(DynamicObject billDy) {
        Long reportTypeId = billDy.getLong("reporttype.id");
        Long reportPeriodId = billDy.getLong("reportperiod.id");
        // The batch key joins type id and period id with "#", so type 101 with period 202 gives
        // "101#202"; bills sharing both ids share one config.
        return String.join("#", String.valueOf(reportTypeId), String.valueOf(reportPeriodId));
    }

    /**
     * 根据 <strong>报表类型id + 报表期间</strong> 汇总同批次的单据，加载单据汇总方案的参数配置
     *
     * @param extendedDataEntities 计划调整单
     * @return 批次（报表类型id#报表期间id） - 汇总方案参数配置
     */
    private Map<String, SumPlanParamConfig> loadAdjustBillSumPlanParamConfigMap(ExtendedDataEntity[] extendedDataEntities) {
        // 按照 <strong>报表类型id + 报表期间</strong> 进行分类
        Map<String, List<DynamicObject>> sameBatchBillMap = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.groupingBy(key -> getBatchKey(key), Collectors.toCollection(LinkedList::new)));

        // 取每批第一张调整单的第一个原始报表id，构成 批次 - 汇总方案参数配置映射
        Map<String, SumPlanParamConfig> sameBatchSumParamConfigMap = Maps.newHashMapWithExpectedSize(sameBatchBillMap.size());

        // The groups are LinkedLists filled in input order, so get(0) below is the first selected
        // bill of each batch.
        for (Map.Entry<String, List<DynamicObject>> batchBillEntry : sameBatchBillMap.entrySet()) {
            if (CollectionUtils.isEmpty(batchBillEntry.getValue())) {
                continue;
            }
            DynamicObject adjustBillDy = batchBillEntry.getValue().get(0);
            String originalReportIds = adjustBillDy.getString("originalreportids");
            // For "1001,1002" the config comes from report 1001 only, and the other bills in the
            // same batch reuse it without loading their own.
            String[] originalReportIdArray = originalReportIds.split(",");
            // 由单据的 原始报表id 加载报表的汇总方案参数配置
            SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(Long.valueOf(originalReportIdArray[0]));
            // The key is rebuilt from the same bill and equals the entry key, so the lookup in
            // validateParentSumReportStatus finds it; an empty result is stored too and handled
            // there.
            sameBatchSumParamConfigMap.put(getBatchKey(adjustBillDy), sumPlanParamConfig);
        }
        return sameBatchSumParamConfigMap;
    }

    /**
     * 计划调整单审核校验：校验上级汇总表的状态，如果存在未审核的上级汇总表，校验失败
     *
     * @param extendedDataEntity 计划调整单
     * @param sameBatchSumParamConfigMap 同批次的调整单汇总方案映射
     * @return 校验是否通过
     */
    private boolean validateParentSumReportStatus(ExtendedDataEntity extendedDataEntity,
                                                  Map<String, SumPlanParamConfig> sameBatchSumParamConfigMap) {
        DynamicObject adjustBillDy = extendedDataEntity.getDataEntity();
        Long systemId = adjustBillDy.getLong("bodysys.id");
        String adjustBillNo = adjustBillDy.getString("billno");
        Long reportPeriodId = adjustBillDy.getLong("reportperiod.id");
        // Gets the config that was loaded once for this bill's type-and-period batch.
        SumPlanParamConfig sumPlanParamConfig = sameBatchSumParamConfigMap.get(getBatchKey(adjustBillDy));
        // An empty config is not a pass by itself: the bill passes only if no summary report
        // exists for its system and period.
        if (EmptyUtil.isEmpty(sumPlanParamConfig)) {
            // 没有汇总参数配置时，若同体系同期间存在汇总表，则说明缺少汇总参数备份
            QFilter qFilter =new QFilter("bodysys", "=", systemId)
                    .and("reportperiod", "=", reportPeriodId)
                    .and("reportplantype", "=", ReportPlanType.SUMPLAN.getNumber());
            // The limit of -1 fetches every matching id, but only whether the list is empty
            // matters.
            List<Object> sameBatchSumReportIds = QueryServiceHelper.queryPrimaryKeys("fpm_report", new QFilter[]{qFilter}, null, -1);
            if (CollectionUtils.isNotEmpty(sameBatchSumReportIds)) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("【%1$s】审核失败，调整单原表存在上级汇总表，但不存在汇总参数备份！请进行历史数据升级。",
                                "ReportChangeAuditValidator_0", "tmc-fpm-business", new Object[0]), adjustBillNo));
                return false;
            }
            // With no config and no summary report in this system and period, there is nothing
            // above the bill to wait for.
            return true;
        }
        Long reportOrgId = adjustBillDy.getLong("reportorg.id");
        // The helper derives the parent summary orgs of the bill's report org from the config.
        List<Long> allParentSumOrgMemberIdList = SumPlanRelationHelper.listAllParentSumOrgId(reportOrgId, sumPlanParamConfig);
        if (CollectionUtils.isEmpty(allParentSumOrgMemberIdList)) {
            // An org with no parent summary org has no report that could block the audit.
            return true;
        }

        // A blocking report is a summary plan in the same system and period, owned by any parent
        // org, whose status is anything other than audited.
        QFilter qFilter = new QFilter("bodysys", "=", systemId)
                .and("reportorg", "in", allParentSumOrgMemberIdList)
                .and("reportperiod", "=", reportPeriodId)
                .and("reportplantype", "=", ReportPlanType.SUMPLAN.getNumber())
                .and("billstatus", "<>", BillStatusEnum.AUDIT.getValue());
        // exists stops at the first match, so a single unaudited parent report is enough to fail
        // the bill.
        boolean existUnAuditSumReport =
                QueryServiceHelper.exists("fpm_report", qFilter.toArray());
        if (existUnAuditSumReport) {
            addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("【%1$s】审核失败，存在未审核的上级汇总表，请检查！",
                            "ReportChangeAuditValidator_1", "tmc-fpm-business", new Object[0]), adjustBillNo));
            return false;
        }
        return true;
    }
}
