/*
 * Blocks enabling an internal offset rule while summary plans it would affect are still open.
 * validate runs one query for the whole batch, loading every fpm_reportplansum record of the
 * rules' body systems that is neither effective nor staged. It groups those plans by report type
 * and then by report org. For each rule it intersects those groups with the rule's applicable
 * report types and report orgs, and a rule with a non-empty intersection gets one error naming the
 * org and period of a matching plan.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

public class InternalCancelRuleEnableValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields validate reads from each rule, so they are loaded with the entities being
     * checked.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("number");
        selector.add("name");
        selector.add("apply_reportorg");
        selector.add("applyreporttype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Collects the body system of every rule in the batch so that one query serves them all.
        Set<Object> systemIdSet = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getDynamicObject("bodysys"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        String selectFields = String.join(",", "id", "billno", "reportorg", "reporttype", "reportperiod");
        // 查询非暂存且未生效的汇总处理单
        QFilter qFilter = new QFilter("bodysys", "in", systemIdSet)
                .and("planstatus", "!=", ReportPlanStatusEnum.EFFECTIVE.getValue())
                .and("billstatus", "!=", BillStatusEnum.STAGE.getCode());
        // reportorg and reporttype are loaded for the grouping below, and reportorg and
        // reportperiod supply the names shown in the messages.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum", selectFields, new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(load)) {
            return;
        }
        // 按照报告类型-报告主体分组
        Map<Object, Map<Object, List<DynamicObject>>> sumPlanMap = Arrays.stream(load)
                .collect(Collectors.groupingBy(dy -> dy.getDynamicObject("reporttype").getPkValue(),
                        Collectors.groupingBy(dy -> dy.getDynamicObject("reportorg").getPkValue())));
        // 校验抵消规则适用的报告类型、编报主体下是否存在此类汇总处理单
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject innerCancelRule = extendedDataEntity.getDataEntity();
            // Report types come from the multi-select field's fbasedataid; entries without base
            // data are dropped. A rule whose types share none with the open plans passes.
            Set<Object> reportTypes = innerCancelRule.getDynamicObjectCollection("applyreporttype").stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            // A copy is intersected so that sumPlanMap's key set stays intact for the next rule.
            Set<Object> sumReportTypes = new HashSet<>(sumPlanMap.keySet());
            sumReportTypes.retainAll(reportTypes);
            if (EmptyUtil.isEmpty(sumReportTypes)) {
                continue;
            }
            // Summary plans under every matching report type are regrouped by report org.
            Map<Object, List<DynamicObject>> sumOrgMap = sumReportTypes.stream()
                    .flatMap(type -> sumPlanMap.getOrDefault(type, Collections.emptyMap()).values().stream())
                    .flatMap(List::stream)
                    .collect(Collectors.groupingBy(dy -> dy.getDynamicObject("reportorg").getPkValue()));
            if (CollectionUtils.isEmpty(sumOrgMap)) {
                continue;
            }
            DynamicObjectCollection dynamicObjectCollection = innerCancelRule.getDynamicObjectCollection("apply_entryentity");
            // With no apply-org rows, any open plan under a matching type blocks enabling, and the
            // first plan of the first org group, in map order, supplies the org and period in the
            // message.
            if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                List<DynamicObject> value = sumOrgMap.entrySet().iterator().next().getValue();
                DynamicObject sumPlan = value.get(0);
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("启用操作失败，" +
                                "所选抵消规则【%1$s %2$s】适用汇总编报主体【%3$s】【%4$s】下存在非暂存状态且未生效的汇总处理单，暂不允许进行启用操作。",
                        "InternalCancelRuleEnableValidator_0", "tmc-fpm-business"),
                        innerCancelRule.getString("number"),
                        innerCancelRule.getString("name"), sumPlan.getDynamicObject("reportorg").getString("name"),
                        sumPlan.getDynamicObject("reportperiod").getString("name")));
            } else {
                // An apply-org row with no org set is passed over, as the save does.
                Set<Object> applyOrgIdSet = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("apply_reportorg"))
                        .filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                // Copied before retainAll for the same reason; the rule fails when one of its
                // apply orgs has an open plan under a matching type.
                Set<Object> sumReportOrgIds = new HashSet<>(sumOrgMap.keySet());
                sumReportOrgIds.retainAll(applyOrgIdSet);
                if (EmptyUtil.isEmpty(sumReportOrgIds)) {
                    continue;
                }
                // Only one org and its first plan are named, taken in set order, so the message
                // shows a single example even when several orgs match; each rule gets at most one
                // message.
                Object orgId = sumReportOrgIds.iterator().next();
                List<DynamicObject> dynamicObjects = sumOrgMap.get(orgId);
                if (EmptyUtil.isEmpty(dynamicObjects)) {
                    continue;
                }
                DynamicObject dynamicObject = dynamicObjects.get(0);
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                "抵消规则“%1$s”（%2$s）适用汇总编报主体“%3$s”、“%4$s”下存在非暂存状态的汇总处理单。请先处理暂存的汇总处理单后，再进行启用操作。",
                                "InternalCancelRuleEnableValidator_1", "tmc-fpm-business"),
                        innerCancelRule.getString("number"),
                        innerCancelRule.getString("name"), dynamicObject.getDynamicObject("reportorg").getString("name"),
                        dynamicObject.getDynamicObject("reportperiod").getString("name")));
            }
        }
    }
}
