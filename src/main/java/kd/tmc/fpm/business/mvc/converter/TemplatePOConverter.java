/*
 * Converts a report template domain model to and from its persisted DynamicObject form, in both
 * directions. convertIntoTemplatePO writes header fields, then clears and rebuilds each entry
 * collection (report types, metrics, layout, dimension settings, accounts) from the model.
 * Referenced records are batch-loaded through TmcDataServiceHelper and attached as multi-value
 * base data. convertToTemplate reads the same fields back through private builders that each
 * handle one entry collection. Both directions look up the body system's metric members by preset
 * type, and both branch on whether the entity is the backup table fpm_template_bak or the main
 * fpm_template.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MetricValType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.business.mvc.converter.utils.TypeEnumUtil;
import kd.tmc.fpm.business.mvc.repository.impl.AuxiliaryFieldsRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DetailPlanFieldsRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimMemberRepository;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;
import kd.tmc.fpm.common.property.MetricMemberProp;

/**
 * 填报模板-实体 [ReportTemplate] <=> model[DynamicObject] 的模型转换
 */
public class TemplatePOConverter {

    /**
     * Fills templatePO in place from the model. Every entry collection it writes is cleared first,
     * so the result reflects only the model and never merges with earlier rows. The body system
     * loaded at the start supplies both the "model" reference and the per-report-type roll-up
     * flags used further down.
     */
    public static void convertIntoTemplatePO(DynamicObject templatePO, ReportTemplate template) {
        DynamicObject system = FpmDataServiceHelper.getBodySystemByCache(template.getSystemId());
        // Only the backup entity has a templateid column; it records which main template this copy
        // was taken from.
        if(templatePO.getDataEntityType().getName().equals("fpm_template_bak")){
            templatePO.set("templateid", template.getCopyId());
        }
        templatePO.set("id", template.getId());
        templatePO.set("model", system);
        templatePO.set("name", template.getMultiLanguageName());
        templatePO.set("number", template.getNumber());
        templatePO.set("ismaintable", template.isMainTable());
        templatePO.set("startcell", template.getStartLocation());
        templatePO.set("maxnum", template.getMaxLineCount());
        templatePO.set("comment", template.getDescription());
        // Boolean flags such as enable, isincludesum and releasestatus are stored as the strings
        // "1" and "0", not as booleans.
        templatePO.set("enable", template.isEnable() ? "1" : "0");
        templatePO.set("templatetype", template.getTemplateType().getNumber());
        if (template.getAmountUnit() != null) {
            templatePO.set("amountunit", template.getAmountUnit().getNumber());
        }
        templatePO.set("isincludesum", template.isDetailIncludeSum() ? "1" : "0");
        templatePO.set("releasestatus", template.isRelease() ? "1" : "0");
        // Whatever status the model carries, the saved template is always written as audited.
        templatePO.set("status", BillStatusEnum.AUDIT.getValue()); // 要求为已审核状态
        templatePO.set("templateuses", TypeEnumUtil.getNumberOrDefault(template.getTemplateUse()));

        List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
        // 动态多值基础资料字段需要传入多个多值基础资料的值
        DynamicObject[] statAnalysisTemp = TmcDataServiceHelper.loadFromCache(statAnalysisTemplateList.stream()
                .map(ReportTemplate::getId).toArray(), "fpm_template").values().toArray(new DynamicObject[0]);
        // generateMultiPropValue wraps the loaded records into the row structure that a
        // multi-value base-data field expects; setting the bare records on the field would not
        // work.
        DynamicObjectCollection statAnalysisTempList = TmcDataServiceHelper.generateMultiPropValue(templatePO, templatePO.getDynamicObjectType(), "statanalysistemplate", statAnalysisTemp);

        templatePO.set("statanalysistemplate", statAnalysisTempList);
        templatePO.set("effectivedate", template.getEffectiveDate());

        // 填报组织设置
        DynamicObjectCollection reportTypeEntry = templatePO.getDynamicObjectCollection("reporttypeentry");
        // Clearing before adding new rows means rows for report types removed from the model are
        // dropped, and rows appear in the same order as getReportTypeList.
        reportTypeEntry.clear();
        List<TemplateReportType> reportTypeList = template.getReportTypeList();

        // Metric members of the body system, keyed by their preset type code. This map is reused
        // for reference positions, the fixed metric rows and the summary metrics.
        Map<String, DynamicObject> metricMap = getMetricDyMap(template.getSystemId());
        if (!CollectionUtils.isEmpty(reportTypeList)) {
            DynamicObjectCollection reportTypeDy = system.getDynamicObjectCollection("applyrereportentry");
            // Indexes the body system's report-type rows by the primary key of their report type.
            // If two rows share a key, the merge function keeps the first one.
            Map<Object, DynamicObject> reportTypeEntryMap = reportTypeDy.stream()
                    .collect(Collectors.toMap(dy -> dy.getDynamicObject("rerporttype").getPkValue(), Function.identity(), (a, b) -> a));
            for (TemplateReportType templateReportType : reportTypeList) {
                DynamicObject dynamicObject = reportTypeEntry.addNew();
                dynamicObject.set("e_reporttype", templateReportType.getReportTypeId());
                DynamicObject bodySysReportTypeEntry = reportTypeEntryMap.get(templateReportType.getReportTypeId());
                if (EmptyUtil.isNoEmpty(bodySysReportTypeEntry)) {
                    // rollcontaindetail is copied from the body system's iscontaindetail flag, not
                    // from the model. If the body system has no row for this report type, the
                    // field keeps its new-row default.
                    dynamicObject.set("rollcontaindetail", bodySysReportTypeEntry.getBoolean("iscontaindetail"));
                }
                if (!CollectionUtils.isEmpty(templateReportType.getReferencePosTypeS())) {
                    // Reference position types are saved as a comma-joined string of their
                    // numbers. For example, two types numbered X and Y are stored as "X,Y".
                    // convertToTemplate splits this string back on commas.
                    dynamicObject.set("refrencepos", String.join(",", templateReportType.getReferencePosTypeS().stream().map(item -> item.getNumber()).collect(Collectors.toList())));
                    // Preset reference members are derived from the position types only when the
                    // model gives no explicit reference ids. Because of that condition, this
                    // branch and the explicit-id branch below never both write newreferencepos for
                    // the same row.
                    if (!metricMap.isEmpty() && EmptyUtil.isEmpty(templateReportType.getReferencePosIds()))  {
                        // Each position type is mapped to its metric type code and then to the
                        // body system's member. Types without a member are filtered out, so the
                        // resulting array can be shorter than the list of types.
                        Object[] objects = templateReportType.getReferencePosTypeS().stream()
                                .map(TemplateReferencePosType::getByTemplateReferencePosType)
                                .map(TemplateMetricType::getCode)
                                .map(metricMap::get)
                                .filter(Objects::nonNull)
                                .map(DataEntityBase::getPkValue)
                                .map(Long.class::cast).toArray();
                        DynamicObject[] referencePosDyArr = TmcDataServiceHelper.loadFromCache(objects,
                                "fpm_member").values().toArray(new DynamicObject[0]);
                        DynamicObjectCollection referencePosTempList = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "newreferencepos", referencePosDyArr);

                        // 向该字段添加预设设置
                        dynamicObject.set("newreferencepos", referencePosTempList);
                    }
                }

                // 动态多值基础资料字段需要传入多个多值基础资料的值
                List<Long> referencePosIds = templateReportType.getReferencePosIds();
                // Explicit reference ids from the model are loaded as fpm_member records and
                // stored in the same newreferencepos field.
                if (EmptyUtil.isNoEmpty(referencePosIds)) {
                    DynamicObject[] referencePosDyArr = TmcDataServiceHelper.loadFromCache(referencePosIds.toArray(),
                            "fpm_member").values().toArray(new DynamicObject[0]);
                    DynamicObjectCollection referencePosTempList = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "newreferencepos", referencePosDyArr);

                    // 向该字段添加参照来源指标
                    dynamicObject.set("newreferencepos", referencePosTempList);
                }

                // 辅助字段
                List<Long> auxiliaryFieldIds = templateReportType.getAuxiliaryFieldIds();
                // Auxiliary fields are written only when ids are present. For an empty list the
                // field keeps whatever the newly added row holds by default.
                if (EmptyUtil.isNoEmpty(auxiliaryFieldIds)) {
                    DynamicObject[] auxiliaryFieldDyArr = TmcDataServiceHelper.loadFromCache(auxiliaryFieldIds.toArray(),
                            "fpm_auxiliaryfields").values().toArray(new DynamicObject[0]);
                    DynamicObjectCollection auxiliaryFieldTempList = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "auxiliaryfield", auxiliaryFieldDyArr);

                    dynamicObject.set("auxiliaryfield", auxiliaryFieldTempList);
                }

