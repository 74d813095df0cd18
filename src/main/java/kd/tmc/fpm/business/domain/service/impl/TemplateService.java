/*
 * Builds, validates and re-lays out fund plan report templates. newTemplate creates a template
 * from base info and seeds its default page, row and column dimensions from the plan system;
 * detail templates and all other types use different seeding, and updateDimLayout later applies a
 * user-edited layout. checkTemplate runs an ordered chain of validations and stops at the first
 * failure, ending with the summary-plan and release/assign checks. The release/assign checks
 * compare a template's dimension combinations with templates assigned above and below it in the
 * org hierarchy, and CheckResult carries the detail of a failed sub-template comparison. Several
 * helpers build their final text by writing into the TemplateParamDTO's errMsg, so the order in
 * which errMsg is set, formatted and read matters.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.utils.DispersionAnalysisUtils;

/**
 * @Description 模板领域服务
 */
public class TemplateService implements ITemplateService {


    /**
     * Returned by the private String checks to mean the check passed; callers treat any non-empty
     * returned text as the error message to show, so no pass path may return a real message.
     */
    private static final String CHECK_SUCCESS = "";

    /**
     * Upper bound on the number of statistical analysis templates a summary main template may
     * link, enforced in checkStatAnalysisTemplate: 10 linked templates pass, 11 fail.
     */
    private static final int STAT_ANALYSIS_TEMPLATE_MAX_COUNT = 10;

    /**
     * Used by the sub-template comparisons to record subjects that are skipped and the detail text
     * of each failed comparison.
     */
    private static Log LOGGER = LogFactory.getLog(TemplateService.class);

    /**
     * 新建模板
     *
     * @param system        体系
     * @param baseInfo      模板基本信息
     * @return ReportTemplate
     */
    @Override
    public FpmOperateResult<ReportTemplate> newTemplate(FundPlanSystem system, TemplateBaseInfo baseInfo) {
        // This method has no failure path, so the result only ever carries the new template as
        // data.
        FpmOperateResult<ReportTemplate> result = new FpmOperateResult<>();
        ReportTemplate reportTemplate = new ReportTemplate();
        // Base info is copied in first because both default-layout builders read the template's
        // type, and the detail builder also reads its use, from the template itself.
        reportTemplate.fillBaseInfo(baseInfo);
        //构建默认的行列维信息
        List<Dimension> mainDimList = system.getMainDimList();
        List<Dimension> detailDimList = system.getDetailDimList();
        // Only DETAIL templates get the detail layout, which adds plan fields as columns; every
        // other template type gets the fixed layout, which puts the subject on rows and the period
        // on columns.
        if (baseInfo.getTemplateType() == TemplateType.DETAIL) {
            buildDetailDefaultDimInfo(mainDimList, detailDimList, reportTemplate);
        } else {
            buildFixDefaultDimInfo(mainDimList, reportTemplate);
        }
        result.setData(reportTemplate);
        return result;
    }

