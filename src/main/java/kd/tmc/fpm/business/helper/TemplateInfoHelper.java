/*
 * Builds and checks fund-plan report template settings. It does this by reading template data
 * objects, queried member and dimension rows, and the ReportTemplate domain model. uniqueValidator
 * finds a main-table template whose report type, currency, subject, user, settlement and company
 * selections all overlap another template's. The subject-flow methods build on one another:
 * hasEnableSubjectFlow gates isSubjectFlowVirtualDim, hasEnableNetInFlowTotalRow and
 * addSubjectFlowColIfDetailTemplateNeed. The last of these inserts an account-type column after
 * the subject column. The account-setting methods walk TemplateAccountSetting trees recursively to
 * collect subject ids and child template ids.
 */
package kd.tmc.fpm.business.helper;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 模板配置基本信息工具类
 */
public class TemplateInfoHelper {

    /**
     * 主表模板唯一性校验: 与已有模板的报表类型、币种、科目、用户及结算/公司维度成员均有交集时返回false及冲突模板
     */
    public static Pair<Boolean,DynamicObject> uniqueValidator(DynamicObject srcObj, List<DynamicObject> targetObj) {
        // Only a main-table source is checked, and only when there are templates to compare
        // against; every other case falls through to the TRUE result.
        if (srcObj.getBoolean("ismaintable") && targetObj.size() > 0) {
            // Each multi-select field is reduced to a list of the base-data ids it holds. The same
            // is done for each target template, so the two can be intersected.
            List<Object> currCurrencyMemberIdList = srcObj.getDynamicObjectCollection("currencymember").stream()
                    .map((e) -> e.get("fbasedataid.id"))
                    .collect(Collectors.toList());

            List<Object> currReportIdList = srcObj.getDynamicObjectCollection("reporttype").stream()
                    .map((e) -> e.get("fbasedataid.id"))
                    .collect(Collectors.toList());

            List<Object> currSubjectMemberIdList = srcObj.getDynamicObjectCollection("subjectmember").stream()
                    .map((e) -> e.get("fbasedataid.id"))
                    .collect(Collectors.toList());

            List<Object> currUserIdList = srcObj.getDynamicObjectCollection("user").stream()
                    .map((e) -> e.get("fbasedataid.id"))
                    .collect(Collectors.toList());

            // 获取结算与公司维度信息
            Map<String, Long> dimensionMap = getDimByDimType(srcObj.getDynamicObject("model").getPkValue());
            // Maps the dimension's basedata number to the member ids that the source selected for
            // it. A dimension with no matching dimsettingentry row maps to an empty list.
            Map<String, List<Object>> dimensionIdsMap = new HashMap<>(dimensionMap.size());

            dimensionMap.forEach((s, l) -> {
                // Rows are matched on their dim id, and the plantemplatemember ids of all matching
                // rows are flattened into one list.
                List<Object> ids = srcObj.getDynamicObjectCollection("dimsettingentry")
                        .stream()
                        .filter((v) -> (l.longValue() == (v.getLong("dim"))))
                        .map((v) -> v.getDynamicObjectCollection("plantemplatemember"))
                        .map((v) -> v.stream().map((t) -> t.get("fbasedataid.id")))
                        .flatMap((v) -> v)
                        .collect(Collectors.toList());

                dimensionIdsMap.put(s, ids);
            });

            // isLegal is true after the dimension loop only when every settlement or company
            // dimension also overlaps. Here that marks a conflict, not an allowed template.
            boolean isLegal;
            for (DynamicObject template : targetObj) {
                List<Object> currencyMemberIdList = template.getDynamicObjectCollection("currencymember").stream()
                        .map((e) -> e.get("fbasedataid.id"))
                        .collect(Collectors.toList());

                List<Object> reportIdList = template.getDynamicObjectCollection("reporttype").stream()
                        .map((e) -> e.get("fbasedataid.id"))
                        .collect(Collectors.toList());

                List<Object> subjectMemberIdList = template.getDynamicObjectCollection("subjectmember").stream()
                        .map((e) -> e.get("fbasedataid.id"))
                        .collect(Collectors.toList());

                List<Object> userIdList = template.getDynamicObjectCollection("user").stream()
                        .map((e) -> e.get("fbasedataid.id"))
                        .collect(Collectors.toList());

                // Built with the same keys as dimensionIdsMap, so the lookup in the dimension loop
                // below always finds a list.
                final Map<String, List<Object>> dimensionFromDBIdsMap = new HashMap<>(dimensionMap.size());
                dimensionMap.forEach((s, l) -> {
                    List<Object> templateFromDBDimSettingEntryIds = template.getDynamicObjectCollection("dimsettingentry")
                            .stream()
                            .filter((v) -> (l.longValue() == (v.getLong("dim"))))
                            .map((v) -> v.getDynamicObjectCollection("plantemplatemember"))
                            .map((v) -> v.stream().map((t) -> t.get("fbasedataid.id")))
                            .flatMap((v) -> v)
                            .collect(Collectors.toList());

                    dimensionFromDBIdsMap.put(s, templateFromDBDimSettingEntryIds);
                });

                // CollectionUtils.retainAll returns a new collection of the shared elements.
                // Example: currencies [1,2] against [2,3] give [2], size 1, so that condition
                // holds. All four fields must share at least one id.
                if ((CollectionUtils.retainAll(currReportIdList, reportIdList)).size() > 0 &&
                        (CollectionUtils.retainAll(currCurrencyMemberIdList, currencyMemberIdList)).size() > 0 &&
                        (CollectionUtils.retainAll(currSubjectMemberIdList, subjectMemberIdList)).size() > 0 &&
                        (CollectionUtils.retainAll(currUserIdList, userIdList)).size() > 0) {

                    isLegal = true;
                    // An empty dimension map skips this loop and leaves isLegal true. In that case
                    // the four field overlaps alone make the template a conflict.
                    for (Map.Entry<String, List<Object>> entry : dimensionIdsMap.entrySet()) {
                        // An empty selection on either side gives an empty intersection. That ends
                        // the check with no conflict for this template.
                        isLegal = (CollectionUtils.retainAll(entry.getValue(), dimensionFromDBIdsMap.get(entry.getKey()))).size() > 0;
                        if (!isLegal) {
                            break;
                        }
                    }
                    if (isLegal) {
                        // Returns at the first conflicting template, so later templates are not
                        // examined.
                        return Pair.of(Boolean.FALSE,template);
                    }
                }
            }
        }
        return Pair.of(Boolean.TRUE,null);
    }

