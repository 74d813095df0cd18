/*
 * Builds plan-execution control log parameter DTOs from business bills, producing one for each
 * bill head or mapping-entry row that passes a match rule's exception condition. For each
 * BillMatchRule, toPlainDynamicObjectCollection collects the field names it needs and registers
 * them on a flat "PlainObject" type. It then copies the values from each bill, or from each row of
 * the rule's mapping entry, into flat objects. doGeneratePlanExecuteRecordParamsOfWrite evaluates
 * the exception condition on every flat object and passes the ones it keeps to
 * AssemblyBizPropHelper.createControlMatchParam. The shared ControlContext must hold the op type,
 * op code and control times before preparation starts, because the field collection reads them.
 */
package kd.tmc.fpm.business.service.rpc.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.builder.mode.IVariableMode;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;

/**
 * Stateless static helper; its only shared state is the logger and one repository instance used by
 * every call.
 */
public class GenerateControlExecLogParamHelper {
    private static final Log logger = LogFactory.getLog(GenerateControlExecLogParamHelper.class);
    /**
     * Single repository instance, used to load match rules and control times for every entry
     * point.
     */
    private static final IControlRepository controlRepository = new ControlRepository();

    /**
     * Entry point for write operations. An empty or null bill array gives an empty immutable list.
     * The entity key is read from the first bill only, so every bill in the array is expected to
     * be of that entity. If no rules are found for the entity, the result is also empty.
     */
    public static List<ControlExcuteServiceLogParamDTO> generatePlanExecuteRecordParamsOfWrite(DynamicObject[] selectBills, ControlContext controlContext) {
        if (EmptyUtil.isEmpty(selectBills)) {
            return Collections.emptyList();
        }
        //获取单据标识
        String billSign = selectBills[0].getDataEntityType().getName();
        // The entity key is stored on the context so later steps can read which bill type is being
        // processed.
        controlContext.setEntityType(billSign);
        // Rules come from the repository with the TRUE flag and an empty id array, so they are not
        // narrowed to specific rule ids.
        List<BillMatchRule> billMatchRules = getMatchRule(billSign);
        if (EmptyUtil.isEmpty(billMatchRules)) {
            return Collections.emptyList();
        }
        List<Long> ids = getIdsFromDyBills(selectBills);
        logger.info("sourceBills-ids:{}", ids);

        // The system ids are collected into a set so that the control times for several rules of
        // one system are loaded in a single call.
        Set<Long> systemIdS = billMatchRules.stream().map(BillMatchRule::getSystemId).collect(Collectors.toSet());
        List<ControlTime> controlTimes = controlRepository.loadControlTimes(systemIdS, true);
        // The control times must be in the context before toPlainDynamicObjectCollection runs,
        // because getNeedQueryProp looks them up by system id to add the release and update amount
        // fields.
        controlContext.addControlTimes(controlTimes);

        // The results of all rules are concatenated in rule order, so one bill can yield several
        // DTOs, one per matching rule.
        List<ControlExcuteServiceLogParamDTO> controlMatchParamLst = new ArrayList<>(20);
        for (BillMatchRule billMatchRule : billMatchRules) {
            // 准备业务数据
            PrepareParam prepareParam = toPlainDynamicObjectCollection(billMatchRule, selectBills, controlContext);
            controlMatchParamLst.addAll(doGeneratePlanExecuteRecordParamsOfWrite(prepareParam, controlContext));
        }
        return controlMatchParamLst;
    }