    /**
     * Lays out a new detail template: each non-metric main dimension gets a layout entry and a
     * TemplateDim on the page or in the columns, then each visible plan field of the system is
     * appended as a detail column. The column list is finally sorted by sequence and renumbered
     * from 1, so the subject column (sequence -2) leads and the plan-date field (-1) follows it.
     * The sort is stable, so columns with equal sequence keep their insertion order, main
     * dimensions before plan fields.
     */
    private void buildDetailDefaultDimInfo(List<Dimension> mainDimList, List<Dimension> detailDimList,
                                           ReportTemplate reportTemplate) {
        TemplateLayout templateLayout = new TemplateLayout();
        reportTemplate.setDimLayout(templateLayout);
        templateLayout.setTemplateType(reportTemplate.getTemplateType());

        List<TemplateDim> pageDimList = new ArrayList<>(3);
        List<TemplateDim> finalColDimList = new ArrayList<>(10);

        // Only main dimensions get layout entries; plan fields appear solely in the column
        // dimension list, which is why updateDimLayout can rebuild non-detail columns from the
        // layout and keep the detail ones as they are.
        List<TemplateLayout.LayoutInfo> layoutInfoList = new ArrayList<>(10);

        for (int i = 0; i < mainDimList.size(); i++) {
            Dimension dimObj = mainDimList.get(i);
            TemplateDim templateDim = new TemplateDim();
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            // 维度定义信息: 维度ID、维度名称
            // 模板维度布局信息: 是否可见、位置(页面维、行维、列维)、行维/列维层级，通过布局以及层级可以确定一个维度在什么位置
            layoutInfo.setDimensionId(dimObj.getId());
            layoutInfo.setDimensionName(dimObj.getName());
            layoutInfo.setVisible(true);
            // Every main dimension starts at level 1 and visible, whatever position it is given
            // below.
            layoutInfo.setLevel(1);
            layoutInfo.setVisible(layoutInfo.isVisible());
            // 模板维度信息
            templateDim.setDimensionId(dimObj.getId());
            templateDim.setDimensionName(dimObj.getName());
            templateDim.setVisible(true);
            templateDim.setLevel(1);

            //科目维排在列维最前
            if(DimensionType.SUBJECTS == dimObj.getDimType()){
                // The negative value only orders the subject ahead of the plan-date field (-1) in
                // the sort further down; the renumbering afterwards replaces it with its final
                // 1-based position.
                templateDim.setSequence(-2);
            }

            DimensionType dimType = dimObj.getDimType();
            // 去掉明细计划模板中的度量维
            if (dimType != DimensionType.METRIC) {
                //组织维、结算类型维默认在页面维，汇总模板的组织维在列维
                if (DimensionType.ORG == dimType || DimensionType.SETTLEMENT_TYPE == dimType) {
                    // A summary template keeps the org dimension in the columns so each org gets
                    // its own column; in every other use org sits on the page with the
                    // settlement-type dimension.
                    if(DimensionType.ORG == dimType && reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY){
                        layoutInfo.setDimLocation(DimLocation.COL);
                        finalColDimList.add(templateDim);
                    }else {
                        layoutInfo.setDimLocation(DimLocation.PAGE);
                        pageDimList.add(templateDim);
                    }
                } else {
                    layoutInfo.setDimLocation(DimLocation.COL);
                    finalColDimList.add(templateDim);
                }
                // The layout entry is added only inside the non-metric branch, so a metric
                // dimension gets neither a layout entry nor a TemplateDim and never appears in a
                // detail template.
                layoutInfoList.add(layoutInfo);
            }
        }

        //认领明细字段作为维度
        if (detailDimList.size() > 0) {
            //过滤不可见的计划字段
            List<Dimension> showDetailList = detailDimList.stream().filter(Dimension::isVisible).collect(Collectors.toList());
            // Plan fields the system marks invisible are filtered out, so a system where no field
            // is visible yields a template with main-dimension columns only.
            if (showDetailList.size() > 0) {
                //明细字段加到列维中
                for (int i = 0; i < showDetailList.size(); i++) {
                    Dimension fieldObj = showDetailList.get(i);
                    TemplateDim templateDim = new TemplateDim();
                    // 模板维度信息
                    templateDim.setDimensionId(fieldObj.getId());
                    templateDim.setDimensionName(fieldObj.getName());
                    // The detail flag lets checkTemplate apply the plan-field visibility rule
                    // instead of the member-scope rule, and lets updateDimLayout keep these
                    // columns when it rebuilds the layout columns.
                    templateDim.setDetailDim(true);
                    templateDim.setVisible(true);
                    templateDim.setLevel(1);
                    if(DetailDimType.PLAN_DATE == fieldObj.getDetailDimType()){
                        templateDim.setSequence(-1);
                    }
                    // The column's data type is found by matching the number of the field's member
                    // type against the DetailDataType values.
                    templateDim.setDetailDataType(ITypeEnum.getByNumber(fieldObj.getMemberType().getNumber(),
                            DetailDataType.class));
                    finalColDimList.add(templateDim);
                }
            }
        }

        //调整列维顺序
        finalColDimList = finalColDimList.stream().sorted(Comparator.comparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
        // Renumbers the sorted columns 1..n, e.g. subject, plan date, settlement field become 1,
        // 2, 3, so saved sequences are always positive and gap-free.
        for (int i = 0; i < finalColDimList.size(); i++) {
            finalColDimList.get(i).setSequence(i+1);
        }

        // The page and column lists are set last, after sorting, so the template never holds the
        // unsorted column list.
        templateLayout.setDimLayoutInfoList(layoutInfoList);
        // 页面维、列维数据
        reportTemplate.setPageDimList(pageDimList);
        reportTemplate.setColDimList(finalColDimList);
    }

    /**
     * Lays out a new fixed template: every non-metric main dimension gets a layout entry, but only
     * page dimensions (org, currency and custom ones) also get a TemplateDim. The subject and
     * period get row and column layout entries at level 1 with no TemplateDim, so the row and
     * column dimension lists are left as they are until members are chosen.
     */
    private void buildFixDefaultDimInfo(List<Dimension> mainDimList, ReportTemplate reportTemplate) {
        TemplateLayout templateLayout = new TemplateLayout();
        reportTemplate.setDimLayout(templateLayout);
        templateLayout.setTemplateType(reportTemplate.getTemplateType());

        List<TemplateDim> pageDimList = new ArrayList<>(3);
        List<TemplateLayout.LayoutInfo> layoutInfoList = new ArrayList<>(10);
        for (int i = 0; i < mainDimList.size(); i++) {
            Dimension dimension = mainDimList.get(i);
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            TemplateDim templateDim = new TemplateDim();
            // 添加到布局中
            layoutInfo.setDimensionId(dimension.getId());
            templateDim.setDimensionId(dimension.getId());
            // 设置维度顺序
            templateDim.setSequence(i + 1);
            DimensionType dimType = dimension.getDimType();
            // 度量维不参与布局，非自定义维度默认可见
            if (dimType != DimensionType.METRIC) {
                // Custom dimensions are not marked visible here, so they keep whatever visibility
                // LayoutInfo and TemplateDim start with, while org, currency, subject and period
                // are shown.
                if (!isCustomDim(dimType)) {
                    layoutInfo.setVisible(true);
                    templateDim.setVisible(true);
                }

                // 组织、币种、自定义维度默认在页面维
                if (DimensionType.ORG == dimType || isCustomDim(dimType) || DimensionType.CURRENCY == dimType) {
                    layoutInfo.setLevel(0);
                    layoutInfo.setDimLocation(DimLocation.PAGE);
                    pageDimList.add(templateDim);
                }
                // 计划科目、计划期间默认在行列上
                else if (DimensionType.SUBJECTS == dimType) {
                    layoutInfo.setDimLocation(DimLocation.ROW);
                    layoutInfo.setLevel(1);
                } else if (DimensionType.PERIOD == dimType) {
                    layoutInfo.setDimLocation(DimLocation.COL);
                    layoutInfo.setLevel(1);
                }
                // Subject and period reach this line as well, so the layout holds one entry per
                // non-metric dimension even though the page list holds only some of them.
                layoutInfoList.add(layoutInfo);
            }
        }
        templateLayout.setDimLayoutInfoList(layoutInfoList);
        // 初始化页面维默认数据(组织、币种、自定义维度默认在页面)
        reportTemplate.setPageDimList(pageDimList);
    }

    /**
     * 校验模板
     *
     * @param templateParamDTO 模板本身的信息
     * @return 校验结果是否通过, 不通过返回错误提示信息
     */
    @Override
    public FpmOperateResult checkTemplate(TemplateParamDTO templateParamDTO) {
        // Checks run in a fixed order and the first failure is returned: member scopes and
        // plan-field visibility per dimension, detail-input subjects lacking a child template,
        // disabled report period types, disabled auxiliary fields and reference metrics, main/sub
        // template consistency, page-dimension member counts, remark columns, summary-plan checks
        // and finally release/assign checks.
        ReportTemplate template = templateParamDTO.getTemplate();
        FundPlanSystem system = templateParamDTO.getSystem();
        List<ReportTemplate> subTemplateList = templateParamDTO.getSubTemplateList();
        String opType = templateParamDTO.getOpKey();
        TemplateUseType templateUse = template.getTemplateUse();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        for (TemplateDim templateDim : allTemplateDim) {
            List<Long> memberScope = templateDim.getMemberScope();
            // A visible, non-detail dimension other than org or period must have at least one
            // member chosen; org and period are exempt, and hidden dimensions are never checked.
            if (templateDim.isVisible()
                    && !templateDim.isDetailDim()
                    && templateDim.getDimType() != DimensionType.ORG
                    && templateDim.getDimType() != DimensionType.PERIOD
                    && CollectionUtils.isEmpty(memberScope)) {
                return FpmOperateResult.error(String.format(ResManager.loadKDString("%1$s维度成员不能为空。", "TemplateService_0", "tmc-fpm-business", new Object[0]), templateDim.getDimensionName()));
            }
            // 认领的明细维可见性校验
            if (templateDim.isVisible() && templateDim.isDetailDim()) {
                // A plan field claimed as a column is looked up in the system by its detail type,
                // and the template is rejected if the system has since hidden that field.
                Dimension detailDimension = system.getDetailDimensionByDetailType(templateDim.getDetailDimType());
                if (!detailDimension.isVisible()) {
                    return FpmOperateResult.error(String.format(ResManager.loadKDString("明细计划字段【%1$s】已被设置为不可见，请确认。", "TemplateService_1", "tmc-fpm-business", new Object[0]), templateDim.getDimensionName()));
                }
            }
            //汇总模板的组织维不需要校验成员数量
            if (templateUse == TemplateUseType.SUMMARY && DimensionType.ORG == templateDim.getDimType()) {
                // Summary templates may place any number of orgs, so their org dimension skips the
                // size limit; their org counts are limited instead by checkOrgMemberByDimLocation.
                continue;
            }
            // The limit is 100 members: a page currency dimension with 101 members fails here,
            // while row dimensions never fail this check.
            String result = checkMemberScopeSize(100, template.getTemplateType(), templateDim);
            if (result != null && result.length() > 0) {
                return FpmOperateResult.error(result);
            }

        }

        //校验模板科目明细入口
        TemplateInfoHelper.checkTemplateDimEntry(template);

        //如果是主表，则需要校验关联子表信息:科目属性设置中填报方式为明细填报科目是否关联对应子表

        if (template.isMainTable()) {
            // A main table's subject that is filled by detail input must name a child template; a
            // null or 0 child template id counts as none.
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            Optional<TemplateAccountSetting> first = accountSettings.stream().filter(item ->
                    ReportInputType.DETAIL_INPUT == item.getInputType()
                            && (item.getChildTemplateId() == null || item.getChildTemplateId() == 0L)).findFirst();
            if (first.isPresent()) {
                return FpmOperateResult.error(ResManager.loadKDString("科目属性设置中存在填报方式为明细填报且关联子表模板为空的科目。",
                        "TemplateService_2",
                        "tmc-fpm-business", new Object[0]));
            }
        }

        // Report period types the template references are matched against the system's list; ids
        // missing from the system list are ignored and only a disabled match fails.
        List<Long> reportPeriods = template.getReportPeriods();
        List<ReportPeriodType> reportTypeList = system.getReportTypeList();
        List<ReportPeriodType> unEnableList = reportTypeList.stream()
                .filter(item -> reportPeriods.contains(item.getReportPeriodId()) && !item.isEnable())
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(unEnableList)) {
            return FpmOperateResult.error(String.format(ResManager.loadKDString("模板中引用的编报类型已在体系%1$s中禁用，请在模板基本信息中进行调整。",
                    "TemplateService_3", "tmc-fpm-business", new Object[0]),
                    system.getName()));
        }

        //停用辅助列字段及参考指标校验
        List<TemplateReportType> templateReportTypeList = template.getReportTypeList();
        // The auxiliary field and reference metric checks run only when the template has report
        // types; the error lists the fields of every report type that has at least one disabled
        // field.
        if (!CollectionUtils.isEmpty(templateReportTypeList)) {
            List<TemplateReportType> auxiliaryList = templateReportTypeList.stream()
                    .filter(item -> !CollectionUtils.isEmpty(item.getAuxiliaryFieldList()))
                    .filter(item -> item.getAuxiliaryFieldList().stream().anyMatch(it -> !it.isEnable()))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(auxiliaryList)) {
                String name = auxiliaryList.stream()
                        .map(TemplateReportType::getAuxiliaryFieldList)
                        .flatMap(Collection::stream)
                        .map(AuxiliaryField::getName)
                        .collect(Collectors.joining(","));

                return FpmOperateResult.error(String.format(ResManager.loadKDString("模板中引用的参考辅助列字段【%1$s】已禁用，请在模板基本信息中进行调整。",
                        "TemplateService_4", "tmc-fpm-business", new Object[0]), name));
            }
            // Reference metrics are checked against stored members only after the auxiliary-field
            // check has passed.
            String errorMsg = checkReferencePos(templateReportTypeList);
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                return FpmOperateResult.error(errorMsg);
            }
        }
        // 主表检查与关联子表的维度是否一致
        if (template.isMainTable() && !CollectionUtils.isEmpty(subTemplateList)) {
            //主模板维度必须小于等于子模板维度
            List<Long> mainDimList = template.getAllTemplateDim()
                    .stream()
                    .map(TemplateDim::getDimensionId)
                    .collect(Collectors.toList());

            // Groups the main table's subject settings by the child template they link to,
            // skipping null and 0 ids, so each sub template can find the subjects that point to
            // it.
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();

            //subTplIdAndSetMap 是一对多的关系，
            //只是相对于子科目而言是一对一的，比如 A、B 都有子科目C，A、B 此时都是对应关联不同的子表模板
            Map<Long, List<TemplateAccountSetting>> subTplIdAndSetMap = accountSettings
                    .stream().filter(item -> item.getChildTemplateId() != null && !item.getChildTemplateId().equals(0L))
                    .collect(Collectors.groupingBy(TemplateAccountSetting::getChildTemplateId));

            //子表模板须包含关联科目、主表的币种成员及编报类型范围
            for (ReportTemplate reportTemplate : subTemplateList) {
                // Each linked sub template must contain every dimension of the main template; the
                // size comparison is a quick reject before the containsAll test.
                List<Long> currDimIdList = reportTemplate.getAllTemplateDim()
                        .stream()
                        .map(TemplateDim::getDimensionId)
                        .collect(Collectors.toList());
                //当前模板的维度 >= 主表模板的维度
                if (mainDimList.size() <= currDimIdList.size() && currDimIdList.containsAll(mainDimList)) {
                    //保存并发布才需要判断子表是否是已发布
                    if (opType.equals("releaseop") && !reportTemplate.isRelease()) {
                        // Only the release operation requires linked sub templates to be released
                        // already; a plain save skips this.
                        return FpmOperateResult.error(String.format(ResManager.loadKDString("所关联的子表【%1$s】未发布。",
                                "TemplateService_6", "tmc-fpm-business", new Object[0]), reportTemplate.getNumber()));
                    }
                    // Each linked sub template is expected to carry a subject dimension;
                    // Optional.get throws NoSuchElementException if it does not.
                    TemplateDim subSubjectTplDim = reportTemplate.getAllTemplateDim()
                            .stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
                    //根据子表模板ID获取科目属性设置中和该子表模板关联的科目
                    List<TemplateAccountSetting> acctSetting = subTplIdAndSetMap.get(reportTemplate.getId());
                    // These are the main table's subjects that link to this sub template; each
                    // must appear in the sub template's subject member scope.
                    List<Long> mainSpSubjectIdS = acctSetting.stream().map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
                    List<Long> mainSpSubjectS = new ArrayList<>(mainSpSubjectIdS);
                    // The difference leaves main subjects the sub template lacks: main links
                    // subjects {A, B} and the sub scope holds {A}, so B remains and is named in
                    // the error.
                    mainSpSubjectS.removeAll(subSubjectTplDim.getMemberScope());
                    if (!CollectionUtils.isEmpty(mainSpSubjectS)) {
                        // Names for the missing subjects are resolved from the system's subject
                        // dimension members, joined with semicolons.
                        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
                        List<DimMember> allDimMemberList = subjectDim.getAllDimMemberList();
                        List<String> collect = allDimMemberList.stream().filter(item -> mainSpSubjectS.contains(item.getId()))
                                .map(DimMember::getName).collect(Collectors.toList());
                        return FpmOperateResult.error(String.format(ResManager.loadKDString("保存失败，当前主表模板的计划科目【%1$s】所关联的子表模板中不含该计划科目，" +
                                        "请确认模板科目属性设置的关联子表模板信息或检查关联子表模板配置项。",
                                "TemplateService_7", "tmc-fpm-business", new Object[0]), String.join(";", collect)));
                    }

                    //币种配置
                    TemplateDim currencyTplDim = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
                    // Both templates are expected to carry a currency dimension; the main table's
                    // currency members must be a subset of the sub template's.
                    TemplateDim subCurrencyTplDim = reportTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
                    //主表模板配置的币种成员超过了子表模板配置的币种成员范围
                    List<Long> mainSpCurrencyS = new ArrayList<>(currencyTplDim.getMemberScope());
                    // With main currencies {1, 2} and sub currencies {1}, member 2 remains after
                    // removal and the save fails.
                    mainSpCurrencyS.removeAll(subCurrencyTplDim.getMemberScope());
                    if (!CollectionUtils.isEmpty(mainSpCurrencyS)) {
                        return FpmOperateResult.error(ResManager.loadKDString("保存失败，主表模板不允许存在多于关联的子表模板的适用币种成员范围，请确认主子表模板的币种成员范围。",
                                "TemplateService_8", "tmc-fpm-business", new Object[0]));
                    }

                    //编报类型
                    List<Long> reportTypeIds = template.getReportTypeList()
                            .stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
                    // The main table's report types must likewise all appear among the sub
                    // template's report types; extra report types on the sub template are allowed.
                    List<Long> subReportTypeIds = reportTemplate.getReportTypeList()
                            .stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
                    //主表模板配置的适用编报类型必须包含在子表模板适用编报类型范围内
                    List<Long> mainReportTypeIds = new ArrayList<>(reportTypeIds);
                    mainReportTypeIds.removeAll(subReportTypeIds);
                    if (!CollectionUtils.isEmpty(mainReportTypeIds)) {
                        return FpmOperateResult.error(ResManager.loadKDString("保存失败，主表模板不允许存在多于关联的子表模板的适用编报类型范围，请确认主子表模板的适用编报类型范围。",
                                "TemplateService_9", "tmc-fpm-business", new Object[0]));
                    }
                } else {
                    // Reached when the sub template has fewer dimensions than the main table or
                    // lacks one of its dimension ids.
                    return FpmOperateResult.error(String.format(ResManager.loadKDString("保存失败，所关联的子表【%1$s】维度小于当前模板维度。",
                            "TemplateService_5", "tmc-fpm-business", new Object[0]), reportTemplate.getNumber()));
                }
            }
        }

        // 页面维超过2个时，不允许多个页面维同时存在多个成员
        List<TemplateDim> pageDimList = template.getPageDimList();
        // The rule only applies with three or more page dimensions: scopes of sizes 3, 2, 1 give
        // two multi-member page dimensions and fail, sizes 3, 1, 1 pass, and exactly two page
        // dimensions are never limited.
        if (pageDimList.size() > 2 && pageDimList.stream().filter(item -> item.getMemberScope().size() > 1).count() > 1) {
            return FpmOperateResult.error(ResManager.loadKDString("保存失败，不允许同时存在多个“维度成员数量超过两个及以上”的页面维，请确认页面维的维度成员信息或调整维度布局。",
                    "TemplateService_10", "tmc-fpm-business", new Object[0]));
        }
        //开启备注列校验
        if (template.isRemarkVisible()) {
            // Showing the remark column requires at least one remark field to be selected.
            List<Long> remarkFieldList = template.getRemarkFieldList();
            if (EmptyUtil.isEmpty(remarkFieldList)) {
                return FpmOperateResult.error(ResManager.loadKDString("保存失败，若开启了显示备注列，则“备注列字段选择”不允许为空。",
                        "TemplateService_11", "tmc-fpm-business", new Object[0]));
            }
            //校验备注列字段是否存在已禁用
            List<AuxiliaryField> remarkEntityList = template.getRemarkEntityList();
            // Any disabled field among the selected remark fields rejects the template; an empty
            // entity list skips the check.
            if (!CollectionUtils.isEmpty(remarkEntityList)) {
                boolean hasDisable = remarkEntityList
                        .stream()
                        .anyMatch(item -> !item.isEnable());
                if (hasDisable) {
                    return FpmOperateResult.error(ResManager.loadKDString("保存失败，备注列字段已禁用。",
                            "TemplateService_12", "tmc-fpm-business", new Object[0]));
                }
            }
        }

        // 汇总方案校验
        String message = checkForSumPlan(templateParamDTO, system);
        if (EmptyUtil.isNoEmpty(message)) {
            return FpmOperateResult.error(message);
        }

        // 发布分配校验
        message = checkForReleaseOrAssign(templateParamDTO);
        if (EmptyUtil.isNoEmpty(message)) {
            return FpmOperateResult.error(message);
        }
        // Reached only when every check above returned its pass value.
        return FpmOperateResult.success();
    }

    /**
     * Validates reference metrics across all report types: the ids are gathered into a set so
     * duplicates collapse, then loaded from fpm_member. Fewer rows than ids means some metric was
     * deleted; then any disabled metric fails; last, a report type with a reference report type
     * but no reference metrics fails. For ids {5, 7} and one returned row the deleted-metric
     * message is returned.
     */
    private String checkReferencePos(List<TemplateReportType> templateReportTypeList) {
        Set<Long> referencePosIds = templateReportTypeList.stream()
                .map(TemplateReportType::getReferencePosIds)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Only id, name and enable are needed: the row count for the deletion test, enable for the
        // disabled test and name for the message.
        DynamicObjectCollection dyc = QueryServiceHelper.query("fpm_member",
                String.join(",", "id", "name", "enable"),
                new QFilter[]{new QFilter("id", "in", referencePosIds)});
        // The comparison relies on the set of ids: each stored id yields at most one row, so a
        // smaller row count can only mean missing members.
        if (dyc.size() != referencePosIds.size()) {
            return String.format(ResManager.loadKDString("当前配置的参考指标存在已删除的的度量值，请确认。", "TemplateService_13",
                    "tmc-fpm-business", new Object[0]));
        }
        List<DynamicObject> disableList = dyc.stream()
                .filter(dy -> !dy.getBoolean("enable"))
                .collect(Collectors.toList());

        if (EmptyUtil.isNoEmpty(disableList)) {
            return String.format(ResManager.loadKDString("当前配置的参考指标【%1$s】为不可用状态，请确认。", "TemplateService_14",
                    "tmc-fpm-business", new Object[0]), disableList.stream()
                    .map(dy -> dy.getString("name"))
                    .collect(Collectors.joining(",")));
        }

        // The report type's name for the message is read from fpm_orgreporttype by its id at the
        // moment of failure.
        for (TemplateReportType templateReportType : templateReportTypeList) {
            Long referenceReportTypeId = templateReportType.getReferenceReportTypeId();
            if (EmptyUtil.isNoEmpty(referenceReportTypeId) && EmptyUtil.isEmpty(templateReportType.getReferencePosIds())) {
                return String.format(ResManager.loadKDString("【%1$s】配置了参考编报类型，参考指标不能为空，请确认。",
                        "TemplateService_15", "tmc-fpm-business", new Object[0]),
                        QueryServiceHelper.queryOne("fpm_orgreporttype", "name",
                                new QFilter[]{new QFilter("id", "=", templateReportType.getReportTypeId())}).getString("name"));
            }
        }
        return CHECK_SUCCESS;
    }


    /**
     * 校验维度成员
     * 主表并且是拉通汇总页面维维度成员不大于两个: 界面布局ui保证
     */
    private String checkMemberScopeSize(int maxSize, TemplateType templateType,
                                        TemplateDim templateDim) {
        // Applies the member limit by location: page dimensions other than org; column dimensions
        // other than period in non-detail templates; and only expanded column dimensions in detail
        // templates. Row dimensions never fail. With a limit of 100, an unexpanded detail column
        // with 500 members passes while an expanded one fails.
        List<Long> memberScope = templateDim.getMemberScope();
        //过滤组织维
        if (templateDim.getLocation() == DimLocation.PAGE &&
                templateDim.getDimType() != DimensionType.ORG && memberScope.size() > maxSize) {
            // The location label in the message is looked up by the location's number through
            // RowColType.
            return String.format(ResManager.loadKDString("%1$s【%2$s】的维度成员数量不可超过%3$s个，请确认后再操作。",
                    "TemplateService_16", "tmc-fpm-business", new Object[0]),
                    RowColType.getName(templateDim.getLocation().getNumber()), templateDim.getDimensionName(), maxSize
            );
        } else if (templateType != TemplateType.DETAIL && templateDim.getLocation() == DimLocation.COL &&
                templateDim.getDimType() != DimensionType.PERIOD && memberScope.size() > maxSize) {
            return String.format(ResManager.loadKDString("%1$s【%2$s】的维度成员数量不可超过%3$s个，请确认后再操作。",
                    "TemplateService_17", "tmc-fpm-business", new Object[0]),
                    RowColType.getName(templateDim.getLocation().getNumber()), templateDim.getDimensionName(), maxSize
            );
        } else if (templateType == TemplateType.DETAIL
                && templateDim.getLocation() == DimLocation.COL
                && templateDim.isExpand()
                && memberScope.size() > maxSize) {
            return String.format(ResManager.loadKDString("%1$s【%2$s】的维度成员数量不可超过%3$s个，请确认后再操作。",
                    "TemplateService_18", "tmc-fpm-business", new Object[0]),
                    RowColType.getName(templateDim.getLocation().getNumber()), templateDim.getDimensionName(),
                    maxSize
            );
        }
        return CHECK_SUCCESS;
    }

    /**
     * 根据布局信息更新模板维度信息
     *
     * @param template 模板信息
     * @param layout   布局信息
     * @return 模板维度信息
     */
    @Override
    public FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout layout) {
        // 新的布局
        TemplateType templateType = template.getTemplateType();
        // Detail templates rebuild their non-detail columns from the new column layout while
        // keeping the existing plan-field columns; page and row dimensions are left unchanged.
        if (TemplateType.DETAIL == templateType) {
            // The map of the current dimensions by id is built before the layout is replaced, so
            // dimension types and member scopes can be carried over; Collectors.toMap throws if
            // two dimensions share an id.
            Map<Long, TemplateDim> dimMap = template.getAllTemplateDim().stream()
                    .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
            template.setDimLayout(layout);
            // Only the column part of the new layout drives the rebuild.
            List<TemplateLayout.LayoutInfo> layoutInfoList = layout.getColLayout();
            //根据最新的布局信息更新已有的列维布局(页面维、行维不做改变)
            List<TemplateDim> colDimList = template.getColDimList();
            // Keeps only plan-field columns from the old list; every non-detail column is
            // recreated below from the layout.
            List<TemplateDim> finalColDimList = colDimList.stream().filter(TemplateDim::isDetailDim).collect(Collectors.toList());

            //如果存在展开的列维，则隐藏列维上的计划金额
            Optional<TemplateDim> planAmountColOpt = finalColDimList.stream().filter(item -> item.getDimensionName().equals(DetailDimTypeEnum.PLAN_AMOUNT.getName())).findFirst();
            // The plan-amount column is found by comparing names with the enum's name; it is
            // hidden as soon as any layout column is expanded, and otherwise keeps its previous
            // visibility.
            if (planAmountColOpt.isPresent()) {
                TemplateDim planAmountColDim = planAmountColOpt.get();
                if (layoutInfoList.stream().filter(TemplateLayout.LayoutInfo::isExpand).findFirst().isPresent()) {
                    planAmountColDim.setVisible(false);
                }
            }
            //计划日期排在科目维之后、其余布局维度之前
            Optional<TemplateDim> planDateColOpt = finalColDimList.stream().filter(item -> item.getDimensionName().equals(DetailDimTypeEnum.PLAN_DATE.getName())).findFirst();
            if (planDateColOpt.isPresent()) {
                TemplateDim planDateColDim = planDateColOpt.get();
                // Sequences are laid out so one sort gives the final order: with n layout columns
                // the subject gets -1-n, plan date -n, layout column i gets i+1-n (from 1-n up to
                // 0) and plan fields keep the sequence they already had. For n = 3: subject -4,
                // plan date -3, other layout columns -2, -1, 0.
                planDateColDim.setSequence(-layoutInfoList.size());
            }

            // Walking the layout backwards while inserting at index 0 leaves the new columns in
            // layout order ahead of the kept plan fields; the sort afterwards settles the final
            // order anyway.
            for (int i = layoutInfoList.size() - 1; i >= 0; i--) {
                TemplateLayout.LayoutInfo layoutInfo = layoutInfoList.get(i);
                TemplateDim templateDim = new TemplateDim();
                Long dimensionId = layoutInfo.getDimensionId();
                templateDim.setDimensionId(layoutInfo.getDimensionId());
                templateDim.setDimensionName(layoutInfo.getDimensionName());
                templateDim.setLevel(layoutInfo.getLevel());
                templateDim.setDetailDim(false);
                templateDim.setLocation(DimLocation.COL);
                templateDim.setVisible(layoutInfo.isVisible());
                templateDim.setExpand(layoutInfo.isExpand());
                // An expanded column takes its members from the layout's expand members; if these
                // are empty the old scope may be reused below.
                templateDim.setMemberScope(layoutInfo.getExpandMembers());
                //保留已有的维度类型
                TemplateDim dbTemplateDim = dimMap.get(dimensionId);
                // The layout does not carry dimension types, so the type is copied from the
                // existing dimension; a dimension new to the template keeps none.
                if (Objects.nonNull(dbTemplateDim)) {
                    templateDim.setDimType(dbTemplateDim.getDimType());
                }
                //未指定展开成员时，沿用原列维的成员范围
                if (EmptyUtil.isEmpty(templateDim.getMemberScope()) && dimMap.containsKey(layoutInfo.getDimensionId())) {
                    TemplateDim oldTemplateDim = dimMap.get(dimensionId);
                    if (oldTemplateDim.getLocation() == templateDim.getLocation()) {
                        templateDim.setMemberScope(oldTemplateDim.getMemberScope());
                    }
                }

                //科目维排在最前，其余维度按布局顺序排列
                if (layoutInfo.getDimensionName().equals(DimsionEnums.SUBJECT.getName())) {
                    templateDim.setSequence(-1 - layoutInfoList.size());
                } else {
                    templateDim.setSequence(i + 1 - layoutInfoList.size());
                }
                finalColDimList.add(0, templateDim);
            }

            //调整列维顺序
            finalColDimList = finalColDimList.stream().sorted(Comparator.comparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
            for (int i = 0; i < finalColDimList.size(); i++) {
                finalColDimList.get(i).setSequence(i + 1);
            }

            template.setColDimList(finalColDimList);

        } else if (TemplateType.FIXED == templateType) {
            // 页面维变化
            List<TemplateLayout.LayoutInfo> oldPageList = template.getDimLayout().getPageLayout();
            List<TemplateLayout.LayoutInfo> newPageList = layout.getPageLayout();
            Boolean pageChange = compareBean(oldPageList, newPageList);
            if (pageChange) {
                template.setPageDimList(new ArrayList<>(0));
            }
            // 行维变化
            List<TemplateLayout.LayoutInfo> oldRowList = template.getDimLayout().getRowLayout();
            List<TemplateLayout.LayoutInfo> newRowList = layout.getRowLayout();
            Boolean rowChange = compareBean(oldRowList, newRowList);
            if (rowChange) {
                template.getRowDimList().clear();
            }
            // 列维变化
            List<TemplateLayout.LayoutInfo> oldColList = template.getDimLayout().getColLayout();
            List<TemplateLayout.LayoutInfo> newColList = layout.getColLayout();
            Boolean colChange = compareBean(oldColList, newColList);
            if (colChange) {
                template.getColDimList().clear();
            }
            // 设置布局
            template.setDimLayout(layout);
        }
        // Template types other than DETAIL and FIXED are returned unchanged.
        return FpmOperateResult.success(template);
    }


    /**
     * 比较两个布局信息是否发生过变化
     *
     * @param oldPageList 已有布局信息
     * @param newPageList 新的布局信息
     */
    private Boolean compareBean(List<TemplateLayout.LayoutInfo> oldPageList,
                                List<TemplateLayout.LayoutInfo> newPageList) {
        // 【需要清除已有维度】清除标示，一旦布局信息变化时，即存在维度删除或是维度位置变化时，就需要将已有的数据清除掉
        // 比较是否存在删除的维度
        Boolean isChange = Boolean.FALSE;
        // A shorter new list means a dimension was removed and counts as a change. Otherwise both
        // lists are sorted by dimension id and only the first old-size pairs are compared with
        // DispersionAnalysisUtils.isChange, so old [A, B] against new [A, B, C] with C's id
        // sorting last compares A with A and B with B only.
        if (oldPageList.size() <= newPageList.size()) {
            oldPageList =
                    oldPageList.stream().sorted(Comparator.comparing(TemplateLayout.LayoutInfo::getDimensionId))
                            .collect(Collectors.toList());
            newPageList =
                    newPageList.stream().sorted(Comparator.comparing(TemplateLayout.LayoutInfo::getDimensionId)).collect(Collectors.toList());
            for (int i = 0; i < oldPageList.size(); i++) {
                TemplateLayout.LayoutInfo newLayout = newPageList.get(i);
                TemplateLayout.LayoutInfo oldLayout = oldPageList.get(i);
                isChange = DispersionAnalysisUtils.isChange(newLayout, oldLayout);
                if (isChange) {
                    return isChange;
                }
            }
        } else {
            // The new list has fewer entries than the old one, so no pairwise comparison is
            // needed.
            isChange = Boolean.TRUE;
            return isChange;
        }
        return isChange;
    }

    /**
     * 是否是自定义维度
     *
     * @param dimensionType 通用维度类型/自定义类型
     * @return 是、否
     */
    private boolean isCustomDim(DimensionType dimensionType) {
        // Any type other than org, currency, period and subject counts as custom, including
        // settlement type and metric.
        if (DimensionType.ORG != dimensionType && DimensionType.CURRENCY != dimensionType && DimensionType.PERIOD != dimensionType && DimensionType.SUBJECTS != dimensionType) {
            return true;
        }
        return false;
    }

    /**
     * Applies only to an org dimension with a fixed-member scope, with a limit chosen by location:
     * more than 100 members fails in the columns and more than 20 on the page. In the rows, when
     * there are exactly two row dimensions, the product of their member counts must not exceed
     * 10000.
     */
    private String checkOrgMemberByDimLocation(ReportTemplate template, TemplateDim orgDim, List<Long> memberScope) {
        if (orgDim.getDimType() != DimensionType.ORG) {
            return CHECK_SUCCESS;
        }
        if (orgDim.getScopeType() != TemplateDimMemScopeType.FIXED_MEMBER) {
            return CHECK_SUCCESS;
        }
        switch (orgDim.getLocation()) {
            case COL:
                if (getSize(memberScope) > 100) {
                    return ResManager.loadKDString("保存预览失败，列维【编报主体】成员数量不可超过100个，请确认成员范围。",
                            "TemplateService_19", "tmc-fpm-business", new Object[0]);
                }
                break;
            case ROW:
                List<TemplateDim> rowDimList = template.getRowDimList();
                // A single row dimension or three or more row dimensions skip the product limit.
                if (!CollectionUtils.isEmpty(rowDimList) && rowDimList.size() == 2) {
                    TemplateDim levelOneRow = rowDimList.get(0);
                    TemplateDim levelTwoRow = rowDimList.get(1);
                    // Empty scopes are not multiplied: 120 × 90 = 10800 fails, while 0 and 500
                    // give 500 and pass.
                    if (multi(getSize(levelOneRow.getMemberScope()),
                            getSize(levelTwoRow.getMemberScope()))
                            > 10000) {
                        return ResManager.loadKDString("保存预览失败，一级行维成员数量*二级行维成员数量不可大于10000，请确认成员范围。",
                                "TemplateService_20", "tmc-fpm-business", new Object[0]);
                    }
                }
                break;
            case PAGE:
                if (getSize(memberScope) > 20) {
                    return ResManager.loadKDString("保存预览失败，页面维【编报主体】成员数量不可超过20个，请确认成员范围。",
                            "TemplateService_21", "tmc-fpm-business", new Object[0]);
                }
                break;
            default:
                break;
        }
        return CHECK_SUCCESS;
    }

    /**
     * Checks the linked statistical analysis templates: every layout dimension of the main
     * template must also be a layout dimension of each linked template; at most 10 may be linked;
     * and when the main org scope is fixed members, each linked template's org scope must also be
     * fixed members and lie within the main org members.
     */
    private String checkStatAnalysisTemplate(ReportTemplate template, TemplateDim orgDim, FundPlanSystem system) {
        List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
        if (EmptyUtil.isEmpty(statAnalysisTemplateList)) {
            return CHECK_SUCCESS;
        }
        //判断关联统计分析模板是否包含主表的全部布局维度，以及关联数量上限
        Map<Long, Dimension> dimMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        List<Long> templateDims =
                template.getDimLayout().getDimLayoutInfoList().stream().map(TemplateLayout.LayoutInfo::getDimensionId).collect(Collectors.toList());
        for (ReportTemplate analysisTemplate : statAnalysisTemplateList) {
            Set<Long> statAnalysisTemplateDims =
                    analysisTemplate.getDimLayout().getDimLayoutInfoList().stream().map(TemplateLayout.LayoutInfo::getDimensionId).collect(Collectors.toSet());
            // Lists the main layout dimensions a linked template lacks, joined with a full-width
            // comma; the first linked template with any gap is reported.
            String dimNameStr = templateDims.stream()
                    .filter(item -> !statAnalysisTemplateDims.contains(item))
                    .map(item -> dimMap.get(item).getName())
                    .collect(Collectors.joining("，"));
            if (StringUtils.isNotEmpty(dimNameStr)) {
                return String.format(ResManager.loadKDString("保存预览失败，关联统计分析模板 %1$s 缺少 %2$s 维度 ", "TemplateService_22", "tmc-fpm-business", new Object[0]), analysisTemplate.getName(), dimNameStr);
            }
        }
        // The count limit is tested only after every linked template has passed the dimension
        // test.
        if (statAnalysisTemplateList.size() > STAT_ANALYSIS_TEMPLATE_MAX_COUNT) {
            return String.format(ResManager.loadKDString("保存预览失败，关联统计分析模板的数量不能超过%1$s张", "TemplateService_23", "tmc-fpm-business", new Object[0]), STAT_ANALYSIS_TEMPLATE_MAX_COUNT);
        }
        // With a non-fixed main org scope there are no fixed members to compare, so the org
        // comparison is skipped.
        TemplateDimMemScopeType scopeType = orgDim.getScopeType();
        if (scopeType != TemplateDimMemScopeType.FIXED_MEMBER) {
            return CHECK_SUCCESS;
        }
        //判断主表的编报主体是否包含关联统计分析模板的编报主体
        for (ReportTemplate statTem : statAnalysisTemplateList) {
            List<TemplateDim> allTemplateDim = statTem.getAllTemplateDim();
            // Each linked template is expected to carry an org dimension; Optional.get throws if
            // it does not.
            TemplateDim orgTemDim = allTemplateDim.stream().filter(templateDim -> DimensionType.ORG == templateDim.getDimType()).findFirst().get();
            TemplateDimMemScopeType dimScopeType = orgTemDim.getScopeType();
            if (dimScopeType != TemplateDimMemScopeType.FIXED_MEMBER) {
                return String.format(ResManager.loadKDString("保存预览失败，主表模板【%1$s】编报主体成员范围类型为【固定成员】，关联统计分析模板编报主体的维度成员范围类型也只能是【固定成员】。",
                        "TemplateService_24", "tmc-fpm-business", new Object[0]),
                        template.getName());
            }
            List<Long> statMemberScope = orgTemDim.getMemberScope();
            List<Long> memberScope = orgDim.getMemberScope();
            // Every org member of the linked template must be in the main template's org scope:
            // main {1, 2, 3} with linked {2, 3} passes, linked {3, 4} fails.
            if (!memberScope.containsAll(statMemberScope)) {
                return String.format(ResManager.loadKDString("保存预览失败，关联统计分析模板【%1$s】的编报主体成员范围未在主表的维度成员范围之内，请确认统计报表模板的相关配置后，再修改汇总主表模板。",
                        "TemplateService_25",
                        "tmc-fpm-business", new Object[0]), statTem.getName());
            }
        }
        return CHECK_SUCCESS;
    }

    /**
     * Only summary templates are checked; they must carry an org dimension. Main tables first
     * check their linked statistical analysis templates, then every summary template checks its
     * org member counts by location.
     */
    private String checkForSumPlan(TemplateParamDTO templateParamDTO, FundPlanSystem system) {
        ReportTemplate template = templateParamDTO.getTemplate();
        TemplateUseType templateUse = template.getTemplateUse();
        //非汇总类型模板直接返回
        if (templateUse != TemplateUseType.SUMMARY) {
            return CHECK_SUCCESS;
        }
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        TemplateDim orgDim = allTemplateDim.stream().filter(templateDim -> templateDim.getDimType() == DimensionType.ORG).findFirst().get();
        List<Long> memberScope = orgDim.getMemberScope();
        if (template.isMainTable()) {
            String message = checkStatAnalysisTemplate(template, orgDim, system);
            if (EmptyUtil.isNoEmpty(message)) {
                return message;
            }
        }
        String errMessage = checkOrgMemberByDimLocation(template, orgDim, memberScope);
        if (EmptyUtil.isNoEmpty(errMessage)) {
            return errMessage;
        }
        return CHECK_SUCCESS;
    }

    /**
     * 发布分配校验
     */
    @Override
    public String checkForReleaseOrAssign(TemplateParamDTO templateParamDTO) {
        // Only the release and assign operations are checked. Reference metric formulas are
        // checked for every template, the remaining checks only for main tables; template use then
        // picks the comparison direction, and the CheckType and message pattern are stored in the
        // DTO first because formatErrorMsg later fills the pattern's placeholders in an order
        // chosen by that type.
        String opKey = templateParamDTO.getOpKey();
        if (!Objects.equals(opKey, "releaseop") && !Objects.equals(opKey, "assignop")) {
            return CHECK_SUCCESS;
        }
        ReportTemplate template = templateParamDTO.getTemplate();
        String msg = checkValidReferenceMetric(template);
        if (EmptyUtil.isNoEmpty(msg)) {
            return msg;
        }
        //只有主表才继续校验
        if (!template.isMainTable()) {
            return CHECK_SUCCESS;
        }
        msg = preCheckForRelease(templateParamDTO);
        if (EmptyUtil.isNoEmpty(msg)) {
            return msg;
        }

        TemplateUseType templateUse = template.getTemplateUse();
        switch (templateUse) {
            case PLANING:
                //用于计划编制的时候,当前模板发布或分配时，自身维度组合必须大于等于上级汇总模板的维度组合
                templateParamDTO.setType(TemplateParamDTO.CheckType.PLANING.getValue());
                templateParamDTO.setErrMsg(ResManager.loadKDString("当前分配编报主体【%1$s】对应模板【%2$s】的维度组合数量（非隐藏维度）小于上级已分配的汇总模板【%3$s】的维度组合，请确认所分配模板的配置信息或分配范围",
                        "TemplateService_26", "tmc-fpm-business", new Object[0]));
                return checkReleaseForPlanning(templateParamDTO);
            case SUMMARY:
                //下属编报主体分配了模板，上级汇总模板的维度组合不可多于下属所分配模板的维度组合
                templateParamDTO.setType(TemplateParamDTO.CheckType.SUMMARY.getValue());
                templateParamDTO.setErrMsg(ResManager.loadKDString("上级汇总模板【%1$s】的维度组合数量（非隐藏维度）不可多于下属编报主体【%2$s】所分配的模板【%3$s】的维度组合，请确认所分配模板的配置信息",
                        "TemplateService_27",
                        "tmc-fpm-business", new Object[0]));
                return checkReleaseForSummary(templateParamDTO);
            default:
                return CHECK_SUCCESS;
        }
    }

    /**
     * Release-only pre-checks: an already released template fails; fixed templates need a formula
     * on each formula-input subject; summary templates need every linked statistical analysis
     * template released and enabled, then pass the sum-plan audit-node check.
     */
    private String preCheckForRelease(TemplateParamDTO templateParamDTO) {
        if (!Objects.equals(templateParamDTO.getOpKey(), "releaseop")) {
            return CHECK_SUCCESS;
        }

        FundPlanSystem system = templateParamDTO.getSystem();
        ReportTemplate template = templateParamDTO.getTemplate();
        //已发布的模板不能再发
        if (template.isRelease()) {
            return ResManager.loadKDString("已发布的模板不能再发布。",
                    "TemplateService_28", "tmc-fpm-business", new Object[0]);
        }
        // Only fixed templates have the formula-input subject settings checked here.
        boolean fixed = template.getTemplateType().isFixed();
        if (fixed) {
            //科目属性中的公式填报表达式不能为空
            List<TemplateAccountSetting> formulaEmptySetting = template.getAccountSettings().stream()
                    .filter(item -> Objects.nonNull(item.getInputType()))
                    .filter(item -> ReportInputType.isFormula(item.getInputType().getNumber()))
                    .filter(item -> StringUtils.isEmpty(item.getFormula()))
                    .collect(Collectors.toList());
            // Only the first setting with an empty formula is reported.
            if (!CollectionUtils.isEmpty(formulaEmptySetting)) {

                Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
                TemplateAccountSetting setting = formulaEmptySetting.get(0);
                DimMember member = subjectDim.getDimMemberById(setting.getAccountMemId());
                // The error is raised only when that subject is found in the system's subject
                // dimension; otherwise release continues to the later checks.
                if (Objects.nonNull(member)) {
                    String msg = ResManager.loadKDString(
                            "发布失败，公式项计划科目“%1$s”尚未设置公式表达式，请先在【计划科目】完善公式配置，然后在模板中重选计划科目，且“科目属性设置”中适用公式值不为空时，方可发布。",
                            "TemplateService_45", "tmc-fpm-business", new Object[0]);
                    return String.format(msg, member.getName());
                }
            }
        }

        // 统计分析模板是否都发布
        TemplateUseType templateUse = template.getTemplateUse();
        // Release state is tested before enabled state, so an unreleased and disabled linked
        // template is reported as unreleased.
        if (templateUse == TemplateUseType.SUMMARY) {
            List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
            Optional<ReportTemplate> first =
                    statAnalysisTemplateList.stream().filter(rt -> !rt.isRelease()).findFirst();
            if (first.isPresent()) {
                ReportTemplate statAnalysisTemplate = first.get();
                return String.format(ResManager.loadKDString("发布失败，主表模板【%1$s %2$s】关联的统计分析模板【%3$s %4$s】尚未发布，请确认后再发布。",
                        "TemplateService_29", "tmc-fpm-business", new Object[0]),
                        template.getNumber(), template.getName(),
                        statAnalysisTemplate.getNumber(), statAnalysisTemplate.getName());
            }
            Optional<ReportTemplate> disable =
                    statAnalysisTemplateList.stream().filter(rt -> !rt.isEnable()).findFirst();
            if (disable.isPresent()) {
                ReportTemplate statAnalysisTemplate = disable.get();
                return String.format(ResManager.loadKDString("发布失败，主表模板【%1$s %2$s】关联的统计分析模板【%3$s %4$s】非“可用”状态，请确认后再发布。",
                        "TemplateService_30", "tmc-fpm-business", new Object[0]),
                        template.getNumber(), template.getName(),
                        statAnalysisTemplate.getNumber(), statAnalysisTemplate.getName());
            }

            // Only summary templates reach the sum-plan check; other uses pass here.
            return preCheckSumPlan(templateParamDTO);
        }
        return CHECK_SUCCESS;
    }

    /**
     * Every org the template is assigned to must be a summary audit node in some sum plan config
     * that shares a report period type with the template. With assigned orgs [10, 11] and audit
     * nodes {10, 12}, retainAll leaves {10}, the sizes differ and org 11 is named in the error. No
     * configs means no check.
     */
    private String preCheckSumPlan(TemplateParamDTO templateParamDTO) {
        // 判断汇总方案
        List<SumPlanParamConfig> sumPlanParamConfigList = templateParamDTO.getSumPlanParamConfigList();
        if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            return CHECK_SUCCESS;
        }
        ReportTemplate template = templateParamDTO.getTemplate();
        List<Long> userIdList = template.getUserIdList();
        Set<Long> reportTypeIdSet = template.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
        Set<Long> allAuditOrg = sumPlanParamConfigList.stream()
                .filter(sum ->
                        containsAny(reportTypeIdSet,
                                sum.getReportPeriodTypeIdS()))
                .map(SumPlanParamConfig::getConfigInfoList)
                .flatMap(Collection::stream)
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toSet());
        allAuditOrg.retainAll(userIdList);
        if (allAuditOrg.size() != userIdList.size()) {
            HashSet<Long> copy = new HashSet<>(userIdList);
            copy.removeAll(allAuditOrg);
            FundPlanSystem system = templateParamDTO.getSystem();
            Dimension dimension = system.getMainDimensionByDimType(DimensionType.ORG);
            String orgNames = dimension.getAllDimMemberList().stream()
                    .filter(dimMember -> copy.contains(dimMember.getId()))
                    .map(DimMember::getName)
                    .collect(Collectors.joining(","));
            return String.format(
                    ResManager.loadKDString("发布失败，编报主体【%1$s】未开启汇总审批节点，请确认后发布",
                            "TemplateService_31", "tmc-fpm-business", new Object[0]), orgNames);
        }
        return CHECK_SUCCESS;
    }

    /**
     * True on the first element of target found in source; an empty target always gives false.
     */
    private <T> boolean containsAny(Collection<T> source, Collection<T> target) {
        for (T t : target) {
            if (source.contains(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Release fails first if an assigned org is a summary audit node; otherwise the upward
     * dimension combination check runs.
     */
    private String checkReleaseForPlanning(TemplateParamDTO templateParamDTO) {
        // 判断分配节点不是汇总节点
        String msg = checkAssignNodeNotSumNode(templateParamDTO);
        if (EmptyUtil.isNoEmpty(msg)) {
            return msg;
        }
        return checkUpperTemplateDimCombination(templateParamDTO);
    }

    /**
     * 检查上级的汇总模板的维度组合是否大于自身模板
     */
    private String checkUpperTemplateDimCombination(TemplateParamDTO templateParamDTO) {
        // Each upper relation is checked by swapping roles: a new DTO makes the upper summary
        // template the template under test and this template, with its sub templates and the
        // relation's assigned org, its single down relation. checkReleaseForSummary is then
        // reused, and the type and message pattern are passed through so the planning wording and
        // argument order apply.
        List<TemplateParamDTO.RelationTemplate> upperRelationTemplates = templateParamDTO.getUpperRelationTemplates();
        if (EmptyUtil.isEmpty(upperRelationTemplates)) {
            return CHECK_SUCCESS;
        }
        ReportTemplate template = templateParamDTO.getTemplate();
        for (TemplateParamDTO.RelationTemplate relationTemplate : upperRelationTemplates) {
            ReportTemplate mainTemplate = relationTemplate.getMainTemplate();
            List<ReportTemplate> subTemplate = relationTemplate.getSubTemplate();
            String errorMsg = checkReleaseForSummary(TemplateParamDTO.builder()
                    .downRelationTemplates(Collections.singletonList(new TemplateParamDTO.RelationTemplate(template,
                            templateParamDTO.getSubTemplateList(), relationTemplate.getAssignMemberId())))
                    .template(mainTemplate)
                    .subTemplateList(subTemplate)
                    .type(templateParamDTO.getType())
                    .opKey(templateParamDTO.getOpKey())
                    .system(templateParamDTO.getSystem())
                    .errMsg(templateParamDTO.getErrMsg())
                    .build());
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                return errorMsg;
            }
        }
        return CHECK_SUCCESS;
    }

    /**
     * Release only: for each sum plan config that shares a report type with the template, any
     * assigned org that is marked as a summary audit node fails, since planning templates may not
     * be released to such orgs. With shared report type R and assigned orgs {10, 11} where 11 is
     * an audit node, org 11 and R are named.
     */
    private String checkAssignNodeNotSumNode(TemplateParamDTO templateParamDTO) {
        if (!Objects.equals(templateParamDTO.getOpKey(), "releaseop")) {
            return CHECK_SUCCESS;
        }
        ReportTemplate template = templateParamDTO.getTemplate();
        List<TemplateReportType> templateReportTypeList = template.getReportTypeList();
        Set<Long> temReportTypeIds = templateReportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
        List<Long> userIdList = template.getUserIdList();
        if (CollectionUtils.isEmpty(userIdList)) {
            return CHECK_SUCCESS;
        }
        FundPlanSystem system = templateParamDTO.getSystem();
        Dimension dimension = system.getMainDimensionByDimType(DimensionType.ORG);
        List<ReportPeriodType> reportTypeList = system.getReportTypeList();
        // Maps the system's report types by id so the shared report type ids can be shown by name;
        // Collectors.toMap throws on duplicate ids.
        Map<Long, ReportPeriodType> reportTypeMap = reportTypeList.stream().collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, Function.identity()));
        List<SumPlanParamConfig> sumPlanParamConfigList = templateParamDTO.getSumPlanParamConfigList();
        if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            return CHECK_SUCCESS;
        }
        for (SumPlanParamConfig sumPlanParamConfig : sumPlanParamConfigList) {
            List<Long> reportTypeIds = sumPlanParamConfig.getReportPeriodTypeIdS();
            // The config's report type ids are copied into a set before retainAll, so the config's
            // own list is not changed.
            Set<Long> reportTypeIdSet = new HashSet<>(reportTypeIds);
            reportTypeIdSet.retainAll(temReportTypeIds);
            if (reportTypeIdSet.isEmpty()) {
                continue;
            }
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            if (EmptyUtil.isEmpty(configInfoList)) {
                continue;
            }
            Set<Long> orgMemberIds = configInfoList.stream().filter(SumPlanParamConfigInfo::isSumAuditNode).map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toSet());
            orgMemberIds.retainAll(userIdList);
            if (orgMemberIds.isEmpty()) {
                continue;
            }
            String orgMemberName = orgMemberIds.stream().map(id -> dimension.getDimMemberByDimId(DimMember.class, id)).filter(Objects::nonNull).map(DimMember::getName).collect(Collectors.joining(","));
            String reportTypeName = reportTypeIdSet.stream().map(reportTypeMap::get).filter(Objects::nonNull).map(ReportPeriodType::getName).collect(Collectors.joining(","));
            return String.format(ResManager.loadKDString("发布失败，已分配编报主体【%1$s】在【%2$s】下已开启作为汇总审核节点，不支持为其发布“模板用途=计划编制”的模板，请确认后再操作", "TemplateService_32", "tmc-fpm-business", new Object[0]),
                    orgMemberName,
                    reportTypeName);
        }
        return CHECK_SUCCESS;
    }

    /**
     * 检查汇总模板的维度组合是否多于下级所分配模板的维度组合
     */
    private String checkReleaseForSummary(TemplateParamDTO templateParamDTO) {
        // Upper relations are checked first, then each down relation: its main template must hold
        // every dimension of this template. After that the first sub template whose non-detail
        // dimension count differs from this template's dimension count decides the relation:
        // detail sub templates are compared through their detail-input subject, others through
        // checkSubFix, and that result is returned at once.
        List<TemplateParamDTO.RelationTemplate> upperRelationTemplates = templateParamDTO.getUpperRelationTemplates();
        if (EmptyUtil.isNoEmpty(upperRelationTemplates)) {
            String msg = checkUpperTemplateDimCombination(templateParamDTO);
            if (EmptyUtil.isNoEmpty(msg)) {
                return msg;
            }
        }

        List<TemplateParamDTO.RelationTemplate> downRelationTemplates = templateParamDTO.getDownRelationTemplates();
        if (EmptyUtil.isEmpty(downRelationTemplates)) {
            return CHECK_SUCCESS;
        }
        ReportTemplate template = templateParamDTO.getTemplate();
        List<ReportTemplate> subTemplateList = templateParamDTO.getSubTemplateList();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        Set<Long> allTemplateDimIdSet = allTemplateDim.stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet());
        FundPlanSystem system = templateParamDTO.getSystem();
        Dimension dimension = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> subjectDimMemberList = dimension.getAllDimMemberList();
        // Subject and org members of the system are indexed by id so failures can be named;
        // Collectors.toMap throws on duplicate member ids.
        Map<Long, DimMember> subjectDimMemberMap = subjectDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
        Map<Long, DimMember> orgDimMemberMap = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
        for (TemplateParamDTO.RelationTemplate relationTemplate : downRelationTemplates) {
            ReportTemplate relMainTemplate = relationTemplate.getMainTemplate();
            List<TemplateDim> relMainALlTemDims = relMainTemplate.getAllTemplateDim();
            Set<Long> relMainALlTemDimIdSet = relMainALlTemDims.stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet());
            // The lower main template must contain every dimension id of this template; the first
            // relation that lacks one fails with the formatted pattern.
            if (!relMainALlTemDimIdSet.containsAll(allTemplateDimIdSet)) {
                formatErrorMsg(templateParamDTO, template.getName(), relMainTemplate.getName(), relationTemplate.getAssignMemberId());
                return getErrorMessageByOpType(templateParamDTO);
            }
            if (EmptyUtil.isEmpty(subTemplateList)) {
                continue;
            }
            for (ReportTemplate subTemplate : subTemplateList) {
                Set<Long> dimensionIdSet = subTemplate.getAllTemplateDim().stream().filter(templateDim -> !templateDim.isDetailDim()).map(TemplateDim::getDimensionId).collect(Collectors.toSet());
                // A sub template whose non-detail dimension count equals this template's full
                // dimension count needs no member comparison.
                if (dimensionIdSet.size() == allTemplateDim.size()) {
                    continue;
                }
                if (subTemplate.getTemplateType() == TemplateType.DETAIL) {
                    // The detail sub template's subject is the main template's detail-input
                    // subject that links to it; Optional.get throws if there is none.
                    TemplateAccountSetting accountSetting = template.getAccountSettings().stream().filter(templateAccountSetting -> templateAccountSetting.getInputType() ==
                            ReportInputType.DETAIL_INPUT)
                            .filter(templateAccountSetting -> Objects.equals(templateAccountSetting.getChildTemplateId(), subTemplate.getId()))
                            .findFirst().get();
                    DimMember subjectMem = subjectDimMemberMap.get(accountSetting.getAccountMemId());
                    CheckResult checkResult = checkSubDetail(relationTemplate, subTemplate, subjectMem);
                    // The pattern is filled only on failure, before getMessageFromResult appends
                    // the detail text and adds the operation prefix.
                    formatErrorMsg(templateParamDTO, subTemplate, checkResult, relationTemplate);
                    return getMessageFromResult(templateParamDTO, orgDimMemberMap,
                            relationTemplate, subTemplate, checkResult);
                } else {
                    CheckResult checkResult = checkSubFix(template, relationTemplate, subTemplate, subjectDimMemberMap);
                    formatErrorMsg(templateParamDTO, subTemplate, checkResult, relationTemplate);
                    return getMessageFromResult(templateParamDTO, orgDimMemberMap,
                            relationTemplate, subTemplate, checkResult);
                }
            }

        }
        return CHECK_SUCCESS;
    }

    /**
     * Does nothing on success; on failure the summary side is the sub template and the lower side
     * is the template named in the result.
     */
    private void formatErrorMsg(TemplateParamDTO templateParamDTO, ReportTemplate subTemplate, CheckResult checkResult
            , TemplateParamDTO.RelationTemplate relationTemplate) {

        if (checkResult.isSuccess()) {
            return;
        }
        formatErrorMsg(templateParamDTO, subTemplate.getName(), checkResult.getNotSuccessTemplateName(),
                relationTemplate.getAssignMemberId());
    }

    /**
     * Fills the DTO's message pattern in place, which still holds its placeholders: SUMMARY order
     * is (summary template, assigned org, lower template) and PLANING order is (assigned org,
     * lower template, summary template). The org name is looked up among the system's org members
     * and left blank if not found.
     */
    private void formatErrorMsg(TemplateParamDTO templateParamDTO, String sumTemplateName, String subLevelTemplateName
            , Long assignMemberId) {
        FundPlanSystem system = templateParamDTO.getSystem();
        Dimension dimension = system.getMainDimensionByDimType(DimensionType.ORG);
        String errMsg = templateParamDTO.getErrMsg();
        Optional<DimMember> first =
                dimension.getAllDimMemberList().stream().filter(mem -> Objects.equals(mem.getId(),
                        assignMemberId)).findFirst();
        String name = first.isPresent() ? first.get().getName() : "";
        if (templateParamDTO.getType() == TemplateParamDTO.CheckType.SUMMARY.getValue()) {
            //模板A【%1$s】的维度组合数量（非隐藏维度）不可多于下属编报主体【%2$s】所分配的模板B【%3$s】的维度组合
            errMsg = String.format(errMsg, sumTemplateName, name, subLevelTemplateName);
        } else {// 当前分配编报主体【%1$s】对应模板A【%2$s】的维度组合数量（非隐藏维度）小于上级已分配的汇总模板B【%3$s】的维度组合
            errMsg = String.format(errMsg, name, subLevelTemplateName, sumTemplateName);
        }
        templateParamDTO.setErrMsg(errMsg);
    }

    /**
     * On failure, a DTO without a message gets a full message with the summary sub template,
     * assigned org, failing template and detail text; an existing message instead gets the detail
     * text appended after a full-width comma. Either way the operation prefix is then added.
     */
    private String getMessageFromResult(TemplateParamDTO templateParamDTO, Map<Long,
            DimMember> orgDimMemberMap,
                                        TemplateParamDTO.RelationTemplate relationTemplate,
                                        ReportTemplate reportTemplate,
                                        CheckResult checkResult) {
        if (checkResult.isSuccess()) {
            return CHECK_SUCCESS;
        }
        //拼接下级子表模板信息
        DimMember dimMember = orgDimMemberMap.get(relationTemplate.getAssignMemberId());
        //对于detail和check都是一样先拼接详细信息
        if (EmptyUtil.isEmpty(templateParamDTO.getErrMsg())) {

            String errMsg = String.format(ResManager.loadKDString("上级汇总模板【%1$s】的维度组合数量（非隐藏维度）不可多于下属编报主体【%2$s】所分配的模板【%3$s】的维度组合，请确认所分配模板的配置信息,详细信息：%4$s",
                    "TemplateService_33",
                    "tmc-fpm-business", new Object[0]), reportTemplate.getName(),
                    dimMember.getName(),
                    checkResult.getNotSuccessTemplateName(), checkResult.getDetailMsg());
            templateParamDTO.setErrMsg(errMsg);
        } else {
            String errMsg = String.format(ResManager.loadKDString("详细信息：%1$s", "TemplateService_34", "tmc-fpm-business", new Object[0]), checkResult.getDetailMsg());
            templateParamDTO.setErrMsg(templateParamDTO.getErrMsg() + "，" + errMsg);
        }

        return getErrorMessageByOpType(templateParamDTO);
    }

    /**
     * Prefixes the message with the localized release-failed or assign-failed text and a comma;
     * other operations get no prefix. When the DTO has no message, a generic assign-failure text
     * is returned instead.
     */
    private String getErrorMessageByOpType(TemplateParamDTO templateParamDTO) {
        String errMsg = templateParamDTO.getErrMsg();
        String opKey = templateParamDTO.getOpKey();
        String prefix = "";
        switch (opKey) {
            case "releaseop":
                prefix = ResManager.loadKDString("发布失败", "TemplateService_35",
                        "tmc-fpm-business", new Object[0]);
                prefix = prefix + ",";
                break;
            case "assignop":
                prefix = ResManager.loadKDString("分配失败", "TemplateService_36",
                        "tmc-fpm-business", new Object[0]);
                prefix = prefix + ",";
            default:
                break;
        }
        if (EmptyUtil.isNoEmpty(errMsg)) {
            return prefix + errMsg;
        }
        return ResManager.loadKDString("分配失败，上级汇总模板的维度组合数量（非隐藏维度）不可多于下属编报主体所分配的模板的维度组合，" +
                "请确认所分配模板的配置信息", "TemplateService_37", "tmc-fpm-business", new Object[0]);
    }

    /**
     * The main template's setting that links this sub template gives the subject (possibly a
     * parent); that subject and all its descendants in the sub template's settings are checked,
     * and the first failure is returned. With main subject P linked and sub settings P → {C1, C2},
     * P, C1 and C2 are checked and other subjects are only logged.
     */
    private CheckResult checkSubFix(ReportTemplate mainTemplate,
                                    TemplateParamDTO.RelationTemplate relationTemplate,
                                    ReportTemplate subTemplate,
                                    Map<Long, DimMember> subjectDimMemberMap) {
        //根据子表模板获取主表所填报的科目（可能是一个父级科目）,找到主表该科目的配置
        TemplateAccountSetting templateAccountSetting = mainTemplate.getAccountSettings().stream().filter(as -> Objects.equals(as.getChildTemplateId(), subTemplate.getId())).findFirst().get();

        List<TemplateAccountSetting> subTemAsList = subTemplate.getAccountSettings();
        TemplateAccountSetting subTemAccountSetting = subTemAsList.stream().filter(as -> Objects.equals(as.getAccountMemId(),
                templateAccountSetting.getAccountMemId())).findFirst().get();

        Set<Long> allNeedCheck = new HashSet<>(8);
        getAllChildId(allNeedCheck, subTemAccountSetting);

        for (TemplateAccountSetting subTemAs : subTemAsList) {
            if (!allNeedCheck.contains(subTemAs.getAccountMemId())) {
                LOGGER.info("汇总子表【{}】科目【{}】不是关联主表科目【{}】或子级科目，不校验", subTemplate.getName(), subTemAs.getAccountMemId(),
                        templateAccountSetting.getAccountMemId());
                continue;
            }
            CheckResult result = checkSubDetail(relationTemplate, subTemplate,
                    subjectDimMemberMap.get(subTemAs.getAccountMemId()));
            if (!result.isSuccess()) {
                return result;
            }
        }
        return CheckResult.success();
    }

    /**
     * Depth-first walk adding the setting's subject and the subjects of all its descendants to the
     * set.
     */
    private void getAllChildId(Set<Long> allNeedCheck, TemplateAccountSetting
            templateAccountSetting) {
        allNeedCheck.add(templateAccountSetting.getAccountMemId());
        List<TemplateAccountSetting> children = templateAccountSetting.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (TemplateAccountSetting tas : children) {
            getAllChildId(allNeedCheck, tas);
        }
    }

    /**
     * Finds the subject in the lower main template's settings. If found with detail input,
     * compares against the lower detail sub template it links to; if found otherwise, against the
     * lower main template; if absent, against the lower fixed sub templates. Subject, org, period,
     * currency and detail dimensions are not compared; for each other dimension the lower side
     * must have it, with a member scope containing the summary scope: summary {1, 2} vs lower {1,
     * 2, 3} passes, lower {1} fails.
     */
    private CheckResult checkSubDetail(TemplateParamDTO.RelationTemplate relationTemplate,
                                       ReportTemplate subTemplate,
                                       DimMember subjectMem) {
        ReportTemplate relMainTemplate = relationTemplate.getMainTemplate();
        Optional<TemplateAccountSetting> first =
                relMainTemplate.getAccountSettings().stream().filter(ts -> Objects.equals(ts.getAccountMemId(),
                        subjectMem.getId())).findFirst();
        List<TemplateDim> subTemplateDimList =
                subTemplate.getAllTemplateDim().stream().filter(td -> !td.isDetailDim()).collect(Collectors.toList());
        String msg = "";
        if (first.isPresent()) {
            TemplateAccountSetting relTemplateAs = first.get();
            //如果当前科目在关联主表中属明细填报，则找到对应的明细子表模板，比较两个的非明细维度
            if (relTemplateAs.getInputType() == ReportInputType.DETAIL_INPUT) {
                // The lower detail sub template is found by the child template id of the lower
                // setting; Optional.get throws if the relation does not carry it.
                ReportTemplate relSubReportTemplate = relationTemplate.getSubTemplate().stream()
                        .filter(rt -> Objects.equals(rt.getId(),
                                relTemplateAs.getChildTemplateId())).findFirst().get();
                Map<Long, TemplateDim> relSubTemplateDimMap = relSubReportTemplate.getAllTemplateDim().stream().filter(td -> !td.isDetailDim()).collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
                for (TemplateDim subTemDim : subTemplateDimList) {
                    if (subTemDim.getDimType() == DimensionType.SUBJECTS || subTemDim.getDimType() == DimensionType.ORG || subTemDim.getDimType() == DimensionType.PERIOD
                            || subTemDim.getDimType() == DimensionType.CURRENCY) {
                        continue;
                    }
                    Long dimensionId = subTemDim.getDimensionId();
                    List<Long> subMemberScope = subTemDim.getMemberScope();
                    TemplateDim relSubTemDim = relSubTemplateDimMap.get(dimensionId);
                    // A dimension missing from the lower detail sub template fails at once with
                    // that dimension named.
                    if (EmptyUtil.isEmpty(relSubTemDim)) {
                        msg = String.format(ResManager.loadKDString("汇总子表【%1$s】明细填报科目【%2$s】存在于下级子表【%3$s】，维度【%4$s】在下级子表中不存在", "TemplateService_38",
                                "tmc-fpm-business", new Object[0]),
                                subTemplate.getName(),
                                subjectMem.getName(),
                                relSubReportTemplate.getName(),
                                subTemDim.getDimensionName());
                        LOGGER.info(msg);
                        return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                                relSubReportTemplate.getName());
                    }
                    List<Long> relSubMemberScope = relSubTemDim.getMemberScope();
                    if (!relSubMemberScope.containsAll(subMemberScope)) {
                        msg = String.format(ResManager.loadKDString("汇总子表【%1$s】明细填报科目【%2$s】存在于下级子表【%3$s】，下级子表科目对应的维度【%4$s】的成员组合范围小于汇总子表", "TemplateService_39", "tmc-fpm-business", new Object[0]), subTemplate.getName(),
                                subjectMem.getName(),
                                relSubReportTemplate.getName(),
                                subTemDim.getDimensionName());
                        LOGGER.info(msg);
                        return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                                relSubReportTemplate.getName());
                    }

                }
                return CheckResult.success();
            } else {
                //比较除计划科目，编报主体、币种、期间的维度填报范围
                List<TemplateDim> relMainALlTemDims = relMainTemplate.getAllTemplateDim();
                Map<Long, TemplateDim> relTemplateDimMap =
                        relMainALlTemDims.stream().filter(td -> !td.isDetailDim()).collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
                for (TemplateDim subTemDim : subTemplateDimList) {
                    if (subTemDim.getDimType() == DimensionType.SUBJECTS || subTemDim.getDimType() == DimensionType.ORG || subTemDim.getDimType() == DimensionType.PERIOD
                            || subTemDim.getDimType() == DimensionType.CURRENCY) {
                        continue;
                    }
                    Long dimensionId = subTemDim.getDimensionId();
                    TemplateDim relMainTemplateDim = relTemplateDimMap.get(dimensionId);
                    List<Long> memberScope;
                    // An empty member scope on the lower main template counts the same as a
                    // missing dimension.
                    if (EmptyUtil.isEmpty(relMainTemplateDim)
                            || EmptyUtil.isEmpty((memberScope = relMainTemplateDim.getMemberScope()))) {
                        msg = String.format(ResManager.loadKDString("汇总子表【%1$s】明细填报科目【%2$s】存在于下级主表【%3$s】,非明细填报，维度【%4$s】在下级主表中不存在", "TemplateService_40", "tmc-fpm-business", new Object[0]), subTemplate.getName(),
                                subjectMem.getName(),
                                relMainTemplate.getName(),
                                subTemDim.getDimensionName());
                        LOGGER.info(msg);
                        return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                                relMainTemplate.getName());
                    }
                    if (!memberScope.containsAll(subTemDim.getMemberScope())) {
                        msg = String.format(ResManager.loadKDString("汇总子表【%1$s】明细填报科目【%2$s】存在于下级主表【%3$s】，非明细填报，维度【%4$s】的成员组合范围小于汇总子表", "TemplateService_41", "tmc-fpm-business", new Object[0]), subTemplate.getName(),
                                subjectMem.getName(),
                                relMainTemplate.getName(),
                                subTemDim.getDimensionName());
                        LOGGER.info(msg);
                        return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                                relMainTemplate.getName());
                    }

                }
            }
            // Every compared dimension was present with a covering member scope.
            return CheckResult.success();
        }
        return checkDetailInRelSubFixTemPlate(relationTemplate, subTemplate, subjectMem, subTemplateDimList);
    }

    /**
     * Used when the subject is not in the lower main template: lower detail sub templates and
     * those without settings or without the subject are skipped, and the first lower fixed sub
     * template holding the subject decides the result by the same missing-dimension and
     * member-scope rules. When none holds it the check passes.
     */
    private CheckResult checkDetailInRelSubFixTemPlate(TemplateParamDTO.RelationTemplate relationTemplate,
                                                       ReportTemplate subTemplate,
                                                       DimMember subjectMem,
                                                       List<TemplateDim> subTemplateDimList) {
        String msg;
        //如果当前科目不在下级主表中，则找到包含当前科目的下级固定子表，比较非明细计划维度成员组合范围
        //固定科目所关联的子表可能有多个
        List<ReportTemplate> relSubTemplateList = relationTemplate.getSubTemplate();
        for (ReportTemplate relSubTemplate : relSubTemplateList) {
            //为明细表无需校验
            if (relSubTemplate.getTemplateType() == TemplateType.DETAIL) {
                LOGGER.info("固定子表【{}】科目【{}】不在主表中，当前下级明细表【{}】是否包含此科目，都不校验", subTemplate.getName(),
                        subjectMem.getName(), relSubTemplate.getName());
                continue;
            }
            List<TemplateAccountSetting> relSubAccountSettings = relSubTemplate.getAccountSettings();
            if (CollectionUtils.isEmpty(relSubAccountSettings)) {
                LOGGER.info("固定子表【{}】科目【{}】不在主表科目范围中，当前下级子表【{}】为明细表，跳过",
                        subTemplate.getName(), subjectMem.getName(), relSubTemplate.getName());
                continue;
            }
            //存在于当前科目范围内，根据科目属性
            Optional<TemplateAccountSetting> relSubAsOptional =
                    relSubAccountSettings.stream()
                            .filter(
                                    as -> Objects.equals(as.getAccountMemId(),
                                            subjectMem.getId())).findFirst();
            if (!relSubAsOptional.isPresent()) {
                LOGGER.info("固定子表【{}】科目【{}】不在主表科目范围中，当前下级子表【{}】为固定表，科目范围不包含此表科目，跳过",
                        subTemplate.getName(), subjectMem.getName(),
                        relSubTemplate.getName());
                continue;
            }
            Map<Long, TemplateDim> relSubAllTemplateDimMap =
                    relSubTemplate.getAllTemplateDim().stream().filter(td -> !td.isDetailDim()).collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
            //维度比较
            for (TemplateDim subTemDim : subTemplateDimList) {
                if (subTemDim.getDimType() == DimensionType.SUBJECTS || subTemDim.getDimType() == DimensionType.ORG || subTemDim.getDimType() == DimensionType.PERIOD
                        || subTemDim.getDimType() == DimensionType.CURRENCY) {
                    continue;
                }
                Long dimensionId = subTemDim.getDimensionId();
                TemplateDim relSubTemplateDim = relSubAllTemplateDimMap.get(dimensionId);
                List<Long> memberScope;
                if (EmptyUtil.isEmpty(relSubTemplateDim) || EmptyUtil.isEmpty((memberScope =
                        relSubTemplateDim.getMemberScope()))) {
                    msg = String.format(ResManager.loadKDString("汇总固定子表【%1$s】科目【%2$s】不在下级主表科目范围中，当前下级子表【%3$s】为固定表，存在同样的科目，但不存在维度【%4$s】", "TemplateService_42", "tmc-fpm-business", new Object[0]), subTemplate.getName(),
                            subjectMem.getName(),
                            relSubTemplate.getName(),
                            subTemDim.getDimensionName());
                    LOGGER.info(msg);
                    return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                            relSubTemplate.getName());
                }
                if (memberScope.containsAll(subTemDim.getMemberScope())) {
                    continue;
                }
                msg = String.format(ResManager.loadKDString("汇总固定子表【%1$s】科目【%2$s】不在主表科目范围中，当前下级子表【%3$s】为固定表，存在同样的科目，维度【%4$s】的成员范围不大于固定汇总子表的维度成员范围", "TemplateService_43", "tmc-fpm-business", new Object[0]), subTemplate.getName(),
                        subjectMem.getName(),
                        relSubTemplate.getName(),
                        subTemDim.getDimensionName());
                LOGGER.info(msg);
                return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                        relSubTemplate.getName());
            }
            // Only the first lower fixed sub template holding the subject is compared; later ones
            // are not reached.
            return CheckResult.success();
        }
        return CheckResult.success();
    }

    /**
     * Null and empty collections both count as 0 members.
     */
    private <T> int getSize(Collection<T> collection) {
        return CollectionUtils.isEmpty(collection) ? 0 : collection.size();
    }

    /**
     * An empty side does not zero the product: 0 and 500 give 500, while 120 and 90 give 10800.
     */
    private int multi(int size1, int size2) {
        if (size1 == 0) {
            return size2;
        }
        if (size2 == 0) {
            return size1;
        }
        return size1 * size2;
    }

    /**
     * For each report type with reference metrics, the base metric types needed by the analysis
     * metrics' formulas must all be among the selected base metrics. A list with no base metric
     * fails even without analysis metrics; formulas needing types {A, B} with only A selected also
     * fail.
     */
    private String checkValidReferenceMetric(ReportTemplate reportTemplate) {
        for (TemplateReportType templateReportType : reportTemplate.getReportTypeList()) {
            List<MetricMember> metricMembers = templateReportType.getReferencePosList();
            if (EmptyUtil.isEmpty(metricMembers)) {
                continue;
            }
            Set<TemplateMetricType> needBaseMetricTypeSet =
                    metricMembers.stream().filter(member -> member.getMetricType() == MetricMemberTypeEnum.ANALYSE)
                            .map(MetricMember::getValStr).filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty)
                            .map(MetricValueUtils::splitFormulaBaseMetricType).flatMap(Collection::stream)
                            .map(MetricValueUtils::switchType).collect(Collectors.toSet());
            Set<TemplateMetricType> selectedBaseMetricTypeSet = metricMembers.stream()
                    .filter(member -> member.getMetricType() == MetricMemberTypeEnum.BASE)
                    .map(MetricMember::getTemplateMetricType).collect(Collectors.toSet());
            if (selectedBaseMetricTypeSet.isEmpty() || !selectedBaseMetricTypeSet.containsAll(needBaseMetricTypeSet)) {
                return ResManager.loadKDString("保存失败，参考期间的参考指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。", "TemplateService_44",
                        "tmc-fpm-business", new Object[0]);
            }
        }
        return CHECK_SUCCESS;
    }

    /**
     * Outcome of one sub-template dimension comparison; success() carries no details, while
     * failure() carries the detail message and the failing subject, dimension and template names,
     * of which the callers shown read the template name and detail message.
     */
    public static class CheckResult {
        /**
         * True only for results built by success() or the true-valued constructors.
         */
        private boolean success;

        private String notSuccessSubjectName;

        private String notSuccessDimName;

        /**
         * Name of the lower template whose dimensions fell short; formatErrorMsg puts it in the
         * message pattern.
         */
        private String notSuccessTemplateName;

        /**
         * Full localized description of the failure, appended after the detail label by
         * getMessageFromResult.
         */
        private String detailMsg;

        public CheckResult() {
        }

        public CheckResult(boolean success) {
            this.success = success;
        }

        /**
         * The argument order differs from the field order: detailMsg comes second, before the
         * subject, dimension and template names, matching failure(detailMsg, subjectName, dimName,
         * templateName).
         */
        public CheckResult(boolean success, String detailMsg, String notSuccessSubjectName, String notSuccessDimName,
                           String notSuccessTemplateName) {
            this.success = success;
            this.detailMsg = detailMsg;
            this.notSuccessSubjectName = notSuccessSubjectName;
            this.notSuccessDimName = notSuccessDimName;
            this.notSuccessTemplateName = notSuccessTemplateName;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getNotSuccessSubjectName() {
            return notSuccessSubjectName;
        }

        public void setNotSuccessSubjectName(String notSuccessSubjectName) {
            this.notSuccessSubjectName = notSuccessSubjectName;
        }

        public String getNotSuccessDimName() {
            return notSuccessDimName;
        }

        public void setNotSuccessDimName(String notSuccessDimName) {
            this.notSuccessDimName = notSuccessDimName;
        }

        public String getNotSuccessTemplateName() {
            return notSuccessTemplateName;
        }

        public void setNotSuccessTemplateName(String notSuccessTemplateName) {
            this.notSuccessTemplateName = notSuccessTemplateName;
        }

        /**
         * A passing result with all names and the detail message left null.
         */
        public static CheckResult success() {
            return new CheckResult(true);
        }

        /**
         * Always builds a failed result; callers pass the localized detail text first, then
         * subject, dimension and template names.
         */
        public static CheckResult failure(String detailMsg, String subjectName, String dimName, String templateName) {
            return new CheckResult(false, detailMsg, subjectName, dimName, templateName);
        }

        public String getDetailMsg() {
            return detailMsg;
        }

        public void setDetailMsg(String detailMsg) {
            this.detailMsg = detailMsg;
        }
    }
}
