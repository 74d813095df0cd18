/*
 * For each mapping param, indexes the system's detail dimensions by id and the bill's non-null
 * props by name. It then walks the dimensionIds inherited from
 * AbstractDimensionMemberMappingManager, passes each value it finds to the param's callback, and
 * reports the outcome to the param's listener through the inherited notifyFailed and
 * notifySuccess. Per-call state lives only in locals, while dimensionIds and logger come from the
 * base class.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.DimMatchEvent;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * @Description Detail dimension mapping: detail dimensions are not matched to members, they take the
 * value of the mapped bill field.
 */
public class DetailDimensionMappingManager extends AbstractDimensionMemberMappingManager<Object> {

    /**
     * Params are processed one by one in list order, and no exception is caught, so a failure on
     * one param leaves the rest unprocessed.
     */
    @Override
    protected void doProcess(List<DimensionMemberMappingParam<Object>> dimensionMemberMappingParamList) {
        for (DimensionMemberMappingParam<Object> dimensionMemberMappingParam : dimensionMemberMappingParamList) {
            doProcess(dimensionMemberMappingParam);
        }
    }

    /**
     * For each selected detail dimension of the param's system, hands the value of the bill field
     * that the rule maps to it to the callback; an empty value is reported as a failed match.
     */
    private void doProcess(DimensionMemberMappingParam<Object> dimensionMemberMappingParam) {
        BillMatchRule matchRule = dimensionMemberMappingParam.getBillMatchRule();
        List<MatchMapping> mappings = matchRule.getMappings();
        FundPlanSystem system = dimensionMemberMappingParam.getFundPlanSystem();
        BiConsumer<Dimension, Object> callBack = dimensionMemberMappingParam.getCallBack();
        Map<Long, Dimension> detailDimMap = system.getDetailDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, d -> d, (a, b) -> a));
        // Null values are filtered out first because Collectors.toMap throws on a null value. For
        // a repeated prop name the first non-null value wins; for example, props (x, null), (x,
        // 5), (x, 7) give x = 5.
        Map<String, Object> billBizPropMap = dimensionMemberMappingParam.getBillBizInfo().getBizProps()
                .stream().filter(p -> Objects.nonNull(p.getValue()))
                .collect(Collectors.toMap(BizProps::getBizProp, BizProps::getValue, (a, b) -> a));
        for (Long dimensionId : this.dimensionIds) {
            Dimension dimension = detailDimMap.get(dimensionId);
            // Dimensions of other systems, or main dimensions, are not detail dimensions here.
            if (Objects.isNull(dimension)) {
                continue;
            }
            // Only the first mapping for this dimension is used, and any further mappings with the
            // same dimension id are ignored.
            Optional<MatchMapping> first = mappings.stream()
                    .filter(matchMapping -> Objects.equals(matchMapping.getDimId(), dimensionId)).findFirst();
            if (!first.isPresent()) {
                // A missing mapping is only logged: the listener gets no failed event and the
                // callback is not called.
                logger.info("明细维度：{}，匹配规则：{}未配置映射", dimension.getName(), matchRule.getNumber());
                continue;
            }
            MatchMapping dimensionMatchMapping = first.get();
            // A prop that is absent from the bill, or was dropped above for a null value, gives
            // null here and takes the empty path below.
            Object bizPropValue = billBizPropMap.get(dimensionMatchMapping.getBizProp());
            if (EmptyUtil.isEmpty(bizPropValue)) {
                logger.info("体系：{}，匹配规则：{}，明细维度：{}，业务字段：{}无值", system.getName(),
                        matchRule.getNumber(), dimension.getName(), dimensionMatchMapping.getBizProp());
                // The event is supplied lazily, so it is built only when the base class uses it;
                // unlike the success event, it carries no matchedValue.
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
            // The callback runs before the success notice, so an exception from it skips that
            // notice and ends the loop and the remaining params.
            callBack.accept(dimension, bizPropValue);
            notifySuccess(dimensionMemberMappingParam.getDimMatchListener(), () ->
                    DimMatchEvent.builder()
                            .billMatchRule(matchRule)
                            .fundPlanSystem(system)
                            .matchMapping(dimensionMatchMapping)
                            .matchedValue(bizPropValue)
                            .dimension(dimension)
                            .originalStringValue(StringHelper.getStringValue(bizPropValue))
                            .build());
        }
    }
}
