/*
 * For each parameter, resolves a member for each dimension in dimensionIds. It first tries the
 * configured member mapping table, and if that gives 0L it scans the dimension's members with a
 * predicate. The public doProcess gathers the member mappings for all parameters up front and
 * builds one shared base data provider, then handles the parameters one by one. Each resolved id
 * goes to the parameter's callback, and its listener is told of success or failure for that
 * dimension.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.match.DimMatchEvent;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * @Description 根据维度成员映射匹配业务字段到编报主体
 */
public class DimensionMemberMappingManager extends AbstractDimensionMemberMappingManager<Long> {

    @Override
    public void doProcess(List<DimensionMemberMappingParam<Long>> dimensionMemberMappingParamList) {
        // Unless matchAll is set, only mappings whose dimension id is in dimensionIds are kept.
        // This way the single provider is built from just the member mappings that can be
        // consulted.
        List<DimMemberMapping> dimMemberMappingList = dimensionMemberMappingParamList.stream()
                .map(DimensionMemberMappingParam::getBillMatchRule)
                .filter(Objects::nonNull)
                .map(BillMatchRule::getMappings)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(matchMapping -> matchAll || dimensionIds.contains(matchMapping.getDimId()))
                .map(MatchMapping::getDimMapping)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList);
        for (DimensionMemberMappingParam<Long> dimensionMemberMappingParam : dimensionMemberMappingParamList) {
            doProcess(dimensionMemberMappingParam, dimMappingBaseDataProvider);
        }
    }

    /**
     * The loop runs over dimensionIds rather than over the rule's mappings, so a mapping whose
     * dimension is not in the set is never applied here.
     */
    private void doProcess(DimensionMemberMappingParam<Long> dimensionMemberMappingParam, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        BillMatchRule matchRule = dimensionMemberMappingParam.getBillMatchRule();
        List<MatchMapping> mappings = matchRule.getMappings();
        FundPlanSystem system = dimensionMemberMappingParam.getFundPlanSystem();
        BiConsumer<Dimension, Long> callBack = dimensionMemberMappingParam.getCallBack();
        for (Long dimensionId : this.dimensionIds) {
            Dimension dimension = system.getMainDimensionByDimensionId(dimensionId);
            // 1.根据维度ID获取到对应的业务字段匹配规则
            Optional<MatchMapping> first = mappings.stream().filter(matchMapping -> Objects.equals(matchMapping.getDimId(), dimensionId)).findFirst();
            // 2.如果找不到，直接跳过
            if (!first.isPresent() || dimension == null) {
                logger.info("维度：{}，为其他体系的维度", dimensionId);
                continue;
            }
            // 然后再从业务字段中获取业务字段的值
            MatchMapping dimensionMatchMapping = first.get();
            // Business props are keyed by prop name; when names repeat, the first value is kept.
            Map<String, Object> billBizPropMap = dimensionMemberMappingParam.getBillBizInfo().getBizProps()
                    .stream().collect(Collectors.toMap(BizProps::getBizProp, BizProps::getValue, (a, b) -> a));
            Long memberId = getDimMappingMemberId(dimensionMatchMapping, billBizPropMap, dimMappingBaseDataProvider);
            String bizProp = dimensionMatchMapping.getBizProp();
            Object bizPropValue = billBizPropMap.get(bizProp);
            // A hit in the mapping table is final: the callback gets that single id, the success
            // event carries it as the matched value, and the predicate scan is skipped.
            if (EmptyUtil.isNoEmpty(memberId)) {
                logger.info("体系：{}，匹配规则：{}，维度：{}，通过维度成员映射匹配到了编报主体", system.getName(),
                        matchRule.getNumber(), dimension.getName(), memberId);
                callBack.accept(dimension, memberId);
                notifySuccess(dimensionMemberMappingParam.getDimMatchListener(), () ->
                        DimMatchEvent.builder()
                                .billMatchRule(matchRule)
                                .fundPlanSystem(system)
                                .matchMapping(dimensionMatchMapping)
                                .matchedValue(memberId)
                                .dimension(dimension)
                                .originalStringValue(StringHelper.getStringValue(bizPropValue))
                                .build());
                continue;
            }
            // Fallback path: every member of the dimension is tested against the business value
            // using the mapping's match and prop type.
            Predicate<DimMember> reportOrgPredicate = getDimensionPredicate(dimensionMatchMapping, bizPropValue);
            List<DimMember> dimMemberList = dimension.getAllDimMemberList().stream()
                    .filter(reportOrgPredicate::test)
                    .collect(Collectors.toList());
            // No member matched, so the callback is not invoked and a failure event without a
            // matched value is sent.
            if (EmptyUtil.isEmpty(dimMemberList)) {
                logger.info("体系：{}，匹配规则：{}，维度：{}对应的成员中，属性:{}匹配到底字段值：{}找不到按：{}匹配的成员",
                        system.getName(), matchRule.getNumber(), dimension.getName(),
                        bizProp, bizPropValue, CommonUtils.getEnumNumberOrDefault(dimensionMatchMapping.getMatchPropType(), ""));
                notifyFailed(dimensionMemberMappingParam.getDimMatchListener(), () ->
                        DimMatchEvent.builder()
                                .billMatchRule(matchRule)
                                .fundPlanSystem(system)
                                .dimension(dimension)
                                .matchMapping(dimensionMatchMapping)
                                .originalStringValue(StringHelper.getStringValue(bizPropValue))
                                .build());
                continue;
            }
            // Every matching member goes to the callback, so one dimension can yield several ids.
            // For example, two members whose names both match the value cause two callback calls.
            for (DimMember dimMember : dimMemberList) {
                logger.info("体系：{}，匹配规则：{}，维度：{}匹配到成员:{},id:{}", system.getName(),
                        matchRule.getNumber(), dimension.getName(),
                        dimMember.getName(), dimMember.getId());
                callBack.accept(dimension, dimMember.getId());
            }
            // One success notification per dimension, carrying the full list of matched members no
            // matter how many there are.
            notifySuccess(dimensionMemberMappingParam.getDimMatchListener(), () ->
                    DimMatchEvent.builder()
                            .billMatchRule(matchRule)
                            .fundPlanSystem(system)
                            .matchMapping(dimensionMatchMapping)
                            .matchedValue(dimMemberList)
                            .dimension(dimension)
                            .originalStringValue(StringHelper.getStringValue(bizPropValue))
                            .build());
        }
    }
}
