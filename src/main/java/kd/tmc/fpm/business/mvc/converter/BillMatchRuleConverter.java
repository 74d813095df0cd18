/*
 * Turns stored fetch rule rows into BillMatchRule models with their dimension mappings.
 * batchConvertToBillMatchRule converts each row in turn, and each rule's entry rows become
 * MatchMapping objects that all share the one EQUAL_MATCH matcher. Member mapping lists are looked
 * up by id in a map the caller must fill beforehand. A mapping id missing from that map leaves the
 * mapping's dim mapping unset. The class keeps no state besides the shared matcher.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.IMatch;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * 业务取数规则(fpm_matchrule)转换器
 */
public class BillMatchRuleConverter {

    /**
     * 等值匹配：业务值与目标值的文本相同；目标为维度成员时与成员编码或名称相同；
     * 目标为期间成员且业务值为日期时，日期在期间的起止日期内即匹配
     */
    private static final IMatch EQUAL_MATCH = (value, target) -> {
        // Each non-null value is first parsed as a date in yyyy-MM-dd HH:mm:ss form. The parsed
        // date is only used when the target is a period member.
        Date date = value == null ? null : DateUtils.stringToDate(value, "yyyy-MM-dd HH:mm:ss");
        if (target instanceof PeriodMember && date != null) {
            PeriodMember period = (PeriodMember) target;
            // Both ends are inclusive, so a date equal to the start or the end still matches,
            // while one second past the end does not.
            return period.getStartDate().compareTo(date) <= 0 && period.getEndDate().compareTo(date) >= 0;
        }
        // Reached by any target that is not a period, and by a period target when the value gave
        // no date. A member matches on either its number or its name.
        if (target instanceof DimMember) {
            DimMember member = (DimMember) target;
            return Objects.equals(value, member.getNumber()) || Objects.equals(value, member.getName());
        }
        // Any other target is compared as text. A null value matches only when that text is also
        // null.
        return Objects.equals(value, StringHelper.getStringValue(target));
    };

    /**
     * 批量转换取数规则
     *
     * @param matchRules            取数规则行
     * @param memberMappingInfoMaps 维度成员映射，key为映射id
     * @return 取数规则
     */
    public static List<BillMatchRule> batchConvertToBillMatchRule(DynamicObject[] matchRules,
                                                                  Map<Long, List<DimMemberMapping>> memberMappingInfoMaps) {
        // The result keeps the order of the input rows, one rule per row.
        List<BillMatchRule> ruleList = new ArrayList<>(matchRules.length);
        for (DynamicObject matchRule : matchRules) {
            ruleList.add(convertToBillMatchRule(matchRule, memberMappingInfoMaps));
        }
        return ruleList;
    }

    private static BillMatchRule convertToBillMatchRule(DynamicObject ruleDO, Map<Long, List<DimMemberMapping>> memberMappingInfoMaps) {
        BillMatchRule rule = new BillMatchRule();
        rule.setId(ruleDO.getLong("id"));
        // getRefId gives 0 rather than null for an unset reference, so an unset system gives
        // system id 0.
        rule.setSystemId(getRefId(ruleDO, "bodysys"));
        rule.setName(ruleDO.getString("name"));
        rule.setNumber(ruleDO.getString("number"));
        DynamicObject businessBill = ruleDO.getDynamicObject("businessbill");
        // The entity type is the referenced business bill's number. When no bill is referenced it
        // is null.
        rule.setEntityType(businessBill == null ? null : businessBill.getString("number"));
        rule.setFetchPurpose(ruleDO.getString("fetchpurpose"));
        rule.setExtraCondition(ruleDO.getString("extracondition"));
        rule.setMappingEntryNumber(ruleDO.getString("mappingentrynumber"));
        rule.setApplyCondition(ruleDO.getString("applycondition"));
        rule.setEnable(ruleDO.getBoolean("enable"));
        DynamicObjectCollection entries = ruleDO.getDynamicObjectCollection("entryentity");
        List<MatchMapping> mappings = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            mappings.add(convertToMatchMapping(entry, memberMappingInfoMaps));
        }
        rule.setMappings(mappings);
        return rule;
    }

    private static MatchMapping convertToMatchMapping(DynamicObject entry, Map<Long, List<DimMemberMapping>> memberMappingInfoMaps) {
        MatchMapping mapping = new MatchMapping();
        mapping.setDimId(getRefId(entry, "entry_dimensiondetail"));
        mapping.setBizProp(entry.getString("entry_businessbillfield"));
        mapping.setAssistBizProp(entry.getString("entry_secondbusinessbill"));
        // The match property type is resolved from its stored number into MatchPropType.
        mapping.setMatchPropType(ITypeEnum.getByNumber(entry.getString("entry_matchproptype"), MatchPropType.class));
        mapping.setSkipNullVal(entry.getBoolean("entry_skipnullval"));
        // All mappings share the single EQUAL_MATCH lambda, which captures nothing.
        mapping.setMatchType(EQUAL_MATCH);
        // 维度成员映射
        Long memberMappingId = getRefId(entry, "entry_dimensionmembermap");
        // Only a referenced mapping is looked up; getRefId gives 0 when none is set.
        if (EmptyUtil.isNoEmpty(memberMappingId)) {
            List<DimMemberMapping> memberMappings = memberMappingInfoMaps.get(memberMappingId);
            if (EmptyUtil.isNoEmpty(memberMappings)) {
                // Only the first mapping in the list is used; any further ones under the same id
                // are ignored.
                mapping.setDimMapping(memberMappings.get(0));
            }
        }
        return mapping;
    }

    /**
     * 引用字段的资料id，未引用时为0
     */
    private static long getRefId(DynamicObject dy, String property) {
        DynamicObject ref = dy.getDynamicObject(property);
        return ref == null ? 0L : ref.getLong("id");
    }
}
