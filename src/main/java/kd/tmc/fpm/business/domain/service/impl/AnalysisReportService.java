/*
 * Prepares and fills fund-plan analysis reports for a summary-plan sub-report. rebuildSystemInfo
 * prunes and re-links the org or subject member trees of a FundPlanSystem so they hold only what
 * the header selected. generateSumPlanSubReportTemplate turns the system's main dimensions and
 * page-cache settings into a fixed analysis template. generateAnalysisReport narrows that
 * template's period and org scopes and wraps it in an empty Report. calculateSumPlanSubReport
 * takes the Report carried by a SumPlanInfo and passes its rows through page merging, unit and
 * currency conversion, period roll-up, parent-org placeholders and roll-up, and optional metric
 * expansion. Many steps change the passed system, template, header and report objects in place.
 */
package kd.tmc.fpm.business.domain.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportService;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.utils.MetricValueUtils;

import org.apache.commons.collections.CollectionUtils;

public class AnalysisReportService implements IAnalysisReportService {
    /**
     * Factor per amount unit for going from base units to that unit. Dividing a value held in unit
     * U by the factor of U gives base units, and multiplying base units by a factor gives that
     * unit. For example, 5 in THOUSAND divided by 0.001 is 5000. A unit that is not in the map
     * makes get return null.
     */
    private Map<AmountUnit, BigDecimal> AMOUNTUNIT = new HashMap<AmountUnit, BigDecimal>() {
        private static final long serialVersionUID = 1L;
        {
            put(AmountUnit.ONE, BigDecimal.valueOf(1));
            put(AmountUnit.THOUSAND, BigDecimal.valueOf(1.0 / 1000));
            put(AmountUnit.TEN_THOUSAND, BigDecimal.valueOf(1.0 / 10000));
            put(AmountUnit.MILLION, BigDecimal.valueOf(1.0 / 1000000));
            put(AmountUnit.HUNDRED_MILLION, BigDecimal.valueOf(1.0 / 100000000));
        }
    };