    /**
     * Finds the settlement and company dimensions that belong to the given body system, keyed by
     * their basedata number. If two rows share a number, the later one overwrites the earlier.
     */
    private static Map<String, Long> getDimByDimType(Object pkValue) {
        Map<String, Long> dimensionMap = new HashMap<>(0);
        DynamicObjectCollection dimensions = QueryServiceHelper.query("fpm_dimension", "id,basedata",
                new QFilter[]{new QFilter("bodysystem", "=", pkValue).and("basedata", "in", Arrays.asList(DimsionEnums.SETLTMENT.getNumber(), DimsionEnums.COMPANY.getNumber()))});

        if (dimensions != null && dimensions.size() > 0) {
            dimensions.stream().forEach((v) -> dimensionMap.put(v.getString("basedata"), v.getLong("id")));
        }
        return dimensionMap;
    }

    /**
     * 模板维度成员校验
     * <p>
     * 1.检验维度成员是否禁用
     */
    public static void checkTemplateDimEntry(ReportTemplate reportTemplate) {
        // Every member id in every template dimension's scope is checked in one query. Ids that
        // appear in several dimensions are simply repeated in the filter.
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        List<Long> allMembers = allTemplateDim.stream().map(TemplateDim::getMemberScope).flatMap(Collection::stream).collect(Collectors.toList());
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_member", "id,name,enable", new QFilter[]{new QFilter("id", "in", allMembers)});
        // No rows returned means there is nothing to check, so no error is raised.
        if (load == null || load.size() == 0) {
            return;
        }
        List<DynamicObject> disableMember = load.stream().filter(item -> !item.getBoolean("enable")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(disableMember)) {
            return;
        }
        // Every disabled member's name is joined with commas into a single message. One exception
        // therefore reports them all.
        String name = disableMember.stream().map(item -> item.getString("name")).collect(Collectors.joining(","));
        String msg = String.format(ResManager.loadKDString("模板中引用的维度成员“%1$s”已被禁用，请重新选择。", "TemplateInfoHelper_0", "tmc-fpm-business"), name);
        throw new KDBizException(msg);
    }

