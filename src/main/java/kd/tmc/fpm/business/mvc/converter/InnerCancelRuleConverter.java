/*
 * Maps a loaded fpm_internalcancelrule row to an InnerCancelRule. The header fields are copied,
 * and the applicable report orgs and the multi-select base data fields become lists of ids. Each
 * row of the subject offset entry is handed to ConverterUtils to become an InnerRuleSubjectConfig.
 * getIdList reads the currency field and the three optional dimension fields, so each of those
 * lists skips rows whose reference is empty.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

/**
 * 内部抵消规则(fpm_internalcancelrule)转换器
 */
public class InnerCancelRuleConverter implements Converter<InnerCancelRule> {

    @Override
    public InnerCancelRule convert(DynamicObject dy) {
        InnerCancelRule rule = new InnerCancelRule();
        rule.setId(dy.getLong("id"));
        rule.setNumber(dy.getString("number"));
        rule.setName(dy.getString("name"));
        // 适用汇总编报主体，空行跳过
        List<Long> orgIdList = dy.getDynamicObjectCollection("apply_entryentity").stream()
                .map(entry -> entry.getDynamicObject("apply_reportorg"))
                .filter(Objects::nonNull)
                .map(org -> org.getLong("id"))
                .collect(Collectors.toList());
        // The org list keeps the row order of apply_entryentity and can be shorter than the entry
        // when rows are skipped.
        rule.setOrgIdList(orgIdList);
        rule.setApplyCurrencyList(getIdList(dy.getDynamicObjectCollection("applycurrency")));
        List<Long> optionalDimList = getIdList(dy.getDynamicObjectCollection("applyoptionaldim"));
        List<Long> optionalDim1List = getIdList(dy.getDynamicObjectCollection("applyoptionaldim1"));
        List<Long> optionalDim2List = getIdList(dy.getDynamicObjectCollection("applyoptionaldim2"));
        rule.setOtherOptionalDimList(optionalDimList);
        rule.setOtherOptionalDim1List(optionalDim1List);
        rule.setOtherOptionalDim2List(optionalDim2List);
        // 三个附加条件维度的成员合在一起
        List<Long> allOptionalDimIds = new ArrayList<>(optionalDimList.size() + optionalDim1List.size() + optionalDim2List.size());
        // The combined list keeps the order applyoptionaldim, then dim1, then dim2, and keeps
        // duplicates: [5], [5, 7] and [] give [5, 5, 7]. Its capacity is the summed sizes, so it
        // is never resized.
        allOptionalDimIds.addAll(optionalDimList);
        allOptionalDimIds.addAll(optionalDim1List);
        allOptionalDimIds.addAll(optionalDim2List);
        rule.setAllOptionalDimIds(allOptionalDimIds);
        // 科目互抵配置分录
        List<InnerRuleSubjectConfig> subjectConfigList = ConverterUtils.convert(InnerRuleSubjectConfig.class,
                dy.getDynamicObjectCollection("entryentity"));
        rule.setSubjectConfigList(subjectConfigList);
        return rule;
    }

    /**
     * 多选基础资料的id，未引用资料的行跳过
     */
    private List<Long> getIdList(DynamicObjectCollection collection) {
        // Each row's fbasedataid is the referenced base data. Stream order is kept, and an empty
        // collection gives an empty list.
        return collection.stream()
                .map(row -> row.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(data -> data.getLong("id"))
                .collect(Collectors.toList());
    }
}
