/*
 * Refines the balance query details produced by the wrapped generator so that each one points at
 * the report data its control strategy says should be checked. First, where a strategy detail sits
 * on an ancestor subject of the item's subject, it fetches that ancestor subject's report data in
 * one query and adds it to each affected item's query index. Then each item takes one of four
 * paths: no strategy means it is left as is; no strategy detail means it is controlled on system
 * dimensions only; a detail with no detail bases falls back to the main table; otherwise it is
 * controlled by detail and optional dimensions. Each path except the first ends by storing the
 * control dimension combination and passing the chosen rows to
 * addReportDataListAndUpdateAvailableAmt. The completion step must run before the loop because it
 * sets the strategy detail and the ancestor subject id that the loop reads.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl;

import java.util.ArrayList;
import java.util.Collections;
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

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryDetailInfo;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * 对于查询到的指标数据，如果匹配到控制策略，结果有如下可能：
 * 1、不控制 => update指标cache
 * 2、控制明细 + 控制值不为空 => 将结果置成对应的明细数据
 */
public class ControlStrategyBalanceQueryResultGenerator extends AbstractBalanceQueryResultGenerator {

    /**
     * Used only by queryCompleteSubjectDataIfNeed, to fetch the ancestor subject's report data
     * across all systems in a single call.
     */
    private IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    /**
     * The generator passed in is handed to the base class, and generate() starts from the list
     * that super.generate() returns.
     */
    public ControlStrategyBalanceQueryResultGenerator(AbstractBalanceQueryResultGenerator abstractBalanceQueryResultGenerator) {
        super(abstractBalanceQueryResultGenerator);
    }


    @Override
    public List<BalanceQueryDetailInfo> generate() {
        // This list is updated in place item by item and returned as the result.
        List<BalanceQueryDetailInfo> balanceQueryDetailInfoList = super.generate();

        // 上卷控制的时候需要查询数据进行控制取值
        completeUpperSubjectDataIfNeed(balanceQueryDetailInfoList);

        for (BalanceQueryDetailInfo balanceQueryDetailInfo : balanceQueryDetailInfoList) {
            // The strategy is looked up by system, report type and report org; when none is found
            // the item keeps whatever the base class produced.
            ControlStrategy controlStrategy = controlContext.getControlStrategy(
                    balanceQueryDetailInfo.getSystemId(), balanceQueryDetailInfo.getReportTypeId(),
                    balanceQueryDetailInfo.getReportOrgId());
            if (Objects.isNull(controlStrategy)) {
                // 控制策略不存在，跳过
                continue;
            }

            ControlStrategyDetail controlStrategyDetail =
                    balanceQueryDetailInfo.getControlStrategyDetail();
            // The shown completion step sets a strategy detail only when it finds a subject,
            // either the item's own or an ancestor, whose detail has a control intensity; if it
            // sets none, the item goes to the no-control path.
            if (Objects.isNull(controlStrategyDetail)) {
                notControl(balanceQueryDetailInfo);
                continue;
            }
            controlByControlStrategy(balanceQueryDetailInfo);
        }

        return balanceQueryDetailInfoList;
    }



    /**
     * 按控制策略明细控制
     *
     * @param balanceQueryDetailInfo 余额查询详细信息
     */
    private void controlByControlStrategy(BalanceQueryDetailInfo balanceQueryDetailInfo) {
        // The detail read here is the one chosen by the upward subject walk, so it may belong to
        // an ancestor subject rather than to the item's own subject.
        ControlStrategyDetail controlStrategyDetail =
                balanceQueryDetailInfo.getControlStrategyDetail();
        // 按明细控
        List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList =
                controlStrategyDetail.getDetailControlBasisList();
        // With no detail bases configured, the item is controlled on system dimensions against the
        // main-table rows.
        if (EmptyUtil.isEmpty(detailControlBasisList)) {
            // 最末级科目兜底
            controlNotDetail(balanceQueryDetailInfo);
            return;
        }

        detailControl(balanceQueryDetailInfo, detailControlBasisList);
    }


