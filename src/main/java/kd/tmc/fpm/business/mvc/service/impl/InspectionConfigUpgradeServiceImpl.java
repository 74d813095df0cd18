/*
 * Loads every inspection config with its body system and the rule column of both entries. For each
 * config with a body system it queries that system's enabled execute times and enabled
 * execute-control match rules, then appends missing rules to the pre-occupy and actual entries.
 * Configs that gained a row are collected and saved together in one new transaction, and the count
 * is logged.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

/**
 * 巡检配置升级：按体系启用的执行时机，把执行控制匹配规则补进巡检配置：
 * 预占单据的规则进预占规则分录，实占单据的规则进实占规则分录；已列出的规则不重复添加，条件由用户维护。
 */
public class InspectionConfigUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(InspectionConfigUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[InspectionConfigUpgradeServiceImpl] >>>> 巡检配置升级开始... ");
        // Only the id, the body system and the rule column of each entry are loaded, which is all
        // this method reads and writes.
        String prop = String.join(",", "id", "bodysys", "pre_entryentity", "pre_entryentity.pre_matchrule",
                "act_entryentity", "act_entryentity.act_matchrule");
        DynamicObject[] configs = TmcDataServiceHelper.load("fpm_inspection_config", prop, null);
        // The capacity is the number of configs loaded, which is the upper bound on how many can
        // change.
        List<DynamicObject> needUpdate = new ArrayList<>(configs.length);
        for (DynamicObject config : configs) {
            DynamicObject system = config.getDynamicObject("bodysys");
            // A config without a body system gets no rows and is never saved.
            if (system == null) {
                continue;
            }
            Object systemId = system.getPkValue();
            // Execute times and match rules are queried once per config, so configs sharing a body
            // system load the same data again.
            DynamicObject[] executeTimes = TmcDataServiceHelper.load("fpm_executetime",
                    "id,entryentity.entry_businessbill,entryentity_actual.entry_aclbusinessbill",
                    new QFilter[]{new QFilter("bodysys", "=", systemId), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
            // Bill ids are kept as strings so they compare with the string form of each rule's
            // bill id in addMatchRules.
            Set<String> preBills = getBills(executeTimes, "entryentity", "entry_businessbill");
            Set<String> actBills = getBills(executeTimes, "entryentity_actual", "entry_aclbusinessbill");
            // The same rule array feeds both entries, so a rule whose bill appears in both bill
            // sets is added to both entries.
            DynamicObject[] matchRules = TmcDataServiceHelper.load("fpm_matchrule", "id,businessbill",
                    new QFilter[]{new QFilter("bodysys", "=", systemId),
                            new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.EXECUTE_CONTROL.getCode()),
                            new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
            boolean preChanged = addMatchRules(config.getDynamicObjectCollection("pre_entryentity"), "pre_matchrule", matchRules, preBills);
            boolean actChanged = addMatchRules(config.getDynamicObjectCollection("act_entryentity"), "act_matchrule", matchRules, actBills);
            // Only configs that actually gained a row are saved.
            if (preChanged || actChanged) {
                needUpdate.add(config);
            }
        }
        // When nothing changed, the method returns before any transaction is opened.
        if (needUpdate.isEmpty()) {
            logger.info("[InspectionConfigUpgradeServiceImpl] >>>> 巡检配置无需升级 ");
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // All changed configs go in one save call.
                SaveServiceHelper.save(needUpdate.toArray(new DynamicObject[0]));
            } catch (Throwable error) {
                logger.error("[InspectionConfigUpgradeServiceImpl] 升级失败，原因：{}", error.getMessage(), error);
                // On any error the transaction is marked for rollback and the error is only
                // logged, so updateData still returns normally.
                tx.markRollback();
            }
        }
        // The count is the number of configs sent to save, and it is logged even when the save was
        // rolled back.
        logger.info("[InspectionConfigUpgradeServiceImpl] >>>> 巡检配置升级结束，共计处理配置：{}个 ", needUpdate.size());
    }

    /**
     * The business bills named in the given entry of the execute times.
     */
    private Set<String> getBills(DynamicObject[] executeTimes, String entryName, String billField) {
        // Flattens the rows of all execute times, drops rows without a bill, and collects the bill
        // ids as strings in a set. A bill named by two execute times therefore appears once.
        return Arrays.stream(executeTimes)
                .flatMap(executeTime -> executeTime.getDynamicObjectCollection(entryName).stream())
                .map(entry -> entry.getDynamicObject(billField))
                .filter(Objects::nonNull)
                .map(bill -> String.valueOf(bill.getPkValue()))
                .collect(Collectors.toSet());
    }

    /**
     * Adds a row for each rule of the given bills that the entry does not list yet.
     */
    private boolean addMatchRules(DynamicObjectCollection entries, String ruleField, DynamicObject[] matchRules, Set<String> bills) {
        // Collects the primary keys of the rules the entry already lists. Rows whose rule is empty
        // are ignored.
        Set<Object> existRuleIds = entries.stream().map(entry -> entry.getDynamicObject(ruleField))
                .filter(Objects::nonNull).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        boolean changed = false;
        for (DynamicObject matchRule : matchRules) {
            DynamicObject bill = matchRule.getDynamicObject("businessbill");
            // A rule is skipped when it has no bill, when its bill is not in the set, or when the
            // entry already lists it. For example, with an entry listing R1, rules R1 and R2 on
            // bill B1 and R3 on B9, and bills {B1}, only R2 is added and true is returned.
            if (bill == null || !bills.contains(String.valueOf(bill.getPkValue())) || existRuleIds.contains(matchRule.getPkValue())) {
                continue;
            }
            // The new row gets only its rule field set. No other field of the row is set here.
            entries.addNew().set(ruleField, matchRule);
            changed = true;
        }
        return changed;
    }
}