    /**
     * Overload for callers that already hold the rules. It neither sets the entity type nor loads
     * control times, so the caller must have put them into controlContext beforehand. An empty
     * rule list gives a new mutable list.
     */
    public static List<ControlExcuteServiceLogParamDTO> generatePlanExecuteRecordParamsOfWrite(DynamicObject[] selectBills, ControlContext controlContext, List<BillMatchRule> billMatchRuleList) {
        if (EmptyUtil.isEmpty(billMatchRuleList)) {
            return new ArrayList<>(1);
        }
        List<ControlExcuteServiceLogParamDTO> controlMatchParamLst = new ArrayList<>(20);
        for (BillMatchRule billMatchRule : billMatchRuleList) {
            // 准备业务数据
            PrepareParam prepareParam = toPlainDynamicObjectCollection(billMatchRule, selectBills, controlContext);
            controlMatchParamLst.addAll(doGeneratePlanExecuteRecordParamsOfWrite(prepareParam, controlContext));
        }
        return controlMatchParamLst;
    }

    /**
     * Inspection for one rule. A fresh context uses the INSPECT op type and the op code
     * "inspect-repair". getNeedQueryProp treats that code as matching any control act time of the
     * entity, whatever its configured op codes.
     */
    public static List<ControlExcuteServiceLogParamDTO> generateInspectParamList(BillMatchRule billMatchRule, DynamicObject[] selectBills) {
        ControlContext controlContext = new ControlContext();
        controlContext.setPlanExecuteOpType(PlanExecuteOpType.INSPECT);
        controlContext.setOpCode("inspect-repair");
        // Control times are loaded only for this rule's system, which is all that getNeedQueryProp
        // will look up here.
        controlContext.addControlTimes(controlRepository.loadControlTime(billMatchRule.getSystemId(), true));

        PrepareParam prepareParam = toPlainDynamicObjectCollection(billMatchRule, selectBills, controlContext);
        return doGeneratePlanExecuteRecordParamsOfWrite(prepareParam, controlContext);
    }

    /**
     * Inspection using the control time already held by the inspect context, instead of loading it
     * again. After building the DTOs, each one also gets a BizProps carrying its op amount under
     * the matching act time's amount field.
     */
    public static List<ControlExcuteServiceLogParamDTO> generateInspectParamList(InspectContext inspectContext, BillMatchRule billMatchRule, DynamicObject[] selectBills) {
        ControlContext controlContext = new ControlContext();
        controlContext.setPlanExecuteOpType(PlanExecuteOpType.INSPECT);
        ControlTime controlTime = inspectContext.getControlTime();
        controlContext.addControlTimes(Collections.singletonList(controlTime));
        controlContext.setOpCode("inspect-repair");

        PrepareParam prepareParam = toPlainDynamicObjectCollection(billMatchRule, selectBills, controlContext);
        List<ControlExcuteServiceLogParamDTO> logParamDTOS = doGeneratePlanExecuteRecordParamsOfWrite(prepareParam, controlContext);
        // Takes the first act time that belongs to this rule's entity and has either a release
        // time or an actual-update time set. Without one, the DTOs are returned unchanged.
        Optional<ControlActTime> first = controlTime.getControlActTimeList().stream()
                .filter(controlActTime1 -> Objects.equals(controlActTime1.getBizBill(), billMatchRule.getEntityType()))
                .filter(controlActTime1 -> EmptyUtil.isNoEmpty(controlActTime1.getReleaseActTime()) || EmptyUtil.isNoEmpty(controlActTime1.getActUpdateTime())).findFirst();
        if (!first.isPresent()) {
            return logParamDTOS;
        }
        ControlActTime controlActTime = first.get();
        // A release time takes priority. When both times are set, only the fact-back amount field
        // is added, never the update field.
        if (EmptyUtil.isNoEmpty(controlActTime.getReleaseActTime())) {
            logParamDTOS.forEach(p -> p.getBillBizInfo().getBizProps().add(new BizProps(controlActTime.getFactBackAmtField(), p.getOpAmount())));
            return logParamDTOS;
        }

        // Reached only when the chosen act time has no release time, which means it has an
        // actual-update time, so the op amount goes under the update amount field.
        logParamDTOS.forEach(p -> p.getBillBizInfo().getBizProps().add(new BizProps(controlActTime.getAclUpdateAmtField(), p.getOpAmount())));
        return logParamDTOS;
    }

