/*
 * Builds an InspectionConfig from a config row: its primary key, the ids chosen in the notifyobj
 * multi-select, and a pre-occupy and an actual-occupy rule list read from two entry collections.
 * Each helper returns an empty list for an empty collection and skips rows whose reference is
 * unset. The two rule helpers mirror each other field for field, and each rule keeps its match
 * rule id and three condition strings.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.inspection.InspectionActualOccupyRule;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.InspectionPreOccupyRule;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * Builds an InspectionConfig from an fpm_inspection_config row: the staff to notify and the
 * pre-occupy and actual-occupy rules of each match rule.
 */
public class InspectionConfigConverter implements Converter<InspectionConfig> {

    @Override
    public InspectionConfig convert(DynamicObject dynamicObject) {
        InspectionConfig inspectionConfig = new InspectionConfig();
        // The cast requires a Long primary key; a key of any other type throws ClassCastException
        // here.
        inspectionConfig.setId((Long) dynamicObject.getPkValue());
        inspectionConfig.setNotifyObjIdList(getNotifyObjIdList(dynamicObject.getDynamicObjectCollection("notifyobj")));
        inspectionConfig.setPreOccupyRuleList(getPreOccupyRuleList(dynamicObject.getDynamicObjectCollection("pre_entryentity")));
        inspectionConfig.setActualOccupyRuleList(getActualOccupyRuleList(dynamicObject.getDynamicObjectCollection("act_entryentity")));
        return inspectionConfig;
    }

    private List<Long> getNotifyObjIdList(DynamicObjectCollection notifyObjs) {
        if (EmptyUtil.isEmpty(notifyObjs)) {
            return Collections.emptyList();
        }
        // Each multi-select row wraps the chosen object in fbasedataid. Rows whose object is
        // missing are dropped, so three rows with one of them empty give two ids.
        return notifyObjs.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(dy -> (Long) dy.getPkValue())
                .collect(Collectors.toList());
    }

    /**
     * Rows without a match rule are skipped.
     */
    private List<InspectionPreOccupyRule> getPreOccupyRuleList(DynamicObjectCollection entries) {
        if (EmptyUtil.isEmpty(entries)) {
            return Collections.emptyList();
        }
        return entries.stream()
                .filter(entry -> Objects.nonNull(entry.getDynamicObject("pre_matchrule")))
                .map(entry -> {
                    InspectionPreOccupyRule rule = new InspectionPreOccupyRule();
                    // The filter above has already removed rows without a match rule, so this
                    // second read of the same reference is not null.
                    rule.setMatchRuleId((Long) entry.getDynamicObject("pre_matchrule").getPkValue());
                    // The three conditions are copied as stored strings and are not parsed here.
                    rule.setPreOccupyCondition(entry.getString("pre_occupycondition"));
                    rule.setCancelPreOccupyCondition(entry.getString("pre_cancelcondition"));
                    rule.setReleasePreOccupyCondition(entry.getString("pre_releasecondition"));
                    return rule;
                }).collect(Collectors.toList());
    }

    /**
     * Rows without a match rule are skipped.
     */
    private List<InspectionActualOccupyRule> getActualOccupyRuleList(DynamicObjectCollection entries) {
        if (EmptyUtil.isEmpty(entries)) {
            return Collections.emptyList();
        }
        return entries.stream()
                .filter(entry -> Objects.nonNull(entry.getDynamicObject("act_matchrule")))
                .map(entry -> {
                    InspectionActualOccupyRule rule = new InspectionActualOccupyRule();
                    // The filter above has already removed rows without a match rule, so this
                    // second read of the same reference is not null.
                    rule.setMatchRuleId((Long) entry.getDynamicObject("act_matchrule").getPkValue());
                    rule.setActualOccupyCondition(entry.getString("act_occupycondition"));
                    rule.setCancelActualOccupyCondition(entry.getString("act_cancelcondition"));
                    rule.setReleaseActualOccupyCondition(entry.getString("act_releasecondition"));
                    return rule;
                }).collect(Collectors.toList());
    }
}
