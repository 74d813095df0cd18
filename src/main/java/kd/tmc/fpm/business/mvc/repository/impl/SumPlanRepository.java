/*
 * Reads and writes the fpm summary-plan data through the platform ORM helpers. The data covers
 * summary parameter configs, internal cancel rules and records, summary plan records and approved
 * quota records. Reads build a QFilter on the target entity and turn the rows into domain models
 * with ConverterUtils; writes convert a model back to a DynamicObject and run the "save" operation
 * on it. The methods share no state except the logger, and many overloads only narrow their
 * arguments before delegating. countSumPlan combines several of them: it reads a summary record,
 * fetches its enabled config, splits the config's child organisations into sub-summary and
 * sub-report organisations, and counts their bills by status.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountDynamic;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRuleParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.InnerCancelRecordDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.property.SumPlanRecordProp;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * Each method goes straight to the data helpers and keeps nothing between calls, so results
 * reflect stored data at call time; the config and snapshot loads go through the cache-backed
 * helpers.
 */
public class SumPlanRepository  implements ISumPlanRepository {

    /**
     * Used to log the exception when an approved quota save fails, and to log the lower-level bill
     * numbers found by countSumPlan.
     */
    private static Log logger = LogFactory.getLog(SumPlanRepository.class);

    /**
     * 根据体系、报告类型加载有效的汇总计划参数配置
     */
    @Override
    public SumPlanParamConfig loadSumConfigBySystem(Long systemId, Long reportTypeId) {
        // Wraps the single report type in a set and always filters out disabled configs, so the
        // first element is an enabled config; an empty result yields null rather than an
        // exception.
        List<SumPlanParamConfig> sumPlanParamConfigList = loadSumConfigBySystem(systemId, Collections.singleton(reportTypeId), true);
        return EmptyUtil.isEmpty(sumPlanParamConfigList) ? null : sumPlanParamConfigList.get(0);
    }

    /**
     * 根据体系加载汇总计划参数配置
     */
    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystem(Long systemId) {
        // Passing null for the report types skips that condition, so every enabled config of the
        // system is returned, whatever its report types.
        return loadSumConfigBySystem(systemId, null, true);
    }

    /**
     * 根据体系、报告类型加载汇总计划参数配置
     */
    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystem(Long systemId, Collection<Long> reportTypeId, boolean filterDisabled) {
        return loadSumConfigBySystems(Collections.singletonList(systemId), reportTypeId, filterDisabled);
    }

    /**
     * 根据体系、报告类型加载汇总计划参数配置
     */
    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystems(Collection<Long> systemIds, Collection<Long> reportTypeId, boolean filterDisabled) {
        // The report types are a multi-valued reference, so the filter matches on the nested id
        // path rather than on a plain column.
        String reportTypeProp = String.join(".", "sumreporttype",
                "fbasedataid", "id");

        // The system condition is always applied; the other two conditions are added only when
        // asked for.
        QFilter qFilter = new QFilter("bodysys", "in", systemIds);
        // A null or empty report type collection means no report type restriction, not "match
        // nothing".
        if (EmptyUtil.isNoEmpty(reportTypeId)) {
            qFilter = qFilter.and(reportTypeProp, "in", reportTypeId);
        }
        // When filterDisabled is false, disabled configs are returned too, and the sort below
        // moves them behind the enabled ones.
        if (filterDisabled) {
            qFilter = qFilter.and("enable", "=", "1");
        }

        // Results come back as a map keyed by primary key, so each config appears at most once
        // even if it matches more than one report type.
        Map<Object, DynamicObject> loads = TmcDataServiceHelper.loadFromCache("fpm_summaryconfig", qFilter.toArray());
        List<SumPlanParamConfig> sumPlanParamConfigs = ConverterUtils.convert(SumPlanParamConfig.class, loads.values(), false, "fpm_summaryconfig");
        // 有效的数据放在最前面
        return sumPlanParamConfigs.stream().sorted(Collections.reverseOrder(Comparator.comparing(SumPlanParamConfig::isEnable)))
                .collect(Collectors.toList());
    }