    /**
     * Turns each flat object into a DTO. Without an exception condition, every object is kept.
     * With one, an object is kept only when the condition evaluates to false; true means the
     * object is an exception and is skipped. Any non-Boolean result aborts the whole batch with a
     * KDBizException.
     */
    private static List<ControlExcuteServiceLogParamDTO> doGeneratePlanExecuteRecordParamsOfWrite(PrepareParam param, ControlContext controlContext) {
        List<ControlExcuteServiceLogParamDTO> controlMatchParamLst = new ArrayList<>(16);
        BillMatchRule matchRule = param.getMatchRule();
        String extraCondition = matchRule.getExtraCondition();
        String billSign = matchRule.getEntityType();
        for (DynamicObject sourceBill : param.getSelectBills()) {
            if (StringUtils.isEmpty(extraCondition)) {
                controlMatchParamLst.add(AssemblyBizPropHelper.createControlMatchParam(sourceBill, matchRule, controlContext));
            }else {
                // The filter property map lets the formula engine resolve condition variables,
                // including entry fields written with an entry prefix, against the flat object.
                Object checkResult = getResultOfExecExpression(extraCondition, sourceBill, param.getFilterProperties(), billSign);
                // getResultOfExecExpression returns a String rather than a Boolean when the
                // condition is not JSON or its built formula is empty, so those cases end here.
                // The error message carries the rule number, the result and the condition
                // expression.
                if (!(checkResult instanceof Boolean)) {
                    CRCondition condition = SerializationUtils.fromJsonString(extraCondition, CRCondition.class);
                    String errMsg = String.format(ResManager.loadKDString("业务取数规则【%1$s】匹配例外条件失败，执行结果值：【%2$s】\n\t例外条件：【%3$s】", "GenerateControlExecLogParamHelper_1", "tmc-fpm-business"), matchRule.getNumber(), checkResult, condition.getExpression());
                    logger.error(errMsg);
                    throw new KDBizException(errMsg);
                }
                Boolean result = (Boolean) checkResult;
                if (result) {
                    logger.info("业务单据：{} 满足业务取数规则{} 例外条件配置，不进行数据封装。", sourceBill.getString("billno"), matchRule.getNumber());
                    continue;
                }
                logger.info(String.format("业务取数%s存在例外条件配置，且不满足例外条件，进行数据封装：condition = %s, billSign = %s, billId = %s", matchRule.getNumber(), extraCondition, billSign, sourceBill.getPkValue()));
                ControlExcuteServiceLogParamDTO controlMatchParam = AssemblyBizPropHelper.createControlMatchParam(sourceBill, matchRule, controlContext);
                controlMatchParamLst.add(controlMatchParam);
            }
        }
        return controlMatchParamLst;
    }

