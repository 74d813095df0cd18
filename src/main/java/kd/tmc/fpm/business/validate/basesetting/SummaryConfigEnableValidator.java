/*
 * Checks that a report summary parameter may be enabled, judged per body system and report type.
 * It gathers all system ids and report type ids in the batch and loads the summary plans
 * (fpm_report) for them that are not yet effective. It also loads the enabled summary configs for
 * each entity's system and report types. Both results are keyed by "systemId_reportTypeId". Each
 * entity's report types are then looked up in both maps: an enabled config under the same key adds
 * a duplicate message, and a pending plan adds an in-flight message and ends the checks for that
 * entity.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

/**
 * 报表汇总参数启用校验
 */
public class SummaryConfigEnableValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // bodysys and sumreporttype are the two fields read from every entity below.
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("sumreporttype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // A null or empty batch returns before any query runs.
        if (EmptyUtil.isEmpty(dataEntity)) {
            return;
        }
        /*
         * 校验规则（同体系）：
         *      1、对应编报类型存在未生效的汇总编制计划时，不允许启用
         *      2、已启用的汇总参数与当前记录汇总报表类型有交集时，提示已存在参数
         */

        Set<Long> systemIdSet = Arrays
                .stream(dataEntity)
                .map(e -> (Long) e.getDataEntity().getDynamicObject("bodysys").getPkValue())
                .collect(Collectors.toSet());
        // Report type ids come from the "fbasedataid" of each multi-basedata row; rows without one
        // are skipped.
        Set<Long> reportTypeSet = Arrays
                .stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getDynamicObjectCollection("sumreporttype"))
                .flatMap(Collection::stream)
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toSet());
        // 查询对应编报类型下未生效的汇总编制计划
        String reportTypeProp = String.join(".", "reportperiod", "reporttype");
        String selectFields = String.join(",", "id", "reportperiod", "bodysys");
        // The two sets are combined across the whole batch. With entities (A,t1) and (B,t2), a
        // plan for (A,t2) also loads, but it does no harm: its key "A_t2" is only looked up if
        // some entity has system A with type t2.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_report", selectFields,
                new QFilter[]{new QFilter("bodysys", "in", systemIdSet)
                        .and(reportTypeProp, "in", reportTypeSet)
                        .and("planstatus", "!=", ReportPlanStatusEnum.EFFECTIVE.getValue())
                        .and("reportplantype", "=", ReportPlanTypeEnum.SUMPLAN.getValue())
                });
        // 构建体系 编报类型 参数数据的映射关系
        Map<String, List<DynamicObject>> exists = getAllEnabledSumConfigGroupByReportType(dataEntity);
        // Returns early only when there are neither pending plans nor enabled configs.
        if (EmptyUtil.isEmpty(load) && CollectionUtils.isEmpty(exists)) {
            return;
        }

        // Plan periods are grouped by "systemId_reportTypeId" of the plan, the same key that is
        // also used for the lookup below.
        Map<Object, List<DynamicObject>> reportTypeMap = Arrays.stream(load)
                .collect(Collectors.groupingBy(dy -> String.join("_", dy.getDynamicObject("bodysys").getPkValue().toString(),
                                dy.getDynamicObject("reportperiod").getDynamicObject("reporttype").getPkValue().toString()),
                        Collectors.mapping(dy -> dy.getDynamicObject("reportperiod"), Collectors.toList())));

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            DynamicObject bodySys = entity.getDynamicObject("bodysys");
            DynamicObjectCollection dynamicObjectCollection = entity.getDynamicObjectCollection("sumreporttype");
            for (DynamicObject reportType : dynamicObjectCollection) {
                DynamicObject dynamicObject = reportType.getDynamicObject("fbasedataid");
                // Empty report type rows are skipped, matching how both maps were built.
                if(EmptyUtil.isEmpty(dynamicObject)) {
                    continue;
                }
                // Example: system id 100 and report type id 200 give "100_200", the same key
                // format used by both maps.
                String key = String.join("_", bodySys.getPkValue().toString(), dynamicObject.getPkValue().toString());
                // 同体系同编报类型已存在可用的汇总参数
                if (exists.containsKey(key)) {
                    List<DynamicObject> summaryConfigList = exists.get(key);
                    if (EmptyUtil.isNoEmpty(summaryConfigList)) {
                        // Only the first enabled config listed under the key is named in the
                        // message.
                        DynamicObject summaryConfig = summaryConfigList.get(0);
                        Optional<DynamicObject> first = summaryConfig.getDynamicObjectCollection("sumreporttype").stream()
                                .map(rt -> rt.getDynamicObject("fbasedataid"))
                                .filter(dy -> Objects.equals(dy.getPkValue(), dynamicObject.getPkValue())).findFirst();
                        if (first.isPresent()) {
                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("启用失败，体系下同一个编报类型不允许同时存在多笔可用状态的参数，当前【%1$s】" +
                                    "已存在可用状态下的汇总参数记录【%2$s】，请确认。", "SummaryConfigEnableValidator_0", "tmc-fpm-business", new Object[0]), first.get().getString("name"),  summaryConfig.getString("name")));
                        }
                    }
                }
                // The pending-plan check still runs after a duplicate message, so one report type
                // can produce both messages.
                if (!reportTypeMap.containsKey(key)) {
                    continue;
                }
                List<DynamicObject> dynamicObjectList = reportTypeMap.get(key);
                if (EmptyUtil.isNoEmpty(dynamicObjectList)) {
                    DynamicObject period = dynamicObjectList.get(0);
                    // The message shows the report type and period name of the first pending plan
                    // for this key.
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                            "启用失败。当前体系下，对应编报类型“%1$s”、“%2$s”正处于上报流程中，存在在途单据。暂不允许启用汇总参数，请确认。",
                            "SummaryConfigEnableValidator_1", "tmc-fpm-business", new Object[0]),
                            period.getDynamicObject("reporttype").getString("name"), period.getString("name")));
                    // Leaves this entity's report type loop, so its later report types get neither
                    // check; the next entity is still checked.
                    break;
                }
            }
        }
    }

    private Map<String, List<DynamicObject>> getAllEnabledSumConfigGroupByReportType(ExtendedDataEntity[] dataEntity) {
        // Builds one filter per entity: the same system id, any of its report type ids, and enable
        // equal to "1".
        List<QFilter> qFilterList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            DynamicObject bodySys = dynamicObject.getDynamicObject("bodysys");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sumreporttype");
            Set<Object> reportTypeIdSet = dynamicObjectCollection.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());
            String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
            qFilterList.add(new QFilter(String.join(".", "bodysys", "id"), "=", bodySys.getPkValue())
                    .and(reportTypeProp, "in", reportTypeIdSet)
                    .and("enable", "=", "1")
            );
        }
        Map<String, List<DynamicObject>> exists = new HashMap<>(16);
        // The list is non-empty whenever the batch is, because one filter is added for each
        // entity.
        if (!qFilterList.isEmpty()) {
            // Starts from the first filter and ORs every other one onto it; the identity check
            // keeps the first from being ORed with itself.
            QFilter qFilter = qFilterList.get(0);
            for (QFilter filter : qFilterList) {
                if (qFilter == filter) {
                    continue;
                }
                qFilter = qFilter.or(filter);
            }
            String bodySysIdProp = String.join(".", "bodysys", "id");
            String selectFields = String.join(",", "id", "number", "name", bodySysIdProp, "sumreporttype");
            DynamicObject[] load = TmcDataServiceHelper.load("fpm_summaryconfig", selectFields, new QFilter[]{qFilter});
            if (load == null || load.length == 0) {
                return exists;
            }
            for (DynamicObject dynamicObject : load) {
                // The system id is read from the selected "bodysys.id" property, as a string to
                // build the key.
                String bodySysId = dynamicObject.getString(bodySysIdProp);
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sumreporttype");
                for (DynamicObject reportType : dynamicObjectCollection) {
                    String reportTypeId = String.valueOf(reportType.getDynamicObject("fbasedataid").getPkValue());
                    // A config is listed under one key per report type it holds. Example: config X
                    // of system 100 with types 200 and 201 appears under both "100_200" and
                    // "100_201". Keys for types no entity asked about are never looked up.
                    List<DynamicObject> dynamicObjectList = exists.computeIfAbsent(String.join("_", bodySysId, reportTypeId), key -> new ArrayList<>(2));
                    dynamicObjectList.add(dynamicObject);
                }
            }
        }
        return exists;
    }
}
