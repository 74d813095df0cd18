/*
 * Blocks deletion of dimension members that are still in use, and cascades each failure down to
 * child members. The body system and dimension type are read from the first member, so the whole
 * batch is checked against that one system and type. Reference data is gathered up front: the
 * system's duty organisation, template and backup-template references by member, metric and
 * position-metric references for metric dimensions, and template references by report type for
 * period dimensions. Members are then sorted by level and checked in turn. The overridden
 * addFatalErrorMessage records every failed member id, so a child whose parent failed earlier in
 * the loop receives the parent's message.
 */
package kd.tmc.fpm.business.validate.dimension;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

/**
 * @Description 成员删除前校验
 */
public class MemberDeleteValidator extends AbstractTmcBizOppValidator {

    /**
     * 检测校验失败的上级成员Id对应的错误信息集合
     * <p/>
     * <p>
     * 子级成员也依赖了该对象。因此保存在当前校验器中。
     * </p>
     */
    private final Map<Long, String> falseMsgIdMap = new HashMap<>(16);

    /**
     * Adds the fields the checks below read, so they are loaded on each data entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("name");
        selector.add("parent");
        selector.add("bodysystem.id");
        // 维度类型
        selector.add("dimtype");
        // 层级
        selector.add("level");
        selector.add("dimension");
        // 是否预置
        selector.add("preset");
        // 指标成员类型
        selector.add("metrictype");

        // 报告类型
        selector.add("reporttype.id");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Returning early on an empty batch is required, because later code reads element 0 for
        // the system id and dimension type.
        if (extendedDataEntities.length == 0) {
            return;
        }
        List<Long> memberIdList = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());

        long systemId = extendedDataEntities[0].getDataEntity().getLong("bodysystem.id");

        // Loads the system's duty organisation; its name and number identify the organisation
        // member that must not be deleted.
        DynamicObject dutyOrgInfo = QueryServiceHelper.queryOne("fpm_bodysysmanage",
                "id,org.name,org.number", new QFilter("id", "=", systemId).toArray());
        String dutyOrgName = dutyOrgInfo.getString("org.name");
        String dutyOrgNumber = dutyOrgInfo.getString("org.number");
        String dimType = extendedDataEntities[0].getDataEntity().getString("dimtype");
        // Maps member id to one template of this system that uses the member in its plan template
        // members, for live templates and for backup copies.
        Map<Long, DynamicObject> refMap =
            getTemplateRefMap("fpm_template", memberIdList, systemId);
        Map<Long, DynamicObject> templateBakRefMap =
            getTemplateRefMap("fpm_template_bak", memberIdList, systemId);

        // Map member id to the joined "number+name" labels of the templates that reference it.
        Map<Long, String> templateRefMetricMap = new HashMap<>(16);
        Map<Long, String> templateRefPosMetricMap = new HashMap<>(16);
        // 周期 - 获取哪些周期被模版引用了。报告类型➝模板
        Map<Long, List<DynamicObject>> refPeriodTemplateMap = Maps.newHashMapWithExpectedSize(0);
        Map<Long, List<DynamicObject>> refPeriodTemplateBakMap = Maps.newHashMapWithExpectedSize(0);

        if (DimensionType.METRIC.getNumber().equals(dimType)) {
            // 判断指标成员是否已被引用
            String metricProp = "metricentry.newmetrictype";
            String remarkSelectProp = String.join(",", "id", "number", "name", metricProp);
            DynamicObjectCollection metricLoad = QueryServiceHelper.query("fpm_template",
                remarkSelectProp, new QFilter(metricProp, "in", memberIdList).toArray());

            // Groups references per metric member. If member 5 is used by templates T01 "A" and
            // T02 "B", its value is "T01A】【T02B", which the message's 【%3$s】 wraps into
            // 【T01A】【T02B】.
            templateRefMetricMap.putAll(metricLoad.stream()
                .collect(Collectors.groupingBy(d -> d.getLong(metricProp), Collectors.mapping(
                    o -> o.getString("number") + o.getString("name"), Collectors.joining("】【")))));

            // 判断头寸指标是否已被引用
            String posBDProp =
                String.join(".", "reporttypeentry", "newreferencepos", "fbasedataid");
            String posSelectProp = String.join(",", "id", "number", "name", posBDProp);
            DynamicObjectCollection posLoad = QueryServiceHelper.query("fpm_template",
                posSelectProp, new QFilter(posBDProp, "in", memberIdList).toArray());

            templateRefPosMetricMap.putAll(posLoad.stream().collect(
                Collectors.groupingBy(d -> d.getLong(posBDProp), Collectors.mapping(
                    o -> o.getString("number") + o.getString("name"), Collectors.joining("】【")))));
        } else if (DimensionType.PERIOD.getNumber().equals(dimType)) {
            // 获取是否有对应分录下对应的周期是否被引了模板
            fillRefPeriodTemplateMap(extendedDataEntities, refPeriodTemplateMap,
                refPeriodTemplateBakMap);
        }

        // 按层级从小到大排序
        Arrays.sort(extendedDataEntities, (o1, o2) -> {
            // Level ascending puts parents before their children, so a parent's failure is
            // recorded in falseMsgIdMap before its children are checked.
            Long level1 = o1.getDataEntity().getLong("level");
            Long level2 = o2.getDataEntity().getLong("level");
            return level1.compareTo(level2);
        });

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long memberId = dataEntity.getLong("id");
            String memberName = dataEntity.getString("name");
            String memberNumber = dataEntity.getString("number");
            // 属于的维度
            String dimensionName = dataEntity.getString("dimension.name");

            // Both name and number must match the duty organisation; a member matching only one of
            // them can still be deleted.
            if (DimensionType.ORG.getNumber().equals(dimType)) {
                // 责任组织不允许被删除
                // 名称 + 编码
                if (Objects.equals(memberName, dutyOrgName)
                    && Objects.equals(memberNumber, dutyOrgNumber)) {
                    String errorInfo = String.format(
                        ResManager.loadKDString("【%s】为本体系的责任组织，不可删除。",
                            "MemberDeleteValidator_1", "tmc-fpm-business",
                            new Object[0]),
                        memberName);
                    addFatalErrorMessage(extendedDataEntity, errorInfo);
                }

            } else if (DimensionType.METRIC.getNumber().equals(dimType)) {
                // This check does not stop the loop, so a preset metric that is also referenced
                // collects several messages.
                if (dataEntity.getBoolean("preset")) {
                    // 系统预置的指标记录不允许删除
                    String errorInfo =
                        ResManager.loadKDString("删除失败，系统预置的度量及指标记录不允许删除。",
                            "MemberDeleteValidator_2", "tmc-fpm-business",
                            new Object[0]);
                    addFatalErrorMessage(extendedDataEntity, errorInfo);
                }
                // 判断该指标是否已被模板引用
                if (templateRefMetricMap.containsKey(memberId)) {

                    // requireNonNull throws NullPointerException if the stored metric type code
                    // has no matching enum value.
                    String msg = String.format(
                        ResManager.loadKDString("%1$s【%2$s】已被【%3$s】模板关联引用，不允许删除。",
                            "MemberDeleteValidator_3", "tmc-fpm-business",
                            new Object[0]),
                        Objects.requireNonNull(MetricMemberTypeEnum
                            .getEnumByCode(dataEntity.getString("metrictype"))).getName(),
                        dataEntity.get("name"), templateRefMetricMap.get(memberId));
                    addFatalErrorMessage(extendedDataEntity, msg);
                }

                // 判断头寸指标是否已关联引用
                if (templateRefPosMetricMap.containsKey(memberId)) {

                    String msg = String.format(
                        ResManager.loadKDString("%1$s【%2$s】已被【%3$s】模板关联引用，不允许删除。",
                            "MemberDeleteValidator_3", "tmc-fpm-business",
                            new Object[0]),
                        Objects.requireNonNull(MetricMemberTypeEnum
                            .getEnumByCode(dataEntity.getString("metrictype"))).getName(),
                        dataEntity.get("name"), templateRefPosMetricMap.get(memberId));

                    addFatalErrorMessage(extendedDataEntity, msg);
                }
            } else if (DimensionType.PERIOD.getNumber().equals(dimType)) {
                // Period members are checked by their report type: any live or backup template of
                // this system with that report type blocks deletion.
                Long reportTypeId = dataEntity.getLong("reporttype.id");
                boolean existRefPeriodTemplate =
                    !refPeriodTemplateMap.isEmpty() && refPeriodTemplateMap.containsKey(reportTypeId);
                existRefPeriodTemplate =
                    existRefPeriodTemplate || !refPeriodTemplateBakMap.isEmpty() && refPeriodTemplateBakMap.containsKey(reportTypeId);
                if (existRefPeriodTemplate) {
                    addFatalErrorMessage(extendedDataEntity,
                                         ResManager.loadKDString("当前体系下已创建对应的模板，不允许删除",
                                                                 "MemberDeleteValidator_5",
                                                                 "tmc-fpm-business",
                                                                 new Object[0]));
                    // 周期有一个引用。则其他引用可以无需再判断
                    continue;
                }
            }

            // A reference from a backup template takes precedence; only one of the two template
            // messages is added for a member.
            if (!templateBakRefMap.isEmpty() && templateBakRefMap.containsKey(memberId)) {
                DynamicObject refTemplateObj = templateBakRefMap.get(memberId);
                String errorInfo = String.format(
                    ResManager.loadKDString("%1$s下存在计划单据引用了%2$s下的%3$s，不允许删除。",
                        "MemberDeleteValidator_4", "tmc-fpm-business",
                        new Object[0]),
                    refTemplateObj.getString("name"), dimensionName, memberName);
                addFatalErrorMessage(extendedDataEntity, errorInfo);
            } else if (!refMap.isEmpty() && refMap.containsKey(memberId)) {
                DynamicObject refTemplateObj = refMap.get(memberId);
                String errorInfo = String.format(
                    ResManager.loadKDString("%1$s【%2$s】已被模板【%3$s】引用，请解除关联后方可删除。",
                        "MemberDeleteValidator_0", "tmc-fpm-business",
                        new Object[0]),
                    dimensionName, memberName, refTemplateObj.getString("name"));
                addFatalErrorMessage(extendedDataEntity, errorInfo);
            }
            // Only parents processed earlier in this batch, or recorded earlier on this validator
            // instance, are found in falseMsgIdMap.
            DynamicObject parent = dataEntity.getDynamicObject("parent");
            // 上级成员校验失败时，子成员同样不允许删除
            if (parent != null) {
                long parentId = parent.getLong("id");
                if (falseMsgIdMap.containsKey(parentId)) {
                    addFatalErrorMessage(extendedDataEntity, falseMsgIdMap.get(parentId));
                }
            }
        }

    }

    /**
     * Queries the given template entity in this system for rows whose plan template member is one
     * of the ids. It maps each member id to one referencing row; the merge function keeps the
     * first row for a duplicate id, so a member used by several templates does not cause an
     * exception.
     */
    private Map<Long, DynamicObject> getTemplateRefMap(String entity, List<Long> memberIdList,
        long systemId) {
        String entryBaseDataIdProp = "dimsettingentry.plantemplatemember.fbasedataid";
        QFilter qFilter = new QFilter("model", "=", systemId);
        qFilter.and(entryBaseDataIdProp, "in", memberIdList);
        String selectProp = String.join(",", "id,name", entryBaseDataIdProp);
        DynamicObjectCollection refColl =
            QueryServiceHelper.query(entity, selectProp, new QFilter[] {qFilter});
        Map<Long, DynamicObject> refMap =
            refColl.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong(entryBaseDataIdProp), v -> v, (k1, k2) -> k1));
        return refMap;
    }

    /**
     * Every fatal error, including one inherited from a parent, records the member's id, so a
     * failure cascades through grandchildren as well. The cast assumes the primary key is a Long;
     * any other type throws ClassCastException.
     */
    @Override
    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addFatalErrorMessage(dataEntity, content);
        // 若当前节点保存时验证失败，那么其所有的子节点均需要验证失败，需要把当前节点添加到检测失败集合里。
        Object billPkId = dataEntity.getBillPkId();
        falseMsgIdMap.put((Long)billPkId, content);
    }

    /**
     * 按编报类型分组获取引用了该编报类型的模板。
     */
    private Map<Long, List<DynamicObject>>
        getRefPeriodTemplateMap(String entity, List<Long> reportTypeIds, long systemId) {
        // Returns report type id mapped to the list of matching rows, one row per template entry
        // that uses that report type in this system.
        String entryBaseDataIdProp = "reporttypeentry.e_reporttype.id";
        QFilter qFilter = new QFilter("model", "=", systemId);
        qFilter.and(entryBaseDataIdProp, "in", reportTypeIds);

        String selectProp = String.join(",", "id", entryBaseDataIdProp);
        DynamicObjectCollection refColl =
            QueryServiceHelper.query(entity, selectProp, new QFilter[] {qFilter});

        return refColl.stream().collect(
            Collectors.groupingBy(dynamicObject -> dynamicObject.getLong(entryBaseDataIdProp)));
    }

    /**
     * 周期维度判断，模板中是否被引用
     */
    private void fillRefPeriodTemplateMap(ExtendedDataEntity[] extendedDataEntities,
        Map<Long, List<DynamicObject>> templateRefMap,
        Map<Long, List<DynamicObject>> templateBakRefMap) {
        // Fills the caller's two maps in place, for live and backup templates, using each distinct
        // report type id of the batch once.
        long systemId = extendedDataEntities[0].getDataEntity().getLong("bodysystem.id");
        List<Long> reportTypeIds =
            Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("reporttype.id")).distinct().collect(Collectors.toList());

        templateRefMap
            .putAll(getRefPeriodTemplateMap("fpm_template", reportTypeIds, systemId));
        templateBakRefMap.putAll(
            getRefPeriodTemplateMap("fpm_template_bak", reportTypeIds, systemId));
    }
}
