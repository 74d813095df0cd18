/*
 * Converts between a control-execution-time setting and operation business-rule settings
 * (bos_opbizruleset). When reading a setting, convterToControlExecTimeRule walks the actual-occupy
 * entries and then the budget-occupy entries. Each row with a bound bill emits one
 * ControlExecTimeRule per filled operation-code field, holding the bill, the service code and the
 * comma-split operation keys. converterToDO goes the other way: a rule whose id matches a loaded
 * setting updates that setting, and the rest become new settings, with operation rows rebuilt by
 * assemblyBizRulePOOpration.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ExecuteNumberServiceEnum;
import kd.tmc.fpm.business.domain.model.control.BizRuleBindOperation;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;

/**
 * 控制执行时间转换器
 */
public class ControlExecTimeConverter {


    /**
     * Merges the rules of all given entities in argument order; a null or empty argument yields an
     * empty list. A null entity adds nothing, because convterToControlExecTimeRule returns an
     * empty list for it.
     */
    public static List<ControlExecTimeRule> batchConverterControlExecTimeRule(DynamicObject... dataEntitys){
        if(dataEntitys == null || dataEntitys.length == 0) {
            return new ArrayList<>(1);
        }
        List<ControlExecTimeRule> rules = new ArrayList<>(dataEntitys.length);
        for(DynamicObject dataEntity: dataEntitys){
            List<ControlExecTimeRule> controlExecTimeRule = convterToControlExecTimeRule(dataEntity);
            rules.addAll(controlExecTimeRule);
        }
        return rules;
    }

    /**
     * Actual-occupy rules come before budget-occupy rules in the result. For example, an actual
     * row with two filled code fields and a budget row with one give three rules, in that order.
     */
    public static List<ControlExecTimeRule> convterToControlExecTimeRule(DynamicObject dataEntity){
        List<ControlExecTimeRule> rules = new ArrayList<>(0);
        if(dataEntity == null) {
            return rules;
        }
        // 处理实时占用
        List<ControlExecTimeRule> actualTimeRules = assemblyActualTimeRule(dataEntity.getDynamicObjectCollection("entryentity_actual"));
        if(actualTimeRules.size()>0){
            rules.addAll(actualTimeRules);
        }
        // 处理预算占用
        List<ControlExecTimeRule> preTimeRules = preActualTimeRule(dataEntity.getDynamicObjectCollection("entryentity"));
        if(preTimeRules.size()>0){
            rules.addAll(preTimeRules);
        }
        return rules;

    }

    /**
     * Returns null rather than an empty list when given null or nothing. Matched rules are removed
     * from the passed list, so the caller's list is changed by this call.
     */
    public static List<DynamicObject> converterToDO(List<ControlExecTimeRule> controlExecTimeRuleLst){
        if(controlExecTimeRuleLst == null || controlExecTimeRuleLst.size() == 0){
            return null;
        }
        List<DynamicObject> opBizRulePOLst = new ArrayList<>(controlExecTimeRuleLst.size());
        // Groups non-null rules with a non-null id by that id. Only the first rule of each group
        // is matched to a loaded setting, so a later rule with the same id stays in the list and
        // is added as a new setting.
        Map<Long, List<ControlExecTimeRule>> ruleMaps = controlExecTimeRuleLst.stream().filter(o -> Objects.nonNull(o)).filter(o->Objects.nonNull(o.getId())).collect(Collectors.groupingBy(o -> o.getId()));
        //按规则id加载已有的业务规则配置，并按id匹配对应的规则
        Set<Long> ids = ruleMaps.keySet();
        // An id with no loaded setting leaves its rule in the list, so that rule falls through to
        // the loop that creates new settings.
        DynamicObject[] opBizRulePOArr = TmcDataServiceHelper.load(ids.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("bos_opbizruleset"));
        for(DynamicObject opBizRulePO: opBizRulePOArr){
            Long opBizRuleId = opBizRulePO.getLong("id");
           if(Objects.nonNull(opBizRuleId)){
               ControlExecTimeRule controlExecTimeRule = ruleMaps.get(opBizRuleId).get(0);
               // Removing the matched rule keeps it out of the new-setting loop below; remove uses
               // equals and takes out the first equal element.
               controlExecTimeRuleLst.remove(controlExecTimeRule);
               // Only the operation rows of an existing setting are replaced; its opbizrule,
               // objecttype and enabled values stay as loaded.
               assemblyBizRulePOOpration(controlExecTimeRule, opBizRulePO, true);
               opBizRulePOLst.add(opBizRulePO);
            }
        }
        // list中剩余的未匹配的新增
        for(ControlExecTimeRule controlExecTimeRule : controlExecTimeRuleLst){
            if(controlExecTimeRule == null) {
                continue;
            }
            DynamicObject opBizRulePO = TmcDataServiceHelper.newDynamicObject("bos_opbizruleset");
            opBizRulePO.set("opbizrule", controlExecTimeRule.getOpBizRule());
            opBizRulePO.set("objecttype", controlExecTimeRule.getBindBizBill());
            // enabled is stored as the string "1" or "0", not as a boolean.
            opBizRulePO.set("enabled", controlExecTimeRule.isEnable()?"1":"0");
            assemblyBizRulePOOpration(controlExecTimeRule, opBizRulePO, true);
            opBizRulePOLst.add(opBizRulePO);
        }

        return opBizRulePOLst;
    }