    /**
     * 根据快照id加载对应的快照的汇总计划参数配置
     */
    @Override
    public SumPlanParamConfig getSumPlanParamConfigBySnapshotId(Long sumParamConfigSnapshotId) {
        // Fails fast with the localized message when the id is null, before any load is attempted.
        FpmAssertUtil.isNotNull(sumParamConfigSnapshotId, ResManager.loadKDString("汇总参数配置快照ID，不可为空。",
                "SummaryConfigServiceImpl_5", "tmc-fpm-business", new Object[0]));
        // Snapshots live in their own entity, so this returns the config as it was captured, not
        // the current live config.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(sumParamConfigSnapshotId, "fpm_summaryconfig_snp");
        return ConverterUtils.convert(SumPlanParamConfig.class, dynamicObject);
    }

    /**
     * 根据规则参数查询内抵规则
     * @param innerCancelRuleParam 内部抵消规则参数
     * @return 内部抵消规则列表
     */
    @Override
    public List<InnerCancelRule> loadInCancelRule(InnerCancelRuleParam innerCancelRuleParam) {
        // The system is the only mandatory condition; each list below narrows the search only when
        // it is non-empty, so an all-empty param returns every rule of the system.
        QFilter qFilter = new QFilter("bodysys", "=", innerCancelRuleParam.getSystemId());
        List<Long> orgIdList = innerCancelRuleParam.getOrgIdList();
        if (!CollectionUtils.isEmpty(orgIdList)) {
            // Matches rules whose apply entry rows contain any of the given organisations.
            qFilter = qFilter.and(String.join(".", "apply_entryentity", "apply_reportorg"), "in", orgIdList);
        }
        List<Long> reportTypeIdList = innerCancelRuleParam.getReportTypeIdList();
        if (!CollectionUtils.isEmpty(reportTypeIdList)) {
            String reportTypeProp = String.join(".", "applyreporttype",
                    "fbasedataid", "id");
            qFilter = qFilter.and(reportTypeProp, "in", reportTypeIdList);
        }
        List<Long> currencyIdList = innerCancelRuleParam.getCurrencyIdList();
        if (!CollectionUtils.isEmpty(currencyIdList)) {
            // 币别
            String currencyProp = String.join(".", "applycurrency",
                    "fbasedataid", "id");
            qFilter = qFilter.and(currencyProp, "in", currencyIdList);
        }
        List<Long> optionalDimMemIdList = innerCancelRuleParam.getOptionalDimMemIdList();
        if (!CollectionUtils.isEmpty(optionalDimMemIdList)) {
            String optionalDimProp = String.join(".", "applyoptionaldim",
                    "fbasedataid", "id");
            qFilter = qFilter.and(optionalDimProp, "in", optionalDimMemIdList);
        }

        // Disabled rules are kept unless the param asks for filtering, unlike
        // loadInCancelRuleBySystem, which always drops them.
        if (innerCancelRuleParam.isFilterDisabled()) {
            qFilter = qFilter.and("enable", "=", "1");
        }
        // Only the id column is queried; the rows are passed to the converter together with the
        // entity name to build the rule models.
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_internalcancelrule",
                "id", new QFilter[] { qFilter });
        return ConverterUtils.convert(InnerCancelRule.class, load, true,
                "fpm_internalcancelrule");
    }

    /**
     * 根据体系id查询内抵规则列表
     * @param systemId 体系ID
     * @return 内抵规则列表
     */
    @Override
    public List<InnerCancelRule> loadInCancelRuleBySystem(Long systemId) {
        // Always restricted to enabled rules of the system, with no organisation, report type,
        // currency or dimension condition.
        QFilter qFilter = new QFilter("bodysys", "=", systemId)
                .and("enable", "=", "1");
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_internalcancelrule",
                "id", new QFilter[] { qFilter });
        return ConverterUtils.convert(InnerCancelRule.class, load, true,
                "fpm_internalcancelrule");
    }

    /**
     * 保存计划汇总记录
     */
    @Override
    public Long saveSumPlanRecord(SumPlanRecord sumPlanRecord) {
        // A null record is not saved and yields null instead of an id.
        if (sumPlanRecord == null) {
            return null;
        }
        DynamicObject convert = ConverterUtils.convert(DynamicObject.class, sumPlanRecord);
        OperationResult save = TmcOperateServiceHelper.execOperate("save", "fpm_reportplansum",
                new DynamicObject[] { convert}, OperateOption.create());
        List<Object> successPkIds = save.getSuccessPkIds();
        // The saved record's id is read from the first success primary key and cast directly to
        // Long.
        return (Long) successPkIds.get(0);
    }

    /**
     * 保存计划汇总记录，批量
     */
    @Override
    public List<Long> saveSumPlanRecord(List<SumPlanRecord> sumPlanRecords) {
        // A null or empty list returns null, not an empty list, so callers must check for null.
        if (EmptyUtil.isEmpty(sumPlanRecords)) {
            return null;
        }

        // Records are saved one by one, each in its own save operation; ids come back in input
        // order, and a null entry gives a null id at its position.
        List<Long> idList = new ArrayList<>(sumPlanRecords.size());
        for (SumPlanRecord sumPlanRecord : sumPlanRecords) {
            idList.add(saveSumPlanRecord(sumPlanRecord));
        }
        return idList;
    }

    /**
     * 加载计划汇总记录
     */
    @Override
    public SumPlanRecord loadSumPlanRecord(Long id) {
        // Only the head fields listed in SumPlanRecordProp are loaded, so entry data is not
        // available on the result.
        DynamicObject dy = TmcDataServiceHelper.loadSingle(id, "fpm_reportplansum", SumPlanRecordProp.HEAD_SELECT_FIELDS);
        return ConverterUtils.convert(SumPlanRecord.class, dy);
    }

    /**
     * 加载计划汇总记录
     * @param reportOrgIds 汇总组织ID列表
     * @param reportPeriodId 汇总计划方案ID
     * @return List<SumPlanRecord>
     */
    @Override
    public List<SumPlanRecord> loadSumPlanRecord(Collection<Long> reportOrgIds, Long reportPeriodId) {
        // Matches records of any of the organisations for the one period, so the result can hold
        // one record per organisation.
        QFilter qFilter = new QFilter("reportorg", "in", reportOrgIds)
                .and("reportperiod", "=", reportPeriodId);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum",
                SumPlanRecordProp.HEAD_SELECT_FIELDS, new QFilter[]{qFilter});
        return ConverterUtils.convert(SumPlanRecord.class, Arrays.asList(load));
    }

    /**
     * 加载计划汇总记录
     * @param reportOrgIds 汇总组织ID
     * @param reportPeriodId 汇总计划方案ID
     * @return SumPlanRecord
     */
    @Override
    public SumPlanRecord loadSumPlanRecord(Long reportOrgIds, Long reportPeriodId) {
        // Reuses the list lookup for a single organisation and returns its first record, or null
        // when the period has none for it.
        List<Long> ids = Collections.singletonList(reportOrgIds);
        List<SumPlanRecord> sumPlanRecords = loadSumPlanRecord(ids, reportPeriodId);
        if (sumPlanRecords.size() > 0) {
            return sumPlanRecords.get(0);
        }
        return null;
    }

    @Override
    public List<SumPlanRecord> loadSumPlanRecord(List<Long> ids) {
        // Loads by primary key with the same head fields as the other loads of this entity.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum",
                SumPlanRecordProp.HEAD_SELECT_FIELDS, new QFilter("id", "in", ids).toArray());
        return ConverterUtils.convert(SumPlanRecord.class, Arrays.asList(load));
    }

    /**
     * 根据汇总计划单ID获取内部抵消记录数据
     * @param sumPlanRecordId 汇总计划单ID
     * @return List<InnerCancelRecord>
     */
    @Override
    public List<InnerCancelRecord> loadInCRecordBySumId(Long sumPlanRecordId) {
        // Internal cancel records are linked to their summary plan through the sumplanrecordid
        // field, the same field the delete method below matches on.
        QFilter qFilter = new QFilter("sumplanrecordid", "=", sumPlanRecordId);
        DynamicObjectCollection colls = QueryServiceHelper.query(
                "fpm_innercancelrecord", "id", new QFilter[] { qFilter });
        return ConverterUtils.convert(InnerCancelRecord.class, colls, true,
                "fpm_innercancelrecord");
    }

    /**
     * 保存内抵记录
     * @param record 内部抵消记录
     * @return 保存结果
     */
    @Override
    public boolean saveInnerCancelRecord(InnerCancelRecord record) {
        // A null record returns false and nothing is written; every other path returns true once
        // the save has been issued, without reading the operation result.
        if(record == null){return false;}
        Long recordId = record.getId();
        // An existing record is loaded and overwritten, so the save updates it; otherwise a fresh
        // object is created, so the same method serves insert and update.
        boolean exists = TmcDataServiceHelper.exists("fpm_innercancelrecord", new QFilter[] { new QFilter("id", "=", recordId) });
        DynamicObject recordPO;
        if(exists){
            recordPO = TmcDataServiceHelper.loadSingle(recordId,"fpm_innercancelrecord");
        }else {
            recordPO = TmcDataServiceHelper.newDynamicObject("fpm_innercancelrecord");
        }
        // The converter copies the domain fields onto the persistent object in place, which keeps
        // the loaded object's identity on updates.
        InnerCancelRecordDynamicConverter.convert(record,recordPO);
        TmcOperateServiceHelper.execOperate("save" , "fpm_innercancelrecord", new DynamicObject[]{recordPO}, OperateOption.create());
        return true;
    }

    /**
     * 批量保存内抵记录
     * @param records List<InnerCancelRecord>
     */
    @Override
    public void batchSaveInnerCancleRecord(List<InnerCancelRecord> records) {
        // Null or empty input is a no-op.
        if (EmptyUtil.isEmpty(records)) {
            return;
        }

        // Unlike saveInnerCancelRecord, every record gets a new object with no existence check, so
        // this path only inserts; all records go in a single save operation.
        List<DynamicObject> waitInnerCancleRecords = new ArrayList<>(records.size());
        for (InnerCancelRecord record : records) {
            DynamicObject innerCanckeRecirdDy = TmcDataServiceHelper.newDynamicObject("fpm_innercancelrecord");
            InnerCancelRecordDynamicConverter.convert(record, innerCanckeRecirdDy);
            waitInnerCancleRecords.add(innerCanckeRecirdDy);
        }
        TmcOperateServiceHelper.execOperate("save" , "fpm_innercancelrecord",
                waitInnerCancleRecords.toArray(new DynamicObject[0]), OperateOption.create());
    }

    /**
     * 根据汇总计划ID删除对应的内抵记录
     * @param sumPlanId 汇总计划ID
     * @return 删除记录条数
     */
    @Override
    public int deleteInnerCancleRecordBySumPlanId(Long sumPlanId) {
        // An empty id returns 0 without deleting, which keeps a null id from reaching the delete
        // filter.
        if (EmptyUtil.isEmpty(sumPlanId)) {
            return 0;
        }
        // Deletes every internal cancel record of that summary plan and returns how many rows were
        // removed.
        int size = DeleteServiceHelper.delete("fpm_innercancelrecord", new QFilter[] {
                new QFilter("sumplanrecordid", "=", sumPlanId) });
        return size;
    }

    @Override
    public ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanRecordId) {
        // No report data restriction and sub entries included, so this returns the full approved
        // quota record of the summary plan.
        return loadApprovedAmtBySumId(sumPlanRecordId, null, true);
    }

    /**
     * 查询下级计划、汇总的评估情况数据
     * @param downSumPlanRecordIds 下级汇总计划ID
     * @param downReportDataIds 下级报告数据ID
     * @return 评估调整动作明细数据
     */
    @Override
    public List<ApprovedAmountAmtDetailInfo> loadDownOrgApprovedAmt(List<Long> downSumPlanRecordIds,
                                                                     List<Long> downReportDataIds) {
        // Both id lists are required; if either is empty the result is empty without a query.
        if (EmptyUtil.isEmpty(downSumPlanRecordIds) || EmptyUtil.isEmpty(downReportDataIds)) {
            return Collections.emptyList();
        }
        // Reads the second-level entry rows with their evaluation fields, so each result row is
        // one detail under one main entry.
        String select = "id,mentryentity.id,mentryentity.dentryentity.id,mentryentity.dentryentity.dmonetary," +
                "mentryentity.dentryentity.eval_reportid,mentryentity.dentryentity.eval_reportdataid" +
                ",mentryentity.dentryentity.eval_evaladjustreason,mentryentity.dentryentity.eval_detail" +
                ",mentryentity.dentryentity.eval_planreportnumber,mentryentity.dentryentity.eval_filluser" +
                ",mentryentity.dentryentity.eval_originalapprovalamt,mentryentity";
        // Both conditions must hold: the quota belongs to one of the lower-level summary plans and
        // the detail row refers to one of the given report data ids.
        QFilter qFilter = new QFilter("reportid", "in", downSumPlanRecordIds)
                .and("mentryentity.dentryentity.eval_reportdataid", "in", downReportDataIds);
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_approvedplanquota", select, new QFilter[]{qFilter});
        if(EmptyUtil.isEmpty(query)){
            return Collections.emptyList();
        }
        return ConverterUtils.convert(ApprovedAmountAmtDetailInfo.class, query);
    }

    @Override
    public ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanRecordId, List<Long> reportDataIds, boolean needSubEntry) {
        // The wrapper carries the loaded object and the sub-entry flag together, and the converter
        // reads both from it.
        ApprovedAmountDynamic approvedAmountDynamic = new ApprovedAmountDynamic();
        // Head fields plus the main entry rows; the detail rows are added only when needSubEntry
        // is true, to avoid loading them when unused.
        String select = "number,systemid,summaryt,member,orgreporttype,orgreportperiod,exratetable,exratedate,amountunit,reportid,mentryentity,mentryentity.monetary," +
                "mentryentity.entry_reportdataid,mentryentity.entry_sumreportdataids";
        QFilter qFilter = new QFilter("reportid", "=", sumPlanRecordId);
        if (needSubEntry) {
            select += ",dentryentity.dmonetary,dentryentity.eval_reportdataid,dentryentity.eval_reportid" +
                    ",dentryentity.eval_evaladjustreason,dentryentity.eval_detail,dentryentity.eval_planreportnumber" +
                    ",dentryentity.eval_filluser,dentryentity.eval_originalapprovalamt,dentryentity";
        }
        // A null or empty id list keeps every main entry row, with no report data restriction.
        if (null != reportDataIds && reportDataIds.size() > 0) {
            qFilter.and(new QFilter("mentryentity.entry_reportdataid", "in", reportDataIds));
        }
        DynamicObject[] dynamicObject = TmcDataServiceHelper.load("fpm_approvedplanquota", select, new QFilter[]{qFilter});
        // No approved quota for the summary plan gives null instead of an empty record.
        if (dynamicObject.length == 0) {
            return null;
        }
        // Only the first loaded object is converted, so one approved quota record per summary plan
        // is assumed here.
        approvedAmountDynamic.setApprovedAmount(dynamicObject[0]);
        approvedAmountDynamic.setNeedSubEntry(needSubEntry);
        return ConverterUtils.convert(ApprovedAmountRecord.class, approvedAmountDynamic);
    }

    /**
     * 批复计划填报数据对应的批复计划额度，主要是下级的各方案数据批复给上级的数据
     * @param sumPlanRecordId 计划汇总记录ID，当前公司内部汇总记录
     * @param approvalReportDataId 被批复的方案的计划汇总记录OrgData.id
     * @param isDetail 是否获取明细数据
     * @return List<ApprovedAmountAmtDetailInfo>
     */
    @Override
    public List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumId(Long sumPlanRecordId,
                                                                     Long approvalReportDataId, Boolean isDetail) {
        // Same detail-level select as loadDownOrgApprovedAmt, so all three detail queries return
        // the same row shape to the converter.
        String select = "id,mentryentity.id,mentryentity.dentryentity.id,mentryentity.dentryentity.dmonetary," +
                "mentryentity.dentryentity.eval_reportid,mentryentity.dentryentity.eval_reportdataid" +
                ",mentryentity.dentryentity.eval_evaladjustreason,mentryentity.dentryentity.eval_detail" +
                ",mentryentity.dentryentity.eval_planreportnumber,mentryentity.dentryentity.eval_filluser" +
                ",mentryentity.dentryentity.eval_originalapprovalamt,mentryentity";
        QFilter qFilter = new QFilter("reportid", "=", sumPlanRecordId);
        // A null report data id means all main entries of the summary plan.
        if (EmptyUtil.isNoEmpty(approvalReportDataId)) {
            qFilter.and(new QFilter("mentryentity.entry_reportdataid", "=", approvalReportDataId));
        }
        // A null isDetail applies no condition, so detail and non-detail rows are both returned;
        // true or false keeps only that kind.
        if (Objects.nonNull(isDetail)) {
            qFilter.and(new QFilter("mentryentity.dentryentity.eval_detail", "=", isDetail));
        }
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_approvedplanquota", select, new QFilter[]{qFilter});
        // An empty query result gives an empty list, never null.
        if(query.size() == 0){
            return Collections.emptyList();
        }
        return ConverterUtils.convert(ApprovedAmountAmtDetailInfo.class, query);
    }

    /**
     * 批复计划填报数据对应的批复计划额度，主要是下级的各方案数据批复给上级的数据
     * @param sumPlanRecordIds 计划汇总记录ID
     * @return List<ApprovedAmountAmtDetailInfo>
     */
    @Override
    public List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumIds(Collection<Long> sumPlanRecordIds, Boolean isDetail) {
        // Same as the single-id variant, but across several summary plans and with no report data
        // condition.
        String select = "id,mentryentity.id,mentryentity.dentryentity.id,mentryentity.dentryentity.dmonetary," +
                "mentryentity.dentryentity.eval_reportid,mentryentity.dentryentity.eval_reportdataid" +
                ",mentryentity.dentryentity.eval_evaladjustreason,mentryentity.dentryentity.eval_detail" +
                ",mentryentity.dentryentity.eval_planreportnumber,mentryentity.dentryentity.eval_filluser" +
                ",mentryentity.dentryentity.eval_originalapprovalamt,mentryentity";
        QFilter qFilter = new QFilter("reportid", "in", sumPlanRecordIds);
        if (Objects.nonNull(isDetail)) {
            qFilter.and(new QFilter("mentryentity.dentryentity.eval_detail", "=", isDetail));
        }
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_approvedplanquota", select, new QFilter[]{qFilter});
        if(query.size() == 0){
            return Collections.emptyList();
        }
        return ConverterUtils.convert(ApprovedAmountAmtDetailInfo.class, query);
    }

    @Override
    public FpmOperateResult saveApprovedAmountRecord(ApprovedAmountRecord record) {
        // Any exception from conversion or save is logged and turned into an error result carrying
        // its message, so callers check the result instead of catching.
        try {
            DynamicObject convert = ConverterUtils.convert(DynamicObject.class, record);
            TmcOperateServiceHelper.execOperate("save", "fpm_approvedplanquota",
                    new DynamicObject[]{convert}, OperateOption.create());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return FpmOperateResult.error(e.getMessage());
        }
        return FpmOperateResult.success();
    }

    @Override
    public Long save(SumPlanRecord sumPlanRecord) {
        // Same save as saveSumPlanRecord, but with no null guard on the record.
        DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, sumPlanRecord);
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", "fpm_reportplansum", new DynamicObject[]{
                dynamicObject}, OperateOption.create());
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // When no primary key succeeded this returns 0L instead of failing; the id is parsed from
        // its string form, so any numeric key type is accepted.
        return EmptyUtil.isEmpty(successPkIds) ? 0L : Long.parseLong(successPkIds.get(0).toString());
    }


    @Override
    public SumPlanRecord load(Long id) {
        // Loads through BusinessDataServiceHelper with the same head fields as
        // loadSumPlanRecord(Long).
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fpm_reportplansum", SumPlanRecordProp.HEAD_SELECT_FIELDS);
        return ConverterUtils.convert(SumPlanRecord.class, dynamicObject);
    }

    /**
     * 统计汇总计划下级单据的提报情况
     * @param sumRecordId 汇总计划ID
     */
    @Override
    public SumPlanRecordCount countSumPlan(Long sumRecordId) {
        // Property paths used both to select and to read back the reference ids from the query
        // row.
        String sumOrgIdProp = "reportorg.id";
        String bodySysIdProp = "bodysys.id";
        String reportTypeIdProp = "reporttype.id";
        String reportPeriodIdProp = "reportperiod.id";

        // 查询汇总计划数据
        String sumRecordSelectFields = String.join(",", reportTypeIdProp, sumOrgIdProp, bodySysIdProp, reportPeriodIdProp, "billno");
        // The summary record supplies the system, report type, organisation, period and bill
        // number for everything below.
        DynamicObject sumPlanRecord = QueryServiceHelper.queryOne("fpm_reportplansum", sumRecordSelectFields,
                new QFilter[]{new QFilter("id", "=", sumRecordId)});
        Long systemId = sumPlanRecord.getLong(bodySysIdProp);
        Long reportTypeId = sumPlanRecord.getLong(reportTypeIdProp);

        // 查询汇总参数配置数据
        SumPlanParamConfig sumPlanParamConfig = loadSumConfigBySystem(systemId, reportTypeId);
        if (EmptyUtil.isEmpty(sumPlanParamConfig)) {
            return SumPlanRecordCount.builder().build();
        }
        Long reportOrgId = sumPlanRecord.getLong(sumOrgIdProp);
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();

        // 获取汇总配置的下级汇总和下级报告组织
        Set<Long> orgSubPlan = new HashSet<>(2);
        Set<Long> orgSubSumPlan = new HashSet<>(2);
        // Only config nodes for the summary record's own organisation are expanded; the children
        // of other nodes are ignored.
        for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
            if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                // 只对本级组织的下级填报组织进行处理
                continue;
            }
            // Every descendant is sorted into one of two sets: sum audit nodes are organisations
            // expected to file a summary plan, all others are expected to file a report plan. The
            // sets drop duplicate organisations.
            List<SumPlanParamConfigInfo> paramConfigInfos = sumPlanParamConfigInfo.getAllChildren();
            for (SumPlanParamConfigInfo paramConfigInfo : paramConfigInfos) {
                if (paramConfigInfo.isSumAuditNode()) {
                    orgSubSumPlan.add(paramConfigInfo.getOrgMemberId());
                } else {
                    orgSubPlan.add(paramConfigInfo.getOrgMemberId());
                }
            }
        }

        // 获取下级汇总计划
        QFilter qFilter = new QFilter("reportorg", "in", orgSubSumPlan);
        Long reportPeriodId = sumPlanRecord.getLong(reportPeriodIdProp);
        qFilter.and("reportperiod", "=", reportPeriodId);
        qFilter.and("bodysys", "=", systemId);
        DynamicObjectCollection subSumPlanBills =
                QueryServiceHelper.query("fpm_reportplansum",
                        "id,planstatus,reportperiod,reportorg,billno",
                        new QFilter[]{qFilter});

        // 获取下级报告
        DynamicObjectCollection subReports = querySubReports(systemId, reportPeriodId, orgSubPlan);

        // The bill numbers are collected only for the log line.
        List<String> subReportBillNos = subReports.stream().map(b -> b.getString("billno")).collect(Collectors.toList());
        List<String> subSumPlanBillNos = subSumPlanBills.stream().map(b -> b.getString("billno")).collect(Collectors.toList());
        String sumRecordNumber = sumPlanRecord.getString("billno");
        logger.info("汇总计划编制单据{}详情中，下级计划编制单据：{}，下级汇总编制单据：{}", sumRecordNumber, subReportBillNos, subSumPlanBillNos);

        // 获取未上报的下级计划
        List<String> noReportPlanBillIds = subReports.stream().filter(c -> ReportPlanStatusEnum.isIneffective(c.getString("planstatus"))
                || ReportPlanStatusEnum.isBeback(c.getString("planstatus")))
                .map(b -> b.getString("id")).collect(Collectors.toList());

        // 获取已上报的下级计划
        List<String> reportPlanBillIds = subReports.stream().filter(c -> ReportPlanStatusEnum.isReporting(c.getString("planstatus"))
                || ReportPlanStatusEnum.isEffective(c.getString("planstatus")))
                .map(b -> b.getString("id")).collect(Collectors.toList());

        // 获取未上报的下级汇总计划
        List<String> noReportLLSumBillIds = subSumPlanBills.stream().filter(c -> ReportPlanStatusEnum.isIneffective(c.getString("planstatus"))
                || ReportPlanStatusEnum.isBeback(c.getString("planstatus")))
                .map(b -> b.getString("id")).collect(Collectors.toList());

        // 获取已上报的下级汇总计划
        List<String> reportLLSumBillIds = subSumPlanBills.stream().filter(c -> ReportPlanStatusEnum.isReporting(c.getString("planstatus"))
                || ReportPlanStatusEnum.isEffective(c.getString("planstatus")))
                .map(b -> b.getString("id")).collect(Collectors.toList());

        // Grouping is keyed by the organisation id; the sum plan query selects "reportorg", so its
        // bills are keyed by that field, which holds the id.
        Map<Object, List<DynamicObject>> subReportOrgMap = subReports.stream().collect(Collectors.groupingBy(c -> c.getLong("reportorg.id")));
        // Group sizes give the number of distinct organisations that have at least one bill of
        // that kind.
        Map<Object, List<DynamicObject>> subSumPlanOrgMap = subSumPlanBills.stream().collect(Collectors.groupingBy(c -> c.getLong("reportorg")));

        // 已提报与未提报的下级单据总数
        int totalReport = reportPlanBillIds.size() + reportLLSumBillIds.size();
        // Anything not reported counts as unreported, including statuses outside both filters.
        // Example: 3 report bills (reporting, effective, ineffective) and 2 summary bills (sent
        // back, another status) give totalReport 2 and totalUnReport 5 - 2 = 3, while the two
        // not-reported lists hold only 1 bill each.
        int totalUnReport = subReports.size() + subSumPlanBills.size() - totalReport;

        // The no-plan organisation count is expected organisations minus organisations with bills.
        // Example: 4 report organisations and 2 summary organisations, where 3 and 1 of them have
        // bills, give 4 + 2 - 3 - 1 = 2.
        return SumPlanRecordCount.builder()
                // 未参与汇总计划编制的组织
                .noSumPlanOrgCnt(orgSubPlan.size() + orgSubSumPlan.size() - subReportOrgMap.size() - subSumPlanOrgMap.size())
                // 未提报计划单
                .noReportPlanBillCnt(noReportPlanBillIds.size())
                .noReportPlanBillIds(String.join(",", noReportPlanBillIds))
                .reportPlanBillIds(String.join(",", reportPlanBillIds))
                // 未提报的下级组织的汇总计划单
                .noReportLLSumBillIds(String.join(",", noReportLLSumBillIds))
                .reportLLSumBillIds(String.join(",", reportLLSumBillIds))
                .noReportLLSumBillCnt(noReportLLSumBillIds.size())
                .reportPlanBillCnt(reportPlanBillIds.size())
                .reportLLSumBillCnt(reportLLSumBillIds.size())
                // 下级计划数
                .subPlanNum(subReports.size())
                // 下级汇总计划数
                .subSumPlanNum(subSumPlanBills.size())
                // 已提报的下级单据总数
                .reportedPlanNum(totalReport)
                // 未提报的下级单据总数
                .unReportedPlanNum(totalUnReport)
                .build();
    }

    /**
     * 查询下级报告组织下的计划编制单据
     * @param systemId 业务体系id
     *
     */
    private DynamicObjectCollection querySubReports(Long systemId, Long reportPeriodId, Set<Long> orgSubPlan) {
        // 查询各组织下级的计划单据
        String selectFields = String.join(",", "id",
                "billno",
                "planstatus",
                "reportorg.id");
        // The plan type condition keeps only report plans in the report entity. The rows carry
        // reportorg.id, which is the key countSumPlan groups them by.
        QFilter subReportFilter = new QFilter("bodysys", "=", systemId)
                .and("reportperiod", "=", reportPeriodId)
                .and("reportorg", "in", orgSubPlan)
                .and("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber());
        // The filter array is built from the single combined QFilter, so all four conditions must
        // hold.
        return QueryServiceHelper.query("fpm_report", selectFields, subReportFilter.toArray());
    }
}