    /**
     * Chooses the rows to control against in four steps: every optional dimension must have been
     * matched, the period may move up to its parent under current-period control, the rows are
     * found for either the ancestor subject or the item's own combination, and then the rows are
     * narrowed by the detail dimensions or reduced to the main table.
     */
    private void detailControl(BalanceQueryDetailInfo balanceQueryDetailInfo,
                               List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList) {
        // Splits the bases by dimension kind: true holds detail dimensions, false holds optional
        // ones; for example, bases on dimensions 10 (detail), 20 and 30 (optional) give
        // {true:{10}, false:{20,30}}.
        Map<Boolean, Set<Long>> detailControlMap = detailControlBasisList.stream()
                .collect(Collectors.groupingBy(
                        ba -> ba.getDimensionType().isDetailDim(),
                        Collectors.mapping(ControlStrategyDetail.DetailControlBasis::getDimensionId, Collectors.toSet())
                ));
        // 按可选明细控逻辑
        Set<Long> optionalDimIds = detailControlMap.getOrDefault(Boolean.FALSE, Collections.emptySet());
        List<Long> floatMatchedDimIdS = balanceQueryDetailInfo.getControlExecuteParam().getFloatMatchedDimIdS();
        // The optional dimensions that the float matching did not hit; for example, optional
        // {20,30} with matched [20] leaves {30}, which makes the check below throw.
        Set<Long> waitMatchOptionDimIds = ListHelper.asSet(optionalDimIds);
        floatMatchedDimIdS.forEach(waitMatchOptionDimIds::remove);

        FundPlanSystem system = controlContext.getSystem(balanceQueryDetailInfo.getSystemId());
        Dimension subjectDim = dimensionInfoCacheManager.getDimension(system, DimensionType.SUBJECTS);
        Long completeParentSubjectId = balanceQueryDetailInfo.getCompleteParentSubjectId();
        // 1.说明存在当前控制策略中选中的可选维度,但是未命中任何匹配规则维度
        if (!EmptyUtil.isEmpty(waitMatchOptionDimIds)) {
            // exception always throws, so code past this point runs only when every optional
            // dimension was matched.
            exception(balanceQueryDetailInfo, waitMatchOptionDimIds);
        }

        ControlStrategy controlStrategy = balanceQueryDetailInfo.getControlStrategy();

        ReportData reportData = balanceQueryDetailInfo.getControlExecuteParam().getReportData();
        // 2.当期控制时，存在上级年期数据则使用上级年期数据
        if (controlStrategy.getPeriodControlStrategyType().isCurrentControl()) {
            Dimension period = dimensionInfoCacheManager.getDimension(system, DimensionType.PERIOD);
            Map<Long, DimMember> periodMemMap = period.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));

