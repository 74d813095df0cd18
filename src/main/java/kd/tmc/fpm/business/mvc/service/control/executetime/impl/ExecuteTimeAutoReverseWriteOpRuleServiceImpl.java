/*
 * Keeps operation business-rule binding records (bos_opbizruleset) in step with a list of control
 * execution-time rules. First, rules are merged by their bill and business-rule pair. Then every
 * stored record for the business rules involved is loaded and matched on the same pair. Pairs with
 * no stored record get new records with ids generated in advance. Matched records get their
 * operation entries rewritten and are enabled. All of these are saved in one save operation.
 * Loaded records whose pair no longer appears are then deleted.
 */
package kd.tmc.fpm.business.mvc.service.control.executetime.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BizRuleBindOperation;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;
import kd.tmc.fpm.business.mvc.service.control.executetime.IExecuteTimeAutoReverseWriteOpRuleService;
import kd.tmc.fpm.business.utils.CommonUtils;

public class ExecuteTimeAutoReverseWriteOpRuleServiceImpl implements IExecuteTimeAutoReverseWriteOpRuleService {

    @Override
    public void reverseWrite(List<ControlExecTimeRule> controlExecTimeRuleList) {
        // Null or empty input returns before any query, so nothing is saved or deleted.
        if (EmptyUtil.isEmpty(controlExecTimeRuleList)) {
            return;
        }
        Map<GroupKey, ControlExecTimeRule> groupMap = group(controlExecTimeRuleList);
        Set<String> opRules = groupMap.keySet().stream().map(GroupKey::getOpBizRule)
                .collect(Collectors.toSet());
        // Records are fetched by business rule only. A stored record for one of these rules that
        // is bound to a different bill is therefore loaded too; with no matching group, it ends up
        // in the delete list.
        QFilter qFilter = new QFilter("opbizrule", "in", opRules);
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bos_opbizruleset", new QFilter[]{qFilter}, null, -1);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), EntityMetadataCache.getDataEntityType("bos_opbizruleset"));

        // Records are keyed the same way as the input groups: the object type primary key as a
        // string, plus the business rule. If two records share a key, the first one loaded is
        // kept.
        Map<GroupKey, DynamicObject> dynamicObjectMap = Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(dy -> new GroupKey(dy.getDynamicObject("objecttype").getPkValue().toString(), dy.getString("opbizrule")), Function.identity(), (a, b) -> a));

        // This copy tracks loaded records that no group has claimed. Matched keys are removed from
        // it in the loop, and whatever remains is deleted. dynamicObjectMap itself is consumed by
        // the remove calls below, so it cannot serve this purpose.
        Map<GroupKey, DynamicObject> currentDynamicObjectMap = new HashMap<>(dynamicObjectMap);

        List<DynamicObject> waitSaveList = new ArrayList<>(16);
        // One id is generated for each group with no stored record. For example, three groups of
        // which one already exists give a count of 2, so the deque holds two ids, each polled once
        // for a new record.
        long count = groupMap.keySet().stream().filter(groupKey -> !dynamicObjectMap.containsKey(groupKey)).count();
        Deque<Long> deque = CommonUtils.batchGenerateIds((int) count);
        for (Map.Entry<GroupKey, ControlExecTimeRule> entry : groupMap.entrySet()) {
            GroupKey groupKey = entry.getKey();
            DynamicObject dynamicObject = dynamicObjectMap.remove(groupKey);
            ControlExecTimeRule controlExecTimeRule = entry.getValue();
            if (Objects.isNull(dynamicObject)) {
                // The generated id is written back onto the input rule before the record is built
                // from it.
                controlExecTimeRule.setId(deque.poll());
                dynamicObject = newDynamicObject(controlExecTimeRule);
                waitSaveList.add(dynamicObject);
                // 后续再有则不在新增了，防止多次新增
                dynamicObjectMap.put(groupKey, dynamicObject);
                continue;
            }
            // 当前引用的业务规则上
            currentDynamicObjectMap.remove(groupKey);
            // An existing record gets its entry rows replaced by the group's operations,
            // de-duplicated by operation key, and is then re-enabled and queued for saving.
            if (populateEntry(dynamicObject, CommonUtils.getDistinctList(controlExecTimeRule.getBizRuleBindOperations(), BizRuleBindOperation::getOpKey))) {
                dynamicObject.set("enabled", "1");
                waitSaveList.add(dynamicObject);
                continue;
            }
            if (!dynamicObject.getBoolean("enabled")) {
                dynamicObject.set("enabled", "1");
                waitSaveList.add(dynamicObject);
            }
        }
        // Saving runs before deletion, and each call is skipped when its list is empty.
        if (EmptyUtil.isNoEmpty(waitSaveList)) {
            TmcOperateServiceHelper.execOperate("save", "bos_opbizruleset", waitSaveList.toArray(new DynamicObject[0]), OperateOption.create());
        }