                dynamicObject.set("consultseat", TypeEnumUtil.getNumberOrDefault(templateReportType.getConsultSeatType()));
                // 跟填报组织联动的参照组织字段
                dynamicObject.set("e_refrenceorg", templateReportType.getReferenceReportTypeId());
                // periodnum is copied as-is and read back with getInt in getTemplateReportType.
                dynamicObject.set("periodnum", templateReportType.getPeriodNum());
            }
        }

        // Metric rows are rebuilt in a fixed order: the optional plan reference amount first, then
        // plan amount, then the two summary metrics when the template is used for summary.
        DynamicObjectCollection metricEntry = templatePO.getDynamicObjectCollection("metricentry");
        metricEntry.clear();

        TemplateSmartGetValSetType smartGetValSetType = template.getSmartGetValSetType();
        if (smartGetValSetType != null) { // 并非所有的填报模板都需要确定是否需要从参照版智能取值
            templatePO.set("smartgetvalset", smartGetValSetType.getNumber());

            // A row for the plan reference amount metric is added only when smart value retrieval
            // is set to the reference-value option.
            if (smartGetValSetType == TemplateSmartGetValSetType.REFERENCEVAL) {
                DynamicObject referenceMetricMember = metricMap.get(TemplateMetricType.PLANREFERENCEAMT.getCode());

                DynamicObject planReferenceAmtMetric = metricEntry.addNew();
                planReferenceAmtMetric.set("metrictype", TemplateMetricType.PLANREFERENCEAMT.getCode());
                planReferenceAmtMetric.set("newmetrictype", referenceMetricMember);
                planReferenceAmtMetric.set("returnval", "1");
                // The predicate always returns false, so "1" is used only when the member's preset
                // value is empty.
                planReferenceAmtMetric.set("preset", getStringValueOrDefault(referenceMetricMember, "preset",
                    dy -> false, "1"));
                // bizfiled takes the member's computeformulavalue_tag value. It falls back to the
                // given literal when that value is empty or when the member is a formula metric;
                // see getMetricBusinessFieldVal.
                planReferenceAmtMetric.set("bizfiled", getMetricBusinessFieldVal(referenceMetricMember, "referenceamt"));
            }
        }

        // 计划金额指标
        DynamicObject planAmtMetric = metricEntry.addNew();
        DynamicObject planAmtMetricMember = metricMap.get(TemplateMetricType.PLANAMT.getCode());
        planAmtMetric.set("metrictype", TemplateMetricType.PLANAMT.getCode());
        planAmtMetric.set("newmetrictype", planAmtMetricMember);
        planAmtMetric.set("returnval", "1");
        planAmtMetric.set("preset", getStringValueOrDefault(planAmtMetricMember, "preset",
                dy -> false, "1"));
        planAmtMetric.set("bizfiled", getMetricBusinessFieldVal(planAmtMetricMember, "planamt"));

        //汇总填报模版新增指标
        addSumPlanMetric(metricEntry, template, metricMap);

        List<Long> reportPeriods = template.getReportPeriods();
        // The reporttype multi-value field is cleared only when the model has neither report
        // periods nor report types. Otherwise explicit periods take precedence and report type ids
        // are the fallback.
        if (CollectionUtils.isEmpty(reportPeriods) && CollectionUtils.isEmpty(reportTypeList)) {
            templatePO.set("reporttype", null);
        } else {
            reportPeriods = CollectionUtils.isEmpty(reportPeriods) ? reportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList()) : reportPeriods;
            Map<Long, DynamicObject> reportIdToReportMap = TmcDataServiceHelper.loadDataAndMapById("fpm_orgreporttype", reportPeriods);

            // Records are picked in the order of reportPeriods, so the saved multi-value keeps
            // that order. An id the load did not return becomes a null element.
            DynamicObject[] memberArr = reportPeriods.stream().map(reportIdToReportMap::get).toArray(DynamicObject[]::new);
            DynamicObjectCollection memberList = TmcDataServiceHelper.generateMultiPropValue(templatePO, templatePO.getDynamicObjectType(), "reporttype", memberArr);
            // 设置内容
            templatePO.set("reporttype", memberList);
        }

        List<TemplateLayout.LayoutInfo> layoutInfoList = template.getDimLayout().getDimLayoutInfoList();
        DynamicObjectCollection layoutEntry = templatePO.getDynamicObjectCollection("layoutentry");
        layoutEntry.clear();

        // All dimension ids and expand-member ids are gathered first, so each entity type is
        // loaded in one cache call rather than once per layout row.
        List<Long> dimIdList = layoutInfoList.stream().map(TemplateLayout.LayoutInfo::getDimensionId).collect(Collectors.toList());
        List<Long> memIdList = layoutInfoList.stream().map(TemplateLayout.LayoutInfo::getExpandMembers).flatMap(Collection::stream).collect(Collectors.toList());

        Map<Object, DynamicObject> dimIdToDimMap = TmcDataServiceHelper.loadFromCache(dimIdList.toArray(), "fpm_dimension");
        Map<Object, DynamicObject> memIdToMemMap = TmcDataServiceHelper.loadFromCache(memIdList.toArray(), "fpm_member");

        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
            DynamicObject entry = layoutEntry.addNew();
            entry.set("layoutdim", dimIdToDimMap.get(layoutInfo.getDimensionId()));
            if (layoutInfo.getDimLocation() != null) {
                entry.set("dimtype", layoutInfo.getDimLocation().getNumber());
            }
            entry.set("dimlevel", layoutInfo.getLevel());
            // The stored flag means hidden, so it is the inverse of the model's visible flag.
            entry.set("dimhide", !layoutInfo.isVisible());
            entry.set("isexpandmem", layoutInfo.isExpand());
            entry.set("iscontaintotal", layoutInfo.isIncludeSum() ? "1" : "0");
            List<Long> members = layoutInfo.getExpandMembers();
            if (!CollectionUtils.isEmpty(members)) {
                DynamicObject[] memberArr = members.stream().map(memIdToMemMap::get).toArray(DynamicObject[]::new);
                DynamicObjectCollection memberList = TmcDataServiceHelper.generateMultiPropValue(entry, entry.getDynamicObjectType(), "expandmember", memberArr);
                // 设置内容
                entry.set("expandmember", memberList);
            } else {
                // An empty expand-member list clears the field explicitly, so stale members left
                // on a reused row cannot survive.
                entry.set("expandmember", null);
            }
            entry.set("memberscope", TypeEnumUtil.getNumberOrDefault(layoutInfo.getScopeType()));
            // 设置行列筛选维度属性，取值是否筛选属性
            entry.set("filterdim", layoutInfo.isFilterDim());
        }

        List<TemplateDim> allDimList = template.getAllTemplateDim();
        DynamicObjectCollection dimEntry = templatePO.getDynamicObjectCollection("dimsettingentry");
        dimEntry.clear();

        // 非明细维度的范围成员
        Set<Long> memIdSet = allDimList.stream().filter(o -> !o.isDetailDim())
                .map(TemplateDim::getMemberScope).filter(o -> !CollectionUtils.isEmpty(o))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        //FPMFilter查询器支持场景
        allDimList.stream().filter(e-> null!=e.getDefaultFilter()).forEach(e-> memIdSet.addAll(e.getDefaultFilter()));
        if (template.getCurrencyMemberIdList() != null) {
            memIdSet.addAll(template.getCurrencyMemberIdList());
        }

        Map<Long, DynamicObject> memScopeIdToMemMap = TmcDataServiceHelper.loadDataAndMapById("fpm_member", memIdSet);

        for (TemplateDim templateDim : allDimList) {
            DynamicObject entry = dimEntry.addNew();
            entry.set("dim", templateDim.getDimensionId());
            entry.set("containsubtotal", templateDim.isIncludeSum());
            entry.set("ishide", !templateDim.isVisible());
            entry.set("level", templateDim.getLevel());
            entry.set("sequence", templateDim.getSequence());
            entry.set("isopen", templateDim.isExpand());
            entry.set("isdfsortitem", templateDim.isDefaultSortItem());
            entry.set("type", templateDim.getLocation().getNumber());

            entry.set("isdetaildim", templateDim.isDetailDim());
            // Detail dimensions point at detail-plan fields and ordinary ones at dimensions. The
            // same dimension id is stored in both dim and dimbd.
            entry.set("dimbdtype", templateDim.isDetailDim() ? TemplateDimBDTypeEnum.DETAILPLAN.getValue() : TemplateDimBDTypeEnum.DIM.getValue());
            entry.set("dimbd", templateDim.getDimensionId());

            entry.set("dimmemberscope", TypeEnumUtil.getNumberOrDefault(templateDim.getScopeType()));
            entry.set("dimfilterdim", templateDim.isFilterDim());
            entry.set("defaultdisplaymember", templateDim.getDefaultDisplayMember());

            entry.set("totalrow", templateDim.isTotalRow());
            entry.set("subjectflowtotal", templateDim.isSubjectFlowTotal());

            List<Long> memScope = templateDim.getMemberScope();
            if (!CollectionUtils.isEmpty(memScope)) {
                // Scope ids with no loaded member are dropped. If none remain, plantemplatemember
                // is left unset instead of being cleared.
                DynamicObject[] memArr = memScope.stream().map(memScopeIdToMemMap::get).filter(Objects::nonNull).toArray(DynamicObject[]::new);
                if (memArr.length > 0) {
                    DynamicObjectCollection memList = TmcDataServiceHelper.generateMultiPropValue(entry, entry.getDynamicObjectType(), "plantemplatemember", memArr);
                    //设置科目维度的成员到科目成员范围字段
                    if (templateDim.getDimType() == DimensionType.SUBJECTS) {
                        // The scope of a subjects-type dimension is also copied to the header
                        // field subjectmember. If several dimensions had that type, the one
                        // processed last would win.
                        DynamicObjectCollection subjectMemberList = TmcDataServiceHelper.generateMultiPropValue(templatePO, templatePO.getDynamicObjectType(), "subjectmember", memArr);
                        templatePO.set("subjectmember", subjectMemberList);
                    }
                    entry.set("plantemplatemember", memList);
                }
            } else {
                entry.set("plantemplatemember", null);
            }

            //FPMFilter查询器支持场景
            List<Long> defaultFilter = templateDim.getDefaultFilter();
            if (!CollectionUtils.isEmpty(defaultFilter)){
                // Unlike the scope above, filter ids with no loaded member are not filtered out,
                // so they are passed on as null elements.
                DynamicObject[] filterArr = defaultFilter.stream().map(memScopeIdToMemMap::get).toArray(DynamicObject[]::new);
                DynamicObjectCollection filterList = TmcDataServiceHelper.generateMultiPropValue(entry, entry.getDynamicObjectType(), "defaultfilter", filterArr);
                entry.set("defaultfilter",filterList);
            }else {
                entry.set("defaultfilter", null);
            }
            // For detail templates the subtotal flag is taken from the first layout row with the
            // same dimension id, overriding the value set earlier from the dimension. Without a
            // matching layout row, the dimension's own setting stays.
            if (TemplateType.DETAIL == template.getTemplateType()) {
                // 详细模板中的维度层级中的合计设置应该从维度属性中读取
                Optional<TemplateLayout.LayoutInfo> first = layoutInfoList.stream().filter(item -> item.getDimensionId().equals(templateDim.getDimensionId())).findFirst();
                // 详细模板如果不设置对应维度，则这里取不到，保留维度上的合计设置
                if (first.isPresent()) {
                    entry.set("containsubtotal", first.get().isIncludeSum());
                }
            }
        }


        templatePO.set("isshowcombine", template.isShowcombine() ? "1" : "0");
        templatePO.set("isdistinguish", template.isDistinguish() ? "1" : "0");
        templatePO.set("isshownote", template.isRemarkVisible() ? "1" : "0");
        templatePO.set("notename", template.getRemarkName());
        List<Long> remarkFieldList = template.getRemarkFieldList();
        // Remark fields are read with load against the entity metadata, not through the cache
        // helper used elsewhere.
        DynamicObject[] remarkFieldDys = TmcDataServiceHelper.load(remarkFieldList.toArray(),
                EntityMetadataCache.getDataEntityType("fpm_auxiliaryfields"));
        DynamicObjectCollection remarkFieldDc = TmcDataServiceHelper.generateMultiPropValue(templatePO,
                templatePO.getDynamicObjectType(), "remarkfield", remarkFieldDys);
        templatePO.set("remarkfield", remarkFieldDc);

        // 科目设置
        List<TemplateAccountSetting> accountSettingList = template.getAccountSettings();
        DynamicObjectCollection accountEntry = templatePO.getDynamicObjectCollection("subjecttentry");
        accountEntry.clear();

        List<Long> accountIdList = accountSettingList.stream().map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
        // Child template ids are collected into a set, so subtemplatecount counts distinct child
        // templates. For example, three accounts pointing at templates 10, 10 and 11 give a count
        // of 2.
        Set<Long> templateIdList = accountSettingList.stream().filter(e -> e.getChildTemplateId() != null).map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toSet());
        Map<Long, DynamicObject> acctIdToAcctMap = TmcDataServiceHelper.loadDataAndMapById("fpm_member", accountIdList);
        Map<Long, DynamicObject> templateIdToTemplateMap = null;
        // Child templates are loaded from the same entity as templatePO, so a backup template
        // refers to backup child templates.
        if(templatePO.getDataEntityType().getName().equals("fpm_template_bak")){
            templateIdToTemplateMap = TmcDataServiceHelper.loadDataAndMapById("fpm_template_bak", templateIdList);
        }else {
            templateIdToTemplateMap = TmcDataServiceHelper.loadDataAndMapById("fpm_template", templateIdList);
        }

        templatePO.set("subtemplatecount", templateIdList.size());
        for (TemplateAccountSetting accountSetting : accountSettingList) {
            DynamicObject entry = accountEntry.addNew();
            entry.set("formula", accountSetting.getFormula());
            entry.set("reportways", accountSetting.getInputType().getNumber());
            entry.set("isleaf", accountSetting.isLeaf());
            entry.set("hideinreport", accountSetting.isHideInReport());
            Long accountMemId = accountSetting.getAccountMemId();
            entry.set("subject", acctIdToAcctMap.get(accountMemId));

            Long childTemplateId = accountSetting.getChildTemplateId();
            if (childTemplateId != null) {
                entry.set("subtemplate", templateIdToTemplateMap.get(childTemplateId));
            } else {
                entry.set("subtemplate", null);
            }
        }

        List<Long> userIdList = template.getUserIdList();
        if (!CollectionUtils.isEmpty(userIdList)) {
            DynamicObject[] orgArr = TmcDataServiceHelper.loadFromCache(userIdList.toArray(), "fpm_member").values().toArray(new DynamicObject[0]);
            // This overload takes only the property name, not the dynamic object type passed in
            // the other calls.
            DynamicObjectCollection orgList = TmcDataServiceHelper.generateMultiPropValue(templatePO, "user", orgArr);

            // 设置内容
            templatePO.set("user", orgList);
        } else {
            // 设置内容
            templatePO.set("user", null);
        }
        //币种成员
        List<Long> currencyMemberIdList = template.getCurrencyMemberIdList();
        if (currencyMemberIdList != null && currencyMemberIdList.size() > 0) {
            // Currency ids resolve through memScopeIdToMemMap, which works because they were added
            // to memIdSet before that load.
            DynamicObject[] memArr = currencyMemberIdList.stream().map(memScopeIdToMemMap::get).toArray(DynamicObject[]::new);
            DynamicObjectCollection memList = TmcDataServiceHelper.generateMultiPropValue(templatePO, templatePO.getDynamicObjectType(), "currencymember", memArr);
            templatePO.set("currencymember", memList);
        } else {
            templatePO.set("currencymember", null);
        }

        // 公有初始化
        if (Long.valueOf(0).equals(templatePO.getPkValue())) {
            templatePO.set("createtime", new Date());
            templatePO.set("creator", template.getCreatorId());
        }
    }

    /**
     * Appends the report plan amount and original plan amount metric rows, but only for
     * summary-use templates. For any other use it returns without touching metricEntry.
     */
    private static void addSumPlanMetric(DynamicObjectCollection metricEntry, ReportTemplate template, Map<String, DynamicObject> metricMap) {
        TemplateUseType templateUse = template.getTemplateUse();
        if (templateUse != TemplateUseType.SUMMARY) {
            return;
        }
        DynamicObject sumPlanMetric = metricEntry.addNew();
        DynamicObject reportPlanAmtMetricMember = metricMap.get(TemplateMetricType.REPORTPLANAMT.getCode());
        sumPlanMetric.set("metrictype", TemplateMetricType.REPORTPLANAMT.getCode());
        sumPlanMetric.set("newmetrictype", reportPlanAmtMetricMember);
        sumPlanMetric.set("returnval", "1");
        sumPlanMetric.set("preset", getStringValueOrDefault(reportPlanAmtMetricMember, "preset",
                dy -> false, "1"));
        sumPlanMetric.set("bizfiled", getMetricBusinessFieldVal(reportPlanAmtMetricMember, "reportplanamt"));

        DynamicObject evalMetric = metricEntry.addNew();
        DynamicObject originalAmtMetricMember = metricMap.get(TemplateMetricType.ORIGINALPLANAMT.getCode());
        evalMetric.set("metrictype", TemplateMetricType.ORIGINALPLANAMT.getCode());
        evalMetric.set("newmetrictype", originalAmtMetricMember);
        evalMetric.set("returnval", "1");
        evalMetric.set("preset", getStringValueOrDefault(originalAmtMetricMember, "preset",
                dy -> false, "1"));
        evalMetric.set("bizfiled", getMetricBusinessFieldVal(originalAmtMetricMember, "orginalplanamt"));
    }

    /**
     * Builds the domain model from a stored template row. templateuses is read before
     * setTemplateDim runs, because getTemplateDim checks for analysis use when deciding whether to
     * load default filters. The "model" reference must be present, since its id is read without a
     * null check.
     */
    public static ReportTemplate convertToTemplate(DynamicObject template) {
        ReportTemplate reportTemplate = new ReportTemplate();
        reportTemplate.setId(template.getLong("id"));
        if(template.getDataEntityType().getName().equals("fpm_template_bak")){
            reportTemplate.setCopyId(template.getLong("templateid"));
        }
        reportTemplate.setSystemId(template.getDynamicObject("model").getLong("id"));
        reportTemplate.setName(template.getString("name"));
        // 一个简单的类型转换
        reportTemplate.setMultiLanguageName(template.get("name"));

        reportTemplate.setNumber(template.getString("number"));
        reportTemplate.setMainTable(template.getBoolean("ismaintable"));
        reportTemplate.setStartLocation(template.getString("startcell"));
        reportTemplate.setMaxLineCount(template.getInt("maxnum"));
        reportTemplate.setDescription(template.getString("comment"));
        reportTemplate.setEnable(template.getBoolean("enable"));
        reportTemplate.setDetailIncludeSum(template.getBoolean("isincludesum"));
        reportTemplate.setTotalSumVisible(template.getBoolean("isshowcombine"));
        reportTemplate.setTotalSumDictMem(template.getBoolean("isdistinguish"));
        reportTemplate.setEffectiveDate(template.getDate("effectivedate"));
        reportTemplate.setTemplateUse(ITypeEnum.getByNumber(template.getString("templateuses"), TemplateUseType.class));

        // Each statistical analysis template is converted by calling this method again, so a chain
        // of such templates is loaded in full.
        reportTemplate.setStatAnalysisTemplateList(getStatAnalysisTemplateList(template));
        if (template.getDynamicObject("creator") != null) {
            reportTemplate.setCreatorId(Long.parseLong(template.getDynamicObject("creator").getPkValue().toString()));
        }
        reportTemplate.setRelease(template.getBoolean("releasestatus"));

        // Three lookups are prepared: preset metric members by preset type, custom metric members
        // by primary key, and preset members re-keyed by id. The last one is needed because entry
        // rows refer to metrics by id.
        Map<String, DynamicObject> metricDyMap = getMetricDyMap(reportTemplate.getSystemId());
        Map<Object, DynamicObject> customMetricDyMap = getCustomMetricDyMap(reportTemplate.getSystemId());
        Map<Object, DynamicObject> metricMemberDyMap = metricDyMap.values().stream()
                .collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));

        DynamicObjectCollection reportTypeColl = template.getDynamicObjectCollection("reporttypeentry");
        List<TemplateReportType> reportTypeList = new ArrayList<>(reportTypeColl.size());
        // 构建 [填报组织实体 List]
        for (DynamicObject reportType : reportTypeColl) {
            // Report types are built before getPeriodIdList, which uses their ids as the periods
            // when the list is non-empty.
            reportTypeList.add(getTemplateReportType(metricDyMap, customMetricDyMap, metricMemberDyMap, reportType));
        }
        reportTemplate.setReportTypeList(reportTypeList);

        // 构建[指标配置 List]、[构建指标合集的完整维度 TemplateDim]
        setMetricTplDim(template, reportTemplate, metricDyMap, customMetricDyMap, metricMemberDyMap);

        // 构建[参照来源指标]
        String smartGetSetStr = template.getString("smartgetvalset");
        if (EmptyUtil.isNotEmpty(smartGetSetStr)) {
            reportTemplate.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(smartGetSetStr));
        }

        reportTemplate.setShowcombine(template.getBoolean("isshowcombine"));
        reportTemplate.setDistinguish(template.getBoolean("isdistinguish"));
        reportTemplate.setRemarkVisible(template.getBoolean("isshownote"));
        reportTemplate.setRemarkName(template.getString("notename"));

        DynamicObjectCollection remarkFieldDc = template.getDynamicObjectCollection("remarkfield");
        if (EmptyUtil.isNoEmpty(remarkFieldDc)) {
            // Only rows whose base-data object resolves are kept. Their primary keys are cast to
            // Long, and the matching auxiliary field entities are loaded from those ids.
            reportTemplate.setRemarkFieldList(remarkFieldDc.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList()));
            reportTemplate.setRemarkEntityList(AuxiliaryFieldsRepository.getAuxiliaryField(reportTemplate.getRemarkFieldList()));
        }

        // 模板类型
        TemplateType templateType = TemplateType.getByNumber(template.getString("templatetype"));
        reportTemplate.setTemplateType(templateType);
        // 填报周期设置
        reportTemplate.setReportPeriods(getPeriodIdList(template, reportTemplate, reportTypeList));
        // 金额单位
        reportTemplate.setAmountUnit(AmountUnit.getByNumber(template.getString("amountunit")));
        // 模板布局设置
        reportTemplate.setDimLayout(getTemplateLayout(template, templateType));
        // 模板维度设置
        setTemplateDim(template, reportTemplate, templateType);
        // 科目设置
        reportTemplate.setAccountSettings(getTemplateAccountSettings(template));

        //模板授权用户
        List<Long> userIdList = template.getDynamicObjectCollection("user").stream().map(o -> o.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                .map(o -> o.getLong("id")).collect(Collectors.toList());
        reportTemplate.setUserIdList(userIdList);

        //币种成员
        List<Long> currMemberIdList = template.getDynamicObjectCollection("currencymember").stream().map(o -> o.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                .map(o -> o.getLong("id")).collect(Collectors.toList());
        reportTemplate.setCurrencyMemberIdList(currMemberIdList);
        return reportTemplate;
    }

    /**
     * Returns the report type ids when report types exist. Otherwise it reads the ids from the
     * reporttype multi-value field, and in that branch it also stores them on the model directly.
     */
    private static List<Long> getPeriodIdList(DynamicObject template, ReportTemplate reportTemplate,
                                              List<TemplateReportType> reportTypeList) {
        List<Long> periodIdList;
        if (CollectionUtils.isEmpty(reportTypeList)) {
            DynamicObjectCollection periodList = template.getDynamicObjectCollection("reporttype");
            // Unlike the user and currency lists, this stream does not skip rows whose fbasedataid
            // is null.
            periodIdList = periodList.stream().map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id")).collect(Collectors.toList());
            reportTemplate.setReportPeriods(periodIdList);
        } else {
            periodIdList = reportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
        }
        return periodIdList;
    }

    /**
     * Builds one report-type model from its entry row. newreferencepos, when filled, replaces the
     * reference ids and members derived from the comma string.
     */
    private static TemplateReportType getTemplateReportType(Map<String, DynamicObject> metricDyMap, Map<Object, DynamicObject> customMetricDyMap,
                                                            Map<Object, DynamicObject> metricMemberDyMap, DynamicObject reportType) {
        IMemberConverter metricMemberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.METRIC);
        TemplateReportType templateReportType = new TemplateReportType();
        templateReportType.setReportTypeId(reportType.getLong("e_reporttype.id"));
        templateReportType.setRollContainsDetail(reportType.getBoolean("rollcontaindetail"));
        templateReportType.setReferenceReportTypeId(reportType.getLong("e_refrenceorg.id"));

        // The stored comma string is split and empty pieces are skipped. For example, "X,,Y"
        // yields two position types.
        if (EmptyUtil.isNotEmpty(reportType.getString("refrencepos"))) {
            String[] referencePosArr = reportType.getString("refrencepos").split(",");
            List<TemplateReferencePosType> referencePosTypeArr = new ArrayList<>(referencePosArr.length);
            for (String referencePos : referencePosArr) {
                if (EmptyUtil.isNotEmpty(referencePos)) {
                    referencePosTypeArr.add(TemplateReferencePosType.getByNumber(referencePos));
                }
            }
            templateReportType.setReferencePosTypeS(referencePosTypeArr);
            if (!metricDyMap.isEmpty()) {
                // A set removes repeated position types, so each metric member appears once. Set
                // iteration order is not defined, so the order of the resulting ids is not defined
                // either.
                Set<String> numberSet = referencePosTypeArr.stream()
                        .map(TemplateReferencePosType::getNumber)
                        .collect(Collectors.toSet());
                // Position types are mapped to metric type numbers and then to members in
                // metricDyMap. Each member is converted to a MetricMember through the metric
                // member converter.
                List<MetricMember> metricMemberList = numberSet.stream()
                        .map(TemplateReferencePosType::getByNumber)
                        .map(TemplateReferencePosType::getByTemplateReferencePosType)
                        .map(TemplateMetricType::getNumber)
                        .map(metricDyMap::get)
                        .map(metricMemberConverter::convertToMember)
                        .map(member -> (MetricMember)member)
                        .collect(Collectors.toList());

                templateReportType.setReferencePosIds(metricMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
                templateReportType.setReferencePosList(metricMemberList);
            }
        }

        DynamicObjectCollection referencePosDc = reportType.getDynamicObjectCollection("newreferencepos");
        if (EmptyUtil.isNoEmpty(referencePosDc)) {
            // Reads the ids stored in newreferencepos. When present, they replace any ids derived
            // from the comma string above.
            List<Long> posdcList = referencePosDc.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList());
            // 参照来源指标ID
            templateReportType.setReferencePosIds(posdcList);

            // Members are built in two groups: custom metric members first, then preset ones.
            // posList therefore follows that grouping, not the stored id order.
            List<MetricMember> posList = new ArrayList<>();
            if (customMetricDyMap != null) {
                List<DynamicObject> customRefList = templateReportType.getReferencePosIds().stream().map(customMetricDyMap::get).filter(Objects::nonNull).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(customRefList)) {
                    List<MetricMember> customList = customRefList.stream().map(metricMemberConverter::convertToMember).map(member -> (MetricMember) member).collect(Collectors.toList());
                    posList.addAll(customList);
                }
            }
            List<DynamicObject> refList = templateReportType.getReferencePosIds().stream().map(metricMemberDyMap::get).filter(Objects::nonNull).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(refList)) {
                List<MetricMember> preSetList = refList.stream().map(metricMemberConverter::convertToMember).map(member -> (MetricMember) member).collect(Collectors.toList());
                posList.addAll(preSetList);
            }
            templateReportType.setReferencePosList(posList);
        }
        DynamicObjectCollection auxiliaryFieldDc = reportType.getDynamicObjectCollection("auxiliaryfield");
        if (EmptyUtil.isNoEmpty(auxiliaryFieldDc)) {
            templateReportType.setAuxiliaryFieldIds(auxiliaryFieldDc.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList()));
            templateReportType.setAuxiliaryFieldList(AuxiliaryFieldsRepository.getAuxiliaryField(templateReportType.getAuxiliaryFieldIds()));
        }

        // The consult seat type is resolved from its stored number through ITypeEnum.getByNumber.
        templateReportType.setConsultSeatType(ITypeEnum.getByNumber(
                reportType.getString("consultseat"),
                TemplateConsultSeatType.class));
        templateReportType.setPeriodNum(reportType.getInt("periodnum"));

        return templateReportType;
    }

    /**
     * Rebuilds the layout rows in stored order. Rows without a layout dimension are skipped, so
     * the model can have fewer rows than the entry.
     */
    private static TemplateLayout getTemplateLayout(DynamicObject template, TemplateType templateType) {
        DynamicObjectCollection layoutEntry = template.getDynamicObjectCollection("layoutentry");
        TemplateLayout layout = new TemplateLayout(templateType, new ArrayList<>());
        for (DynamicObject entry : layoutEntry) {
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            DynamicObject layoutDim = entry.getDynamicObject("layoutdim");
            if (Objects.isNull(layoutDim)) {
                continue;
            }
            long dimId = layoutDim.getLong("id");
            layoutInfo.setDimensionId(dimId);
            DimLocation location = DimLocation.getByNumber(entry.getString("dimtype"));
            layoutInfo.setDimLocation(location);
            layoutInfo.setLevel(entry.getInt("dimlevel"));
            // Reverses the hidden flag written by convertIntoTemplatePO to recover visibility.
            layoutInfo.setVisible(!entry.getBoolean("dimhide"));
            layoutInfo.setExpand(entry.getBoolean("isexpandmem"));
            layoutInfo.setIncludeSum(entry.getBoolean("iscontaintotal"));

            DynamicObjectCollection memberList = entry.getDynamicObjectCollection("expandmember");
            List<Long> expandMemIdList = memberList.stream().map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id")).collect(Collectors.toList());
            layoutInfo.setExpandMembers(expandMemIdList);
            layoutInfo.setScopeType(ITypeEnum.getByNumber(
                    entry.getString("memberscope"),
                    TemplateDimMemScopeType.class));
            // 设置行列维度是否筛选属性
          layoutInfo.setFilterDim(entry.getBoolean("filterdim"));
            layout.getDimLayoutInfoList().add(layoutInfo);
        }
        return layout;
    }

    /**
     * 构建填报模板的指标配置与[指标维度]
     *
     * @param template          模板
     * @param reportTemplate    填报模板实体
     * @param metricDyMap       按预设类型索引的指标成员
     * @param customMetricDyMap 自定义指标基础资料对象
     * @param metricMemberDyMap 按ID索引的预设指标成员
     */
    private static void setMetricTplDim(DynamicObject template, ReportTemplate reportTemplate,
                                        Map<String, DynamicObject> metricDyMap, Map<Object, DynamicObject> customMetricDyMap, Map<Object, DynamicObject> metricMemberDyMap) {
        // Builds the metric list and a synthetic metric dimension. Rows are sorted by their metric
        // member's number, and memberScope collects metric ids in that same order.
        DynamicObjectCollection metricColl = template.getDynamicObjectCollection("metricentry");
        if (!CollectionUtils.isEmpty(metricColl)) {
            // 获取按照编码排序的模型指标成员
            List<DynamicObject> sortMetricList = metricColl.stream()
                    .sorted(Comparator.comparing(o -> o.getDynamicObject("newmetrictype").getString("number")))
                    .collect(Collectors.toList());

            // O <=> M 转换器
            IMemberConverter metricMemberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.METRIC);

            // 指标配置的预设指标有序 List
            List<TemplateMetric> templateMetricS = new ArrayList<>(metricColl.size());
            List<Long> memberScope = new ArrayList<>();
            for (DynamicObject metricObj : sortMetricList) {
                TemplateMetric templateMetric = new TemplateMetric();
                templateMetric.setId(metricObj.getLong("id"));
                String metricTypeStr = metricObj.getString("metrictype");
                if (EmptyUtil.isNotEmpty(metricTypeStr)) {
                    // metrictype must hold the exact name of a TemplateMetricType constant, since
                    // valueOf throws on any other string.
                    templateMetric.setMetricType(TemplateMetricType.valueOf(metricTypeStr));
                }
                DynamicObject metricDy = metricObj.getDynamicObject("newmetrictype");
                // A row without a metric member gets id 0, which matches neither lookup map, so it
                // keeps only the metric type from its metrictype column.
                Long metricId = EmptyUtil.isEmpty(metricDy) ? Long.valueOf(0) : (Long) metricDy.getPkValue();

                // 预设指标成员
                if (EmptyUtil.isNoEmpty(metricDy) && metricMemberDyMap.containsKey(metricId)) {
                    templateMetric.setMetricType(
                            ITypeEnum.getByNumber(metricDy.getString("metricpresettype"), TemplateMetricType.class));
                    templateMetric.setMetricId(metricId);
                    templateMetric.setMetricMember((MetricMember) metricMemberConverter.convertToMember(metricMemberDyMap.get(metricId)));
                    memberScope.add(metricId);
                }

                // 自定义指标成员
                if (EmptyUtil.isNoEmpty(metricDy) && customMetricDyMap != null && customMetricDyMap.containsKey(metricId)) {
                    templateMetric.setMetricType(
                            ITypeEnum.getByNumber(metricDy.getString("metricpresettype"), TemplateMetricType.class));
                    templateMetric.setMetricId(metricId);
                    templateMetric.setMetricMember((MetricMember) metricMemberConverter.convertToMember(customMetricDyMap.get(metricId)));
                    memberScope.add(metricId);
                }

                templateMetric.setBizFiled(metricObj.getString("bizfiled"));
                templateMetric.setPreSet(metricObj.getBoolean("preset"));
                templateMetric.setReturnVal(metricObj.getBoolean("returnval"));
                templateMetricS.add(templateMetric);
            }

            // 填报模板实体塞入指标
            reportTemplate.setMetrics(templateMetricS);

            if (!metricDyMap.isEmpty()) {
                // The dimension id and name are taken from whichever member the map's iterator
                // returns first.
                reportTemplate.setMetricTplDim(warpMetricDim(memberScope, metricDyMap.values().iterator().next()));
            }
        }
    }

    /**
     * Works in two passes. The first builds the flat settings list and a map from each parent
     * account id to the ids of its child accounts. The second attaches to each setting the
     * settings of its children that are also in the entry. Children whose parent is absent stay
     * only in the flat list.
     */
    private static List<TemplateAccountSetting> getTemplateAccountSettings(DynamicObject template) {
        List<TemplateAccountSetting> accountSettingList = new ArrayList<>();
        DynamicObjectCollection accountEntry = template.getDynamicObjectCollection("subjecttentry");

        /*遍历科目分录，存下科目成员的父子关系*/
        Map<Long, Set<Long>> parentChildNodeMappings = new HashMap<>(16);

        for (DynamicObject entry : accountEntry) {
            TemplateAccountSetting accSetting = new TemplateAccountSetting();
            accSetting.setId(entry.getLong("id"));
            // Every account row must reference a subject, since its id is read without a null
            // check.
            Long acctId = entry.getDynamicObject("subject").getLong("id");
            accSetting.setAccountMemId(acctId);
            // 设置模板公式
            accSetting.setFormula(entry.getString("formula"));

            DynamicObject parentAcct = entry.getDynamicObject("subject").getDynamicObject("parent");
            // 下层节点（子）按父级ID归集
            if (null != parentAcct) {
                Long parentAcctId = parentAcct.getLong("id");
                boolean isContain = parentChildNodeMappings.containsKey(parentAcctId);
                if (isContain) {
                    Set<Long> sonIds = parentChildNodeMappings.get(parentAcctId);
                    sonIds.add(acctId);
                } else {
                    Set<Long> sonIds = new HashSet<>(16);
                    sonIds.add(acctId);
                    parentChildNodeMappings.put(parentAcctId, sonIds);
                }
            }

            DynamicObject childTemplate = entry.getDynamicObject("subtemplate");
            if (childTemplate != null) {
                accSetting.setChildTemplateId(childTemplate.getLong("id"));
            }
            // 填报方式
            ReportInputType inputType = ReportInputType.getByNumber(entry.getString("reportways"));
            accSetting.setInputType(inputType);
            accSetting.setLeaf(entry.getBoolean("isleaf"));
            accSetting.setHideInReport(entry.getBoolean("hideinreport"));
            accountSettingList.add(accSetting);
        }
        // 补充科目子成员
        for (TemplateAccountSetting acctSetting : accountSettingList) {
            Long accountMemId = acctSetting.getAccountMemId();
            // 根据当前科目的id获取下级列表
            Set<Long> sonIds = parentChildNodeMappings.get(accountMemId);
            if (sonIds != null && sonIds.size() > 0) { // 如果下级列表不是空，那说明当前科目有下级节点，特需对科目列表的子节点添加
                // 根据当前科目下级列表，筛选出子节点
                List<TemplateAccountSetting> childAcctSettings = accountSettingList.stream().filter(Objects::nonNull)
                        .filter(o1 -> sonIds.contains(o1.getAccountMemId())).collect(Collectors.toList());
                // 设置子成员
                acctSetting.setChildren(childAcctSettings);
            }
        }
        return accountSettingList;
    }

    /**
     * Loads dimension records and detail-plan field records separately, keyed by id, so
     * getTemplateDim can resolve each row from the matching map. The rows are then ordered and
     * placed into the model by their location.
     */
    private static void setTemplateDim(DynamicObject template, ReportTemplate reportTemplate, TemplateType templateType) {
        DynamicObjectCollection dimEntry = template.getDynamicObjectCollection("dimsettingentry");
        // 非明细维度
        List<Long> dimIdList = dimEntry.stream().filter(o -> !o.getBoolean("isdetaildim"))
                .map(o -> o.getLong("dim")).collect(Collectors.toList());
        Map<Object, DynamicObject> dimensionMap = FpmDataServiceHelper.loadFromCache(
                "fpm_dimension", "id,name,basedata", new QFilter("id", "in", dimIdList).toArray());

        // 明细维度
        dimIdList = dimEntry.stream().filter(o -> o.getBoolean("isdetaildim"))
                .map(o -> o.getLong("dim")).collect(Collectors.toList());

        new DetailPlanFieldsRepository();
        Map<Object, DynamicObject> detailDimMap = DetailPlanFieldsRepository.loadFromCache("id,name,detaildimtype,datatype,basedatatype.number",
                new QFilter("id", "in", dimIdList).toArray());

        List<DynamicObject> dimEntryList = new ArrayList<>(dimEntry);
        // 若为固定填报模板，则按层级排序；否则按sequence排序
        if (templateType == TemplateType.FIXED) {
            // List.sort is stable, so rows with the same level or sequence keep their stored
            // order.
            dimEntryList.sort(Comparator.comparingInt(o -> o.getInt("level")));
        } else {
            dimEntryList.sort(Comparator.comparingInt(o -> o.getInt("sequence")));
        }

        for (DynamicObject entry : dimEntryList) {
            DimLocation dimLocation = DimLocation.getByNumber(entry.getString("type"));
            TemplateDim dim = getTemplateDim(reportTemplate, dimensionMap, detailDimMap, entry, dimLocation);
            // setTemplateDim receives the location, so rows are routed into the model by their
            // stored type.
            reportTemplate.setTemplateDim(dim, dimLocation);
        }
    }

    /**
     * Maps one dimension-setting row to a TemplateDim. The name and type come from the detail-plan
     * field record for detail dimensions and from the dimension record otherwise. The matching map
     * must hold the row's id, because the name is read without a null check.
     */
    private static TemplateDim getTemplateDim(ReportTemplate reportTemplate, Map<Object, DynamicObject> dimensionMap, Map<Object, DynamicObject> detailDimMap, DynamicObject entry, DimLocation dimLocation) {
        TemplateDim dim = new TemplateDim();
        dim.setId(entry.getLong("id"));
        dim.setDimensionId(entry.getLong("dim"));
        dim.setLocation(dimLocation);
        // 是否明细计划维度
        dim.setDetailDim(entry.getBoolean("isdetaildim"));

        Long dimensionId = dim.getDimensionId();
        DynamicObject dimensionObj = dimensionMap.get(dimensionId);
        DynamicObject detailDimObj = detailDimMap.get(dimensionId);
        String dimName = dim.isDetailDim() ? detailDimObj.getString("name") : dimensionObj.getString("name");
        dim.setDimensionName(dimName);
        dim.setIncludeSum(entry.getBoolean("containsubtotal"));
        dim.setVisible(!entry.getBoolean("ishide"));
        dim.setLevel(entry.getInt("level"));
        dim.setSequence(entry.getInt("sequence"));
        dim.setExpand(entry.getBoolean("isopen"));
        dim.setDefaultSortItem(entry.getBoolean("isdfsortitem"));

        if (dim.isDetailDim()) {
            dim.setDimType(DimensionType.DETAILDIM);
            dim.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimObj.getString("detaildimtype")));
            dim.setDetailDataType(ITypeEnum.getByNumber(detailDimObj.getString("datatype"), DetailDataType.class));
            dim.setBaseDataType(detailDimObj.getString("basedatatype.number"));
        } else {
            dim.setDimType(DimensionType.getDimsionByNumber(dimensionObj.getString("basedata")));
        }

        DynamicObjectCollection memberList = entry.getDynamicObjectCollection("plantemplatemember");
        List<Long> memberIdList = memberList.stream().map(o1 -> o1.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(o1 -> o1.getLong("id")).collect(Collectors.toList());

        // Default filters are read only for analysis-use templates. For other uses, any stored
        // filters are ignored.
        if (reportTemplate.getTemplateUse() == TemplateUseType.ANALYSIS) {
            DynamicObjectCollection filterList = entry.getDynamicObjectCollection("defaultfilter");
            List<Long> filterIdList = filterList.stream().map(o1 -> o1.getDynamicObject("fbasedataid"))
                    .map(o1 -> o1.getLong("id")).collect(Collectors.toList());
            dim.setDefaultFilter(filterIdList);
        }
        dim.setScopeType(ITypeEnum.getByNumber(entry.getString("dimmemberscope"), TemplateDimMemScopeType.class));
        dim.setFilterDim(entry.getBoolean("dimfilterdim"));
        dim.setTotalRow(entry.getBoolean("totalrow"));
        dim.setSubjectFlowTotal(entry.getBoolean("subjectflowtotal"));
        DynamicObject defaultDisplayMemberDO = (DynamicObject) entry.get("defaultdisplaymember");
        if (defaultDisplayMemberDO != null) {
            // The default display member is moved to the front of the scope. For example, scope
            // [5, 7, 9] with default 9 becomes [9, 5, 7]. If the default is not in the scope, the
            // scope is unchanged but the default is still recorded.
            Long firstMember = (Long) defaultDisplayMemberDO.getPkValue();
            dim.setDefaultDisplayMember(firstMember);
            int idx = memberIdList.indexOf(firstMember);
            if (idx != -1) {
                memberIdList.remove(idx);
                memberIdList.add(0, firstMember);
            }
        }
        dim.setMemberScope(memberIdList);
        return dim;
    }

    /**
     * Returns an immutable empty list when none are stored. Otherwise it loads every referenced
     * template from the cache and converts each one in full.
     */
    private static List<ReportTemplate> getStatAnalysisTemplateList(DynamicObject template) {
        DynamicObjectCollection dynamicObjectCollection = template.getDynamicObjectCollection("statanalysistemplate");
        List<ReportTemplate> statReportTemplateList = Collections.emptyList();
        if (EmptyUtil.isNoEmpty(dynamicObjectCollection)) {
            List<Long> statTemplateIds = dynamicObjectCollection.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .map(DataEntityBase::getPkValue)
                    .map(id -> (Long) id)
                    .collect(Collectors.toList());
            Collection<DynamicObject> load = TmcDataServiceHelper.loadFromCache(statTemplateIds.toArray(), "fpm_template").values();
            statReportTemplateList = load.stream().map(TemplatePOConverter::convertToTemplate).collect(Collectors.toList());
        }
        return statReportTemplateList;
    }

    /**
     * 构建列方向、固定成员范围的指标维度
     *
     * @param memberScope  指标成员ID范围
     * @param metricMember 用于取维度信息的指标成员
     * @return 指标维度
     */
    private static TemplateDim warpMetricDim(List<Long> memberScope, DynamicObject metricMember) {
        TemplateDim dim = new TemplateDim();
        dim.setDimensionId(metricMember.getLong("dimension.id"));
        dim.setDimensionName(metricMember.getString("dimension.name"));
        dim.setDetailDim(false);
        dim.setIncludeSum(false);
        dim.setVisible(true);
        dim.setExpand(false);
        dim.setScopeType(TemplateDimMemScopeType.FIXED_MEMBER);
        dim.setLocation(DimLocation.COL);
        dim.setDimType(DimensionType.METRIC);
        dim.setMemberScope(memberScope);
        return dim;
    }

    /**
     * Keys the body system's metric members by metricpresettype. Collectors.toMap throws if two
     * members share a preset type, so each type must occur at most once per body system.
     */
    private static Map<String, DynamicObject> getMetricDyMap(Long bodySysId) {
        DynamicObject[] metricMembers = new DimMemberRepository()
                .loadMetricDimMembers(Collections.singletonList(bodySysId));
        return Arrays.stream(metricMembers).collect(Collectors.toMap(dy -> dy.getString("metricpresettype"), Function.identity()));
    }

    /**
     * 加载自定义指标成员
     *
     * @param bodySysId 体系
     * @return 自定义指标成员
     */
    private static Map<Object, DynamicObject> getCustomMetricDyMap(Object bodySysId) {
        // Selects non-preset metric-dimension members of the given body system whose preset type
        // is the custom code. The result is keyed by primary key.
        return TmcDataServiceHelper.loadFromCache("fpm_member",
                MetricMemberProp.CONVERT_FILEDS, new QFilter("metricpresettype", "=", TemplateMetricType.CUSTOM.getCode())
                        .and("bodysystem", "=", bodySysId)
                        .and("preset", "=", Boolean.FALSE)
                        .and("dimtype", "=", DimensionType.METRIC.getNumber())
                        .toArray());
    }

    /**
     * 获取实体中指定属性的字符串值，如果指定属性的值是空或者满足判定方法，则返回默认值
     *
     * @param dy           实体bean
     * @param propName     实体属性
     * @param predicate    判定方法
     * @param defaultValue 默认值
     * @return 返回字符串值
     */
    private static String getStringValueOrDefault(DynamicObject dy, String propName, Predicate<DynamicObject> predicate, String defaultValue) {
        // For example, with defaultValue "1", an empty property gives "1", a stored "0" gives "0",
        // and any value for which the predicate holds gives "1".
        String value = dy.getString(propName);
        return EmptyUtil.isEmpty(value) || predicate.test(dy) ? defaultValue : value;
    }

    /**
     * 获取指标业务字段的值，公式类指标或值为空时取默认值
     *
     * @param dynamicObject 指标模型实体
     * @param defaultValue  默认值
     * @return 业务字段值
     */
    private static String getMetricBusinessFieldVal(DynamicObject dynamicObject, String defaultValue) {
        // A member whose metrictype equals the FORMULA constant name always gets the default. For
        // example, a formula plan amount member saves "planamt" whatever computeformulavalue_tag
        // holds.
        return getStringValueOrDefault(dynamicObject, "computeformulavalue_tag", dy -> {
            String metricType = dy.getString("metrictype");
            return Objects.equals(metricType, MetricValType.FORMULA.name());
        }, defaultValue);
    }
}