    /**
     * 收集例外条件中的字段
     */
    private static Set<String> collectExtraConditionFields(final BillMatchRule billMatchRule, Set<String> needLoadFields) {
        // Returns the condition fields exactly as written, and also adds to needLoadFields the
        // loadable name of each one. If the first segment is a field of a sub-entity, the entity
        // key is prepended. For example, "amount" on entity "entryentity" is returned as "amount"
        // and loaded as "entryentity.amount". A rule without a condition returns an empty set and
        // adds nothing.
        String extraCondition = billMatchRule.getExtraCondition();
        if (EmptyUtil.isEmpty(extraCondition)) {
            return Collections.emptySet();
        }
        // 1、业务实体所有的分录与数据包字段的关系，含附表
        Map<String, String> propEntryRelationMap = getEntryPropMapEntryName(billMatchRule);
        CRCondition condition = SerializationUtils.fromJsonString(extraCondition, CRCondition.class);
        // 2、收集条件行中的字段
         List<SimpleFilterRow> filterFiledRows = condition.getFilterCondition().getFilterRow();
        Set<String> extraConditionFields = new HashSet<>(16);
        for (SimpleFilterRow filterFiledRow : filterFiledRows) {
            String fieldName = filterFiledRow.getFieldName();
            // String.split drops trailing empty strings, so a name made only of dots gives an
            // empty array and is skipped; any other name has at least one segment.
            String[] splitStrArr = fieldName.split("\\.");
            if (splitStrArr.length == 0) {
                continue;
            }
            extraConditionFields.add(fieldName);
            String trueField = fieldName;
            String propName = splitStrArr[0];
            if (propEntryRelationMap.containsKey(propName)) {
                //分录属性
                String prefix = propEntryRelationMap.get(propName);
                trueField = String.format("%s.%s",  prefix, fieldName);
            }
            needLoadFields.add(trueField);
        }
        // 3、收集完整条件公式中的变量
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billMatchRule.getEntityType());
        String filterStr = condition.buildFullFormula(mainEntityType);
        if (StringUtils.isEmpty(filterStr)) {
            return extraConditionFields;
        }
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(mainEntityType);
        FormulaGetHandle<Boolean> formulaGetHandle = new FormulaGetHandle<>(taskContext, filterStr, false);
        List<IVariableMode> vars = formulaGetHandle.getVars();
        if (EmptyUtil.isEmpty(vars)) {
            return extraConditionFields;
        }
        for (IVariableMode var : vars) {
            String trueField = var.getVar();
            String[] splitStrArr = trueField.split("\\.");
            if (splitStrArr.length == 0) {
                continue;
            }
            extraConditionFields.add(trueField);
            String propName = splitStrArr[0];
            if (propEntryRelationMap.containsKey(propName)) {
                //分录属性
                String prefix = propEntryRelationMap.get(propName);
                trueField = String.format("%s.%s",  prefix, trueField);
            }
            needLoadFields.add(trueField);
        }
        return extraConditionFields;
    }


    /**
     * 获取当前业务实体的所有分录字段，并找到对应的分录实体
     * 含附表
     */
    private static Map<String, String> getEntryPropMapEntryName(BillMatchRule billMatchRule) {
        // Maps every field name of each non-link sub-entity of the bill to that entity's key;
        // fields of the head entity are left out. If two sub-entities share a field name, the
        // entity iterated later overwrites the earlier mapping.
        String billSign = billMatchRule.getEntityType();
        Map<String, EntityType> allEntities =  EntityMetadataCache.getDataEntityType(billSign).getAllEntities();
        Map<String, String> propEntryRelationMap = new HashMap<>(32);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entityType = entry.getValue();
            if (LinkEntryType.class.isInstance(entityType)) {
                continue;
            }
            // The head entity gets an empty prefix, which the next check skips, so head fields
            // never receive a prefix.
            String prefix = Objects.equals(billSign, entry.getKey()) ? "" : entry.getKey();
            if (EmptyUtil.isEmpty(prefix)) {
                continue;
            }
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()) {
                String field = fieldEntry.getKey();
                propEntryRelationMap.put(field, prefix);
            }
        }
        return propEntryRelationMap;
    }


    /**
     * Evaluates the exception condition on one flat object. It returns the input string itself
     * when that string is empty or not valid JSON, "" when the built formula is empty, and
     * otherwise the formula's value. A failing evaluation is logged and rethrown as a
     * KDBizException carrying the condition expression.
     */
    private static Object getResultOfExecExpression(String datafilter, DynamicObject sourceBill, Map<String, DynamicProperty> fldProperties, String billSign) {
        if (StringUtils.isEmpty(datafilter)) {
            return datafilter;
        }

        CRCondition condition = null;
        try {
            condition = SerializationUtils.fromJsonString(datafilter, CRCondition.class);
        } catch (Exception e) {
            logger.error("例外条件非json格式: " + e.getMessage(), e);
            return datafilter;
        }
        Object value = null;
        //条件公式
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billSign);
        String filterStr = condition.buildFullFormula(mainEntityType);
        logger.info(String.format("例外条件条件字符:%s", filterStr));
        Set<Map.Entry<String, DynamicProperty>> entries = fldProperties.entrySet();
        Set<String> entryProps = new HashSet<>(10);

        // Collects the keys of all non-link sub-entities, excluding the head, so that prefixed
        // filter-property keys can be recognised as entry fields.
        Map<String, EntityType> allEntities =  EntityMetadataCache.getDataEntityType(billSign).getAllEntities();
        for (Map.Entry<String, EntityType> metaEntry : allEntities.entrySet()) {
            EntityType entityType = metaEntry.getValue();
            if (entityType instanceof LinkEntryType) {
                continue;
            }
            if (billSign.equals(metaEntry.getKey())) {
                continue;
            }
            entryProps.add(metaEntry.getKey());
        }
        // For each two-segment key whose first segment is a sub-entity and whose second segment
        // begins the formula, every "second." occurrence is removed. For example, key "e.f" with
        // formula "f.name = 'x'" becomes "name = 'x'".
        for (Map.Entry<String, DynamicProperty> entry : entries) {
            String fillProp = entry.getKey();
            if (EmptyUtil.isEmpty(fillProp)) {
                continue;
            }
            String[] split = fillProp.split("\\.");
            boolean isEntryProp = entryProps.contains(split[0]);
            //分录列字段
            if (split.length == 2 && filterStr.startsWith(split[1]) && isEntryProp) {
                filterStr = filterStr.replace(split[1] + ".", "");
            }
        }
        logger.info(String.format("例外条件条件字符:%s", filterStr));
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(mainEntityType);
        // A blank formula skips evaluation and yields "", which the caller rejects as a
        // non-Boolean result.
        if (!StringUtils.isEmpty(filterStr)) {
            try {
                FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, filterStr, false);
                //过滤
                value = basebillFilterHandle.GetVchFldValue(fldProperties, sourceBill, null);
            } catch (Exception e) {
                value = String.format("%s%s => %s",ResManager.loadKDString("请检查表达式是否错误：",
                        "GenerateControlExecLogParamHelper_2", "tmc-fpm-business"), condition.getExpression(), e.getMessage());
                logger.error(value.toString(), e);
                throw new KDBizException(value.toString());
            }
        } else {
            value = "";
        }

        return value;
    }

    /**
     * Null bills are skipped. Each primary key is cast to Long, so a bill whose key is not a Long
     * fails with ClassCastException.
     */
    public static List<Long> getIdsFromDyBills(DynamicObject[] bills) {
        return Arrays.stream(bills).filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
    }

    /**
     * Field names to copy into the flat object: the bill number field, "id", every non-empty
     * mapping field and assist field, and "<entry>.id" when the mapping entry is not the head. For
     * release, update or inspect ops, the release and update amount fields are added too. The cast
     * requires the rule's entity to be a bill entity.
     */
    private static Set<String> getNeedQueryProp(BillMatchRule billMatchRule, ControlContext controlContext) {
        Set<String> props = new HashSet<>(32);
        String entityType = billMatchRule.getEntityType();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        props.add(((BillEntityType) mainEntityType).getBillNo());
        props.add("id");

        List<MatchMapping> mappings = billMatchRule.getMappings();
        if (EmptyUtil.isEmpty(mappings)) {
            return props;
        }

        for (MatchMapping mapping : mappings) {
            if (EmptyUtil.isEmpty(mapping)) {
                continue;
            }
            if (EmptyUtil.isNoEmpty(mapping.getBizProp())) {
                props.add(mapping.getBizProp());
            }
            if (EmptyUtil.isNoEmpty(mapping.getAssistBizProp())) {
                props.add(mapping.getAssistBizProp());
            }
        }

        // The entry id keeps its prefix so it stays a separate flat property from the head "id".
        if (!Objects.equals(billMatchRule.getMappingEntryNumber(), entityType)) {
            props.add(String.format("%s.id", billMatchRule.getMappingEntryNumber()));
        }

        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        // Other op types need no amount fields, so they return before touching control times.
        if (!planExecuteOpType.isReleaseOrUpdateOrInspect()) {
            return props;
        }
        ControlTime controlTime = controlContext.getControlTime(billMatchRule.getSystemId());
        if (EmptyUtil.isEmpty(controlTime)) {
            return props;
        }
        String opCode = controlContext.getOpCode();
        // The fact-back field is added only when exactly one act time matches the entity and its
        // release time includes the op code, or when the op code is "inspect-repair". Zero or
        // several matches add nothing.
        List<ControlActTime> controlActTimes = controlTime.getControlActTimeList().stream()
                .filter(Objects::nonNull)
                .filter(item -> Objects.equals(item.getBizBill(), entityType))
                .filter(item -> EmptyUtil.isNoEmpty(item.getReleaseActTime()))
                .filter(item -> item.getReleaseActTime().contains(opCode) || Objects.equals(opCode, "inspect-repair"))
                .collect(Collectors.toList());
        if (controlActTimes.size() == 1) {
            ControlActTime controlActTime = controlActTimes.get(0);
            String factBackAmtField = controlActTime.getFactBackAmtField();
            if (StringUtils.isNotEmpty(factBackAmtField)) {
                props.add(factBackAmtField);
            }
        }

        // The same single-match rule applies to act times with an actual-update time, adding the
        // update amount field.
        List<ControlActTime> controlActTimeList = controlTime.getControlActTimeList().stream()
                .filter(Objects::nonNull)
                .filter(item -> Objects.equals(item.getBizBill(), entityType))
                .filter(item -> EmptyUtil.isNoEmpty(item.getActUpdateTime()))
                .filter(item -> item.getActUpdateTime().contains(opCode) || Objects.equals(opCode, "inspect-repair"))
                .collect(Collectors.toList());
        if (controlActTimeList.size() == 1) {
            ControlActTime controlActTime = controlActTimeList.get(0);
            String aclUpdateAmtField = controlActTime.getAclUpdateAmtField();
            if (StringUtils.isNotEmpty(aclUpdateAmtField)) {
                props.add(aclUpdateAmtField);
            }
        }
        return props;
    }

    private static List<BillMatchRule> getMatchRule(String billSign) {
        // Loads the rules for the entity with the TRUE flag and no id filter.
        return controlRepository.loadControlMatchRule(billSign, Boolean.TRUE, new Long[0]);
    }

    /**
     * Condition fields are added to needProps before the type is built, so they become flat
     * properties that the condition can read. relations is filled while the type is built and
     * tells the entry copy whether each property comes from the head. Head rules make one flat
     * object per bill; entry rules make one per mapping-entry row.
     */
    private static PrepareParam toPlainDynamicObjectCollection(BillMatchRule billMatchRule, DynamicObject[] selectBills, ControlContext controlContext) {
        Set<String> needProps = getNeedQueryProp(billMatchRule, controlContext);
        // 收集例外条件字段
        Set<String> extraConditionFields = collectExtraConditionFields(billMatchRule, needProps);
        // 创建动态对象类型
        Map<String, Boolean> relations = new HashMap<>(16);
        DynamicObjectType dt =  getDynamicObjectType(billMatchRule, needProps, relations);
        DynamicSimpleProperty[] properties = dt.getProperties().toArray(new DynamicSimpleProperty[0]);
        DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
        if (billMatchRule.isBillHead()) {
            for (DynamicObject selectBill : selectBills) {
                DynamicObject obj = new DynamicObject(dt, true);
                fillBillHeadProperty(properties, selectBill, obj);
                ret.add(obj);
            }
        } else {
            for (DynamicObject selectBill : selectBills) {
                fillBillEntryProperty(billMatchRule, relations, dt, properties, ret, selectBill);
            }
        }

        // The filter map is built after the objects exist, because it reads the type from the
        // filled collection and is empty when no object was made.
        Map<String, DynamicProperty> filterProperties = getFilterProperties(billMatchRule, extraConditionFields, ret);
        DynamicObject[] plainDynamicArr = ret.toArray(new DynamicObject[0]);
        return new PrepareParam(plainDynamicArr, filterProperties, billMatchRule);
    }

    /**
     * Copies one flat object per row of the mapping entry. Head properties are read from the bill,
     * and all others from the row. The "<entry>.id" property is read as the row's "id". Locale
     * values are reduced to the current language. A bill without rows in that entry adds nothing.
     */
    private static void fillBillEntryProperty(BillMatchRule billMatchRule, Map<String, Boolean> relations, DynamicObjectType dt, DynamicSimpleProperty[] properties, DynamicObjectCollection ret, DynamicObject selectBill)
    {
        String mappingEntryNumber = billMatchRule.getMappingEntryNumber();
        DynamicObjectCollection entrys = selectBill.getDynamicObjectCollection(mappingEntryNumber);
        for (DynamicObject entry : entrys)
        {
            DynamicObject obj = new DynamicObject(dt, true);
            obj.beginInit();

            for (int i = 0; i < properties.length; i++)
            {
                DynamicSimpleProperty simplePropertie = properties[i];
                String name = simplePropertie.getName();
                // Every flat property name was put into relations by getDynamicObjectType, so this
                // lookup finds a value for each property.
                Boolean isHeadProp = relations.get(name);

                Object value;
                try {
                    value = isHeadProp ?
                            selectBill.get(name) :
                            entry.get(Objects.equals(name, String.format("%s.id", mappingEntryNumber)) ? "id" : name);
                } catch (ORMDesignException e) {
                    logger.error(e.getMessage(), e);
                    // Reads the plan system's name by the rule's system id, only to build this
                    // message.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_bodysysmanage", "name", new QFilter("id", "=", billMatchRule.getSystemId()).toArray());
                    String sb = e.getMessage() + String.format(ResManager.loadKDString("但【%1$s】计划体系的【%2$s】业务取数规则已引用该属性，请确认。", "GenerateControlExecLogParamHelper_3", "tmc-fpm-business"), dynamicObject.getString("name"), billMatchRule.getName());
                    throw new KDBizException(sb);
                }

                // 多语言字段只取当前语言的值
                if (value instanceof OrmLocaleValue) {
                    value = ((OrmLocaleValue) value).getLocaleValue();
                }
                simplePropertie.setValueFast(obj, value);
            }
            obj.endInit();
            ret.add(obj);
        }
    }

    /**
     * 获取例外条件的属性
     */
    private static Map<String, DynamicProperty> getFilterProperties(BillMatchRule billMatchRule, Set<String> extraConditionFields, DynamicObjectCollection ret) {
        // Maps each condition field, keyed as written, to the flat property of the same name. An
        // entity prefix is removed first, so "entryentity.amount" resolves to the flat property
        // "amount". A null or empty collection gives an empty map.
        Map<String, DynamicProperty> filterProperties = new HashMap<>(extraConditionFields.size());
        //获取业务实体所有的分录实体
        Set<String> entryNames = EntityMetadataCache.getDataEntityType(billMatchRule.getEntityType()).getAllEntities().keySet();
        final String billSign = billMatchRule.getEntityType();
        Optional.ofNullable(ret)
                .filter(o -> !o.isEmpty())
                .ifPresent(doc -> {
                    DynamicObjectType dType = doc.getDynamicObjectType();
                    extraConditionFields.forEach(elem -> {
                        // 带分录前缀的字段去掉前缀后在平铺对象类型中查找
                        int index = elem.indexOf(".");
                        String elemFinal = elem;
                        if (index != -1) {
                            String entryName = elem.substring(0, index);
                            if (entryNames.contains(entryName)) {
                                elemFinal = elem.substring(index + 1);
                            }
                        }
                        filterProperties.put(elem, dType.getProperty(elemFinal));
                    });

                    // All flat objects share one type, so this renames that type from
                    // "PlainObject" to the bill's entity key; repeating it for each object sets
                    // the same name.
                    doc.forEach(o -> {
                        o.getDynamicObjectType().setName(billSign);
                    });
                });
        return filterProperties;
    }

    /**
     * Copies each flat property from the bill by the same name; used for head rules, where no
     * property carries an entry prefix.
     */
    private static void fillBillHeadProperty(DynamicSimpleProperty[] properties, DynamicObject selectBill, DynamicObject obj)
    {
        obj.beginInit();
        for (int i = 0; i < properties.length; i++)
        {
            DynamicSimpleProperty simpleProperties = properties[i];
            String name = simpleProperties.getName();
            properties[i].setValueFast(obj, selectBill.get(name));
        }
        obj.endInit();
    }

    /**
     * Registers each needed field as a nullable Object property. For entry rules, the "<entry>."
     * prefix is removed except from "<entry>.id". relations marks a name true when it lacks that
     * prefix, meaning it is read from the head. With entry "entryentity", the fields {billno, id,
     * entryentity.id, entryentity.amount} give billno and id as true, and entryentity.id and
     * amount as false.
     */
    private static DynamicObjectType getDynamicObjectType(BillMatchRule billMatchRule, Set<String> needProps, Map<String, Boolean> relations)
    {
        String billSign = billMatchRule.getEntityType();
        String mappingEntryNumber = billMatchRule.getMappingEntryNumber();

        boolean isBillHead = Objects.equals(billSign, mappingEntryNumber);

        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        for (String fieldName : needProps)
        {
            Class<?> propertyType = Object.class;

            String tureProp = fieldName;
            String entrySign = String.format("%s.", mappingEntryNumber);
            if (!isBillHead) {
                String entryIdProp = String.format("%s.id", mappingEntryNumber);
                // "<entry>.id" keeps its full name so it does not collide with the head's "id"
                // property.
                tureProp = Objects.equals(fieldName, entryIdProp) ? fieldName : fieldName.replace(entrySign, "");
            }
            relations.put(tureProp, !fieldName.contains(entrySign));
            DynamicSimpleProperty property = new DynamicSimpleProperty(tureProp, propertyType, null);
            property.setEnableNull(true);
            dt.registerSimpleProperty(property);
        }
        return dt;
    }

    /**
     * Carries the flat objects, the condition property map and the rule from preparation to DTO
     * generation.
     */
    private static final class PrepareParam
    {
        private DynamicObject[] selectBills;
        private Map<String, DynamicProperty> filterProperties;
        private BillMatchRule matchRule;

        public PrepareParam(DynamicObject[] selectBills, Map<String, DynamicProperty> filterProperties, BillMatchRule matchRule) {
            this.selectBills = selectBills;
            this.filterProperties = filterProperties;
            this.matchRule = matchRule;
        }

        public DynamicObject[] getSelectBills() {
            return selectBills;
        }

        public void setSelectBills(DynamicObject[] selectBills) {
            this.selectBills = selectBills;
        }

        public Map<String, DynamicProperty> getFilterProperties() {
            return filterProperties;
        }

        public void setFilterProperties(Map<String, DynamicProperty> filterProperties) {
            this.filterProperties = filterProperties;
        }

        public BillMatchRule getMatchRule() {
            return matchRule;
        }

        public void setMatchRule(BillMatchRule matchRule) {
            this.matchRule = matchRule;
        }
    }
}
