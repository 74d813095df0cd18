/*
 * For positive plan-execution operations, sets the business currency id on each control execute
 * param from a value on its bill. getBizCurrencyValueInfos builds one BizCurrencyMatchInfo per
 * match rule that has a mapping on its system's main currency dimension, and files every param
 * under the string values of the mapped bill prop. postProcess then groups these infos by the
 * currency field to match, runs one bd_currency query per field for all collected values, and
 * writes the found currency id back to every param filed under each value. The context must
 * already hold the fund plan system of every rule.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.common.helper.StringHelper;

public class BizCurrencyFillBackPostProcessor implements IControlExecuteParamPostProcessor {


    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // Only positive operations fill the currency; every other operation type returns before
        // any param is touched.
        if(!controlContext.getPlanExecuteOpType().isPositiveOp()){
            return;
        }

        if (EmptyUtil.isEmpty(controlExecuteParamList)) {
            return;
        }
        List<BizCurrencyMatchInfo> bizCurrencyValueInfos = getBizCurrencyValueInfos(controlContext,controlExecuteParamList);

        // 将收集到的信息按照匹配字段分组
        Map<String,List<BizCurrencyMatchInfo>> stringListMap = bizCurrencyValueInfos.stream().collect(Collectors.groupingBy(BizCurrencyMatchInfo::getMatchField));
        for(Map.Entry<String, List<BizCurrencyMatchInfo>> entry : stringListMap.entrySet()){
            String key = entry.getKey();
            List<BizCurrencyMatchInfo> value = entry.getValue();
            if (EmptyUtil.isEmpty(value)) {
                return;
            }
            // Values from all rules that share this match field are merged into one set, so one
            // query covers them and duplicate values are asked for once.
            Set<String> matchedValues = value.stream().map(BizCurrencyMatchInfo::getMatchedValues).flatMap(Collection::stream).collect(Collectors.toSet());

            // 查询币种信息，获取匹配值到币种id的映射
            String selectFields = String.join(",", "id", key);
            // The match field is both a selected column and the filter column, next to the
            // currency id.
            DynamicObjectCollection query = QueryServiceHelper.query("bd_currency", selectFields, new QFilter[]{new QFilter(key, "in", matchedValues)});
            // Keyed by the string value of the match field; if two currency rows share a value,
            // the merge function keeps the first row.
            Map<String, Long> currencyInfoMap = (Map) query.stream().collect(Collectors.toMap(dy -> dy.getString(key), dy -> dy.getLong("id"), (a, b) -> a));

            for(BizCurrencyMatchInfo bizCurrencyMatchInfo : value){
                Map<String, List<ControlExecuteParam>> matchedValueMap = bizCurrencyMatchInfo.getMatchedValueMap();
                // A value with no currency row gives null from the map, so its params get a null
                // currency id; for example, with values "A" and "B" where only "A" is found, the
                // params filed under "B" are set to null.
                matchedValueMap.forEach((k,v) -> v.forEach(p -> p.setBizCurrencyId(currencyInfoMap.get(k))));
            }

        }
    }

    /**
     * Returns one info per match rule id, in HashMap iteration order; a rule without a
     * currency-dimension mapping yields no info, and its params keep their currency id.
     */
    private List<BizCurrencyMatchInfo> getBizCurrencyValueInfos(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        Map<Long,BizCurrencyMatchInfo> map = new HashMap<>(controlExecuteParamList.size());
        for(ControlExecuteParam controlExecuteParam :controlExecuteParamList){
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            // Looks up the rule's system in the context and takes that system's main dimension of
            // type CURRENCY.
            Dimension currencyDim = controlContext.getSystem(matchRule.getSystemId()).getMainDimensionByDimType(DimensionType.CURRENCY);
            // When the lambda returns null, computeIfAbsent stores nothing, so a rule without a
            // currency mapping is checked again for each of its params and skipped each time.
            BizCurrencyMatchInfo bizCurrencyMatchInfo = map.computeIfAbsent(matchRule.getId(), k -> {
                // Only the first mapping whose dimension id equals the currency dimension id is
                // used.
                Optional<MatchMapping> first = matchRule.getMappings().stream().filter(m -> Objects.equals(currencyDim.getId(), m.getDimId())).findFirst();
                return first.map(matchMapping -> new BizCurrencyMatchInfo(matchRule.getId(), matchMapping)).orElse(null);
            });
            if(bizCurrencyMatchInfo == null){
                continue;
            }
            bizCurrencyMatchInfo.addMatchedValue(controlExecuteParam);
        }
        return new ArrayList<>(map.values());
    }

    @Override
    public int getOrder() {
        // Uses the largest int as its order value.
        return Integer.MAX_VALUE;
    }

    /**
     * 业务币种信息
     */
    static class BizCurrencyMatchInfo {
        // 映射规则id
        private final Long matchRuleId;

        // 匹配字段
        private final String matchField;

        // 被取值业务单据属性字段
        private final String matchedPropName;

        //  被取值的映射字段
        private final Map<String, List<ControlExecuteParam>> matchedValueMap;

        /**
         * matchField is the prop of the mapping's match prop type, used to query currencies;
         * matchedPropName is the bill biz prop whose values are read from each param.
         */
        public BizCurrencyMatchInfo(Long matchRuleId, MatchMapping matchMapping) {
            this.matchRuleId = matchRuleId;
            this.matchField = matchMapping.getMatchPropType().getProp();
            this.matchedPropName = matchMapping.getBizProp();
            this.matchedValueMap = new HashMap<>(16);
        }

        public Long getMatchRuleId() {
            return matchRuleId;
        }

        public String getMatchField() {
            return matchField;
        }

        public String getMatchedPropName() {
            return matchedPropName;
        }

        /**
         * Returns the key-set view of matchedValueMap, so it reflects later additions.
         */
        public Set<String> getMatchedValues() {
            return matchedValueMap.keySet();
        }

        /**
         * Each biz prop of the param named matchedPropName has its value turned into a string;
         * empty strings are dropped, and the param is added to the list for that value. A param
         * whose prop appears more than once goes under each of those values, and it is added twice
         * to the same list when the same value repeats.
         */
        public void addMatchedValue(ControlExecuteParam controlExecuteParam) {
            List<BizProps> bizProps = controlExecuteParam.getBillBizInfo().getBizProps();
            bizProps.stream().filter(bp -> Objects.equals(matchedPropName, bp.getBizProp()))
                    .map(BizProps::getValue)
                    .map(StringHelper::getStringValue)
                    .filter(EmptyUtil::isNoEmpty)
                    .forEach(v -> matchedValueMap.computeIfAbsent(v, k -> new ArrayList<>(16)).add(controlExecuteParam));
        }

        public Map<String, List<ControlExecuteParam>> getMatchedValueMap() {
            return matchedValueMap;
        }
    }
}
