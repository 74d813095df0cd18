/*
 * Reads and writes the control configuration of the fund-plan module through the platform ORM. It
 * covers bill match rules in "fpm_matchrule", control strategies in "fpm_controlwayconfig",
 * control times in "fpm_executetime" and plan execute records in "fpm_executeplan". Most loaders
 * query primary keys with QFilter conditions, load full DynamicObjects by those keys (from the
 * cache for match rules and times), and pass them to converters that build domain objects.
 * Match-rule loading also collects the dimension member mapping ids referenced by rule entries and
 * loads them through a DimensionRepository before conversion. Writes run inside platform
 * transactions that are marked for rollback when saving fails, and execute records are never
 * removed from the table: they are only flagged with deleteflag "1".
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.mvc.converter.BillMatchRuleConverter;
import kd.tmc.fpm.business.mvc.converter.ControlExecTimeConverter;
import kd.tmc.fpm.business.mvc.converter.PlanExecuteRecordConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.business.utils.DynamicObjectUtils;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.property.ExecuteTimeProp;

/**
 * Holds no state between calls apart from its logger and the dimension repository it creates; each
 * public method issues its own queries.
 */
public class ControlRepository implements IControlRepository {

    /**
     * Used only by converterMatchRule to resolve the dimension member mappings referenced by
     * match-rule entries; each repository instance creates its own.
     */
    private IDimensionRepository dimRepo = new DimensionRepository();
    private static Log logger = LogFactory.getLog(ControlRepository.class);

    @Override
    public BillMatchRule loadBillMatchRule(long id) {
        // Single-id form of the list loader: returns the first converted rule, or null when the id
        // yields nothing.
        List<BillMatchRule> billMatchRules = loadBillMatchRule(Collections.singletonList(id));
        return EmptyUtil.isNoEmpty(billMatchRules) ? billMatchRules.get(0) : null;
    }

    @Override
    public List<BillMatchRule> loadControlMatchRule(String entityType) {
        // Passes an empty system-id array, so only entity type, purpose and enable status are
        // filtered.
        return loadControlMatchRule(entityType, new Long[0]);
    }

    @Override
    public List<BillMatchRule> loadControlMatchRule(String entityType, boolean filterEnableSystem, Long... systemIds) {
        // Builds an AND filter on bill entity type, EXECUTE_CONTROL purpose and enabled rules. The
        // system-id restriction below is added only when ids are passed, so an empty array returns
        // rules of all systems.
        QFilter qFilter = new QFilter("businessbill", "=", entityType)
                .and("fetchpurpose", "=", MatchRuleFetchPurposeEnum.EXECUTE_CONTROL.getCode())
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        if (filterEnableSystem) {
            // The dotted path filters on the enable field of the referenced body system, not on
            // the rule itself.
            qFilter.and("bodysys" + "." + "enable", "=", BaseEnableEnum.ENABLE.getValue());
        }
        if (EmptyUtil.isNoEmpty(systemIds)) {
            qFilter.and("bodysys", "in", Arrays.asList(systemIds));
        }
        // Loads full rule objects through the cache; a null or empty map short-circuits to an
        // immutable empty list.
        Map<Object, DynamicObject> matchRuleMap = TmcDataServiceHelper.loadFromCache("fpm_matchrule", qFilter.toArray());
        if (matchRuleMap == null || matchRuleMap.isEmpty()) {
            return Collections.emptyList();
        }
        return converterMatchRule(matchRuleMap.values().toArray(new DynamicObject[0]));
    }

    @Override
    public List<BillMatchRule> loadControlMatchRule(String entityType, Long... systemIds) {
        // Delegates with filterEnableSystem false, so rules whose body system is disabled are
        // still returned.
        return loadControlMatchRule(entityType, Boolean.FALSE, systemIds);
    }

    /**
     * 按计划编报用途（MatchRuleFetchPurposeEnum.PLAN_REPORT）的单据匹配规则进行匹配，返回第一条匹配规则
     *
     * @param entityType
     * @param systemId
     * @return
     */
    @Override
    public BillMatchRule loadPlanMatchRule(String entityType, Long systemId) {
        // Wraps the single system id in a list and keeps only the first converted rule. With
        // several matching rules, the order produced by the cache load decides which one is
        // returned.
        List<BillMatchRule> billMatchRules = loadPlanMatchRules(entityType, Collections.singletonList(systemId));
        return EmptyUtil.isNoEmpty(billMatchRules) ? billMatchRules.get(0) : null;
    }