    /**
     * 合计行是否启用, 即合计维度行数量大于0, 需要计算合计行
     */
    public static boolean hasEnableCombine(ReportTemplate reportTemplate) {
        // A total-row count of zero or less means there is no total row to compute.
        return reportTemplate.getTotalRow() > 0;
    }

    /**
     * 科目维度是否存在启用流量合计
     */
    public static boolean hasEnableSubjectFlowCombine(ReportTemplate reportTemplate) {
        // Looks across all template dimensions, not only the subject one.
        return reportTemplate.getAllTemplateDim().stream().anyMatch(TemplateDim::isSubjectFlowTotal);
    }

    /**
     * 是否存在启用净流入合计
     */
    public static boolean hasEnableNetInFlowTotalRow(ReportTemplate reportTemplate, Dimension subjectDim) {
        // 存在科目维度才做处理, 正常来说是不存在不含科目维度的科目明细表/科目固定表
        Optional<TemplateDim> subjectTplDimOpt = reportTemplate.getColDimList().stream()
                .filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                .findAny();
        // Without a subject column dimension there are no flow types to gather.
        if (!subjectTplDimOpt.isPresent()) {
            return false;
        }
        // 科目维度成员集合
        Set<Long> tplSubjectMemberScopeSet = new HashSet<>(subjectTplDimOpt.get().getMemberScope());
        // 科目维度所有流量类型
        Set<String> tplAllFlowTypeSet = subjectDim.getAllDimMemberList().stream()
                .filter(member -> tplSubjectMemberScopeSet.contains(member.getId()))
                .map(AccountMember.class::cast)
                .map(AccountMember::getFlowType)
                .map(FlowType::getNumber)
                .collect(Collectors.toSet());
        // Only subject members inside the template's scope contribute their flow type. Each such
        // member is cast to AccountMember.
        return hasEnableNetInFlowTotalRow(reportTemplate, tplAllFlowTypeSet);
    }

    /**
     * 是否存在启用净流入合计
     */
    public static boolean hasEnableNetInFlowTotalRow(ReportTemplate reportTemplate, Set<String> tplAllFlowTypeSet) {
        // Every other condition is checked only after subject-flow analysis is confirmed enabled.
        if (hasEnableSubjectFlow(reportTemplate)) {
            // 存在科目维度才做处理, 正常来说是不存在不含科目维度的科目明细表/科目固定表
            Optional<TemplateDim> subjectTplDimOpt = reportTemplate.getColDimList().stream()
                    .filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                    .findAny();
            if (!subjectTplDimOpt.isPresent()) {
                return false;
            }
            // 科目维度成员的流量类型需同时包含流入和流出
            if (!tplAllFlowTypeSet.contains(FlowType.IN.getNumber()) || !tplAllFlowTypeSet.contains(FlowType.OUT.getNumber())) {
                return false;
            }
            // 不存在货币维度, 或货币维度已展开, 或货币成员不超过两个
            Optional<TemplateDim> currencyTplDimOpt = reportTemplate.getColDimList().stream()
                    .filter(item -> item.getDimType() == DimensionType.CURRENCY)
                    .findAny();
            // Example: a currency column with three members that is not expanded returns false.
            // The same column with two members, or expanded, returns true.
            return !currencyTplDimOpt.isPresent() || currencyTplDimOpt.get().isExpand() || currencyTplDimOpt.get().getMemberScope().size() <= 2;
        }
        return false;
    }