        Collection<DynamicObject> waitDeleteList = currentDynamicObjectMap.values();
        if (EmptyUtil.isNoEmpty(waitDeleteList)) {
            TmcOperateServiceHelper.execOperate("delete", "bos_opbizruleset", waitDeleteList.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * Builds an unsaved record from a rule whose id has already been set. Its entries take the
     * rule's operations in order, without de-duplication.
     */
    private DynamicObject newDynamicObject(ControlExecTimeRule controlExecTimeRule) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
        dynamicObject.set("id", controlExecTimeRule.getId());
        dynamicObject.set("objecttype", controlExecTimeRule.getBindBizBill());
        dynamicObject.set("opbizrule", controlExecTimeRule.getOpBizRule());
        dynamicObject.set("enabled", "1");
        populateEntry(dynamicObject, controlExecTimeRule.getBizRuleBindOperations());
        return dynamicObject;
    }

    /**
     * Clears the entry collection, then adds one row per operation carrying only its operation
     * key, so earlier rows are dropped. An empty list leaves no rows. The method returns true in
     * every case.
     */
    private boolean populateEntry(DynamicObject dynamicObject, List<BizRuleBindOperation> bizRuleBindOperations) {

        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        dynamicObjectCollection.clear();
        for (BizRuleBindOperation bizRuleBindOperation : bizRuleBindOperations) {
            DynamicObject entry = dynamicObjectCollection.addNew();
            entry.set("operationkey", bizRuleBindOperation.getOpKey());
        }
        return true;
    }

    /**
     * Merges rules that share a bill and business rule into the first such rule by appending the
     * later rules' operations to its list, so that first input object is modified. For example,
     * rules A (bill X, rule R, operation save) and B (X, R, submit) yield one entry, A, with save
     * and submit.
     */
    private Map<GroupKey, ControlExecTimeRule> group(List<ControlExecTimeRule> controlExecTimeRuleList) {
        Map<GroupKey, ControlExecTimeRule> groupMap = new HashMap<>(16);
        for (ControlExecTimeRule controlExecTimeRule : controlExecTimeRuleList) {
            GroupKey groupKey = new GroupKey(controlExecTimeRule.getBindBizBill(), controlExecTimeRule.getOpBizRule());
            ControlExecTimeRule execTimeRule = groupMap.computeIfAbsent(groupKey, k -> controlExecTimeRule);
            if (execTimeRule == controlExecTimeRule) {
                continue;
            }
            execTimeRule.getBizRuleBindOperations().addAll(controlExecTimeRule.getBizRuleBindOperations());
        }
        return groupMap;
    }

    /**
     * Composite map key made of bill and business rule. Equality and hashing use both fields and
     * accept nulls.
     */
    static class GroupKey {
        private final String bizBill;
        private final String opBizRule;

        public GroupKey(String bizBill, String opBizRule) {
            this.bizBill = bizBill;
            this.opBizRule = opBizRule;
        }

        public String getBizBill() {
            return bizBill;
        }

        public String getOpBizRule() {
            return opBizRule;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            GroupKey groupKey = (GroupKey) o;
            return Objects.equals(bizBill, groupKey.bizBill) && Objects.equals(opBizRule, groupKey.opBizRule);
        }

        @Override
        public int hashCode() {
            return Objects.hash(bizBill, opBizRule);
        }
    }
}
