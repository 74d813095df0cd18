/*
 * Checks a batch of dimension members before they are disabled and attaches an error to each
 * member that must stay enabled. The system and dimension type are read from the first member
 * only, so the whole batch is treated as one system and one dimension type. All lookups run once,
 * before the loop: enabled templates of the system that use the member as organisation or as
 * template member; for period members, reports of the system that point at them; for metric
 * members, enabled templates that use them as metric type or position. The per-member loop then
 * only tests these maps and the member's own fields.
 */
package kd.tmc.fpm.business.validate.dimension;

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
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;
import kd.tmc.fpm.common.utils.NumberUtils;

public class MemberDisableValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds every field that validate reads: dimension supplies the dimension name for messages,
     * reporttype the cycle and type for the period checks, and preset and metrictype the metric
     * checks.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("name");
        selector.add("parent");
        selector.add("bodysystem");
        selector.add("dimtype");
        selector.add("dimension");
        selector.add("reporttype");
        selector.add("preset");
        selector.add("metrictype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // An empty batch has nothing to check and must return before the first entity is read
        // below.
        if (extendedDataEntities.length == 0) {
            return;
        }
        // Ids of all members in the batch, used as the in-list for the period and metric reference
        // queries.
        List<Long> memberIdList = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        //体系
        long systemId = extendedDataEntities[0].getDataEntity().getLong("bodysystem.id");
        // Like the system id above, the dimension type comes from the first member and decides
        // which checks run for every member.
        String dimType = extendedDataEntities[0].getDataEntity().getString("dimtype");
        String entryBaseDataIdProp = "dimsettingentry.plantemplatemember.fbasedataid";
        // Only enabled templates of the same system count as references, which matches the message
        // that a member may be disabled only once its template is disabled.
        QFilter qFilter = new QFilter("model", "=", systemId);
        qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());

        String selectProp = String.join(",", "id,name,user.fbasedataid", entryBaseDataIdProp);
        // Each row carries one template's organisation (user) and a member from its dimension
        // setting entry; both maps below are built from these rows.
        DynamicObjectCollection refColl = QueryServiceHelper.query("fpm_template", selectProp, new QFilter[]{qFilter});

        //组织值可能为0
        Map<Object, DynamicObject> orgRefMap = new HashMap<>(refColl.size());
        // A template with no organisation has org id 0 and is skipped, so zero never becomes a
        // key; when several rows share an org id, put keeps the last one.
        for (DynamicObject template : refColl) {
            long orgId = template.getLong("user.fbasedataid");
            if (NumberUtils.equalsZero(orgId)) {
                continue;
            }
            orgRefMap.put(orgId, template);
        }
        // Keyed by the referenced member id; the merge function keeps the first row when several
        // rows name the same member, so the message names only that template.
        Map<Long, DynamicObject> refMap = refColl.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong(entryBaseDataIdProp), v -> v, (k1, k2) -> k1));

        // These start empty so the period reference checks in the loop find nothing for other
        // dimension types.
        Map<Long, DynamicObject> refReportPeriodMap = new HashMap<>(16);
        Map<Long, DynamicObject> refReportPeriodMemberMap = new HashMap<>(16);
        // A period member counts as used when any report of the system either has it as its report
        // period or lists it in its main dimension entry; each query is mapped by that member id,
        // keeping the first row.
        if (DimensionType.PERIOD.getNumber().equals(dimType)) {
            //【期间维】期间成员禁用时，如果期间已被报告计划引用，需要拦截不允许禁用。报告计划的期间维期间成员引用字段为maindimentry.periodmem，报告计划类型期间有reportperiod字段
            QFilter periodQFilter1 = new QFilter("bodysys", "=", systemId);
            periodQFilter1.and(new QFilter("reportperiod", "in", memberIdList));
            DynamicObjectCollection refReportByReportPeriodColl = QueryServiceHelper.query("fpm_report", "id,billno,reportperiod", new QFilter[]{periodQFilter1});
            refReportPeriodMap = refReportByReportPeriodColl.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("reportperiod"), v -> v, (k1, k2) -> k1));

            QFilter periodQFilter2 = new QFilter("bodysys", "=", systemId);
            periodQFilter2.and(new QFilter("maindimentry.periodmem", "in", memberIdList));
            DynamicObjectCollection refReportByPeriodMemberColl = QueryServiceHelper.query("fpm_report", "id,billno,maindimentry.periodmem", new QFilter[]{periodQFilter2});
            refReportPeriodMemberMap = refReportByPeriodMemberColl.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("maindimentry.periodmem"), v -> v, (k1, k2) -> k1));
        }
        // These stay empty unless the dimension is metric, so the metric reference checks never
        // fire for other types.
        Map<Long, String> templateRefMetricMap = new HashMap<>(16);
        Map<Long, String> templateRefPosMetricMap = new HashMap<>(16);
        if (DimensionType.METRIC.getNumber().equals(dimType)) {
            String metricProp = "metricentry.newmetrictype";
            String remarkSelectProp = String.join(",", "id", "number", "name", metricProp);

            DynamicObjectCollection metricLoad = QueryServiceHelper.query("fpm_template", remarkSelectProp, new QFilter[]{new QFilter(metricProp, "in", memberIdList), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
            // Groups templates by referenced metric member and joins number plus name with 】【, so
            // one message lists every template; e.g. T01 Budget and T02 Cash both on member 7 give
            // T01Budget】【T02Cash.
            templateRefMetricMap = metricLoad.stream().collect(Collectors.groupingBy(d -> d.getLong(metricProp), Collectors.mapping(o1 -> o1.getString("number") + o1.getString("name"), Collectors.joining("】【"))));

            // Builds the path reporttypeentry.newreferencepos.fbasedataid, the position members
            // referenced by a template's report type entries.
            String posBDProp = String.join(".", "reporttypeentry", "newreferencepos", "fbasedataid");
            String posSelectProp = String.join(",", "id", "number", "name", posBDProp);
            // Position references count only from enabled templates, as in the metric-type query
            // above.
            DynamicObjectCollection posLoad = QueryServiceHelper.query("fpm_template", posSelectProp, new QFilter[]{new QFilter(posBDProp, "in", memberIdList), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
            // Grouped and joined the same way as the metric-type map.
            templateRefPosMetricMap = posLoad.stream().collect(Collectors.groupingBy(d -> d.getLong(posBDProp), Collectors.mapping(o1 -> o1.getString("number") + o1.getString("name"), Collectors.joining("】【"))));
        }

        // The checks below never return early, so one member can collect several messages.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long memberId = dataEntity.getLong("id");
            // Read once for the organisation and template reference messages at the end of the
            // loop.
            String dimensionName = dataEntity.getString("dimension.name");

            if (DimensionType.PERIOD.getNumber().equals(dimType)) {
                // Each period member is expected to carry a report type; getString on a null one
                // would throw.
                DynamicObject reportType = dataEntity.getDynamicObject("reporttype");
                String orgReportCycle = reportType.getString("orgreportcycle");
                String orgReportType = reportType.getString("orgreporttype");

                //年、半年、季度和月作为报告类型，都不允许进行期间成员禁用操作
                if (Arrays.asList(OrgReportTypeCycleEnum.YEAR.getValue(), OrgReportTypeCycleEnum.HALFYEAR.getValue(), OrgReportTypeCycleEnum.QUARTER.getValue(), OrgReportTypeCycleEnum.MONTH.getValue()).contains(orgReportCycle)) {
                    //期间成员禁用校验
                    String errorInfo = ResManager.loadKDString("期间【%s】禁用失败，期间长度大于或等于月的，不允许禁用。", "MemberDisableValidator_1", "tmc-fpm-business");
                    // Year, half-year, quarter and month cycles get a plain error message here,
                    // while the checks below add fatal ones; a month member can therefore get this
                    // message and the two below.
                    addErrorMessage(extendedDataEntity, String.format(errorInfo, dataEntity.getString("name")));
                }
                // Ten-day, week and day report types, which block disabling together with a month
                // cycle.
                List<String> orgReportTypeList = Arrays.asList(OrgReportTypeEnum.TEN.getValue(), OrgReportTypeEnum.WEEK.getValue(), OrgReportTypeEnum.DAY.getValue());
                //月编制周期 + 十、周、日类编制方式均不允许禁用该期间成员
                if ((OrgReportTypeCycleEnum.MONTH.getValue().equals(orgReportCycle) && orgReportTypeList.contains(orgReportType)) ||
                        (OrgReportTypeCycleEnum.TEN.getValue().equals(orgReportCycle) || OrgReportTypeCycleEnum.WEEK.getValue().equals(orgReportCycle)) && OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                    //丨期间成员禁用校验丨期间编制类型为月+十+日，不允许禁用期间成员。期间编制类型为月+周+日，不允许禁用期间成员。期间编制类型为十+日、周+日，不允许禁用期间成员。
                    String errorInfo = ResManager.loadKDString("期间【%s】禁用失败，明细期间成员不允许禁用。", "MemberDisableValidator_2", "tmc-fpm-business");
                    // Since && binds tighter than ||, this fires for a month cycle with a ten,
                    // week or day type, or for a ten or week cycle with a day type; e.g. week
                    // cycle plus day type matches, week cycle plus week type does not.
                    addFatalErrorMessage(extendedDataEntity, String.format(errorInfo, dataEntity.getString("name")));
                }
                if (OrgReportTypeCycleEnum.MONTH.getValue().equals(orgReportCycle)) {
                    //丨期间成员禁用校验丨期间编制周期为月的，不允许禁用期间成员。
                    String errorInfo = ResManager.loadKDString("期间【%s】禁用失败，编报周期为月的期间成员不允许禁用。", "MemberDisableValidator_3", "tmc-fpm-business");
                    // The placeholder gets the name of the dimension type looked up by dimType,
                    // not the member name used by the other period messages.
                    addFatalErrorMessage(extendedDataEntity, String.format(errorInfo, DimsionEnums.getDimsionByNumber(dimType).getName()));
                }

                // The member is blocked when either report query found it; the isEmpty tests only
                // skip the lookup.
                if (!refReportPeriodMap.isEmpty() && refReportPeriodMap.containsKey(memberId) || !refReportPeriodMemberMap.isEmpty() && refReportPeriodMemberMap.containsKey(memberId)) {
                    //期间维成员禁用前校验，若期间成员已关联报告计划，不允许禁用
                    String errorInfo = ResManager.loadKDString("期间【%s】禁用失败，因期间成员已关联资金计划编制单据，无法禁用。", "MemberDisableValidator_4", "tmc-fpm-business");
                    addFatalErrorMessage(extendedDataEntity, String.format(errorInfo, dataEntity.getString("name")));

                }
            } else if (DimensionType.METRIC.getNumber().equals(dimType)) {
                //丨指标维成员禁用校验丨丨禁用失败，系统预置的度量及指标记录不允许禁用。
                if (dataEntity.getBoolean("preset")) {
                    // Preset members are rejected whatever their references.
                    String errorInfo = ResManager.loadKDString("禁用失败，系统预置的度量及指标记录不允许禁用。", "MemberDisableValidator_5", "tmc-fpm-business");
                    addFatalErrorMessage(extendedDataEntity, errorInfo);
                }
                //丨指标维成员禁用校验丨指标维度量/指标成员禁用前需判断该成员是否已被用于“报表类型指标” ，若已被用于“报表类型指标”不允许禁用。
                
                //报表类型指标校验
                if (templateRefMetricMap.containsKey(memberId)) {
                    // The metrictype code must map to a MetricMemberTypeEnum, otherwise
                    // requireNonNull throws; the three arguments are that type's name, the member
                    // name and the joined template labels.
                    String msg = String.format(
                        ResManager.loadKDString("%1$s下的%2$s已被%3$s引用，仅当该模板为禁用时，才允许禁用该维度成员。",
                            "MemberDisableValidator_0", "tmc-fpm-business",
                            new Object[0]),
                        Objects.requireNonNull(
                            MetricMemberTypeEnum.getEnumByCode(
                                dataEntity.getString("metrictype")))
                            .getName(),dataEntity.get("name"),templateRefMetricMap.get(memberId));
                    addFatalErrorMessage(extendedDataEntity, msg);
                }
                //位置指标维度校验
                if (templateRefPosMetricMap.containsKey(memberId)) {
                    // Same message as above, listing the templates that reference the member as a
                    // position.
                    String msg = String.format(
                        ResManager.loadKDString("%1$s下的%2$s已被%3$s引用，仅当该模板为禁用时，才允许禁用该维度成员。",
                            "MemberDisableValidator_0", "tmc-fpm-business",
                            new Object[0]),
                        Objects.requireNonNull(
                            MetricMemberTypeEnum.getEnumByCode(
                                dataEntity.getString("metrictype")))
                            .getName(),dataEntity.get("name"),templateRefPosMetricMap.get(memberId));
                    addFatalErrorMessage(extendedDataEntity, msg);
                }
            }
            // This sits outside the period/metric branch and runs only for organisation
            // dimensions, naming the template found for that org id.
            if (DimensionType.ORG.getNumber().equals(dimType) && orgRefMap.containsKey(memberId)) {
                DynamicObject refTemplateObj = orgRefMap.get(memberId);
                String errorInfo = ResManager.loadKDString("%1$s下的%2$s已被%3$s引用，仅当该模板为禁用时，才允许禁用该维度成员。", "MemberDisableValidator_0", "tmc-fpm-business");
                addFatalErrorMessage(extendedDataEntity, String.format(errorInfo, dimensionName, dataEntity.getString("name"), refTemplateObj.getString("name")));
            }
            // Applies to every dimension type, so period and metric members are also blocked when
            // an enabled template lists them in its dimension setting entry.
            if (!refMap.isEmpty() && refMap.containsKey(memberId)) {
                DynamicObject refTemplateObj = refMap.get(memberId);
                String errorInfo = ResManager.loadKDString("%1$s下的%2$s已被%3$s引用，仅当该模板为禁用时，才允许禁用该维度成员。", "MemberDisableValidator_0", "tmc-fpm-business");
                addFatalErrorMessage(extendedDataEntity, String.format(errorInfo, dimensionName, dataEntity.getString("name"), refTemplateObj.getString("name")));
            }
        }
    }
}