    /**
     * 报表启用科目流量分析功能, 即存在特殊的维度列 -> 虚拟科目维度
     */
    public static boolean hasEnableSubjectFlow(ReportTemplate reportTemplate) {
        // Only detail templates can have subject-flow analysis. Fixed and other types return
        // false.
        if (reportTemplate.getTemplateType().isDetail()) {
            // 存在科目维度才做处理, 正常来说是不存在不含科目维度的科目明细表配置
            Optional<TemplateDim> subjectTplDimOpt = reportTemplate.getColDimList().stream()
                    .filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                    .findAny();
            // The subject column must stay collapsed, and at least one template dimension must
            // have subject flow totals turned on.
            return subjectTplDimOpt.isPresent() && !subjectTplDimOpt.get().isExpand() && hasEnableSubjectFlowCombine(reportTemplate);
        }
        return false;
    }

    /**
     * 是否不是科目流量虚拟维度
     */
    public static boolean nonSubjectFlowVirtualDim(ReportTemplate reportTemplate, DimensionType dimensionType) {
        return !isSubjectFlowVirtualDim(reportTemplate, dimensionType);
    }

    /**
     * 是否是科目流量虚拟维度
     */
    public static boolean isSubjectFlowVirtualDim(ReportTemplate reportTemplate, DimensionType dimensionType) {
        // When subject-flow analysis is off, no dimension type counts as the virtual subject-flow
        // dimension.
        if (!hasEnableSubjectFlow(reportTemplate)) {
            return false;
        }
        // 科目流量虚拟维度即科目类型维度
        return dimensionType.isVirtualDim() && dimensionType == DimensionType.ACCOUNTTYPE;
    }

    /**
     * 开启科目流量分析后, 需要在列维度加一列含义就是科目流量member
     */
    public static void addSubjectFlowColIfDetailTemplateNeed(ReportTemplate reportTemplate, FundPlanSystem fundPlanSystem) {
        // Runs only when subject-flow analysis is enabled. Each later lookup also returns early,
        // leaving the template unchanged, if the subject column or account-type dimension is
        // missing.
        if (!hasEnableSubjectFlow(reportTemplate)) {
            return;
        }
        // 获取科目维度
        List<TemplateDim> colTemplateDimList = reportTemplate.getColDimList();
        OptionalInt subjectTempDimIdx = IntStream.range(0, colTemplateDimList.size())
                .filter(i -> colTemplateDimList.get(i).getDimType() == DimensionType.SUBJECTS)
                .findAny();
        if (!subjectTempDimIdx.isPresent()) {
            return;
        }
        //构建科目到科目流量维度成员的映射
        Map<Long, Long> subject2SubjectFlowMap = DimensionInfoHelper.createViAccountDim(fundPlanSystem);
        List<Dimension> dimList = fundPlanSystem.getDimList();
        Optional<Dimension> accountTypeDimOpt = dimList.stream()
                .filter(dim -> dim.getDimType() == DimensionType.ACCOUNTTYPE)
                .findAny();
        if (!accountTypeDimOpt.isPresent()) {
            return;
        }
        Dimension accountTypeDim = accountTypeDimOpt.get();

        // 科目流量维度插入布局
        TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
        layoutInfo.setDimensionId(accountTypeDim.getId());
        layoutInfo.setDimLocation(DimLocation.COL);
        // The new column takes the subject column's level so it sits at the same header depth.
        layoutInfo.setLevel(colTemplateDimList.get(subjectTempDimIdx.getAsInt()).getLevel());
        layoutInfo.setVisible(true);

        // 科目维度在维度布局的位置
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<TemplateLayout.LayoutInfo> dimLayoutInfoList = reportTemplate.getDimLayout().getDimLayoutInfoList();
        OptionalInt subjectLayoutIdxOpt = IntStream.range(0, dimLayoutInfoList.size())
                .filter(i -> Objects.equals(dimLayoutInfoList.get(i).getDimensionId(), subjectDim.getId()))
                .findAny();
        // 插入到科目维度右边
        dimLayoutInfoList.add(subjectLayoutIdxOpt.getAsInt() + 1, layoutInfo);

        // 科目流量维度插入到科目右边 设置ID,顺序为科目的下标加一 成员范围为科目所选成员范围的科目流量成员集合
        TemplateDim templateDim = new TemplateDim();
        // A fresh global id is generated because this column is not read from stored template
        // settings.
        templateDim.setId(DB.genGlobalLongId());
        templateDim.setDimensionId(accountTypeDim.getId());
        templateDim.setSequence(subjectTempDimIdx.getAsInt() + 1);
        templateDim.setDimensionName(accountTypeDim.getName());
        // 科目流量维度不需要做合计行
        templateDim.setIncludeSum(false);
        templateDim.setDimType(accountTypeDim.getDimType());
        templateDim.setLocation(layoutInfo.getDimLocation());
        templateDim.setLevel(layoutInfo.getLevel());
        templateDim.setVisible(true);

        // Scope order follows the subject scope. A subject id with no entry in the map contributes
        // null.
        List<Long> memberScopeList = colTemplateDimList.get(subjectTempDimIdx.getAsInt()).getMemberScope().stream()
                .map(subject2SubjectFlowMap::get)
                .collect(Collectors.toList());
        templateDim.setMemberScope(memberScopeList);

        // 科目维度之后的列维度顺序加一
        IntStream.range(subjectTempDimIdx.getAsInt() + 1, colTemplateDimList.size()).forEach(i -> {
            int oldSequence = colTemplateDimList.get(i).getSequence();
            colTemplateDimList.get(i).setSequence(oldSequence + 1);
        });
        // The list position matches the layout insertion, so column order and layout order agree.
        colTemplateDimList.add(subjectTempDimIdx.getAsInt() + 1, templateDim);
    }

