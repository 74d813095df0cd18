/*
 * convert copies the head fields and reduces single references to primary keys through getId and
 * multi-select fields through getIds. getDimensions parses the two JSON dimension tags, and
 * fillMemberScope sets memberScope and orgScope from the entry last. Empty references give null
 * ids, and empty tags or collections give empty lists.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * Builds a ReportVerifyRule from an fpm_reportcheckrule row: the rule's scope (report types,
 * templates, the members of each dimension row of the entry), and the check and checked sides
 * with their dimension members (JSON tags) and value formulas.
 */
public class ReportVerifyRuleConverter implements Converter<ReportVerifyRule> {

    @Override
    public ReportVerifyRule convert(DynamicObject dynamicObject) {
        ReportVerifyRule rule = new ReportVerifyRule();
        // The cast needs the primary key to be a Long; any other key type throws
        // ClassCastException.
        rule.setId((Long) dynamicObject.getPkValue());
        rule.setNumber(dynamicObject.getString("number"));
        rule.setName(dynamicObject.getString("name"));
        rule.setStatus(dynamicObject.getString("status"));
        // getId gives null, not 0, when bodysysmanage is empty, so the system id can be null.
        rule.setSystemId(getId(dynamicObject.getDynamicObject("bodysysmanage")));
        rule.setReportTypeIds(getIds(dynamicObject.getDynamicObjectCollection("reporttype")));
        rule.setCheckType(dynamicObject.getString("checktype"));
        rule.setTemplateCheck(dynamicObject.getBoolean("templatecheck"));
        rule.setTemplateRange(getIds(dynamicObject.getDynamicObjectCollection("templaterange")));
        rule.setCheckEffect(dynamicObject.getString("checkeffect"));
        rule.setTolerance(dynamicObject.getBigDecimal("tolerance"));

        // The check side and the checked side are read from parallel field sets: a report type, a
        // dimension JSON tag and a value formula.
        rule.setCheckReportTypeId(getId(dynamicObject.getDynamicObject("checkreporttype")));
        rule.setCheckDimensions(getDimensions(dynamicObject.getString("checkdimensionvalue_tag")));
        rule.setValueFormula(dynamicObject.getString("valueformulavalue_tag"));

        rule.setCheckedReportTypeId(getId(dynamicObject.getDynamicObject("checkedreporttype")));
        rule.setCheckedDimensions(getDimensions(dynamicObject.getString("checkeddimensionvalue_tag")));
        rule.setValuedFormula(dynamicObject.getString("valuedformulavalue_tag"));

        rule.setDataVerifyRel(dynamicObject.getString("dataverifyrel"));
        rule.setExpression(dynamicObject.getString("expression"));
        fillMemberScope(rule, dynamicObject.getDynamicObjectCollection("entryentity"));
        return rule;
    }

    /**
     * Each entry row gives the members of its dimension; the row of the org dimension also gives
     * the org scope.
     */
    private void fillMemberScope(ReportVerifyRule rule, DynamicObjectCollection entries) {
        // LinkedHashMap keeps the row order. A dimension that appears on two rows keeps its first
        // position but takes the later row's members.
        Map<Long, List<Long>> memberScope = new LinkedHashMap<>(8);
        // This stays an empty list when no row is the org dimension. If several rows are, the last
        // one wins.
        List<Long> orgScope = Collections.emptyList();
        for (DynamicObject entry : entries) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            List<Long> memberIds = getIds(entry.getDynamicObjectCollection("mulmembers"));
            memberScope.put(getId(dimension), memberIds);
            // The org row is recognized by comparing the dimension's number with the number of
            // DimensionType.ORG.
            if (Objects.equals(dimension.getString("number"), DimensionType.ORG.getNumber())) {
                orgScope = memberIds;
            }
        }
        rule.setMemberScope(memberScope);
        rule.setOrgScope(orgScope);
    }

    private List<ReportVerifyRuleDimension> getDimensions(String json) {
        // An empty tag gives an immutable empty list. Otherwise fastjson parses a JSON array into
        // dimension objects and throws on a malformed string.
        return EmptyUtil.isEmpty(json) ? Collections.emptyList() : JSON.parseArray(json, ReportVerifyRuleDimension.class);
    }

    /**
     * The ids of a multi base data collection, through each entry's fbasedataid.
     */
    private List<Long> getIds(DynamicObjectCollection collection) {
        // Rows without fbasedataid are dropped, so the list can be shorter than the collection.
        return collection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(this::getId)
                .collect(Collectors.toList());
    }

    private Long getId(DynamicObject dynamicObject) {
        // A null reference gives null; otherwise the primary key is cast to Long.
        return dynamicObject == null ? null : (Long) dynamicObject.getPkValue();
    }
}