    /**
     * 根据查询条件重构体系信息
     * @param system 体系信息
     * @param type 分析表类型
     * @param headerInfo 查询条件
     */
    @Override
    public FpmOperateResult<Void> rebuildSystemInfo(FundPlanSystem system, AnalysisReportType type, AnalysisHeader headerInfo) {
        // MULTI keeps only the header-selected orgs, or all of them when none are selected. It
        // then re-links the tree so each kept org sits under its nearest kept ancestor.
        if (AnalysisReportType.MULTI == type){
            //多主体分析表需要根据表头过滤组织
            Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
            List<DimMember> dimMemberList = orgDim.getAllDimMemberList();
            List<Long> orgList = headerInfo.getOrg();
            if (CollectionUtils.isNotEmpty(orgList)) {
                dimMemberList = dimMemberList.stream()
                        .filter(item -> orgList.contains(item.getId()))
                        .collect(Collectors.toList());
            }
            // A copy is needed because dimMemberList is reassigned above, so Java does not let the
            // lambdas below capture it.
            List<DimMember> finalDimMemberList = new ArrayList<>(dimMemberList.size());
            finalDimMemberList.addAll(dimMemberList);
            for (DimMember dimMember : dimMemberList) {
                // Drops descendants that were filtered out, so the tree holds only kept orgs.
                List<DimMember> notExistMember = dimMember.getAllChildMember().stream()
                        .filter(item -> !finalDimMemberList.contains(item))
                        .collect(Collectors.toList());
                // Children are pruned before the member is re-linked. Example: with tree A > B > C
                // where only A and C are kept, B is removed from A's children. C's nearest kept
                // ancestor is then A, so C is set under A and added to A's children.
                removeChildMember(dimMember, notExistMember);
                DimMember newParent = getCurrOrgParent(dimMember, finalDimMemberList);
                dimMember.setParent(newParent);
                dimMember.setParentId(newParent == null ? null : newParent.getId());
                // The contains check stops a member from being added a second time when its parent
                // did not change.
                if (newParent != null && !newParent.getChildren().contains(dimMember)) {
                    newParent.getChildren().add(dimMember);
                }
            }
            // Members with no kept ancestor become roots, and levels are recomputed from them
            // starting at 1. In the example above, A becomes level 1 and C becomes level 2.
            List<DimMember> needRebuildLevelList = dimMemberList.stream()
                    .filter(item -> item.getParent() == null)
                    .collect(Collectors.toList());
            rebuildMemberLevel(needRebuildLevelList, 1);
            // The dimension's direct member list is replaced with the roots only. Deeper members
            // stay reachable through their children lists.
            orgDim.setMemberList(dimMemberList.stream()
                    .filter(item -> item.getLevel() == 1)
                    .collect(Collectors.toList()));
        }else if (AnalysisReportType.POSITION == type){
            // POSITION filters subject members by the header subjects, or keeps all when none are
            // given, and splits them by flow type so each flow type forms its own tree. The
            // grouping casts every subject member to AccountMember.
            Dimension accountDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            List<DimMember> dimMemberList = accountDim.getAllDimMemberList();
            List<Long> subjects = headerInfo.getSubjects();
            Map<FlowType, List<DimMember>> accountMap = dimMemberList.stream()
                    .filter(item -> CollectionUtils.isEmpty(subjects) || subjects.contains(item.getId()))
                    .collect(Collectors.groupingBy(item -> ((AccountMember) item).getFlowType()));
            Iterator<Map.Entry<FlowType, List<DimMember>>> iterator = accountMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<FlowType, List<DimMember>> next = iterator.next();
                List<DimMember> flowAccountMemList = next.getValue();
                // Children outside the same flow-type group are dropped. The member is then
                // re-linked to its nearest ancestor that has the same flow type and is in the
                // group. In this branch only the parent link is set; the new parent's children
                // list is not touched.
                for (DimMember dimMember : flowAccountMemList) {
                    // 过滤子集
                    List<DimMember> allChildMember = dimMember.getAllChildMember();
                    List<DimMember> notExistMember = allChildMember.stream()
                            .filter(item -> !flowAccountMemList.contains(item))
                            .collect(Collectors.toList());
                    removeChildMember(dimMember, notExistMember);
                    DimMember newParent = getCurrFlowTypeParent((AccountMember) dimMember, flowAccountMemList, ((AccountMember) dimMember).getFlowType());
                    dimMember.setParent(newParent);
                    dimMember.setParentId(newParent == null ? null : newParent.getId());
                }
                List<DimMember> parentList = flowAccountMemList.stream()
                        .filter(item -> item.getParent() == null)
                        .collect(Collectors.toList());
                // Levels restart at 1 for each flow type's roots, so members of different flow
                // types can all be level 1.
                rebuildMemberLevel(parentList, 1);
            }
            // The level-1 filter runs over the full subject member list read at the start, not
            // only over the grouped members.
            accountDim.setMemberList(dimMemberList.stream()
                    .filter(item -> item.getLevel() == 1)
                    .collect(Collectors.toList()));
        }
        // Other report types leave the system as it was, and the result is always success.
        return FpmOperateResult.success();
    }

    /**
     * 构建汇报方案子表模板
     * @param system 体系信息
     * @param sumPlanParamConfig 关联参数映射信息
     * @param headerInfo 查询条件
     * @param cacheService 缓存服务
     */
    @Override
    public FpmOperateResult<ReportTemplate> generateSumPlanSubReportTemplate(FundPlanSystem system, SumPlanParamConfig sumPlanParamConfig, AnalysisHeader headerInfo, IFpmPageCacheService cacheService) {
        // 创建一个空的报表模板，用于存放分析数据
        ReportTemplate reportTemplate = new ReportTemplate();
        // 设置模板用途为分析模板
        reportTemplate.setTemplateUse(TemplateUseType.ANALYSIS);
        // 不启用科目分摊
        reportTemplate.setDistSubject(false);

        // 模板创建：
        // 1.生成报告币种
        List<Dimension> dimList = system.getDimList();
        // Adds a report-currency member to the system's currency dimension and stores its id on
        // the header.
        createReportCurrency(headerInfo, dimList);

        // 2.模板类型：固定
        reportTemplate.setTemplateType(TemplateType.FIXED);

        // 3.金额单位：从表头获取
        reportTemplate.setAmountUnit(headerInfo.getAmountUnit());

        // 4.模板布局初始化
        TemplateLayout templateLayout = new TemplateLayout();
        // 根据模板类型设置布局
        templateLayout.setTemplateType(reportTemplate.getTemplateType());

        // 5.对应的汇报类型，“滚动时是否包含明细周期”从体系的编报类型获取
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(headerInfo.getReportTypeId());
        // The template gets exactly one report type. Its roll-includes-detail flag is copied from
        // the system's period type for the header id, so that period type must exist or a
        // NullPointerException follows.
        TemplateReportType templateReportType = new TemplateReportType();
        // 设置汇报类型ID
        templateReportType.setReportTypeId(headerInfo.getReportTypeId());
        // 设置是否包含明细周期，从报表周期类型对象中获取
        templateReportType.setRollContainsDetail(reportPeriodType.isRollIncludeDetailPeriod());
        // 设置报表类型列表，包含当前设置的报表类型
        reportTemplate.setReportTypeList(Collections.singletonList(templateReportType));

        // 6.维度信息 初始化
        // 页面维度
        List<TemplateDim> pageDimList = new ArrayList<>(0);
        // 所有的维度信息
        List<TemplateDim> allDimList = new ArrayList<>(0);
        // The layout entries, all template dims and page dims are collected together. A dimension
        // skipped in the loop is left out of all three lists.
        List<TemplateLayout.LayoutInfo> layoutInfoList = new ArrayList<>(4);
        // 获取所有主要维度列表
        List<Dimension> mainDimList = system.getMainDimList();
        // 解析字符串为 Map<String, Boolean>
        Map<String, Boolean> dimIncludeSumMap = JSON.parseObject(cacheService.get("dimIncludeSumMap"),Map.class);
        // Dimensions without members are skipped, and so is the metric dimension. The sequence
        // still follows the position in the main list, so the dimension at index 2 gets sequence 3
        // even when index 0 was skipped.
        for (int i = 0; i < mainDimList.size(); i++) {
            Dimension dimension = mainDimList.get(i);
            if (dimension.getAllDimMemberList().size() < 1) {
                continue;
            }
            DimensionType dimType = dimension.getDimType();
            // 不处理度量维度
            if (dimType == DimensionType.METRIC) {
                continue;
            }

            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            // 7.初始化模板维度对象 用于存放维度的详细信息
            TemplateDim templateDim = new TemplateDim();
            // 设置模板布局的维度ID为当前维度的ID
            layoutInfo.setDimensionId(dimension.getId());
            // 设置模板维度信息对象的维度ID为当前维度的ID
            templateDim.setDimensionId(dimension.getId());
            // 设置模板维度信息对象的序列号为当前维度在主要维度列表中的位置+1
            templateDim.setSequence(i + 1);
            templateDim.setDimensionName(dimension.getName());
            // 非属性维度设置为显示
            if(!isCustomDim(dimType)){
                // Only org, currency, period and subject dimensions are made visible here. The
                // others keep the default visibility of the new layout and dim objects.
                layoutInfo.setVisible(true);
                templateDim.setVisible(true);
            }
            // 8.维度展示位置
            layoutInfo.setDimLocation(getDimLocation4SubReport(dimension, cacheService, headerInfo));
            // 9.维度层级
            layoutInfo.setLevel(getDimLevel4SubReport(dimension, cacheService));
            // 10.是否汇总：从缓存中取维度的设置，默认不汇总
            templateDim.setIncludeSum(dimIncludeSumMap.getOrDefault(dimension.getId().toString(), Boolean.FALSE));
            // 11.设置维度类型
            templateDim.setDimType(dimType);
            // 12.维度位置
            templateDim.setLocation(layoutInfo.getDimLocation());
            // 13.维度层级
            templateDim.setLevel(layoutInfo.getLevel());
            // When set to true, the dimension is left out of the template entirely instead of
            // falling back to all members.
            boolean nonExistDim = false;
            // 根据不同的维度类型设置不同的属性
            switch (dimType) {
                // 维度范围初始化
                case CURRENCY:
                    // 设置币别
                    templateDim.setMemberScope(headerInfo.getCurrency());
                    break;
                case SUBJECTS:
                    // 设置科目
                    templateDim.setMemberScope(headerInfo.getSubjects());
                    break;
                // initialPeriodTemplateDim reads the location and level assigned just above, so
                // those assignments must stay ahead of this switch.
                case PERIOD:
                    // 设置期间：从表头获取，并设置是否汇总下级和是否包含汇总
                    initialPeriodTemplateDim(templateDim, dimension, headerInfo, system);
                    break;
                case ORG:
                    // 找出对应的所有下级子编报汇报方案主体，并与选中的组织并集
                    initialOrgTemplateDim(templateDim, headerInfo, sumPlanParamConfig);
                    break;
                // Company, settlement-type and custom dimensions are dropped when the header gives
                // them no members, unlike currency or subjects, which then take every member.
                case COMPANY:
                    templateDim.setMemberScope(headerInfo.getCompany());
                    nonExistDim = EmptyUtil.isEmpty(templateDim.getMemberScope());
                    break;
                case SETTLEMENT_TYPE:
                    // 表头未选结算方式时去掉该维度
                    templateDim.setMemberScope(headerInfo.getSettlementMethod());
                    nonExistDim = EmptyUtil.isEmpty(templateDim.getMemberScope());
                    break;
                case CUSTOM:
                    // Custom dimensions are matched by dimension number in the header map. A
                    // missing or empty entry leaves the scope unset, and the dimension is then
                    // dropped.
                    Map<String, List<Long>> customDimensionMap = Optional.ofNullable(headerInfo.getCustomDimension())
                            .orElse(Collections.EMPTY_MAP);
                    if (CollectionUtils.isNotEmpty(customDimensionMap.get(dimension.getNumber()))) {
                        templateDim.setMemberScope(customDimensionMap.get(dimension.getNumber()));
                    }
                    nonExistDim = EmptyUtil.isEmpty(templateDim.getMemberScope());
                    break;
            }

            if (nonExistDim) {
                continue;
            }
            // Any dimension still without a scope takes every member of the dimension. For
            // example, no header currency means all currencies are in scope.
            if (templateDim.getMemberScope() == null || templateDim.getMemberScope().size() < 1) {
                templateDim.setMemberScope(dimension.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
            }
            layoutInfoList.add(layoutInfo);
            allDimList.add(templateDim);
            // Page dims also stay in allDimList, but only row and column dims go into the sorted
            // lists below.
            if (DimLocation.PAGE == templateDim.getLocation()) {
                pageDimList.add(templateDim);
            }
        }
        templateLayout.setDimLayoutInfoList(layoutInfoList);
        reportTemplate.setPageDimList(pageDimList);
        reportTemplate.setDimLayout(templateLayout);
        // Row and column dims are sorted by level so that index level − 1 finds the dim of that
        // level. buildPeriodMemberInfo relies on this for non-detail templates.
        reportTemplate.setColDimList(allDimList.stream().filter(v -> DimLocation.COL == v.getLocation())
                .sorted(Comparator.comparing(TemplateDim::getLevel))
                .collect(Collectors.toList()));
        reportTemplate.setRowDimList(allDimList.stream().filter(v -> DimLocation.ROW == v.getLocation())
                .sorted(Comparator.comparing(TemplateDim::getLevel))
                .collect(Collectors.toList()));

        return FpmOperateResult.success(reportTemplate);
    }

    /**
     * 构建维度展示位置
     * @param dimension
     * @param cacheService
     * @param headerInfo
     */
    private DimLocation getDimLocation4SubReport(Dimension dimension, IFpmPageCacheService cacheService,AnalysisHeader headerInfo) {
        // Org always goes on rows. Otherwise a cached location wins. With nothing cached, the
        // dimension whose type number equals the header dimType goes on rows, and every other one
        // goes on the page. A cached name must exactly match a DimLocation constant, or valueOf
        // throws IllegalArgumentException.
        if (DimensionType.ORG == dimension.getDimType()) {
            return DimLocation.ROW;
        }

        String dimLocationEnumName = cacheService.get(String.format("sumplan:subreport:dim:location:%s", dimension.getId()));
        if (StringUtils.isEmpty(dimLocationEnumName)) {
            if (dimension.getDimType().getNumber().equals(headerInfo.getDimType())){
                return DimLocation.ROW;
            }
            return DimLocation.PAGE;
        }
        return DimLocation.valueOf(dimLocationEnumName);
    }

    /**
     * 构建层级
     * @param dimension
     * @param cacheService
     */
    private int getDimLevel4SubReport(Dimension dimension, IFpmPageCacheService cacheService) {
        // Org is placed one level below the deepest row dimension, so a cached max level of 2
        // gives org level 3. The max-level key must be present and numeric, or parseInt throws
        // NumberFormatException.
        if (DimensionType.ORG == dimension.getDimType()) {
            String rowDimMaxLevelStr = cacheService.get("sumplan:subreport:dim:max:level");
            return Integer.parseInt(rowDimMaxLevelStr) + 1;
        }

        // Other dimensions default to level 1 when no level is cached.
        String rowDimLevelStr = cacheService.get(String.format("sumplan:subreport:dim:level:%s", dimension.getId()));
        if (StringUtils.isEmpty(rowDimLevelStr)) {
            return 1;
        }
        return Integer.parseInt(rowDimLevelStr);
    }

    /**
     * 构建期间模板维度：范围从表头获取，并设置是否汇总下级和是否包含汇总
     * @param templateDim
     * @param dimension
     * @param headerInfo
     * @param system
     */
    private void initialPeriodTemplateDim(TemplateDim templateDim, Dimension dimension, AnalysisHeader headerInfo, FundPlanSystem system) {
        templateDim.setMemberScope(headerInfo.getPeriodId());
        // 不汇总下级
        templateDim.setIncludeSubSum(false);
        // 当维度信息对象的维度类型为期间类型、维度位置为列位置且层级为1时，设置是否包含汇总为false
        if (dimension.getDimType() == DimensionType.PERIOD && templateDim.getLocation() == DimLocation.COL && templateDim.getLevel() == 1) {
            // A period dimension on columns at level 1 never includes a sum. This overrides the
            // cached include-sum value the caller set earlier.
            templateDim.setIncludeSum(false);
        }

        // When detail report types are excluded, the system's own period tree is pruned in place.
        // Under each top-level period member of the selected report type, any descendant whose
        // first child has the detail period type loses all its children. Example: a month whose
        // first child is a detail week ends up with null children.
        if (!headerInfo.isContainDetailReportType()) {
            ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(headerInfo.getReportTypeId());
            dimension.getMemberList().stream().map(v -> (PeriodMember) v).forEach(tMember -> {
                if (headerInfo.getReportTypeId().compareTo(tMember.getPeriodTypeId()) == 0) {
                    tMember.getAllChildMember().forEach(item -> {
                        PeriodMember tAllChildMember = (PeriodMember) item;
                        if (tAllChildMember.getChildren().stream().map(v -> (PeriodMember) v).
                                findFirst().filter(v -> v.getPeriodType() == reportPeriodType.getDetailPeriodType()).isPresent()) {
                            tAllChildMember.setChildren(null);
                        }
                    });
                }
            });
        }
    }

    /**
     * 构建组织维度：取选中组织及其编报汇报方案对应的所有下级组织
     * @param templateDim
     * @param headerInfo
     * @param sumPlanParamConfig
     */
    private void initialOrgTemplateDim(TemplateDim templateDim, AnalysisHeader headerInfo, SumPlanParamConfig sumPlanParamConfig) {
        // When the header picked no org, the summary report org is used instead. The set is a
        // HashSet, so the scope order is not the header order.
        Set<Long> selectedReportOrgSet;
        // 表头未选组织时取汇总报告主体
        if (CollectionUtils.isEmpty(headerInfo.getOrg())){
            selectedReportOrgSet = new HashSet<>(2, 1f);
            selectedReportOrgSet.add(headerInfo.getSumReportOrg());
        } else {
            selectedReportOrgSet = new HashSet<>(headerInfo.getOrg());
        }
        // 取出本次选中的组织对应的所有下级子编报组织方案，与选中的组织并集
        Set<Long> allSubReportOrgSet = sumPlanParamConfig.getConfigInfoList().stream()
                .filter(item -> selectedReportOrgSet.contains(item.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getAllChildren)
                .flatMap(Collection::stream)
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toSet());
        // Example: selecting org 1, whose config entry lists 2, 3 and 4 under getAllChildren,
        // gives the scope {1, 2, 3, 4}. A selected org without a config entry adds only itself.
        selectedReportOrgSet.addAll(allSubReportOrgSet);

        templateDim.setMemberScope(new ArrayList<>(selectedReportOrgSet));
        // 表头维度类型不是组织时，组织维度包含汇总
        if (!DimensionType.ORG.getNumber().equals(headerInfo.getDimType())){
            // This overrides the cached include-sum value for the org dim, which the caller set
            // before this call.
            templateDim.setIncludeSum(true);
        }
    }

    /**
     * 判断是否是属性
     * @param dimensionType
     */
    private boolean isCustomDim(DimensionType dimensionType){
        // Every type other than org, currency, period and subjects counts here, including company
        // and settlement type.
        if (DimensionType.ORG == dimensionType
                || DimensionType.CURRENCY == dimensionType
                || DimensionType.PERIOD == dimensionType
                || DimensionType.SUBJECTS == dimensionType
        ) {
            return false;
        }
        return true;
    }

    /**
     * 生成报表
     * @param analysisTemplate 分析模板
     * @param headerinfo 分析表表头
     */
    @Override
    public FpmOperateResult<Report> generateAnalysisReport(ReportTemplate analysisTemplate,AnalysisHeader headerinfo) {
        // 复制分析模板
        ReportTemplate reportTemplate = analysisTemplate.serializeClone();

        // 加载表头对应的体系信息
        DimensionRepository dimRepo = new DimensionRepository();
        // Only the template copy made above is changed by the scope edits below. The system is
        // loaded again from the header's system id.
        FundPlanSystem system = dimRepo.loadSystem(headerinfo.getBodySystemId());

        // 根据报表类型ID获取对应的报表周期类型
        Long reportPeriodId = headerinfo.getReportTypeId();
        // buildPeriodMemberInfo throws a KDBizException when no period type matches this id.
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);

        // 构造期间成员
        List<PeriodMember> reportPeriodMemList = new ArrayList<>(headerinfo.getPeriodId().size());
        // Each header period id gives at most one member, the earliest one that qualifies. An
        // empty header period list gives no members and leaves the template's period scope as it
        // was.
        for (Long tPeriodId:headerinfo.getPeriodId()) {
            reportPeriodMemList.addAll(buildPeriodMemberInfo(system, reportTemplate, reportPeriodType,tPeriodId));
        }
        reportPeriodMemList.sort(Comparator.comparing(PeriodMember::getStartDate));
        // Ids are deduplicated after sorting by start date, because two header ids can resolve to
        // the same member. The merged list then replaces the scope of every template dim on the
        // period dimension, overwriting the single-member scope that each buildPeriodMemberInfo
        // call set.
        List<Long> periodMemberIds = reportPeriodMemList.stream().map(DimMember::getId).distinct().collect(Collectors.toList());
        if (!periodMemberIds.isEmpty()) {
            Long periodDimId = system.getMainDimensionByDimType(DimensionType.PERIOD).getId();
            reportTemplate.getAllTemplateDim().stream()
                    .filter(item -> periodDimId.equals(item.getDimensionId()))
                    .forEach(item -> item.setMemberScope(new ArrayList<>(periodMemberIds)));
        }

        // 构造组织成员
        List<OrgMember> orgMembers = buildOrgMemberInfo(system, reportTemplate);

        // 创建报表对象，设置相关属性
        Report report = new Report();
        report.setSystemId(headerinfo.getBodySystemId());
        report.setTemplate(reportTemplate);
        report.setReportPeriodType(reportPeriodType);
        // The report keeps the period member list with any repeats, while the template scope holds
        // only the distinct ids.
        report.setPeriodMemberList(reportPeriodMemList);
        report.setCompanyMemberList(orgMembers);
        report.setName(analysisTemplate.getName());
        report.setInitFlag(false);
        // 创建分析报表数据信息列表
        report.setReportDataList(new ArrayList<>(0));

        return FpmOperateResult.success(report);
    }

    /**
     * 构建期间成员：根据体系中该期间维度所有成员，选中的报表类型，期间类型，按照规则过滤，设置到模板
     * @param system        体系信息
     * @param reportTemplate 分析模板
     * @param reportPeriodType 汇报方案子表报告类型
     * @param periodMemberId   最新期间成员ID
     * @return 报表期间成员列表
     */
    private List<PeriodMember> buildPeriodMemberInfo(FundPlanSystem system, ReportTemplate reportTemplate, ReportPeriodType reportPeriodType,Long periodMemberId) {

        // 编报类型为空
        if (reportPeriodType == null) {
            // 抛出异常，表示体系中未查询到编报类型
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型。",
                    "AnalysisReportService_0", "tmc-fpm-business", new Object[0]));
        }

        // 获取报表周期类型中的周期类型
        PeriodType periodType = reportPeriodType.getPeriodType();
        // 获取体系中的期间维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // 获取期间维度中的期间成员列表
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        // 获取当前时间
        Date currentTime = new Date();
        // 报表期间成员列表
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        // 遍历期间成员列表
        for (PeriodMember periodMember : periodList) {
            // 将该期间成员中指定类型和期间的子成员加入到报表期间成员列表中
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
            // Candidates are the children of each top-level period member that match the report's
            // period type and report period id. For month-week reporting, year-week members under
            // the same report period id are candidates too.
            if (PeriodType.MONTH_WEEK == periodType) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
            }
        }

        // The anchor is looked up only among the candidates. An id that is not among them makes
        // every candidate fail the filter, so the method returns an empty list.
        Optional<PeriodMember> first = reportPeriodMemList.stream().filter(o -> o.getId().equals(periodMemberId)).findFirst();
        // 过滤不满最新期间的期间
        reportPeriodMemList = reportPeriodMemList.stream().filter(o -> {
            // A null or 0 id means "from now": only periods starting at or after the current time
            // qualify. Otherwise, periods starting at or after the anchor's start qualify. Sorting
            // plus limit(1) keeps only the earliest; for example, candidates P1, P2, P3 in start
            // order with anchor P2 give [P2].
            if (periodMemberId == null || periodMemberId == 0){
                //如果期间为空直接过滤当前期的报表期间
                return currentTime.compareTo(o.getStartDate()) <= 0;
            }else {
                if (first.isPresent()){
                    //找到最新期间的开始时间
                    PeriodMember periodMember = first.get();
                    // 大于等于最新期间开始时间
                    return o.getStartDate().compareTo(periodMember.getStartDate()) >= 0;
                }else {
                    return false;
                }
            }
        }).sorted(Comparator.comparing(PeriodMember::getStartDate)).limit(1).collect(Collectors.toList());

        // 判断报表期间成员列表是否为空
        if (CollectionUtils.isEmpty(reportPeriodMemList)){
            // 直接返回空列表
            return reportPeriodMemList;
        }

        //  期间布局信息
        TemplateLayout.LayoutInfo periodLayoutInfo = reportTemplate.getTemplateLayoutInfoByDimId(periodDim.getId());
        // 获取模板维度对象
        List<TemplateDim> templateDimList = new ArrayList<>(2);
        // The period dim is looked up in the list that matches its layout location. The page list
        // is not sorted by level.
        if (periodLayoutInfo.getDimLocation() == DimLocation.ROW) {
            // 行
            templateDimList = reportTemplate.getRowDimList();
        } else if (periodLayoutInfo.getDimLocation() == DimLocation.COL) {
            // 列
            templateDimList = reportTemplate.getColDimList();
        } else {
            // 页
            templateDimList = reportTemplate.getPageDimList();
        }
        TemplateDim periodTemplateDim;
        // Detail templates find the period dim by dimension id. Other templates take index level −
        // 1, which assumes the list is sorted by level with levels 1, 2 and so on without gaps.
        // For example, level 2 picks the second column dim. If nothing matches,
        // NoSuchElementException or IndexOutOfBoundsException is thrown.
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            periodTemplateDim = templateDimList
                    .stream()
                    .filter(item -> periodLayoutInfo.getDimensionId().equals(item.getDimensionId()))
                    .findFirst()
                    .get();
        } else {
            periodTemplateDim = templateDimList.get(periodLayoutInfo.getLevel() - 1);
        }
        // 得到期间成员列表中的所有期间成员ID，并设置到模板维度中
        List<Long> periodMemberIdList = reportPeriodMemList.stream().map(DimMember::getId).collect(Collectors.toList());
        // The scope here holds one member; generateAnalysisReport then overwrites it with all
        // selected members.
        periodTemplateDim.setMemberScope(periodMemberIdList);

        return reportPeriodMemList;
    }

    /**
     * 获取组织成员
     * @param system 所有体系信息
     * @param reportTemplate 分析模板
     * @return 组织成员
     */
    private List<OrgMember> buildOrgMemberInfo(FundPlanSystem system,ReportTemplate reportTemplate) {
        // 从体系中获取组织维度
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        // 获取所有组织成员
        List<OrgMember> orgMemberList = orgDim.getMemberList(OrgMember.class);

        // 合并所有组织成员到一个列表
        List<OrgMember> reportOrgMemberList = new ArrayList<>(10);
        // The list starts with the top-level org members and then gets each one's descendants, so
        // it covers the whole org tree with the roots first.
        reportOrgMemberList.addAll(orgMemberList);

        for (OrgMember orgMember : orgMemberList) {
            List<DimMember> allChildMember = orgMember.getAllChildMember();
            List<OrgMember> allOrgChildMember = allChildMember.stream().map(item -> (OrgMember) item).collect(Collectors.toList());
            reportOrgMemberList.addAll(allOrgChildMember);
        }

        // 向模板中设置组织维度范围
        List<TemplateDim> pageDimList = reportTemplate.getAllTemplateDim();
        // All template dims are searched, not only page dims. Without an org dim in the template,
        // the scope is left untouched but the members are still returned.
        Optional<TemplateDim> orgTemplateDimOptional = pageDimList
                .stream()
                .filter(item -> item.getDimensionId().equals(orgDim.getId()))
                .findFirst();
        if (orgTemplateDimOptional.isPresent()) {
            TemplateDim orgTemplateDim = orgTemplateDimOptional.get();
            // The org scope becomes every id of the org tree, replacing whatever scope the
            // template held.
            List<Long> orgMemberIdList = reportOrgMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
            orgTemplateDim.setMemberScope(orgMemberIdList);
        }

        return reportOrgMemberList;
    }

    /**
     * 基于汇总结果生成子表数据
     * @param sumPlanInfo
     * @param headerInfo
     */
    @Override
    public FpmOperateResult<Report> calculateSumPlanSubReport(SumPlanInfo sumPlanInfo,AnalysisHeader headerInfo) {
        // Works directly on the Report held by sumPlanInfo and returns that same object. Its
        // template scopes, data list and period type are changed in place.
        Report analysisReport = sumPlanInfo.getReport();

        List<TemplateDim> tPageDimList = analysisReport.getTemplate().getPageDimList();
        List<TemplateDim> tAllTemplateDim = analysisReport.getTemplate().getAllTemplateDim();

        // Maps each non-empty page scope to its dimension id. Collectors.toMap throws
        // IllegalStateException when two page dims have equal scope lists.
        Map<List<Long>, Long> tPageDimIdsList = tPageDimList.stream().filter(item -> item.getMemberScope().size() > 0).collect(Collectors.toMap(TemplateDim::getMemberScope, TemplateDim::getDimensionId));
        // Page merging runs only when at least one page dim has members.
        boolean isSumReportData = tPageDimList.stream().anyMatch(v -> v.getMemberScope().size() > 0);

        Optional<TemplateDim> tAmtDim = tAllTemplateDim.stream().filter(item -> item.getDimType() == DimensionType.AMTTYPE).findFirst();

        if (isSumReportData) {
            // 将页面查询的结果填进去
            Map<Long, Long> tPageDimIdList = new HashMap<>(0);
            // Inverts the map to dimension id → first member of its scope. That first member is
            // the one the page keeps.
            tPageDimIdsList.forEach((key, value) -> {
                tPageDimIdList.put(value, key.get(0));
            });
            List<ReportData> tReportDataList = analysisReport.getReportDataList();

            // 去除掉和模板不匹配的脏数据
            int tDImVal;
            // The required row width is all dims plus this value minus page dims. Example: 6 dims,
            // 2 on the page and no amount-type dim means a row needs at least 6 + 1 − 2 = 5
            // values.
            if(tAmtDim.isPresent()){
                tDImVal = 0;
            }else {
                tDImVal = 1;
            }
            // Rows below that width are discarded. The rest are grouped by identical
            // dimension-value lists, and each group becomes one summed row.
            Map<List<Object>, List<ReportData>> tReportDataGroupByList = tReportDataList.stream().filter(item -> item.getDimValList().size() >= (tAllTemplateDim.size() + tDImVal - tPageDimList.size())).collect(Collectors.groupingBy(ReportData::getDimValList));

            List<ReportData> tReportDataSumList = new ArrayList<>(tReportDataGroupByList.size());
            for (Map.Entry<List<Object>, List<ReportData>> entry : tReportDataGroupByList.entrySet()) {
                List<Object> key = entry.getKey();
                List<ReportData> value = entry.getValue();
                // Version, period and dims for the summed row come from the group's first row.
                ReportData defValue = value.get(0);
                ReportData reportData = new ReportData();
                reportData.setAmountUnit(AmountUnit.ONE);
                reportData.setActAmt(BigDecimal.valueOf(0));
                reportData.setPlanAmt(BigDecimal.valueOf(0));
                reportData.setLockAmt(BigDecimal.valueOf(0));
                reportData.setReportPlanAmt(BigDecimal.valueOf(0));
                reportData.setOriginalPlanAmt(BigDecimal.valueOf(0));

                // The sum is kept in base units: each row amount is divided by its unit factor
                // before it is added. The accumulator is in ONE, so it is divided by 1. Example: 5
                // in THOUSAND plus 200 in ONE gives 5 / 0.001 + 200 = 5200.
                value.forEach(v -> {
                    reportData.setActAmt(v.getActAmt().divide(AMOUNTUNIT.get(v.getAmountUnit())).add(reportData.getActAmt().divide(AMOUNTUNIT.get(reportData.getAmountUnit()))));
                    reportData.setPlanAmt(v.getPlanAmt().divide(AMOUNTUNIT.get(v.getAmountUnit())).add(reportData.getPlanAmt().divide(AMOUNTUNIT.get(reportData.getAmountUnit()))));
                    reportData.setLockAmt(v.getLockAmt().divide(AMOUNTUNIT.get(v.getAmountUnit())).add(reportData.getLockAmt().divide(AMOUNTUNIT.get(reportData.getAmountUnit()))));
                    reportData.setOriginalPlanAmt(v.getOriginalPlanAmt().divide(AMOUNTUNIT.get(v.getAmountUnit())).add(reportData.getOriginalPlanAmt().divide(AMOUNTUNIT.get(reportData.getAmountUnit()))));
                    reportData.setReportPlanAmt(v.getReportPlanAmt().divide(AMOUNTUNIT.get(v.getAmountUnit())).add(reportData.getReportPlanAmt().divide(AMOUNTUNIT.get(reportData.getAmountUnit()))));
                });

                reportData.setVersion(defValue.getVersion());
                reportData.setDimValList(defValue.getDimValList());
                reportData.setReportPeriodId(defValue.getReportPeriodId());
                reportData.setDimList(defValue.getDimList());
                tReportDataSumList.add(reportData);
            }
            analysisReport.setReportDataList(tReportDataSumList);

            // Each page dim's scope list is cleared and refilled in place with the single member
            // chosen above.
            for (TemplateDim tPageDim : tPageDimList) {
                List<Long> tMemberScope = tPageDim.getMemberScope();
                tMemberScope.clear();
                tMemberScope.add(tPageDimIdList.get(tPageDim.getDimensionId()));
                tPageDim.setMemberScope(tMemberScope);
            }
        }
        List<TemplateDim> tColDimList = analysisReport.getTemplate().getColDimList();
        List<ReportData> tReportDataList = analysisReport.getReportDataList();

        // 按单位折算
        AmountUnit tAmountUnit = Optional.ofNullable(analysisReport.getTemplate().getAmountUnit()).orElse(AmountUnit.TEN_THOUSAND);
        // Without a template unit, TEN_THOUSAND is used and written back to the template.
        analysisReport.getTemplate().setAmountUnit(tAmountUnit);
        BigDecimal tAmountUnitNum = AMOUNTUNIT.get(tAmountUnit);
        // Each amount moves from its own unit to the template unit by dividing by the source
        // factor and multiplying by the target factor. Example: 5000 in ONE becomes 5000 / 1 ×
        // 0.0001 = 0.5 in TEN_THOUSAND, and the row unit is then set to the template unit.
        if (tAmountUnitNum != null && BigDecimal.valueOf(0).compareTo(tAmountUnitNum) != 0) {
            for (ReportData tReportData : tReportDataList) {
                tReportData.setActAmt(tAmountUnitNum.multiply(tReportData.getActAmt().divide(AMOUNTUNIT.get(tReportData.getAmountUnit()))));
                tReportData.setPlanAmt(tAmountUnitNum.multiply(tReportData.getPlanAmt().divide(AMOUNTUNIT.get(tReportData.getAmountUnit()))));
                tReportData.setLockAmt(tAmountUnitNum.multiply(tReportData.getLockAmt().divide(AMOUNTUNIT.get(tReportData.getAmountUnit()))));
                tReportData.setOriginalPlanAmt(tAmountUnitNum.multiply(tReportData.getOriginalPlanAmt().divide(AMOUNTUNIT.get(tReportData.getAmountUnit()))));
                tReportData.setReportPlanAmt(tAmountUnitNum.multiply(tReportData.getReportPlanAmt().divide(AMOUNTUNIT.get(tReportData.getAmountUnit()))));
                tReportData.setAmountUnit(analysisReport.getTemplate().getAmountUnit());
            }
        }

        //********************币种折算 start*************************************

        // <汇总币种，<原币种，汇率>>
        Map<Long, Map<Long, BigDecimal>> sumCurrencyRateMap = sumPlanInfo.getCurrencyRateMap();
        // Currency conversion builds new rows instead of editing the old ones. Until the end,
        // analysisReport still holds the unit-converted list.
        List<ReportData> tExchangeReportDataList = new ArrayList<>(tReportDataList.size());
        for (ReportData tReportData : tReportDataList) {
            List<Object> tDimValList = new ArrayList<>(tReportData.getDimValList().size());

            // Every row's dim list must contain a currency dim. Its index there is taken as the
            // currency's index in the value list.
            TemplateDim currencyDim = tReportData.getDimList().stream().filter(dim -> dim.getDimType() == DimensionType.CURRENCY).findFirst().get();
            int currencyDimIdx = tReportData.getDimList().indexOf(currencyDim);

            BigDecimal tExchangeRate = BigDecimal.ONE;
            for(int i = 0; i < tReportData.getDimValList().size(); i++) {
                Object tDimVal = tReportData.getDimValList().get(i);
                if (i == currencyDimIdx) {
                    // 取出该币种的汇率，并替换为汇总币种
                    for (Map.Entry<Long, Map<Long, BigDecimal>> currencyRateEntry : sumCurrencyRateMap.entrySet()) {
                        Map<Long, BigDecimal> currencyRateMap = currencyRateEntry.getValue();
                        if (Objects.nonNull(currencyRateMap.get(tDimVal))) {
                            tExchangeRate = currencyRateMap.get(tDimVal);
                            tDimVal = currencyRateEntry.getKey();
                        }
                    }
                }
                tDimValList.add(tDimVal);
            }
            ReportData tExchangeReportData = new ReportData();
            tExchangeReportData.setActAmt(tExchangeRate.multiply(tReportData.getActAmt()));
            tExchangeReportData.setPlanAmt(tExchangeRate.multiply(tReportData.getPlanAmt()));
            tExchangeReportData.setLockAmt(tExchangeRate.multiply(tReportData.getLockAmt()));
            tExchangeReportData.setOriginalPlanAmt(tExchangeRate.multiply(tReportData.getOriginalPlanAmt()));
            tExchangeReportData.setReportPlanAmt(tExchangeRate.multiply(tReportData.getReportPlanAmt()));
            tExchangeReportData.setVersion(tReportData.getVersion());
            tExchangeReportData.setDimValList(tDimValList);
            tExchangeReportData.setReportPeriodId(tReportData.getReportPeriodId());
            tExchangeReportData.setDimList(tReportData.getDimList());
            tExchangeReportData.setAmountUnit(tReportData.getAmountUnit());
            tExchangeReportDataList.add(tExchangeReportData);
        }
        tReportDataList = tExchangeReportDataList;
        //***********************************币种折算  end************************************************

        if (!headerInfo.isContainDetailReportType()) {
            // Without detail report types, period ids in the rows are rolled up to their parent
            // report period member.
            List<PeriodMember> tPeriodMemberList = analysisReport.getPeriodMemberList();
            // Maps each period member's descendant id list to that member's id, leaving out
            // members without descendants. distinct() drops repeated members so toMap does not see
            // the same key twice.
            Map<List<Long>, Long> tentryMap = tPeriodMemberList.stream().distinct().filter(item -> item.getAllChildMember().size() > 0).collect(Collectors.toMap((value) -> value.getAllChildMember().stream().map(v -> v.getId()).collect(Collectors.toList()), DimMember::getId));

            for (ReportData tReportData : tReportDataList) {
                List<Object> tDoDimValList = new ArrayList<>(tReportData.getDimValList().size());
                tReportData.getDimValList().forEach(
                        tDimVal1 -> {
                            // A Long value found in a descendant list is replaced by that list's
                            // parent id, and the first matching entry wins. Example: a row with
                            // week id 11 under month 10 is rewritten to 10, so the later grouping
                            // merges all weeks of that month.
                            if (tDimVal1 instanceof Long) {
                                for (Map.Entry<List<Long>, Long> tentry : tentryMap.entrySet()) {
                                    if (tentry.getKey().contains(Long.parseLong(tDimVal1.toString()))) {
                                        tDimVal1 = tentry.getValue();
                                        break;
                                    }
                                }
                                tDoDimValList.add(tDimVal1);
                                return;
                            }
                        }
                );
                tReportData.setDimValList(tDoDimValList);
            }

            // The first column period dim is given the report period members as its scope. The
            // report's detail period type is then cleared.
            for (TemplateDim tColDim : tColDimList) {
                if (tColDim.getDimType() == DimensionType.PERIOD) {
                    tColDim.setMemberScope(tPeriodMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
                    break;
                }
            }
            analysisReport.getReportPeriodType().setDetailPeriodType(null);
        }

        // 过滤多余的行数据
        List<OrgMember> tOrgMemberList = analysisReport.getCompanyMemberList();
        // These ids decide which org values are left out when parent keys are built below.
        List<Long> tOrgMemberIdList = tOrgMemberList.stream().map(DimMember::getId).collect(Collectors.toList());

        // 有下级但本身没有数据的组织，记录其所有下级组织
        Map<Long, List<Long>> tOrgMap = new HashMap<>(0);
        // tOrgMap records each org that has descendants but no row of its own in the report's data
        // list, mapped to all its descendant ids. These are the parents that need placeholder rows
        // and roll-up. Example: parent 1 without rows and children 2 and 3 gives 1 → [2, 3].
        for(OrgMember tOrgMember : tOrgMemberList) {
            List<Long> tChildrenOrgIdList = tOrgMemberList.stream().filter(item-> tOrgMember.getId().compareTo(item.getId()) ==0).findFirst().get().getAllChildMember().stream().map(v -> v.getId()).collect(Collectors.toList());
            if (tChildrenOrgIdList.size() > 0 && analysisReport.getReportDataList().stream().noneMatch(item -> tOrgMember.getId().equals(item.getDimValByDimType(DimensionType.ORG, null)))) {
                tOrgMap.put(tOrgMember.getId(), tChildrenOrgIdList);
            }
        }
        Map<List<Object>, ReportData> tNewOrgReportDataList = new HashMap<>();
        List<ReportData> tOrgReportDataList = new ArrayList<>(0);
        // These copies keep the rows as they were before placeholders were added; the roll-up
        // below reads from them.
        for (ReportData data:tReportDataList) {
            // 复制已有的数据
            ReportData tNewOrgReportData = new ReportData();
            tNewOrgReportData.setVersion(data.getVersion());
            tNewOrgReportData.setDimValList(data.getDimValList());
            tNewOrgReportData.setReportPeriodId(data.getReportPeriodId());
            tNewOrgReportData.setDimList(data.getDimList());
            tNewOrgReportData.setAmountUnit(data.getAmountUnit());
            tNewOrgReportData.setActAmt(data.getActAmt());
            tNewOrgReportData.setPlanAmt(data.getPlanAmt());
            tNewOrgReportData.setLockAmt(data.getLockAmt());
            tNewOrgReportData.setOriginalPlanAmt(data.getOriginalPlanAmt());
            tNewOrgReportData.setReportPlanAmt(data.getReportPlanAmt());
            tOrgReportDataList.add(tNewOrgReportData);
        }

        // For each row, a key for the parent org is built. Values before the first descendant org
        // form the prefix, then the parent org id is added, then later values that are not org
        // member ids. Org ids after the first match are left out. Only Long values are looked at.
        for(ReportData data : tReportDataList) {
            List<Object> newDimValLista = new ArrayList<>(0);
            List<Object> newDimValListb = new ArrayList<>(0);
            Set<Long> newOrgParentList = new HashSet<>(0);
            boolean isLista = true;
            for (Object tDimVal : data.getDimValList()) {
                if (tDimVal instanceof Long) {
                    Long tOrgId = Long.parseLong(tDimVal.toString());
                    for (Map.Entry<Long, List<Long>> tOrg : tOrgMap.entrySet()) {
                        if (tOrg.getValue().contains(tOrgId)) {
                            newOrgParentList.add(tOrg.getKey());
                            isLista = false;
                        }
                    }
                    if (isLista) {
                        newDimValLista.add(tDimVal);
                    } else if (!tOrgMemberIdList.contains(tOrgId)) {
                        newDimValListb.add(tDimVal);
                    }
                }
            }
            // A zero-valued placeholder is added for each parent unless an existing row's values,
            // or an already built key, are all contained in the new key. This gives each parent at
            // most one placeholder per set of other values.
            for (Long newOrgParent : newOrgParentList) {
                List<Object> newDimValList = new ArrayList<>(0);
                newDimValList.addAll(newDimValLista);
                newDimValList.add(newOrgParent);
                newDimValList.addAll(newDimValListb);

                // 不存在父节点的数据
                if (tOrgReportDataList.stream().noneMatch(item -> new HashSet<>(newDimValList).containsAll(item.getDimValList()))
                        && tNewOrgReportDataList.keySet().stream().noneMatch(item -> new HashSet<>(newDimValList).containsAll(item))) {
                    ReportData tNewOrgReportData = new ReportData();
                    tNewOrgReportData.setVersion(data.getVersion());
                    tNewOrgReportData.setDimValList(newDimValList);
                    tNewOrgReportData.setReportPeriodId(data.getReportPeriodId());
                    tNewOrgReportData.setDimList(data.getDimList());
                    tNewOrgReportData.setAmountUnit(data.getAmountUnit());
                    tNewOrgReportData.setActAmt(new BigDecimal(0));
                    tNewOrgReportData.setPlanAmt(new BigDecimal(0));
                    tNewOrgReportData.setLockAmt(new BigDecimal(0));
                    tNewOrgReportData.setOriginalPlanAmt(new BigDecimal(0));
                    tNewOrgReportData.setReportPlanAmt(new BigDecimal(0));
                    tNewOrgReportDataList.put(newDimValList, tNewOrgReportData);
                }
            }
        }
        // Placeholders join the converted rows, and rows with equal value lists are then summed.
        // Amounts are added without unit conversion, and the unit of each group's first row is
        // kept.
        tReportDataList.addAll(tNewOrgReportDataList.values());

        //以上处理完过后该行所有列合并求和
        Map<List<Object>, List<ReportData>> tReportDataGroupByList = tReportDataList.stream().collect(Collectors.groupingBy(ReportData::getDimValList));
        List<ReportData> tReportDataSumList = new ArrayList<>(0);
        for (Map.Entry<List<Object>, List<ReportData>> entry : tReportDataGroupByList.entrySet()) {
            List<Object> key = entry.getKey();
            List<ReportData> value = entry.getValue();
            ReportData defValue = value.get(0);
            ReportData reportData = new ReportData();
            reportData.setActAmt(BigDecimal.valueOf(0));
            reportData.setPlanAmt(BigDecimal.valueOf(0));
            reportData.setLockAmt(BigDecimal.valueOf(0));
            reportData.setOriginalPlanAmt(BigDecimal.valueOf(0));
            reportData.setReportPlanAmt(BigDecimal.valueOf(0));

            value.forEach(v -> {
                reportData.setActAmt(v.getActAmt().add(reportData.getActAmt()));
                reportData.setPlanAmt(v.getPlanAmt().add(reportData.getPlanAmt()));
                reportData.setLockAmt(v.getLockAmt().add(reportData.getLockAmt()));
                reportData.setOriginalPlanAmt(v.getOriginalPlanAmt().add(reportData.getOriginalPlanAmt()));
                reportData.setReportPlanAmt(v.getReportPlanAmt().add(reportData.getReportPlanAmt()));
            });
            reportData.setVersion(defValue.getVersion());
            reportData.setDimValList(defValue.getDimValList());
            reportData.setReportPeriodId(defValue.getReportPeriodId());
            reportData.setDimList(defValue.getDimList());
            reportData.setAmountUnit(defValue.getAmountUnit());
            tReportDataSumList.add(reportData);
        }

        //表头选中的组织成员
        List<Long> headerOrgIds = CollectionUtils.isEmpty(headerInfo.getOrg())
                ? Collections.singletonList(headerInfo.getSumReportOrg()) : headerInfo.getOrg();
        List<OrgMember> headerOrgMembers = tOrgMemberList.stream().filter(item -> headerOrgIds.contains(item.getId())).collect(Collectors.toList());
        // orgRealMap gives, for each selected org, the orgs under it that actually hold data; see
        // getOrg.
        Map<Long, List<Long>> orgRealMap = getDataOrgList(analysisReport, headerOrgMembers);

        //将下级组织的数据汇总到上级组织行
        for (ReportData tReportData : tReportDataSumList) {
            //将本行的组织替换为其下级组织
            Set<Object> tDimValSet = new HashSet<>(tReportData.getDimValList().size());
            // Only the first value found in tOrgMap is expanded. The set becomes that org's
            // descendants plus the row's other values, without the org itself. Rows with no such
            // org get an empty set and are not rolled up.
            for (Object tDimVal : tReportData.getDimValList()) {
                if(!(tDimVal instanceof Long)) {
                    continue;
                }
                Long tOrgId = Long.parseLong(tDimVal.toString());
                if (tOrgMap.containsKey(tOrgId)) {
                    tDimValSet.addAll(tOrgMap.get(tOrgId));
                    tDimValSet.addAll(tReportData.getDimValList());
                    tDimValSet.remove(tOrgId);
                    break;
                }
            }
            // Roll-up also needs the row's org to be a selected org that has data-bearing orgs
            // under it. Other parent rows keep their own sums.
            Long targetOrgId = tReportData.getDimValByDimType(DimensionType.ORG, null);
            //选中组织下实际有数据的组织
            List<Long> orgList = orgRealMap.get(targetOrgId);

            // 根据父级组织，重组所有数据
            if (tDimValSet.size() > 0 && CollectionUtils.isNotEmpty(orgList)) {
                // Copied rows whose values all lie in the set share the row's other values and
                // carry a descendant org. Only those whose org is in orgList are added, and since
                // getOrg stops at the nearest org with data, no branch is counted twice. Example:
                // selected parent 1 without data whose children 2 and 3 have rows gets their
                // amounts for the same other values.
                List<ReportData> tOrgReportDataList1 = tOrgReportDataList.stream()
                        .filter(item -> tDimValSet.containsAll(item.getDimValList()))
                        .collect(Collectors.toList());
                for (ReportData tOrgReportData : tOrgReportDataList1) {
                    Long orgID = tOrgReportData.getDimValByDimType(DimensionType.ORG, null);
                    if (orgList.contains(orgID)) {
                        tReportData.setActAmt(tOrgReportData.getActAmt().add(tReportData.getActAmt()));
                        tReportData.setPlanAmt(tOrgReportData.getPlanAmt().add(tReportData.getPlanAmt()));
                        tReportData.setLockAmt(tOrgReportData.getLockAmt().add(tReportData.getLockAmt()));
                        tReportData.setOriginalPlanAmt(tOrgReportData.getOriginalPlanAmt().add(tReportData.getOriginalPlanAmt()));
                        tReportData.setReportPlanAmt(tOrgReportData.getReportPlanAmt().add(tReportData.getReportPlanAmt()));
                    }
                }
            }
        }

        // 如果存在度量维度且表头选了度量，按度量展开数据
        if (analysisReport.getTemplate().getMetricTplDim() != null && CollectionUtils.isNotEmpty(headerInfo.getMetricMember())){
            // Each summed row becomes one row per selected metric member. The value comes from the
            // metric's template type when it has no expression; otherwise the expression is
            // evaluated against the summed row.
            List<ReportData> tReportDataAmtList = new ArrayList<>(0);
            for (ReportData defVal : tReportDataSumList) {
                for (MetricMember metricMember : headerInfo.getMetricMember()) {
                    ReportData reportData = new ReportData();
                    reportData.setVersion(defVal.getVersion());
                    reportData.setReportPeriodId(defVal.getReportPeriodId());
                    reportData.setDimList(defVal.getDimList());
                    reportData.setAmountUnit(defVal.getAmountUnit());
                    if(StringUtils.isEmpty(metricMember.getValStr())) {
                        reportData.setBigDecimalValueOrDefault(MetricValueUtils.getMetricValue(metricMember.getTemplateMetricType(), defVal));
                    } else {
                        reportData.setBigDecimalValueOrDefault(MetricValueUtils.evalMetricValue(metricMember.getValStr(), defVal));
                    }
                    // The metric member id is appended, then dims and values are reordered
                    // together by ascending dimension id. Example: dims [30, 10] with values [x,
                    // y], plus metric dim 20 with value m, give dims [10, 20, 30] and values [y,
                    // m, x].
                    List<Object> tDimValList = new ArrayList<>(defVal.getDimValList());
                    tDimValList.add(metricMember.getId());
                    reportData.setDimValList(tDimValList);

                    List<TemplateDim> dimList = new ArrayList<>(reportData.getDimList());
                    dimList.add(analysisReport.getTemplate().getMetricTplDim());
                    List<TemplateDim> sortedDimList = dimList.stream().sorted(Comparator.comparingLong(TemplateDim::getDimensionId)).collect(Collectors.toList());
                    List<Object> dimValList = reportData.getDimValList();
                    List<Object> sortedValList = new ArrayList<>(dimValList.size());
                    for(TemplateDim templateDim : sortedDimList) {
                        sortedValList.add(dimValList.get(dimList.indexOf(templateDim)));
                    }
                    reportData.setDimList(sortedDimList);
                    reportData.setDimValList(sortedValList);
                    tReportDataAmtList.add(reportData);
                }
            }
            // The expanded rows replace the summed rows. Without a metric dim or header metrics,
            // the summed rows stay as they are.
            tReportDataSumList.clear();
            tReportDataSumList.addAll(tReportDataAmtList);
        }
        tReportDataList = tReportDataSumList;
        // The final rows become the report's data list, and the earlier unit-converted list is no
        // longer held by the report.
        analysisReport.setReportDataList(tReportDataList);
        return FpmOperateResult.success(analysisReport);
    }

    /**
     * 构造所有组织的有数据的组织
     * @param analysisReport
     * @param headerOrgMembers
     */
    private Map<Long, List<Long>> getDataOrgList(Report analysisReport, List<OrgMember> headerOrgMembers) {
        // Builds, for each selected org id, the list from getOrg, checked against the report's
        // current data list.
        Map<Long, List<Long>> result = new HashMap<>(headerOrgMembers.size());
        for (OrgMember orgMember : headerOrgMembers) {
            result.put(orgMember.getId(),getOrg(analysisReport, orgMember));
        }
        return result;
    }

    /**
     * Returns the org itself when any row carries it; otherwise it recurses into its direct
     * children, so each branch stops at its first org with data. Example: A without rows, whose
     * children are B with rows and C without, with D under C holding rows, gives [B, D]. A leaf
     * without rows gives an empty list.
     */
    private List<Long> getOrg(Report analysisReport, OrgMember orgMember) {
        List<Long> result = new ArrayList<>(10);
        Long orgId = orgMember.getId();
        if (analysisReport.getReportDataList().stream().anyMatch(item -> orgId.equals(item.getDimValByDimType(DimensionType.ORG, null)))) {
            result.add(orgId);
        }else if (CollectionUtils.isNotEmpty(orgMember.getChildren())) {
            for (DimMember child : orgMember.getChildren()) {
                result.addAll(getOrg(analysisReport, (OrgMember) child));
            }
        }
        return result;
    }

    /**
     * 创建报告币种
     * @param headerinfo
     * @param dimList
     */
    private void createReportCurrency(AnalysisHeader headerinfo, List<Dimension> dimList) {
        // 1.生成报告币种
        long memberId = DB.genLongId("fpm_member");
        // A new id is drawn from the member id sequence on every call, even when no member ends up
        // being added.
        Optional<Dimension> dim = dimList.stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst();
        if(dim.isPresent()){
            // The header report currency must equal a member id somewhere in the currency
            // dimension's tree. A null report currency matches nothing, and then nothing is added.
            Optional<DimMember> tReportCurrencyMem = dim.get().getAllDimMemberList().stream().filter(item -> headerinfo.getReportCurrency() != null && item.getId().compareTo(headerinfo.getReportCurrency()) == 0).findFirst();

            if(tReportCurrencyMem.isPresent()) {
                // The new member copies the number, long number and name of the matched currency,
                // with a localized suffix on the name and a fixed sort code, under the fresh id.
                // It is appended to the dimension's top-level member list, so that list must be
                // modifiable.
                DimMember inDimMember = new DimMember();
                inDimMember.setId(memberId);
                inDimMember.setNumber(tReportCurrencyMem.get().getNumber());
                inDimMember.setLongNumber(tReportCurrencyMem.get().getLongNumber());
                inDimMember.setSortCode("0000");
                inDimMember.setName(String.format(ResManager.loadKDString("%1$s（报告币）", "AnalysisReportService_2", "tmc-fpm-business", new Object[0]), tReportCurrencyMem.get().getName()));
                inDimMember.setMemberType(MemberType.DIM_MEMBER);
                List<DimMember> tMemberList = dim.get().getMemberList();
                tMemberList.add(inDimMember);
                dim.get().setMemberList(tMemberList);
                // The header stores the new member's id, not the original currency id.
                headerinfo.setDisReportCurrency(memberId);
            }
        }
    }

    /**
     * 获取同一流向且在列表中的最近上级科目
     * @param accountMember
     * @param flowAccountMemList
     * @param flowType
     */
    private DimMember getCurrFlowTypeParent(AccountMember accountMember, List<DimMember> flowAccountMemList, FlowType flowType) {
        // Climbs parent links until it reaches an ancestor that has the given flow type and is in
        // the list, or returns null past the root. Every ancestor is cast to AccountMember.
        // Example: C under B (other flow type) under A (same flow type, kept) gives A.
        DimMember parent = accountMember.getParent();
        if(parent == null){
            return parent;
        }
        if( ((AccountMember)parent).getFlowType() != flowType || !flowAccountMemList.contains(parent)){
            return getCurrFlowTypeParent((AccountMember) parent, flowAccountMemList, flowType);
        }
        return parent;
    }

    /**
     * 移除子节点
     * @param member
     * @param needRemoveChildList
     */
    private void removeChildMember(DimMember member, List<DimMember> needRemoveChildList) {
        // Removes the listed members from this member's children, then recurses only into the
        // children that remain, so removed subtrees are not visited. A null or empty children list
        // ends the walk.
        List<DimMember> children = member.getChildren();
        if(CollectionUtils.isEmpty(children)){
            return;
        }
        children.removeAll(needRemoveChildList);
        for (DimMember child : children) {
            removeChildMember(child, needRemoveChildList);
        }
    }

    /**
     * 获取在列表中的最近上级组织
     * @param accountMember
     * @param flowAccountMemList
     */
    private DimMember getCurrOrgParent(DimMember accountMember, List<DimMember> flowAccountMemList) {
        // Same climb as getCurrFlowTypeParent without the flow-type test: it returns the nearest
        // ancestor contained in the list, or null.
        DimMember parent = accountMember.getParent();
        if(parent == null){
            return parent;
        }
        if(!flowAccountMemList.contains(parent)){
            return getCurrOrgParent(parent, flowAccountMemList);
        }
        return parent;
    }

    /**
     * 重建层级
     * @param memberList
     * @param level
     */
    private void rebuildMemberLevel(List<DimMember> memberList, int level) {
        // Sets each member to the given level and its children to the next level, depth first.
        // Roots passed with level 1 give children level 2 and grandchildren level 3.
        if (CollectionUtils.isEmpty(memberList)){
            return;
        }
        for (DimMember dimMember: memberList) {
            List<DimMember> children = dimMember.getChildren();
            dimMember.setLevel(level);
            rebuildMemberLevel(children, level + 1);
        }
    }
}