    /**
     * 模板类型为明细表
     */
    public static boolean isDetail(ReportTemplate reportTemplate) {
        return reportTemplate.getTemplateType().isDetail();
    }

    /**
     * 模板类型为固定表
     */
    public static boolean isFix(ReportTemplate reportTemplate) {
        return reportTemplate.getTemplateType().isFixed();
    }

    /**
     * 模板是否需要合计: 周期维度存在展开 或 存在维度启用合计
     */
    public static boolean enableSum(ReportTemplate reportTemplate) {
        // Both checks run over every template dimension, whatever its location.
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        // Only period dimensions count when checking for expansion.
        boolean expand = allTemplateDim.stream().filter(i -> i.getDimType().isPeriodDim()).anyMatch(TemplateDim::isExpand);
        boolean includeSum = allTemplateDim.stream().anyMatch(TemplateDim::isIncludeSum);
        return expand || includeSum;
    }

    /**
     * 收集所有科目设置及其下级科目的成员id
     */
    public static Set<Long> buildAllBySetting(List<TemplateAccountSetting> accountSettings) {
        // Null or empty input gives an empty set rather than null.
        if (CollectionUtils.isEmpty(accountSettings)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<Long> result = Sets.newHashSetWithExpectedSize(accountSettings.size());
        for (TemplateAccountSetting accounts:accountSettings){
            Long accountMemId = accounts.getAccountMemId();
            // getChildSetting adds this same id again. The set removes the duplicate.
            result.add(accountMemId);
            getChildSetting(accounts,result);
        }

        return result;

    }

    /**
     * 获取子科目的id
     * @param setting 科目设置
     * @param memberSet 科目成员id集合
     */
    private static void  getChildSetting(TemplateAccountSetting setting, Set<Long> memberSet){
        // Adds the setting's own id, then recurses depth-first into its children, so every level
        // of the tree ends up in the set.
        if (setting!=null){
            memberSet.add(setting.getAccountMemId());
        }
        if (setting!=null&& !CollectionUtils.isEmpty(setting.getChildren())){
            for (TemplateAccountSetting child:setting.getChildren()){
               getChildSetting(child,memberSet);
            }
        }
    }


    /**
     * 构建指定科目关联的子报表模板id
     */
    public static Set<Long> buildAllChildTemplateIdByAccount(Collection<Long> memberIds,List<TemplateAccountSetting> accountSettings) {
        // Null or empty settings give an empty set. memberIds is not read in that case.
        if (CollectionUtils.isEmpty(accountSettings)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<Long> result = Sets.newHashSetWithExpectedSize(accountSettings.size());
        for (TemplateAccountSetting accounts:accountSettings){
            Long childTemplateId = accounts.getChildTemplateId();
            // A setting whose subject is not requested is still descended into, because a child
            // deeper down may match.
            if (memberIds.contains(accounts.getAccountMemId())){
                result.add(childTemplateId);
            }
            buildChildTemplateId(memberIds,accounts,result);
        }
        // Settings without a child template put null in the set. Those nulls are dropped here.
        return result.stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Adds the child template id of every setting in this subtree whose subject id is in
     * memberIds.
     */
    private static void buildChildTemplateId(Collection<Long> memberIds,TemplateAccountSetting setting,Set<Long> memberSet){
        if (setting!=null&&memberIds.contains(setting.getAccountMemId())){
            memberSet.add(setting.getChildTemplateId());
        }
        if (setting!=null && !CollectionUtils.isEmpty(setting.getChildren())){
           for (TemplateAccountSetting child:setting.getChildren()){
               buildChildTemplateId(memberIds,child,memberSet);
           }
        }
    }

    /**
     * 分析指标公式所需的基础指标类型在所选基础指标中不存在时返回true.
     */
    public static boolean nonExistBaseMetricTypeIfAnalyseMetricNeed(Collection<Long> metricMemberIds) {
        // Both base and analyse metrics are read in one query. Formula tags are needed only for
        // the analyse rows.
        DynamicObjectCollection metricMemberDyColl = QueryServiceHelper.query("fpm_member",
                String.join(",", "id", "metrictype", "metricpresettype", "computeformulavalue_tag"),
                new QFilter[]{new QFilter("id", "in", metricMemberIds)});
        // Collects the preset types of the base metrics among the selected members.
        Set<TemplateMetricType> baseMetricTypeEnumSet = metricMemberDyColl.stream()
                .filter(memberDy -> {
                    MetricMemberTypeEnum metricType = MetricMemberTypeEnum.getEnumByCode(memberDy.getString("metrictype"));
                    return metricType == MetricMemberTypeEnum.BASE;
                })
                .map(memberDy -> ITypeEnum.getByNumber(memberDy.getString("metricpresettype"), TemplateMetricType.class))
                .collect(Collectors.toSet());
        // Example: base types {A} and an analyse formula needing A and B give true because B is
        // missing. No analyse metric with a non-empty formula gives false.
        return metricMemberDyColl.stream()
                .filter(memberDy -> {
                    MetricMemberTypeEnum metricType = MetricMemberTypeEnum.getEnumByCode(memberDy.getString("metrictype"));
                    return metricType == MetricMemberTypeEnum.ANALYSE;
                })
                .map(memberDy -> memberDy.getString("computeformulavalue_tag"))
                .filter(StringUtils::isNotEmpty)
                .map(MetricValueUtils::splitFormulaBaseMetricType)
                .flatMap(Collection::stream)
                .map(MetricValueUtils::switchType)
                .anyMatch(needBaseMetricType -> baseMetricTypeEnumSet.isEmpty() || !baseMetricTypeEnumSet.contains(needBaseMetricType));
    }

    /**
     * 加载需要汇总到主报表的 详情报表科目 id集合.
     * 条件: 主报表科目为明细录入的科目.
     */
    public static Set<Long> loadNeedSummaryToMainReportAllSubjectIds(
            ReportTemplate mainTemplate, ReportTemplate childTemplate) {
        // 仅主表模板与非主表的子模板之间需要汇总
        if (mainTemplate == null || !mainTemplate.isMainTable() || childTemplate == null
                || childTemplate.isMainTable()) {
            // Anything other than a main-table parent paired with a non-main child gives an empty
            // set.
            return Sets.newHashSetWithExpectedSize(0);
        }
        // Flattens every detail-input subject and its descendants into one set.
        return getChildReportUnderAllSubjectOfMainReport(mainTemplate, childTemplate).values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * 获取主报表中明细录入到指定子报表的科目, 及其在子报表中的所有下级科目.
     * 子报表为明细表时只返回主报表中的科目.
     *
     * @param mainTemplate  主报表模板
     * @param childTemplate 详情报表模板
     * @return 主报表明细录入科目id -> 该科目及子报表中其所有下级科目id集合
     */
    public static Map<Long, Set<Long>> getChildReportUnderAllSubjectOfMainReport(
            ReportTemplate mainTemplate, ReportTemplate childTemplate) {
        List<TemplateAccountSetting> mainSubjectSettingList = mainTemplate.getAccountSettings();
        long childTemplateId = childTemplate.getId();
        //明细录入科目下,需要汇总的科目映射.
        Map<Long, Set<Long>> detailSubjectDownLevelSubjectIdMap = new HashMap<>(8);
        //1.遍历主报表科目,将明细录入到当前子报表的科目添加到map中
        for (TemplateAccountSetting mainSubjectSetting : mainSubjectSettingList) {
            ReportInputType inputType = mainSubjectSetting.getInputType();
            // 条件1: 主报表科目为明细录入的科目.
            if (inputType != ReportInputType.DETAIL_INPUT) {
                continue;
            }
            Long detailTemplateId = mainSubjectSetting.getChildTemplateId();
            //条件2: 当前子报表为主报表中科目关联的子报表.
            if (!Objects.equals(detailTemplateId, childTemplateId)) {
                continue;
            }
            // Each key's set starts with the key itself, so the result contains the main subject
            // even if the child has no matching setting.
            Set<Long> detailInputSubjectIds = detailSubjectDownLevelSubjectIdMap.computeIfAbsent(mainSubjectSetting
                    .getAccountMemId(), k -> new HashSet<>(16));
            detailInputSubjectIds.add(mainSubjectSetting.getAccountMemId());
        }
        TemplateType templateType = childTemplate.getTemplateType();
        // A detail child keeps only the main subjects. Lower levels are gathered only for other
        // template types.
        if (templateType == TemplateType.DETAIL) {
            return detailSubjectDownLevelSubjectIdMap;
        }
        List<TemplateAccountSetting> accountSettings = childTemplate.getAccountSettings();
        for (TemplateAccountSetting accountSetting : accountSettings) {
            Long subjectMemberId = accountSetting.getAccountMemId();
            // Only top-level child settings whose subject is a key are expanded. Others are
            // skipped.
            if (!detailSubjectDownLevelSubjectIdMap.containsKey(subjectMemberId)) {
                continue;
            }
            Set<Long> detailInputSubjectIds = detailSubjectDownLevelSubjectIdMap.get(subjectMemberId);
            addDownLevelChildSubjectIds(detailInputSubjectIds, accountSetting);
        }
        return detailSubjectDownLevelSubjectIdMap;
    }

    /**
     * 递归获取 当前子报表科目下所有层级的子科目id.
     */
    private static void addDownLevelChildSubjectIds(Set<Long> detailInputSubjectIds,
                                                    TemplateAccountSetting accountSetting) {
        // Stops on a setting that EmptyUtil reports empty, and on a null child list. An empty list
        // just ends the loop.
        if (EmptyUtil.isEmpty(accountSetting)) {
            return;
        }
        List<TemplateAccountSetting> children = accountSetting.getChildren();
        if (Objects.isNull(children)) {
            return;
        }
        for (TemplateAccountSetting child : children) {
            // Each child is added before recursing, so all descendants at every depth are added.
            // The parent itself is not added here.
            detailInputSubjectIds.add(child.getAccountMemId());
            addDownLevelChildSubjectIds(detailInputSubjectIds, child);
        }
    }

    /**
     * 获取维度位置信息
     */
    public static DimLocation getLocationByTemplate(ReportTemplate template, Long dimId) {
        // A null template or dimension id gives null, the same as no match.
        if (template == null||dimId==null){
            return null;
        }
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // NumberUtils.equals compares the ids. The first matching template dimension decides the
        // location.
        List<TemplateDim> templateDimList = allTemplateDim.stream().filter(i -> NumberUtils.equals(i.getDimensionId(), dimId)).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(templateDimList)){
            return null;
        }
        TemplateDim templateDim = templateDimList.get(0);
        return templateDim.getLocation();
    }

}
