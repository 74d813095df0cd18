/*
 * Cleans up the execution parameter list in place before control matching, then groups parameters
 * that share a dimension-match signature. In one pass it removes parameters with no bill business
 * info, no business properties or an unknown system, drops properties whose field is null and
 * replaces null values with an empty string. For each system it adds the plan-amount detail
 * dimension to the match info's skip list, caching that set per system. The first parameter with a
 * given signature keeps no merge key, and each later one gets that first parameter's unique ID as
 * its merge key. The parameters without a merge key are then stored on the context, keyed by
 * unique ID.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.BillDimensionMatchInfo;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * @description:
 * 1. 过滤业务字段为空的匹配字段，值为null时置为空串
 * 2. 移除体系不存在的执行参数
 * 3. 为签名相同的执行参数设置合并key
 */
public class MatchFieldRelateMergeKeyPostProcessor implements IControlExecuteParamPostProcessor {

    public static final Log logger = LogFactory.getLog(MatchFieldRelateMergeKeyPostProcessor.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {

        logger.info("filterMatchField  start。。。。");
        //匹配字段增加排除列
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        // Caches each system's skip-dimension set so the plan-amount dimension lookup runs once
        // per system ID.
        Map<Long, Set<Long>> systemSkipDims = new HashMap<>(8);
        //标签和唯一id

        Map<String,String> signMap = new HashMap<>(256);
        while (iterator.hasNext()) {
            ControlExecuteParam next = iterator.next();
            BillBizInfo billBizInfo = next.getBillBizInfo();
            if (Objects.isNull(billBizInfo)) {
                iterator.remove();
                continue;
            }
            List<BizProps> bizProps = billBizInfo.getBizProps();
            if (EmptyUtil.isEmpty(bizProps)) {
                iterator.remove();
                continue;
            }
            // The peek step changes the existing BizProps objects. For example, with three
            // properties where one has a null field and one has a null value, two are kept and the
            // null value becomes "".
            List<BizProps> bizPropsList = bizProps.stream()
                    .filter(bizProp -> Objects.nonNull(bizProp.getBizProp()))
                    .peek(bizProp -> {
                        //业务字段值为null 设置其值为空
                        if (Objects.isNull(bizProp.getValue())) {
                            bizProp.setValue("");
                        }
                    })
                    .collect(Collectors.toList());
            billBizInfo.setBizProps(bizPropsList);
            // The match info must be non-null, because skip dimensions are added to it and its
            // signature is read below.
            BillDimensionMatchInfo billDimensionMatchInfo = next.getBillDimensionMatchInfo();
            //设置排除列
            Long systemId = next.getSystemId();
            FundPlanSystem system = controlContext.getSystem(systemId);
            //移除体系不存在的执行参数
            if (Objects.isNull(system)) {
                iterator.remove();
                continue;
            }
            // The plan-amount dimension is excluded from matching, and the system must return a
            // non-null dimension for this type or getId fails.
            Set<Long> skipDims = systemSkipDims.computeIfAbsent(systemId,k->{
                Set<Long> skip = new HashSet<>(4);
                //金额不参与匹配
                Dimension dimension = system.getDetailDimensionByDetailType(DetailDimType.PLAN_AMOUNT);
                skip.add(dimension.getId());
                return skip;
            });
            skipDims.forEach(billDimensionMatchInfo::addSkipDimId);
            //判断是否需要设置合并key
            String sign = billDimensionMatchInfo.getSign();
            // Example: parameters A, B and C share signature s; A's unique ID is recorded, and B
            // and C both get A's unique ID as their merge key.
            String mergeKey = signMap.getOrDefault(sign, "");
            if (EmptyUtil.isEmpty(mergeKey)) {
                //首次出现的签名，记录其唯一id
                signMap.put(sign, next.getUniqueId());
                continue;
            }
            next.setMergeKey(mergeKey);
        }
        //筛选未设置合并key的执行参数
        Map<String, ControlExecuteParam> controlExecuteParamMap = controlExecuteParamList
                .stream()
                .filter(controlExecuteParam -> EmptyUtil.isEmpty(controlExecuteParam.getMergeKey()))
                .collect(Collectors.toMap(ControlExecuteParam::getUniqueId,Function.identity(),(a,b)->a));
        controlContext.setControlExecuteParamMergeMap(controlExecuteParamMap);
        logger.info("filterMatchField  end。。。。");
    }
    @Override
    public int getOrder() {
        return -80;
    }
}