    /**
     * Adds one operation row per bound operation; existing rows are cleared first when asked, so an
     * updated setting holds only the new ones.
     */
    private static void assemblyBizRulePOOpration(ControlExecTimeRule controlExecTimeRule, DynamicObject opBizRulePO, boolean isClearEntry){
        DynamicObjectCollection bindOpKeyEntry = opBizRulePO.getDynamicObjectCollection("entryentity");
        if(isClearEntry){
            bindOpKeyEntry.clear();
        }
        // The rule's operation list is iterated directly, so it must be non-null; rules built by
        // fillRules always have one.
        List<BizRuleBindOperation> bizRuleBindOperations = controlExecTimeRule.getBizRuleBindOperations();
        for(BizRuleBindOperation bizRuleBindOperation : bizRuleBindOperations){
            DynamicObject opKeyEntry = bindOpKeyEntry.addNew();
            opKeyEntry.set("operationkey", bizRuleBindOperation.getOpKey());
            opKeyEntry.set("seq", bizRuleBindOperation.getSeq());
        }

    }

    /**
     * Rows whose entry_aclbusinessbill is empty or has an empty id are skipped. Each other row
     * gives up to four rules, one for each actual-occupy action field that holds codes.
     */
    private static List<ControlExecTimeRule> assemblyActualTimeRule(DynamicObjectCollection actualEntryCol){
        List<ControlExecTimeRule> rules = new ArrayList<>(10);
        for (DynamicObject actualEntryItem:actualEntryCol){
            //根据entry_aclbusinessbill表单属性get到id，再获取占用的动作字段值
            DynamicObject bindBillDy = actualEntryItem.getDynamicObject("entry_aclbusinessbill");
            String billName = bindBillDy == null ? "" : bindBillDy.getString("id");
            if(EmptyUtil.isEmpty(billName)){
                continue;
            }
            //实时占用
            fillRules(actualEntryItem, "entry_acldeductioncode", billName, ExecuteNumberServiceEnum.ACTUAL_OCCUPY, rules);
            //取消实时占用
            fillRules(actualEntryItem, "entry_unacldeductioncode", billName, ExecuteNumberServiceEnum.CANCLE_ACTUAL_OCCUPY, rules);
            //释放实时占用
            fillRules(actualEntryItem, "entry_releaseacltimecode", billName, ExecuteNumberServiceEnum.RELEASE_ACTUAL_OCCUPY, rules);
            //更新实时占用
            fillRules(actualEntryItem, "entry_aclupdatetimecode", billName,  ExecuteNumberServiceEnum.UPDATE_ACTUAL_OCCUPY, rules);

        }
        return rules;

    }

    /**
     * Works like assemblyActualTimeRule for the budget-occupy entries, but there are three action
     * fields, so each row gives up to three rules.
     */
    private static List<ControlExecTimeRule> preActualTimeRule(DynamicObjectCollection preEntryCol){
        List<ControlExecTimeRule> rules = new ArrayList<>(10);
        for (DynamicObject preActualEntryItem:preEntryCol){
            //根据entry_businessbill表单属性get到id，再获取占用的动作字段值
            DynamicObject bindBillDy = preActualEntryItem.getDynamicObject("entry_businessbill");
            String billName = bindBillDy == null ? "" : bindBillDy.getString("id");
            if(EmptyUtil.isEmpty(billName)){
                continue;
            }
            //预算占用
            fillRules(preActualEntryItem, "entry_preemptedtimecode",billName,ExecuteNumberServiceEnum.PREEMPTED_OCCUPY,rules);
            //取消预算占用
            fillRules(preActualEntryItem, "entry_unpreemptedcode",billName,ExecuteNumberServiceEnum.CANCLE_PREEMPTED_OCCUPY,rules);
            //释放预算占用
            fillRules(preActualEntryItem, "entry_releasecode",billName,ExecuteNumberServiceEnum.RELEASE_PREEMPTED_OCCUPY,rules);

        }
        return rules;
    }

    /**
     * Builds one enabled rule when the named field holds text. For example, "submit,audit" gives a
     * rule with two bound operations. Keys are used as split, without trimming, and no seq is set
     * on them.
     */
    private static void fillRules(DynamicObject execConfigEntry, String execCodeProp, String occupyBill, ExecuteNumberServiceEnum bindOpService, List<ControlExecTimeRule> rules){
        String execCodeStr = execConfigEntry.getString(execCodeProp);
        if(EmptyUtil.isEmpty(execCodeStr)){
            return;
        }
        //如果有多个动作编号以逗号开始分割
        String[] opKeys = execCodeStr.split(",");
        ControlExecTimeRule rule = new ControlExecTimeRule();
        rule.setOpBizRule(bindOpService.getCode());
        rule.setBindBizBill(occupyBill);
        rule.setEnable(true);
        List<BizRuleBindOperation> operations = new ArrayList<>(opKeys.length);
        for(String opKey : opKeys){
            BizRuleBindOperation operation = new BizRuleBindOperation();
            operation.setOpKey(opKey);
            operations.add(operation);
        }
        rule.setBizRuleBindOperations(operations);
        rules.add(rule);
    }

}