    @Override
    public Set<Long> existPlanMatchRule(String entityType, Collection<Long> systemIds) {
        // Selects only id and bodysys.id without loading or converting whole rules. Example:
        // systems {1,2,3} with enabled plan-report rules only for 1 and 3 give {1,3}.
        DynamicObjectCollection matchRuleDyColl = QueryServiceHelper.query("fpm_matchrule",
                "id" + "," + "bodysys" + "." + "id",
                getPlanReportFilters(entityType, systemIds));
        return matchRuleDyColl.stream().map(dy -> dy.getLong("bodysys" + "." + "id"))
                .collect(Collectors.toSet());
    }

    @Override
    public List<BillMatchRule> loadPlanMatchRules(String entityType, Collection<Long> systemIds) {
        // Two steps: a primary-key query with the plan-report filter, then a cache load of those
        // keys. Unlike the control-rule loaders, this returns null rather than an empty list when
        // nothing matches.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_matchrule",
                getPlanReportFilters(entityType, systemIds), null, -1);
        if (EmptyUtil.isEmpty(ids)) {
            return null;
        }
        DynamicObject[] dbDataArray = TmcDataServiceHelper.loadFromCache(ids.toArray(), "fpm_matchrule").values().toArray(new DynamicObject[0]);
        return converterMatchRule(dbDataArray);
    }

    private QFilter[] getPlanReportFilters(String entityType, Collection<Long> systemIds) {
        // Shared by existPlanMatchRule and loadPlanMatchRules so both apply the same four
        // conditions: entity type, PLAN_REPORT purpose, system ids and enabled rules.
        return new QFilter("businessbill", "=", entityType)
                .and("fetchpurpose", "=", MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode())
                .and("bodysys", "in", systemIds)
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue())
                .toArray();
    }

    @Override
    public List<BillMatchRule> loadBillMatchRule(List<Long> idList) {
        // Loads by primary key through the cache. Ids with no data are simply absent, so the
        // result can be shorter than idList, and its order follows the returned map's values
        // rather than idList.
        DynamicObject[] matchRules = TmcDataServiceHelper.loadFromCache(idList.toArray(), "fpm_matchrule").values().toArray(new DynamicObject[0]);
        return converterMatchRule(matchRules);
    }

    private List<BillMatchRule> converterMatchRule(DynamicObject[] matchRules) {
        // First pass: collects every non-empty dimension member mapping id from all rules'
        // entryentity rows, so the mappings are fetched with one repository call instead of one
        // call per entry.
        List<Long> memberIds = new ArrayList<>(10);
        for (DynamicObject matchRule : matchRules) {
            DynamicObjectCollection matchRuleMappingEntrys = matchRule.getDynamicObjectCollection("entryentity");
            for (DynamicObject matchRuleMappingEntry : matchRuleMappingEntrys) {
                // Reads the id of the referenced mapping through the dotted base-data path;
                // entries with no mapping give an empty id and are skipped.
                Long memberId = matchRuleMappingEntry.getLong(String.join(".", "entry_dimensionmembermap", "id"));
                if (EmptyUtil.isEmpty(memberId)) {
                    continue;
                }
                memberIds.add(memberId);
            }
        }
        List<DimMemberMapping> memberMappings = dimRepo.loadDimMemberMapping(memberIds);
        // Null mappings are dropped, and the rest are grouped by id so the converter can look up
        // each entry's mappings by the id stored on that entry.
        Map<Long, List<DimMemberMapping>> memberMappingInfoMaps = memberMappings.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getId()));
        return BillMatchRuleConverter.batchConvertToBillMatchRule(matchRules, memberMappingInfoMaps);
    }

    @Override
    public PlanExecuteRecord loadPlanExecuteRecord(Long id) {
        // Loads one record directly, with no deleteflag condition, so a flagged record is still
        // returned.
        DynamicObject executeRecordDO = TmcDataServiceHelper.loadSingle(id, "fpm_executeplan");
        return PlanExecuteRecordConverter.converterToExecuteRecord(executeRecordDO);
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecords(Collection<Long> ids) {
        // Returns an empty list when the load yields nothing, and converts each record one by one
        // rather than through the list converter.
        DynamicObject[] load = TmcDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("fpm_executeplan"));
        if (EmptyUtil.isEmpty(load)) {
            return Collections.emptyList();
        }
        return Arrays.stream(load).map(PlanExecuteRecordConverter::converterToExecuteRecord).collect(Collectors.toList());
    }

    @Override
    public Set<Long> loadControlTraceIdsByRecordIds(List<Long> recordIds) {
        String selectFields = String.join("id", "controltraceid");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_executeplan",
                selectFields, new QFilter[]{new QFilter("id", "in", recordIds)});
        // Collecting into a set collapses duplicate trace ids shared by several records; records
        // are not filtered by deleteflag here.
        return dynamicObjectCollection.stream().map(dy -> dy.getLong("controltraceid"))
                .collect(Collectors.toSet());
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecord(List<Long> entityIds, String entityType) {
        // A null version means the version condition is left out, so records of every version are
        // returned.
        return loadPlanExecuteRecord(entityIds, entityType, null);
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecord(List<Long> entityIds, String entityType, String version) {
        // Primary keys are queried first with the conditions below, and the full records are then
        // loaded by key.
        List<QFilter> qFilterList = new ArrayList<>(4);
        // 业务单据id
        qFilterList.add(new QFilter("bizbillid", "in", entityIds));
        // 单据业务类型
        qFilterList.add(new QFilter("billbizetype", "=", entityType));
        // 删除标识
        qFilterList.add(new QFilter("deleteflag", "=", "0"));
        if (version != null) {
            qFilterList.add(new QFilter("version", "=", version));
        }
        List<Object> idColl = QueryServiceHelper.queryPrimaryKeys(
                "fpm_executeplan", qFilterList.toArray(new QFilter[0]), null, -1);
        if (EmptyUtil.isEmpty(idColl)) {
            // Returns null, not an empty list, when no live record matches; callers must check for
            // null.
            return null;
        }
        // Keys come back as Object and are cast to Long before the records are loaded.
        List<Long> idList = idColl.stream().map(item -> (Long) item).collect(Collectors.toList());
        DynamicObject[] executeRecordDOArr =
                TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecordBySystem(List<Long> entityIds, String entityType, Set<Long> systemIdS) {
        // Same two-step lookup as loadPlanExecuteRecord, but restricted to the given body systems
        // instead of a version. It also returns null when nothing matches.
        List<QFilter> qFilterList = new ArrayList<>(4);
        // 业务单据id
        qFilterList.add(new QFilter("bizbillid", "in", entityIds));
        // 单据业务类型
        qFilterList.add(new QFilter("billbizetype", "=", entityType));
        // 删除标识
        qFilterList.add(new QFilter("deleteflag", "=", "0"));
        // 体系id
        qFilterList.add(new QFilter(String.join(".", "bodysys", "id"), "in", systemIdS));
        List<Object> idColl = QueryServiceHelper.queryPrimaryKeys(
                "fpm_executeplan", qFilterList.toArray(new QFilter[0]), null, -1);
        if (EmptyUtil.isEmpty(idColl)) {
            return null;
        }
        List<Long> idList = idColl.stream().map(item -> (Long) item).collect(Collectors.toList());
        DynamicObject[] executeRecordDOArr =
                TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }

    @Override
    public List<Long> savePlanExecuteRecord(List<PlanExecuteRecord> planExecuteRecords) {
        // Conversion happens before the transaction; only the save runs inside it.
        List<DynamicObject> dynamicObjectList = PlanExecuteRecordConverter.converterToDO(planExecuteRecords);
        List<Long> idList = null;
        // TX.required joins the caller's transaction if one exists, otherwise it starts a new one.
        try (TXHandle h = TX.required()) {
            DynamicObject[] array = dynamicObjectList.toArray(new DynamicObject[0]);
            try {
                Object[] save = SaveServiceHelper.save(array);
                // Ids are read from the saved objects returned by save, in the order that call
                // returns them.
                idList = Arrays.stream(save).map(item -> ((DynamicObject) item).getLong("id")).collect(Collectors.toList());
            } catch (Exception e) {
                // Marks the transaction for rollback, logs the failure and rethrows the same
                // exception, so callers see the original error type.
                h.markRollback();
                logger.error("保存执行记录异常", e);
                throw e;
            }
        }
        return idList;
    }

    /**
     * 将执行记录设置删除标识并保存
     *
     * @param ids 执行记录id
     * @return int[]
     */
    @Override
    public int[] deletePlanExecuteRecord(List<Long> ids) {
        // Soft delete: records are loaded, flagged with deleteflag "1" and saved back. The rows
        // stay in the table but drop out of every query here that filters on deleteflag "0".
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        for (DynamicObject dynamicObject : executeRecordDOArr) {
            dynamicObject.set("deleteflag", "1");
        }
        // requiresNew runs the save in its own transaction, separate from any transaction the
        // caller holds. A failure rolls it back and is rethrown as KDBizException carrying only
        // the message.
        try (TXHandle h = TX.requiresNew();) {
            try {
                SaveServiceHelper.save(executeRecordDOArr);
            } catch (Exception e) {
                h.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return new int[0];
    }

    @Override
    public List<ControlStrategy> loadStrategy(Long systemId, boolean filterDisabled) {
        // Wraps the single id in a singleton set for the set-based overload.
        return loadStrategy(Collections.singleton(systemId), filterDisabled);
    }

    @Override
    public List<ControlStrategy> loadStrategy(Set<Long> systemIds, boolean filterDisabled) {

        // filterDisabled adds enable = "1"; otherwise strategies of every status for these systems
        // are included.
        QFilter qFilter = new QFilter("bodysys", "in", systemIds);
        if (filterDisabled) {
            qFilter.and("enable", "=", "1");
        }
        // Only ids are queried; ConverterUtils receives these rows together with the true flag and
        // the entity name to build the ControlStrategy objects.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fpm_controlwayconfig",
                "id", new QFilter[]{qFilter});
        return ConverterUtils.convert(ControlStrategy.class, dynamicObjects, true,
                "fpm_controlwayconfig");
    }

    @Override
    public ControlStrategy loadStrategy(Long systemId, Long reportTypeId, Long reportOrgId, boolean filterDisabled) {
        /**
         * 在 @param systemId 下, 查询适用当前编报类型 @param reportTypeId 的管控策略,
         * 如存在:
         *     对适用编报主体 @param reportOrgId 的管控策略为当前适用的策略,
         *     如管控策略无指定适用编报主体,则当前适用管控策略, 默认为适用所有编报主体
         */
        logger.info("体系id：{}，编报类型id：{}，编报主体id：{}", systemId, reportTypeId, reportOrgId);

        // All strategies of the system are loaded first, and the choice is then made in memory.
        List<ControlStrategy> controlStrategies = this.loadStrategy(systemId, filterDisabled);
        if (CollectionUtils.isEmpty(controlStrategies)) {
            return null;
        }
        // Fallback candidate: the first strategy with no apply report orgs whose report types
        // include reportTypeId, meaning it applies to every reporting org.
        ControlStrategy defaultControlStrategy = controlStrategies.stream()
                .filter(controlStrategy -> CollectionUtils.isEmpty(controlStrategy.getApplyReportOrgs()))
                .filter(controlStrategy -> Objects.nonNull(controlStrategy.getReportType()))
                .filter(controlStrategy -> controlStrategy.getReportType().stream().map(ReportType::getId).collect(Collectors.toSet()).contains(reportTypeId))
                .findFirst()
                .orElse(null);
        // Preferred candidate: the first strategy whose report types include reportTypeId and
        // whose apply orgs include reportOrgId; otherwise the fallback, which may be null.
        // Example: with A (type 5, no orgs) and B (type 5, org 9), org 9 gets B, org 7 gets A, and
        // type 6 gets null.
        ControlStrategy applyControlStrategy = controlStrategies.stream()
                .filter(controlStrategy -> Objects.nonNull(controlStrategy.getReportType()))
                .filter(controlStrategy -> controlStrategy.getReportType().stream().map(ReportType::getId).collect(Collectors.toSet()).contains(reportTypeId))
                .filter(controlStrategy -> Objects.nonNull(controlStrategy.getApplyReportOrgs()))
                .filter(controlStrategy -> controlStrategy.getApplyReportOrgs().stream().map(ApplyReportOrg::getReportOrgId).collect(Collectors.toSet()).contains(reportOrgId))
                .findFirst()
                .orElse(defaultControlStrategy);

        return applyControlStrategy;
    }

    @Override
    public List<ControlTime> loadControlTime(Long systemId, boolean filterDisabled) {
        // Wraps the single id in a list for the collection form.
        return loadControlTimes(Collections.singletonList(systemId), filterDisabled);
    }

    @Override
    public List<ControlTime> loadControlTimes(Collection<Long> systemIds, boolean filterDisabled) {
        // filterDisabled adds enable = "1". The configs are loaded through the cache and converted
        // with FALSE, unlike loadStrategy, which passes true.
        QFilter qFilter = new QFilter("bodysys", "in", systemIds);
        if (filterDisabled) {
            qFilter.and("enable", "=", "1");
        }
        Map<Object, DynamicObject> executeTimeMap = TmcDataServiceHelper.loadFromCache("fpm_executetime", qFilter.toArray());
        return ConverterUtils.convert(ControlTime.class, executeTimeMap.values(),
                Boolean.FALSE, "fpm_executetime");
    }

    @Override
    public List<PlanExecuteRecord> loadRelatePlanExecuteRecord(List<Long> ids) {
        // Finds live records whose relaterecordid points at any of the given ids.
        List<QFilter> qFilterList = new ArrayList<>(4);
        // 关联记录id
        qFilterList.add(new QFilter("relaterecordid", "in", ids));
        // 删除标识
        qFilterList.add(new QFilter("deleteflag", "=", "0"));
        List<Object> idColl = QueryServiceHelper.queryPrimaryKeys(
                "fpm_executeplan", qFilterList.toArray(new QFilter[0]), null, -1);
        // Returns an empty list rather than null when no related record exists.
        if (idColl.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> idList = idColl.stream().map(item -> (Long) item).collect(Collectors.toList());
        DynamicObject[] executeRecordDOArr =
                TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecords(List<Long> ids) {
        // Loads by id with no deleteflag condition; a null or empty load becomes an empty list.
        DynamicObject[] executeRecordDOArr =
                TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        if (Objects.isNull(executeRecordDOArr) || executeRecordDOArr.length == 0) {
            return Collections.emptyList();
        }
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }

    @Override
    public List<ControlExecTimeRule> queryControlExecTimeRule() {
        // Passes an empty exclusion list, so every enabled body system is included.
        return queryControlExecTimeRule(Collections.emptyList());
    }

    @Override
    public List<ControlExecTimeRule> queryControlExecTimeRule(Collection<Long> excludeSystemIds) {
        //查询启用状态的体系
        QFilter qFilter = new QFilter("enable", "=", "1");
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("fpm_bodysysmanage", new QFilter[]{qFilter}, null, -1);
        // removeAll compares with equals, so an excluded id is removed only when it has the same
        // boxed type as the returned keys.
        queryPrimaryKeys.removeAll(excludeSystemIds);
        QFilter qFilter1 = new QFilter("bodysys", "in", queryPrimaryKeys);

        // 得到规则
        List<String> queryRuleProps = new ArrayList<>(ExecuteTimeProp.QUERY_RULE_PROPS);
        // Adds the number and name of the business bill referenced in each entryentity_actual row,
        // e.g. "entryentity_actual.entry_aclbusinessbill.number".
        queryRuleProps.add(String.format("%s.%s.%s", "entryentity_actual", "entry_aclbusinessbill", "number"));
        queryRuleProps.add(String.format("%s.%s.%s", "entryentity_actual", "entry_aclbusinessbill", "name"));
        String selectFields = String.join(",", queryRuleProps);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_executetime", selectFields,
                new QFilter[]{qFilter1});
        // The query returns flat rows; the utility rebuilds them into fpm_executetime
        // DynamicObjects before the converter builds the rules.
        List<DynamicObject> list = DynamicObjectUtils.reStoreDynamicObject(dynamicObjectCollection, "fpm_executetime");
        return ControlExecTimeConverter.batchConverterControlExecTimeRule(list.toArray(new DynamicObject[0]));
    }

    @Override
    public List<Long> writeControlExecTimeService(List<ControlExecTimeRule> controlExecTimeRules) {
        // 保存
        List<DynamicObject> bizRuleDyLst = ControlExecTimeConverter.converterToDO(controlExecTimeRules);
        List<Long> idList = null;
        // requiresNew keeps this save in its own transaction, separate from the caller's.
        try (TXHandle h = TX.requiresNew();) {
            DynamicObject[] array = bizRuleDyLst.toArray(new DynamicObject[0]);
            try {
                OperationResult saveResult = TmcOperateServiceHelper.execOperate(
                        "save",
                        "bos_opbizruleset",
                        array, OperateOption.create());
                // Only the ids the operation result lists as successful are returned.
                List<Object> successPkIds = saveResult.getSuccessPkIds();
                idList = successPkIds.stream().map(item -> (Long) item).collect(Collectors.toList());
            } catch (Exception e) {
                // Any exception marks the new transaction for rollback and is rethrown as
                // KDBizException with the original message only.
                h.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return idList;
    }

    @Override
    public List<BillControlTraceIdInfo> loadControlTraceIdByBillInfo(Collection<Long> entityIds, Collection<String> entityTypes) {
        // Reads live records for the given bills and keeps one control trace id per bill id.
        List<QFilter> qFilterList = new ArrayList<>(4);
        // 业务单据id
        qFilterList.add(new QFilter("bizbillid", "in", entityIds));
        // 单据业务类型
        qFilterList.add(new QFilter("billbizetype", "in", entityTypes));
        // 删除标识
        qFilterList.add(new QFilter("deleteflag", "=", false));

        String selectFields = String.join(",", "controltraceid",
                "bizbillid", "billbizetype");
        // The DataSet is read row by row and must be closed; the finally block closes it even when
        // reading fails.
        DataSet dataSet = QueryServiceHelper.queryDataSet("loadControlTraceIdByBillInfo", "fpm_executeplan",
                selectFields, qFilterList.toArray(new QFilter[0]), null);

        Map<String, BillControlTraceIdInfo> billControlTraceIdInfoMap = new HashMap<>(4);
        // 根据单据id先去重 如果多个单据id相同，根据排在前面的放行 排在后边的不放行
        Set<Long> billIds = new HashSet<>(8);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long billId = row.getLong("bizbillid");
                // A bill id seen before is skipped even if its entity type differs, and no
                // order-by is given, so the dataset's row order decides. Example: rows (10, A,
                // trace 1) then (10, B, trace 2) yield only A#10 with trace 1.
                if (!billIds.add(billId)) {
                    continue;
                }
                String entityType = row.getString("billbizetype");
                long controlTraceId = row.getLong("controltraceid");
                // Key format is entityType#billId, e.g. "A#10"; because bill ids are already
                // unique at this point, computeIfAbsent always creates a new entry.
                String key = String.join("#", entityType, String.valueOf(billId));
                billControlTraceIdInfoMap.computeIfAbsent(key, k -> new BillControlTraceIdInfo(0L, billId, entityType, controlTraceId));
            }
        } finally {
            DataSetUtil.closeDataSet(dataSet);
        }

        return new ArrayList<>(billControlTraceIdInfoMap.values());
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecordBySystem(Collection<Long> entityIds, Collection<String> entityTypes, Set<Long> systemIdS) {
        // Collection variant of the system-filtered lookup: it accepts several entity types and
        // returns an empty list instead of null when nothing matches.
        List<QFilter> qFilterList = new ArrayList<>(4);
        // 业务单据id
        qFilterList.add(new QFilter("bizbillid", "in", entityIds));
        // 单据业务类型
        qFilterList.add(new QFilter("billbizetype", "in", entityTypes));
        // 删除标识
        qFilterList.add(new QFilter("deleteflag", "=", "0"));
        // 体系id
        qFilterList.add(new QFilter(String.join(".", "bodysys", "id"), "in", systemIdS));
        List<Object> idColl = QueryServiceHelper.queryPrimaryKeys(
                "fpm_executeplan", qFilterList.toArray(new QFilter[0]), null, -1);
        if (idColl.isEmpty()) {
            return Collections.emptyList();
        }
        // Keys are cast to Long before the full records are loaded by primary key.
        List<Long> idList = idColl.stream().map(item -> (Long) item).collect(Collectors.toList());
        DynamicObject[] executeRecordDOArr =
                TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }
}