            Long periodMemId = (Long) reportData.getDimValByDimType(DimensionType.PERIOD);
            Long parentId = periodMemMap.get(periodMemId).getParentId();
            if (!NumberUtils.equalsZero(parentId)) {
                DimensionInfoBean dimensionInfoBean =
                        DimensionInfoHelper.getDimensionInfoBean(reportData);
                DimensionInfoHelper.replaceDimValue(dimensionInfoBean, period.getId(), parentId);
                ReportData parentPeriodData = balanceQueryDetailInfo.getQueryIndexInfo().findOne(dimensionInfoBean);
                if(Objects.nonNull(parentPeriodData)){
                    //如果存在年度的，赋值
                    balanceQueryDetailInfo.getControlExecuteParam().setReportData(parentPeriodData);
                    balanceQueryDetailInfo.getDimensionInfoBean()
                            .replaceValueIfContains(period.getId(),parentId);
                }
            }
        }
        // 3.获取控制科目的数据
        DimensionInfoBean dimensionInfoBeanByFilter;
        List<ReportData> reportDataList;
        // 说明存在匹配规则上卷科目
        if (EmptyUtil.isNoEmpty(completeParentSubjectId)) {
            dimensionInfoBeanByFilter =
                    DimensionInfoHelper.getDimensionInfoBeanByFilter(
                            reportData,
                            td -> td.getDimType().isSystemDim() || optionalDimIds.contains(td.getDimensionId())
                    );
            // 使用匹配规则上卷科目值替换查询维度组合中的科目
            dimensionInfoBeanByFilter.replaceValueIfContains(subjectDim.getId(), completeParentSubjectId);
            reportDataList = balanceQueryDetailInfo.getQueryIndexInfo().findList(dimensionInfoBeanByFilter);
            if (EmptyUtil.isEmpty(reportDataList)) {
                String matchRuleNumber = balanceQueryDetailInfo.getControlExecuteParam().getMatchRule().getNumber();
                String controlStrategyName = balanceQueryDetailInfo.getControlStrategy().getName();
                String controlDimSubjectName =
                        dimensionInfoCacheManager.getDimMember(subjectDim, completeParentSubjectId).getName();
                String message =
                        String.format(ResManager.loadKDString("体系【%1$s】使用业务取数规则【%2$s】、控制策略【%3$s】科目【%4$s】为按明细项控，但匹配不上对应的可选维度。",
                                "ControlStrategyBalanceQueryResultGenerator_0", "tmc-fpm-business",
                                new Object[0]),
                                system.getName(), matchRuleNumber, controlStrategyName, controlDimSubjectName);
                throw new KDBizException(message);
            }
            // 表示匹配存在上卷科目表
            updateSubjectId(reportData, completeParentSubjectId);
            // After a successful ancestor-subject search, the filtered combination replaces the
            // item's own combination.
            balanceQueryDetailInfo.setDimensionInfoBean(dimensionInfoBeanByFilter);
        } else {
            // Works on a copy so the item's combination is unchanged; float-matched dimensions
            // that are not configured as optional are dropped, so for example matched [20,40] with
            // optional {20,30} removes only 40 from the search.
            dimensionInfoBeanByFilter = balanceQueryDetailInfo.getDimensionInfoBean().copy();
            for (Long floatMatchedDimId : floatMatchedDimIdS) {
                if (!optionalDimIds.contains(floatMatchedDimId)) {
                    dimensionInfoBeanByFilter.removeDimensionInfo(floatMatchedDimId);
                }
            }
            reportDataList = balanceQueryDetailInfo.getQueryIndexInfo().findList(dimensionInfoBeanByFilter);
        }


        // 控制维度信息
        DimensionInfoBean controlDimensionInfoBean = dimensionInfoBeanByFilter.copy();
        // The copy is stored on the item now; detail dimension values added further down go into
        // this same object.
        balanceQueryDetailInfo.setControlDimensionInfoBean(controlDimensionInfoBean);
        // 2.如果年期为非最低层级 设置年期下的当前年度数据
        Dimension periodDim = dimensionInfoCacheManager.getDimension(system, DimensionType.PERIOD);
        DimMember reportPeriodMember = dimensionInfoCacheManager.getDimMember(periodDim,
                balanceQueryDetailInfo.getReportPeriodId());
        // When the report period has children (a non-leaf period such as a year) and control is
        // per current period, only main-table rows are used and the detail dimension step is
        // skipped.
        if (EmptyUtil.isNoEmpty(reportPeriodMember.getChildren()) &&
                controlStrategy.getPeriodControlStrategyType().isCurrentControl()) {
            // 年度,初始化
            updatePeriodMemberForCurrentPeriod(reportData);
            // 更新cache,范围为控制范围
            addReportDataListAndUpdateAvailableAmt(
                    balanceQueryDetailInfo,
                    mainReportData(reportDataList)
            );
            return;
        }
        // 有可能命中多个最细层级明细,需要获取多个dim集合
        Set<Long> detailDimIds =
                detailControlMap.getOrDefault(Boolean.TRUE, Collections.emptySet());
        // Several leaf detail rows can match, so the detail bitmap yields the matching row ids and
        // the first row in the list whose id is among them supplies the detail values.
        if (EmptyUtil.isNoEmpty(detailDimIds)) {
            List<Long> list =
                    balanceQueryDetailInfo.getControlExecuteParam().getDetailDimBitMap().findList(detailDimIds);
            Optional<ReportData> first =
                    reportDataList.stream().filter(rd -> list.contains(rd.getId())).findFirst();
            // If no found row is in the bitmap result, the item fails rather than falling back to
            // the main table.
            if (!first.isPresent()) {
                throw new KDBizException("detail dimensionIds:" + detailDimIds + "not matched.");
            }
            reportData = first.get();
            // 4.设置明细维度
            Map<Long, Object> detailDimValueMap =
                    DimensionInfoHelper.getDetailDimValueMap(reportData, detailDimIds);
            // Adds each detail dimension's value to the control combination that is already stored
            // on the item.
            detailDimValueMap.forEach(controlDimensionInfoBean::addDimensionInfo);
            // 5.筛选出明细指标
            Predicate<ReportData> detailFieldMatchFilter =
                    DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap, detailDimIds);
            // Keeps only detail-table rows whose detail fields equal the values taken from the
            // chosen row; an empty result fails the item.
            reportDataList = reportDataList.stream().filter(rd -> !rd.isMainTable())
                    .filter(detailFieldMatchFilter).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(reportDataList)) {
                String matchRuleNumber = balanceQueryDetailInfo.getControlExecuteParam().getMatchRule().getNumber();
                String controlStrategyName = balanceQueryDetailInfo.getControlStrategy().getName();
                String controlDimSubjectName =
                        dimensionInfoCacheManager.getDimMember(subjectDim, completeParentSubjectId).getName();
                String message =
                        String.format(ResManager.loadKDString("体系【%1$s】使用业务取数规则【%2$s】、控制策略【%3$s】科目【%4$s】为按明细项控，但匹配不上对应的明细维度。",
                                "ControlStrategyBalanceQueryResultGenerator_1", "tmc-fpm-business",
                                new Object[0]),
                                system.getName(), matchRuleNumber, controlStrategyName, controlDimSubjectName);
                throw new KDBizException(message);
            }
        } else {
            // 集中控制兜底
            reportDataList = mainReportData(reportDataList);
        }
        // Every path through detailControl ends here, except the early return for non-leaf
        // periods, which has already made the same call with main-table rows.
        addReportDataListAndUpdateAvailableAmt(balanceQueryDetailInfo, reportDataList);
    }


    /**
     * 统一抛出科目匹配不上可选维度的异常
     */
    private void exception(BalanceQueryDetailInfo balanceQueryDetailInfo, Set<Long> waitMatchOptionDimIds) {
        // Always throws; the message names the system, match rule, strategy, the strategy's
        // control subject, the item's own subject and the unmatched optional dimensions joined
        // with commas.
        FundPlanSystem system = controlContext.getSystem(balanceQueryDetailInfo.getSystemId());
        Dimension subjectDim = dimensionInfoCacheManager.getDimension(system, DimensionType.SUBJECTS);
        ControlStrategyDetail controlStrategyDetail =
                balanceQueryDetailInfo.getControlStrategyDetail();
        String matchRuleNumber = balanceQueryDetailInfo.getControlExecuteParam().getMatchRule().getNumber();
        String controlStrategyName = balanceQueryDetailInfo.getControlStrategy().getName();
        String optionalDimName =
                waitMatchOptionDimIds.stream().map(optionalDimId -> dimensionInfoCacheManager.getDimension(system, optionalDimId))
                        .map(Dimension::getName).collect(Collectors.joining(","));
        String notMatchDimSubjectName =
                dimensionInfoCacheManager.getDimMember(subjectDim, balanceQueryDetailInfo.getSubjectId()).getName();
        String controlDimSubjectName =
                dimensionInfoCacheManager.getDimMember(subjectDim, controlStrategyDetail.getSubjectId()).getName();
        String message =
                String.format(ResManager.loadKDString("体系【%1$s】使用业务取数规则【%2$s】、控制策略【%3$s】科目【%4$s】为按明细项控，但科目【%5$s】匹配不上可选维度【%6$s】。",
                        "ControlStrategyBalanceQueryResultGenerator_2", "tmc-fpm-business",
                        new Object[0]), system.getName(), matchRuleNumber, controlStrategyName, controlDimSubjectName, notMatchDimSubjectName, optionalDimName);
        throw new KDBizException(message);
    }

    /**
     * 兜底逻辑
     */
    private void controlNotDetail(BalanceQueryDetailInfo balanceQueryDetailInfo) {
        // Controls on system dimensions only, starting from the row that the base class's
        // getReportData derives from the item's report data.
        QueryIndexInfo<Long, ReportData> queryIndexInfo =
                balanceQueryDetailInfo.getQueryIndexInfo();
        ReportData reportData = balanceQueryDetailInfo.getControlExecuteParam().getReportData();
        ReportData sumReportData = getReportData(reportData);
        ControlStrategy controlStrategy =
                balanceQueryDetailInfo.getControlStrategy();
        // The period is adjusted before the combination is built, so the search below uses the
        // adjusted period.
        if (controlStrategy.getPeriodControlStrategyType().isCurrentControl()) {
            // 年度,初始化
            updatePeriodMemberForCurrentPeriod(sumReportData);
        }
        DimensionInfoBean dimensionInfoBeanByFilter =
                DimensionInfoHelper.getDimensionInfoBeanByFilter(
                        sumReportData,
                        td -> td.getDimType().isSystemDim()
                );
        Long completeParentSubjectId = balanceQueryDetailInfo.getCompleteParentSubjectId();
        // When the control subject is an ancestor, its id replaces the subject in the search
        // combination, and the rows found for it come from the data added to the index beforehand.
        if (EmptyUtil.isNoEmpty(completeParentSubjectId)) {
            Dimension subjectDim = dimensionInfoCacheManager.getDimension(
                    controlContext.getSystem(balanceQueryDetailInfo.getSystemId()),
                    DimensionType.SUBJECTS);
            dimensionInfoBeanByFilter.replaceValueIfContains(subjectDim.getId(), completeParentSubjectId);
        }
        List<ReportData> list = queryIndexInfo.findList(dimensionInfoBeanByFilter);
        // 控制维度信息
        balanceQueryDetailInfo.setControlDimensionInfoBean(dimensionInfoBeanByFilter.copy());
        addReportDataListAndUpdateAvailableAmt(
                balanceQueryDetailInfo,
                mainReportData(list)
        );
    }

    /**
     * 不控制
     */
    private void notControl(BalanceQueryDetailInfo balanceQueryDetailInfo) {
        // Used when a strategy exists but no strategy detail was set, so no control subject is
        // known.
        FundPlanSystem system = controlContext.getSystem(balanceQueryDetailInfo.getSystemId());
        QueryIndexInfo<Long, ReportData> queryIndexInfo =
                balanceQueryDetailInfo.getQueryIndexInfo();
        DimensionInfoBean dimensionInfoBean =
                balanceQueryDetailInfo.getDimensionInfoBean();
        Dimension periodDim = dimensionInfoCacheManager.getDimension(system, DimensionType.PERIOD);
        // The period is forced to the report period so the lookup finds the row for the period
        // being reported rather than the data's own period.
        dimensionInfoBean.replaceValueIfContains(periodDim.getId(), balanceQueryDetailInfo.getReportPeriodId());
        ReportData reportData = queryIndexInfo.findOne(dimensionInfoBean);
        // With no row at the report period the item fails, since there is nothing to build the
        // system-dimension combination from.
        if (reportData == null) {
            logger.info("体系【%1$s】使用业务取数规则【%2$s】匹配到的维度组合【%3$s】匹配不到编制表数据。");
            throw new KDBizException("");
        }
        // Only system dimensions are kept, so the search spans every row that shares them, and
        // only the main-table rows from it are used.
        DimensionInfoBean dimensionInfoBeanByFilter =
                DimensionInfoHelper.getDimensionInfoBeanByFilter(
                        reportData,
                        td -> td.getDimType().isSystemDim()
                );
        List<ReportData> list =
                queryIndexInfo.findList(dimensionInfoBeanByFilter);
        // 控制维度信息
        balanceQueryDetailInfo.setControlDimensionInfoBean(dimensionInfoBeanByFilter.copy());
        addReportDataListAndUpdateAvailableAmt(
                balanceQueryDetailInfo,
                mainReportData(list)
        );
    }


    /**
     * Runs the single ancestor-subject query, groups its rows by report id, and adds the rows of
     * the reports behind an item's matched data to that item's query index, so later searches on
     * the ancestor subject can find them.
     */
    private void completeUpperSubjectDataIfNeed(List<BalanceQueryDetailInfo> balanceQueryDetailInfoList) {
        List<ReportData> dataForAllSystem = queryCompleteSubjectDataIfNeed(balanceQueryDetailInfoList);
        if (EmptyUtil.isEmpty(dataForAllSystem)) {
            return;
        }
        Map<Long, List<ReportData>> reportIdDataMap =
                dataForAllSystem.stream().collect(Collectors.groupingBy(ReportData::getReportId));

        for (BalanceQueryDetailInfo balanceQueryDetailInfo : balanceQueryDetailInfoList) {
            // Only items for which the upward walk chose an ancestor subject need the extra rows.
            if (!balanceQueryDetailInfo.hasControlStrategy() ||
                    EmptyUtil.isEmpty(balanceQueryDetailInfo.getCompleteParentSubjectId()) ) {
                continue;
            }
            Set<Long> reportIds = balanceQueryDetailInfo.getControlExecuteParam().getMatchedReportDataList()
                    .stream()
                    .map(ReportData::getReportId)
                    .collect(Collectors.toSet());
            // Only reports that the item's matched data came from are used; rows of other reports
            // stay out of this item's index.
            for (Long reportId : reportIds) {
                List<ReportData> reportDataList = reportIdDataMap.get(reportId);
                if (EmptyUtil.isEmpty(reportDataList)) {
                    continue;
                }
                QueryIndexInfo<Long, ReportData> queryIndexInfo = balanceQueryDetailInfo.getQueryIndexInfo();
                // Each row is indexed by its id under its full dimension combination, so the later
                // findList and findOne calls can match it like any other indexed row.
                reportDataList.forEach(rd -> queryIndexInfo.updateIndex(
                        new WarpBean<>(rd.getId(), DimensionInfoHelper.getDimensionInfoBean(rd), rd)
                ));
            }
        }
    }

    /**
     * For each item with a strategy, walks up from the item's subject to the first strategy detail
     * with a control intensity, stores that detail on the item, and collects dimension values and
     * report ids for a query when that detail is on an ancestor subject.
     */
    private List<ReportData> queryCompleteSubjectDataIfNeed(List<BalanceQueryDetailInfo> balanceQueryDetailInfoList) {
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        Set<Long> reportIds = new HashSet<>(16);
        Map<Long, ControlStrategyDetail> cache = new HashMap<>(16);

        for (BalanceQueryDetailInfo balanceQueryDetailInfo : balanceQueryDetailInfoList) {
            if (!balanceQueryDetailInfo.hasControlStrategy()) {
                continue;
            }
            // The item's report data supplies the period and currency values used in the
            // ancestor-subject query.
            ReportData reportData = balanceQueryDetailInfo.getControlExecuteParam().getReportData();

            Long currentSubjectId = balanceQueryDetailInfo.getSubjectId();

            Long subjectId = currentSubjectId;
            ControlStrategy controlStrategy = balanceQueryDetailInfo.getControlStrategy();
            // The cache is keyed by subject id and holds only the current item's strategy details,
            // so it is reloaded for each item and lookups never use another strategy's detail.
            cache.clear();
            List<ControlStrategyDetail> controlStrategyDetails = controlStrategy.getControlStrategyDetails();
            controlStrategyDetails.forEach(csd -> {
                ControlStrategyDetail detail = cache.put(csd.getSubjectId(), csd);
            });
            // Starts the walk at the item's own subject; if that subject has no detail, the loop
            // does not run and the item fails below.
            ControlStrategyDetail controlStrategyDetail = cache.get(subjectId);
            // 沿上级科目向上查找第一个设置了控制强度的控制策略明细
            while (EmptyUtil.isNoEmpty(subjectId) && EmptyUtil.isNoEmpty(controlStrategyDetail)
                    && EmptyUtil.isEmpty(controlStrategyDetail.getControlIntensity())) {
                // Example: subject 300's detail has no intensity and its parent 200's detail has
                // one, so the walk stops at 200; a parent with no detail of its own ends the walk
                // with a null detail.
                subjectId = controlStrategyDetail.getParentId();
                controlStrategyDetail = cache.get(subjectId);
            }
            // An empty subject id means the walk ran past the top subject without finding an
            // intensity, so the item is left without a strategy detail.
            if (EmptyUtil.isEmpty(subjectId)) {
                continue;
            }
            // 不存在告警
            if (Objects.isNull(controlStrategyDetail)) {
                logger.warn("体系：{}，控制策略：{}，找不到科目：{}的明细控制策略。");
                // The subject id is set but has no detail in this strategy, so the item fails.
                throw new KDBizException("controlStrategy: " + controlStrategy.getName());
            }

            // Same subject: the item's own data is already enough and nothing is added to the
            // query.
            if (Objects.equals(currentSubjectId, subjectId)) {
                // 当前科目就是控制科目,无需补全上卷科目数据
                balanceQueryDetailInfo.setControlStrategyDetail(controlStrategyDetail);
                continue;
            }

            // 控制科目为上卷科目，需要补全上卷科目数据
            balanceQueryDetailInfo.setControlStrategyDetail(controlStrategyDetail);
            // 补全科目、年期、组织、币种维度的值
            FundPlanSystem system = controlContext.getSystem(balanceQueryDetailInfo.getSystemId());
            Dimension subjectDim =
                    dimensionInfoCacheManager.getDimension(system, DimensionType.SUBJECTS);
            // The ancestor id read later by generate, detailControl and controlNotDetail is set
            // here; values collected in dimValueListInfo build up across all items into one query.
            balanceQueryDetailInfo.setCompleteParentSubjectId(subjectId);
            dimValueListInfo.addDimensionValue(subjectDim, subjectId);

            // 取本次编报的年期和数据所在的年期
            Dimension periodDim = dimensionInfoCacheManager.getDimension(system, DimensionType.PERIOD);
            // Both the report period and the data's own period are requested, because the period
            // used for control may be either one.
            dimValueListInfo.addDimensionListValue(periodDim, ListHelper.asList(
                    balanceQueryDetailInfo.getReportPeriodId(), reportData.getDimValByDimensionId(periodDim.getId())));

            // Org uses the report org and currency uses the data's value, so the fetched rows line
            // up with the item's own org and currency.
            dimValueListInfo.addDimensionValue(
                    dimensionInfoCacheManager.getDimension(system, DimensionType.ORG),
                    balanceQueryDetailInfo.getReportOrgId()
            );
            Dimension currencyDim = dimensionInfoCacheManager.getDimension(system, DimensionType.CURRENCY);
            dimValueListInfo.addDimensionValue(
                    currencyDim,
                    reportData.getDimValByDimensionId(currencyDim.getId())
            );
            // Report ids from the matched data limit the query to the reports involved.
            balanceQueryDetailInfo.getControlExecuteParam().getMatchedReportDataList()
                    .stream().map(ReportData::getReportId).forEach(reportIds::add);
        }

        // Nothing is added to dimValueListInfo when no item needs an ancestor subject; in that
        // case no query is run.
        if (dimValueListInfo.isEmpty()) {
            return Collections.emptyList();
        }

        // One query across all systems uses the dimensions, values and report ids collected above;
        // completeUpperSubjectDataIfNeed later assigns the returned rows to items by report id.
        return reportDataQueryService.queryReportDataForAllSystem(
                t -> {
                    t.setDimIdList(dimValueListInfo.getDimensionList());
                    t.setDimValList(dimValueListInfo.getDimValueList());
                    t.setReportIdS(new ArrayList<>(reportIds));
                    t.setNeedDimIfValueIsNotEmpty(true);
                    t.setEffectFlag(true);
                }
        );
    }
}
