/*
 * Checks whether a bill amount fits the remaining fund-plan balance under a control strategy, and
 * records held amounts so later checks in the same run can see them. checkByStrategy picks the
 * report data row to check, which may be the row of the parent period. It checks that row, then
 * each parent subject up to the first formula row, and collects errors and warnings in a
 * ControlParamResultDTO instead of throwing. The available balance is the system's AVAILABLEAMT
 * metric, evaluated over the plan, lock and actual amounts of the rows that match the control
 * dimensions, minus held and concurrent amounts. The ControlAmountCache in the ControlParamDTO is
 * updated for the row, its parent subjects and its parent period only when the amount is not
 * positive or every level passes. The static helpers turn matched dimension values into display
 * names for the messages.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.domain.service.IReportDataMatchService;
import kd.tmc.fpm.business.helper.ControlHelper;
import kd.tmc.fpm.business.helper.ControlMetricCalculateHelper;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;
import kd.tmc.fpm.business.provider.ReportDataBaseDataProvider;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * Holds no instance state. Every call works only on the ControlParamDTO it is given, so the
 * ControlAmountCache inside that DTO is the only state carried from one check to the next.
 */
public class ControlService implements IControlService, IReportDataMatchService {

    private static Log logger = LogFactory.getLog(ControlService.class);

    /**
     * Read-only after the static block. addErrorMessageNotMatch iterates it to put these four main
     * dimensions into every not-matched message. Its iteration order is unspecified, which does no
     * harm because the names are sorted afterwards.
     */
    private static Set<DimensionType> SYSTEM_DIMENSION_TYPE;

    static {
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        // 系统维度：组织、科目、期间、币种
        dimensionTypeSet.add(DimensionType.ORG);
        dimensionTypeSet.add(DimensionType.SUBJECTS);
        dimensionTypeSet.add(DimensionType.PERIOD);
        dimensionTypeSet.add(DimensionType.CURRENCY);
        SYSTEM_DIMENSION_TYPE = Collections.unmodifiableSet(dimensionTypeSet);
    }

    /**
     * Returns an error result only for setup problems: no strategy, no parent-period row, or no
     * strategy detail for the subject. A balance shortfall still comes back as success, with the
     * error messages inside the DTO, so callers must inspect the DTO.
     */
    @Override
    public FpmOperateResult<ControlParamResultDTO> checkByStrategy(ControlParamDTO controlParamDTO) {
        logger.info("执行控制策略校验，校验参数:{}", controlParamDTO);

        ControlStrategy strategy = controlParamDTO.getControlStrategy();
        ReportData reportData = controlParamDTO.getReportData();
        DimMember currPeriodMember = controlParamDTO.getCurrPeriodMember();
        // The current period member must be a PeriodMember. Its period type id selects both the
        // fund plan system's report period type and the strategy's ReportType below.
        PeriodMember periodMember = (PeriodMember) currPeriodMember;
        Long periodTypeId = periodMember.getPeriodTypeId();
        FundPlanSystem fundPlanSystem = controlParamDTO.getFundPlanSystem();
        // Without a strategy, only names for the message are resolved. The org member and the
        // report period type must exist, because get() throws NoSuchElementException when either
        // is missing.
        if (Objects.isNull(strategy)) {
            Object orgId = reportData.getDimValByDimType(DimensionType.ORG, null);
            Dimension orgDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
            DimMember orgMember = orgDimension.getAllDimMemberList().stream().filter(dimMember -> Objects.equals(orgId, dimMember.getId())).findFirst().get();
            ReportPeriodType periodType = fundPlanSystem.getReportTypeList().stream().filter(reportPeriodType -> Objects.equals(periodTypeId, reportPeriodType.getReportPeriodId())).findFirst().get();
            String errorMessage = String.format(ResManager.loadKDString("体系“%1$s”编报主体“%2$s”编报类型“%3$s”没有有效的控制策略。", "ControlService_0", "tmc-fpm-business"), fundPlanSystem.getName(), orgMember.getName(), periodType.getName());
            return FpmOperateResult.error(errorMessage);
        }
        List<ControlStrategyDetail> controlStrategyDetails = strategy.getControlStrategyDetails();
        // Keyed by subject id. Two details with the same subject id make toMap throw
        // IllegalStateException.
        Map<Long, ControlStrategyDetail> strategyDetailMap = controlStrategyDetails.stream()
                .collect(Collectors.toMap(ControlStrategyDetail::getSubjectId, Function.identity()));
        Object curSubjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
        ControlStrategyDetail strategyDetail = strategyDetailMap.get(curSubjectId);
        // A subject with no strategy detail, or with BALANCE as its subject flow, is not
        // controlled and passes with an empty result.
        if (Objects.isNull(strategyDetail) || strategyDetail.getSubjectFlow() == SubjectFlowType.BALANCE) {
            return FpmOperateResult.success(new ControlParamResultDTO());
        }

        // The strategy must list the current period type among its report types. The ReportType
        // found here decides below whether a detail period applies.
        ReportType currentReportType = strategy.getReportType().stream()
                .filter(reportType -> reportType.getId().equals(periodTypeId))
                .findFirst().get();

        logger.info("体系：{}控制策略:{},当前编报类型:{}", fundPlanSystem.getName(), strategy.getNumber(), currentReportType.getNumber());

        //查询编制数据相关维度组合的编制数据
        QueryIndexInfo<Long, ReportData> relateReportDataQueryIndexInfo = controlParamDTO.getRelateReportDataQueryIndexInfo();

        // Returns either the row itself or the matching row of the parent period. Null means the
        // current period is a detail period and no parent-period row exists.
        ReportData actualOperatorReportData = getActualOperatorReportData(controlParamDTO, currentReportType, periodMember);
        if (Objects.isNull(actualOperatorReportData)) {
            String errorMessage = String.format(ResManager.loadKDString("体系【%1$s】控制策略：%2$s为明细期间控制，编报类型%3$s不包含明细区间，按当期处理，父级编报数据为空", "ControlService_1", "tmc-fpm-business"),
                    fundPlanSystem.getName(),
                    strategy.getName(),
                    currentReportType.getNumber());
            return FpmOperateResult.error(errorMessage);
        }
        logger.info("编报数据id:{},对应的实际编报数据id:{}", reportData.getId(), actualOperatorReportData.getId());

        ControlParamResultDTO controlParamResultDTO = new ControlParamResultDTO();
        // The same value feeds updateControlAmtCache unchanged. checkAmount converts it per row
        // through getReportActAmount before comparing it with the balance.
        BigDecimal realAmount = controlParamDTO.getRealAmount();


        // 逐级上级科目控制
        // 以一个科目层级为单位，逐层向上进行占用
        // 必须要逐级向上校验完成之后，才能更新缓存的预占金额


        logger.info("【控制策略校验金额:】{}=【待预占金额:】{} + 【缓存可用余额:】{}", realAmount, controlParamDTO.getRealAmount(), controlParamDTO.getControlAmountCache().getAvailableLockAmt(reportData.getId()));

        // 累计负数，需要释放预占金额
        if (realAmount.compareTo(BigDecimal.ZERO) <= 0) {
            // A zero or negative amount skips every balance check and only writes the cache, so
            // releasing a held amount can never be blocked. For example, -500 goes through the
            // same row, parent-subject and parent-period updates that +500 would.
            updateControlAmtCache(controlParamDTO);
            return FpmOperateResult.success(controlParamResultDTO);
        }
        logger.info("开始控制策略....");

        // The parent-period row keeps the original row's subject, because only its period value
        // was replaced when it was looked up.
        Long subjectId = (Long) actualOperatorReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
        ControlStrategyDetail controlStrategyDetail = strategyDetailMap.get(subjectId);
        if (controlStrategyDetail == null) {
            logger.info("当前科目没有配置控制测试，科目id：{}", subjectId);
            return FpmOperateResult.error(ResManager.loadKDString("当前科目没有配置控制策略，请检查。", "ControlService_2", "tmc-fpm-business"));
        }

        List<Long> allParentIdS = controlStrategyDetail.getAllParentIdS();
        // The row itself is checked first. On failure its messages are already in
        // controlParamResultDTO and nothing has been written to the cache.
        boolean checkResult = checkAmount(strategyDetailMap, actualOperatorReportData, controlParamResultDTO, controlParamDTO);
        if (!checkResult) {
            return FpmOperateResult.success(controlParamResultDTO);
        }

        //获取当前科目对应的报表数据的非系统维度的维度值
        DimensionInfoBean dimInfoByNotSystemDimFilter = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData,
                templateDim -> !templateDim.getDimType().isSystemDim());

        // 在模板中需要判断是否是公式行，如果是公式行不再继续向上校验
        List<Long> needCheckSubject = getNeedCheckSubject(allParentIdS, controlParamDTO.getTemplate());

        // Parent levels are looked up with a key made of the checked row's system dimensions only.
        // The bean is built once, and only its subject value is swapped on each round.
        if (!CollectionUtils.isEmpty(needCheckSubject)) {
            Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);

            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(actualOperatorReportData
                    , templateDim -> templateDim.getDimType().isSystemDim());

            // Parent subjects are checked in the order getNeedCheckSubject returns them. The first
            // failure ends the walk and returns without any cache update.
            for (Long currSubjectId : needCheckSubject) {
                //将科目维度的值替换为当前上级科目
                dimensionInfoBean.replaceValueIfContains(subjectDim.getId(), currSubjectId);
                // A parent subject that has no row is skipped, and the walk moves on to the next
                // one.
                List<ReportData> parentReportDataList = relateReportDataQueryIndexInfo.findList(dimensionInfoBean);
                if (CollectionUtils.isEmpty(parentReportDataList)) {
                    continue;
                }

                ReportData parentReportData;
                // Several candidate rows differ on non-system dimensions. The key is then narrowed
                // with the original row's non-system values, and findOne picks one row.
                if (NumberUtils.equals(parentReportDataList.size(), 1)) {
                    parentReportData = parentReportDataList.get(0);
                } else {
                    List<Long> dimensionIdList = relateReportDataQueryIndexInfo.listDimensionId();
                    for (Long dimensionId : dimensionIdList) {
                        Object memberByDimensionId = dimInfoByNotSystemDimFilter.getMemberByDimensionId(dimensionId);
                        // 子维度没有值的情况下不考虑该维度，维度如果是long类型且为0L，也不考虑
                        if (Objects.isNull(memberByDimensionId) || (memberByDimensionId instanceof Long && NumberUtils.equalsZero((Long) memberByDimensionId))) {
                            continue;
                        }

                        // 父级数据在该维度上全部有值的情况下才加入过滤条件
                        boolean hasDim = parentReportDataList.stream()
                                .allMatch(item -> Objects.nonNull(item.getDimValByDimensionId(dimensionId)));
                        // Filters are added only for dimensions that every candidate has a value
                        // for. Added filters stay on the shared bean for the later parent subjects
                        // as well.
                        if (hasDim) {
                            dimensionInfoBean.addDimensionInfo(dimensionId, memberByDimensionId);
                        }
                    }
                    // If the narrowed key still finds no row, the result is null, which
                    // checkAmount treats as a pass.
                    parentReportData = relateReportDataQueryIndexInfo.findOne(dimensionInfoBean);
                }
                // Each parent level runs the same balance check as the row itself, and its
                // messages go into the same result DTO.
                boolean checked = checkAmount(strategyDetailMap, parentReportData, controlParamResultDTO, controlParamDTO);
                if (!checked) {
                    return FpmOperateResult.success(controlParamResultDTO);
                }
            }
        }

        // Reached only when all levels passed.
        updateControlAmtCache(controlParamDTO);

        return FpmOperateResult.success(controlParamResultDTO);
    }

    /**
     * 逐级向上更新预占缓存
     *
     * @param controlParamDTO
     */
    private void updateControlAmtCache(ControlParamDTO controlParamDTO) {
        QueryIndexInfo<Long, ReportData> relateReportDataQueryIndexInfo = controlParamDTO.getRelateReportDataQueryIndexInfo();
        ControlAmountCache controlAmountCache = controlParamDTO.getControlAmountCache();
        // The consumer passes an amount on to the cached holds of the upper-subject rows. How it
        // finds those rows is decided in ControlHelper.
        BiConsumer<ReportData, BigDecimal> upperSubjectOccupyAmtConsumer =
                ControlHelper.getUpperSubjectOccupyAmtConsumer(controlAmountCache,
                        controlParamDTO.getControlStrategy(),
                        relateReportDataQueryIndexInfo,
                        controlParamDTO.getControlStrategyDelegate());

        BigDecimal realAmount = controlParamDTO.getRealAmount();
        //更新编制数据本身预占预扣的缓存值
        ReportData reportData = controlParamDTO.getReportData();
        // The row's own cache entry takes the amount converted by getReportActAmount, while the
        // consumer receives the unconverted realAmount.
        controlAmountCache.updateLockAmount(reportData.getId(), reportData.getReportActAmount(realAmount));
        //开始正常影响上级科目的预占预算。
        upperSubjectOccupyAmtConsumer.accept(reportData, realAmount);

        //开始本科目的父级期间的预占。
        DimMember currPeriodMember = controlParamDTO.getCurrPeriodMember();
        PeriodMember periodMember = (PeriodMember) currPeriodMember;
        FundPlanSystem fundPlanSystem = controlParamDTO.getFundPlanSystem();
        ReportPeriodType reportPeriodType = fundPlanSystem.getReportTypeList().stream().filter(rt -> Objects.equals(rt.getReportPeriodId(), periodMember.getPeriodTypeId()))
                .findFirst().get();
        // Only report period types that have a detail period also hold the amount on the
        // parent-period rows.
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            return;
        }
        Long periodMemberId = periodMember.getId();
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
        List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
        // If the period member id is not among the row's member ids, there is no period value to
        // replace, and no parent-period rows are touched.
        int index = memberIdList.indexOf(periodMemberId);
        if (index == -1) {
            return;
        }
        // The period entry is overwritten in place with the parent period id before the bean is
        // used for the lookup. For example, a member list holding detail period P2 ends up holding
        // P2's parent P.
        memberIdList.set(index, periodMember.getParentId());

        List<ReportData> parentPeriodReportDataList = relateReportDataQueryIndexInfo.findList(dimensionInfoBean);
        if (EmptyUtil.isEmpty(parentPeriodReportDataList)) {
            return;
        }
        // Every matched parent-period row gets the same two updates as the original row, with the
        // same realAmount.
        parentPeriodReportDataList.forEach(rd -> {
            //更新编制数据本身预占预扣的缓存值
            controlAmountCache.updateLockAmount(rd.getId(), rd.getReportActAmount(realAmount));
            //开始正常影响上级科目的预占预算。
            upperSubjectOccupyAmtConsumer.accept(rd, realAmount);
        });
    }

    /**
     * Returns the parent subjects to check, in the given order, cut off at the first formula row
     * when the template is a main table.
     */
    private List<Long> getNeedCheckSubject(List<Long> allParentIdS, ReportTemplate template) {
        if (template == null) {
            logger.error("数据异常，匹配到的数据未查询到模板信息");
            throw new KDBizException(ResManager.loadKDString("数据异常，未查询到匹配的模板信息。", "ControlService_3", "tmc-fpm-business"));
        }
        //次模板不需要检查行公式
        if (!template.isMainTable()) {
            // For a non-main template the formula test is skipped, and the incoming list is
            // returned as it is.
            return allParentIdS;
        }

        List<Long> result = new ArrayList<>(allParentIdS.size());
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // Duplicate account member ids make toMap throw. Every parent id is expected to have an
        // account setting in this template.
        Map<Long, TemplateAccountSetting> accountSettingMap =
                accountSettings.stream().collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));

        for (Long subjectId : allParentIdS) {
            TemplateAccountSetting templateAccountSetting = accountSettingMap.get(subjectId);
            // Stops at the first formula row and drops it together with all later parents. For
            // example, parents [A, B, C] with B as a formula row give [A].
            if (templateAccountSetting.getInputType() == ReportInputType.FORMULA) {
                return result;
            }
            result.add(subjectId);
        }
        return result;
    }

    /**
     * 校验当前科目对应编制数据的可用余额
     *
     * @param strategyDetailMap              科目与控制策略明细的映射
     * @param actualOperatorReportData       编制数据
     * @param controlParamResultDTO
     * @param controlParamDTO
     */
    private boolean checkAmount(Map<Long, ControlStrategyDetail> strategyDetailMap,
                                ReportData actualOperatorReportData,
                                ControlParamResultDTO controlParamResultDTO,
                                ControlParamDTO controlParamDTO) {
        // A null row means no parent row was found, and it is taken as the top of the subject
        // chain.
        if (Objects.isNull(actualOperatorReportData)) {
            logger.info("待校验的实际编报数据为空，认为已到达顶级科目，检验通过。。。。");
            return true;
        }

        ControlStrategy controlStrategy = controlParamDTO.getControlStrategy();
        String strategyNumber = controlStrategy.getNumber();
        Long subjectId = (Long) actualOperatorReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
        ControlStrategyDetail controlStrategyDetail = strategyDetailMap.get(subjectId);

        // Every subject reached here is expected to have a strategy detail. A null control
        // intensity turns the check off for this level only.
        ControlIntensityType controlIntensity = controlStrategyDetail.getControlIntensity();
        FundPlanSystem fundPlanSystem = controlParamDTO.getFundPlanSystem();
        if (Objects.isNull(controlIntensity)) {
            // 未设置控制强度，不需要进行控制
            return true;
        }

        // Both are output parameters filled by getAvailableAmount: the dimension values the match
        // used, and the summed plan amount before the control coefficient.
        Set<DimensionValue> matchedOptionalDim = new HashSet<>(4);
        AtomicReference<BigDecimal> planAmount = new AtomicReference<>(BigDecimal.ZERO);

        //获取必控维度集合上编制数据中维度值对应的实际编制数据
        BigDecimal availableAmount =
                getAvailableAmount(controlStrategyDetail, actualOperatorReportData, controlParamDTO, matchedOptionalDim, planAmount);

        logger.info("体系：{},控制策略：{}，当前计划科目编码:{},当前科目所在记录的可用余额:{},计划金额总额度：{}",
                fundPlanSystem.getName(), strategyNumber, controlStrategyDetail.getSubjectNumber(), availableAmount, planAmount.get());

        BillBizInfo billBizInfo = controlParamDTO.getBillBizInfo();
        // This set stays empty when detail control is on but the match is not accurate, because
        // getAvailableAmount then returns zero without filling it. The level fails with a
        // not-matched message, or with no message if the detail has no control basis.
        if (matchedOptionalDim.isEmpty()) {
            addErrorMessageNotMatch(controlParamResultDTO, controlStrategy.getFundPlanSystem(), controlStrategyDetail, billBizInfo.getBillNo());
            return false;
        }
        // Names are ordered by DimensionInfoHelper's score for each dimension, so every message
        // lists its dimensions in the same order.
        Comparator<DimensionValue> byScore =
                Comparator.comparing(ControlService::getDimensionScore);
        List<String> dimensionName = matchedOptionalDim.stream().sorted(byScore)
                .map(dimensionValue
                        -> getDimensionName(controlStrategy.getFundPlanSystem(), dimensionValue, actualOperatorReportData))
                .collect(Collectors.toList());

        //实际编制数据对应的占用金额
        BigDecimal realAmount = actualOperatorReportData.getReportActAmount(controlParamDTO.getRealAmount());
        // Fails only when the converted amount exceeds the balance; an equal amount passes. For
        // example, with 1000 available, 1200 fails, and 1000 passes with 0 left.
        if (availableAmount.compareTo(realAmount) < 0) {
            logger.info(
                    "资金计划额度不足，单据：{}匹配到体系：{}，的：{}的资金计划余额不足，当前剩余可用余额：{}，预计本次占用（实际扣减）{}",
                    billBizInfo.getBillNo(), fundPlanSystem.getName(), dimensionName, availableAmount, realAmount);
            controlParamResultDTO.addErrorMessage(
                    new ControlParamResultDTO.ErrorMessage(
                            billBizInfo.getBillNo(),
                            fundPlanSystem,
                            dimensionName,
                            planAmount.get(),
                            realAmount,
                            availableAmount,
                            actualOperatorReportData.getAmountUnit()));
            return false;
        }

        // The warning test uses the balance left after this amount. For example, 1000 available
        // minus 300 leaves 700. The WarnMessage built here carries zero in its amount field.
        availableAmountWarn(controlStrategy, availableAmount.subtract(realAmount), planAmount.get(), controlParamResultDTO
                , remainAmount -> new ControlParamResultDTO.WarnMessage(
                        billBizInfo.getBillNo(),
                        fundPlanSystem,
                        dimensionName,
                        planAmount.get(),
                        BigDecimal.ZERO,
                        remainAmount,
                        actualOperatorReportData.getAmountUnit()));
        return true;
    }

    private void addErrorMessageNotMatch(ControlParamResultDTO controlParamResultDTO,
                                         FundPlanSystem fundPlanSystem,
                                         ControlStrategyDetail controlStrategyDetail,
                                         String billNo) {
        List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList = controlStrategyDetail.getDetailControlBasisList();
        // With no control basis, no message is added, but checkAmount still fails the level.
        if (CollectionUtils.isEmpty(detailControlBasisList)) {
            return;
        }
        // The message lists the four system dimensions first and then one dimension for each
        // control basis, before all of them are sorted by score.
        List<Dimension> dimensionList = new ArrayList<>(SYSTEM_DIMENSION_TYPE.size() + detailControlBasisList.size());
        for (DimensionType dimensionType : SYSTEM_DIMENSION_TYPE) {
            Dimension dimension = fundPlanSystem.getMainDimensionByDimType(dimensionType);
            dimensionList.add(dimension);
        }
        List<Dimension> detailDimList = fundPlanSystem.getDetailDimList();
        Map<Long, Dimension> dimensionMap =
                detailDimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // A basis with no type, or with the DETAILDIM type, is resolved among the detail
        // dimensions by id. Any other basis is resolved among the main dimensions.
        for (ControlStrategyDetail.DetailControlBasis detailControlBasis : detailControlBasisList) {
            DimensionType dimensionType = detailControlBasis.getDimensionType();
            dimensionList.add(
                    Objects.isNull(dimensionType) || dimensionType==DimensionType.DETAILDIM
                            ? dimensionMap.get(detailControlBasis.getDimensionId())
                            : fundPlanSystem.getMainDimensionByDimensionId(detailControlBasis.getDimensionId()));
        }
        // This ErrorMessage form takes a boolean true together with the subject name and the
        // sorted dimension names, and no amounts.
        controlParamResultDTO.addErrorMessage(
                new ControlParamResultDTO.ErrorMessage(
                        true,
                        billNo,
                        fundPlanSystem,
                        controlStrategyDetail.getSubjectName(),
                        dimensionList.stream()
                                .sorted(Comparator.comparing(DimensionInfoHelper::getScoreByDimensionType))
                                .map(Dimension::getName)
                                .collect(Collectors.toList())
                ));
    }

    /**
     * 可用预警检查
     *
     * @param controlStrategy
     * @param remainAmount
     * @param planAmount
     * @param controlParamResultDTO
     * @param warnMessage
     */
    private void availableAmountWarn(ControlStrategy controlStrategy, BigDecimal remainAmount, BigDecimal planAmount,
                                     ControlParamResultDTO controlParamResultDTO,
                                     Function<BigDecimal, ControlParamResultDTO.WarnMessage> warnMessage) {
        // Warnings are produced only when the strategy asks for them.
        if (!controlStrategy.isNeedUnAvailableWarn()) {
            return;
        }
        // The warning threshold is an integer percentage: warnAmount = planAmount × percent / 100.
        // For example, a plan of 10000 at 20 gives 2000, so a remaining 1500 (≤ 2000) raises a
        // warning. Dividing by 100 always terminates, so divide without a scale does not throw.
        Integer unAvailableWarn = controlStrategy.getUnAvailableWarn();
        // 计划金额 * 预警比例 / 100
        BigDecimal warnAmount = planAmount.multiply(BigDecimal.valueOf(unAvailableWarn))
                .divide(BigDecimal.valueOf(100));
        if (remainAmount.compareTo(warnAmount) <= 0) {
            ControlParamResultDTO.WarnMessage message = warnMessage.apply(remainAmount);
            // The warning amount is set after construction, because the message factory only
            // receives the remaining amount.
            message.setWarnAmount(warnAmount);
            logger.info(message.getMessage());
            controlParamResultDTO.addWarnMessage(message);
        }
    }

    /**
     * 获取可用余额
     *  @param controlStrategyDetail
     * @param actualOperatorReportData
     * @param controlParamDTO
     * @param matchedOptionalDim
     * @param planAmount
     */
    private BigDecimal getAvailableAmount(ControlStrategyDetail controlStrategyDetail,
                                          ReportData actualOperatorReportData,
                                          ControlParamDTO controlParamDTO,
                                          Set<DimensionValue> matchedOptionalDim,
                                          AtomicReference<BigDecimal> planAmount) {
        List<ReportData> mustDimensionReportData;
        // Without detail control, rows are matched on the system dimensions alone, with an empty
        // set of control bases.
        if (!controlStrategyDetail.getDetailControl()) {
            // 未按明细项控制，只按系统维度匹配
            mustDimensionReportData = getMustDimensionReportData(actualOperatorReportData,
                    controlParamDTO.getRelateReportDataQueryIndexInfo(),
                    Collections.emptySet(),
                    matchedOptionalDim);
        } else {
            // 按明细项控制时，只有精确匹配才计算可用余额，且只控制编报数据匹配到的维度
            List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList = controlStrategyDetail.getDetailControlBasisList();
            // Detail control on an inaccurate match returns zero and leaves matchedOptionalDim and
            // planAmount unchanged, which checkAmount reports as not matched.
            if (!controlParamDTO.isAccurateMatch()) {
                return BigDecimal.ZERO;
            }
            //匹配到的维度对应的控制依据
            Set<ControlStrategyDetail.DetailControlBasis> matched = controlParamDTO.getMatchedDimensions().stream()
                    .map(dimension -> new ControlStrategyDetail.DetailControlBasis(dimension.getDimType(), dimension.getId()))
                    .collect(Collectors.toSet());
            // Keeps only the control bases whose dimension the report data also matched.
            // Membership is decided by DetailControlBasis equality.
            Set<ControlStrategyDetail.DetailControlBasis> controlBasisSet =
                    detailControlBasisList.stream()
                            .filter(matched::contains)
                            .collect(Collectors.toSet());
            mustDimensionReportData = getMustDimensionReportData(actualOperatorReportData, controlParamDTO.getRelateReportDataQueryIndexInfo(), controlBasisSet, matchedOptionalDim);
        }

        // Whichever branch was taken, the rows found are summed by the overload below into one
        // balance.
        BigDecimal availableAmount = getAvailableAmount(mustDimensionReportData, controlStrategyDetail, planAmount, controlParamDTO);
        return availableAmount;
    }

    /**
     * 计算可用余额
     *
     * @param mustDimensionReportData
     * @param controlStrategyDetail
     * @param planAmount
     * @return
     */
    private BigDecimal getAvailableAmount(List<ReportData> mustDimensionReportData,
                                          ControlStrategyDetail controlStrategyDetail,
                                          AtomicReference<BigDecimal> planAmount,
                                          ControlParamDTO controlParamDTO) {
        // Six totals are summed over the matched rows. The plan, lock and actual totals go into
        // the metric formula, and the held and concurrent totals are subtracted from its result.
        ControlAmountCache controlAmountCache = controlParamDTO.getControlAmountCache();
        BigDecimal controlCoefficient = controlStrategyDetail.getControlCoefficient();
        BigDecimal playAmount = BigDecimal.ZERO;
        BigDecimal preAmount = BigDecimal.ZERO;
        BigDecimal aclAmount = BigDecimal.ZERO;
        BigDecimal holdLockAmt = BigDecimal.ZERO;
        BigDecimal holdActAmt = BigDecimal.ZERO;
        BigDecimal concurrentAmt = BigDecimal.ZERO;
        // For each row, the held amounts combine the cache entry for that row with the row's own
        // held value, so amounts reserved earlier in the same run reduce the balance.
        for (ReportData reportData : mustDimensionReportData) {
            playAmount = playAmount.add(reportData.getPlanAmt());
            preAmount = preAmount.add(reportData.getLockAmt());
            aclAmount = aclAmount.add(reportData.getActAmt());
            //加上缓存中已占用的金额
            holdLockAmt = holdLockAmt.add(controlAmountCache.getAvailableLockAmt(reportData.getId())).add(reportData.getHoldLockAmt());
            holdActAmt = holdActAmt.add(controlAmountCache.getAvailableActAmt(reportData.getId())).add(reportData.getHoldActAmt());
            concurrentAmt = concurrentAmt.add(reportData.getConcurrentAmt());
        }
        // planAmount receives the raw plan sum, before the coefficient. Callers use it in messages
        // and as the base of the warning threshold.
        planAmount.set(playAmount);
        Set<Long> ids = mustDimensionReportData.stream().map(ReportData::getId).collect(Collectors.toSet());
        logger.info("参与可用余额计算的编制数据id：{},计算可用余额：控制系数：{} * 计划金额：{} / 100 - 预占金额：{} - 实占金额：{} - 预占预扣减金额：{} - 实占预扣减金额：{} - 并发更新金额：{}",
                ids, controlCoefficient, playAmount,
                preAmount, aclAmount, holdLockAmt, holdActAmt, concurrentAmt);
        // 1/100 at scale 12, that is 0.010000000000, turns the percentage coefficient into a
        // factor.
        BigDecimal hundredPercent = BigDecimal.ONE.divide(new BigDecimal(100), 12, RoundingMode.HALF_EVEN);
        // For example, a coefficient of 80 and a plan sum of 10000 give 8000.
        BigDecimal planAmt = controlCoefficient.multiply(playAmount).multiply(hundredPercent);
        // The AVAILABLEAMT metric formula configured for the fund plan system is evaluated with
        // these three inputs, passed as strings.
        Map<TemplateMetricType, String> param = new HashMap<>();
        param.put(TemplateMetricType.PLANAMT, CommonUtils.getIfZeroValue(planAmt).toString());
        param.put(TemplateMetricType.LOCKAMT, CommonUtils.getIfZeroValue(preAmount).toString());
        param.put(TemplateMetricType.ACTMAT, CommonUtils.getIfZeroValue(aclAmount).toString());
        BigDecimal bigDecimal = MetricValueUtils.computeByExpress(ControlMetricCalculateHelper.getMetricMember(controlParamDTO.getFundPlanSystem(), TemplateMetricType.AVAILABLEAMT), param);
        // For example, a formula result of 5000 minus held lock 200, held actual 100 and
        // concurrent 50 leaves 4650. The result can be negative.
        return bigDecimal.subtract(holdLockAmt).subtract(holdActAmt).subtract(concurrentAmt);
    }

    /**
     * 计算必须维度的当前明细数据的编制数据
     *
     * @param actualOperatorReportData
     * @param queryIndexInfo
     * @return
     */
    private List<ReportData> getMustDimensionReportData(ReportData actualOperatorReportData,
                                                        QueryIndexInfo<Long, ReportData> queryIndexInfo,
                                                        Set<ControlStrategyDetail.DetailControlBasis> mustMatchSet,
                                                        Set<DimensionValue> matchedOptionalDim) {
        logger.info("按明细项控制维度id：{}", mustMatchSet);
        // Returns the rows that share the given row's system dimension values plus each required
        // control basis, and records in matchedOptionalDim the dimension values this match used.
        DimensionInfoBean dimensionInfoBean
                = DimensionInfoHelper.getDimensionInfoBeanByFilter(actualOperatorReportData,
                templateDim -> templateDim.getDimType().isSystemDim());

        List<TemplateDim> dimList = actualOperatorReportData.getDimList();
        // Keyed by dimension id; if an id repeats, the first template dimension wins.
        Map<Long, TemplateDim> templateDimMap = dimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a,b)->a));
        List<Object> dataDimValList = actualOperatorReportData.getDimValList();
        // Holds the values of all non-detail dimensions, system dimensions included, by dimension
        // id. It is read from the parallel lists dimList and dimValList.
        Map<Long, Object> optionDimValueMap = new HashMap<>(8);
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);

            if (!templateDim.getDimType().isDetailDim()) {
                optionDimValueMap.put(templateDim.getDimensionId(), dataDimValList.get(i));
            }
            if (!templateDim.getDimType().isSystemDim()) {
            }
        }

        // Detail-dimension bases are not part of the index key. They are collected here and
        // applied afterwards as a filter on the rows found.
        Set<Long> detailFields = new HashSet<>(8);
        DimensionInfoBean copy = dimensionInfoBean.copy();
        for (ControlStrategyDetail.DetailControlBasis controlBasis : mustMatchSet) {
            if (controlBasis.getDimensionType().isDetailDim()) {
                detailFields.add(controlBasis.getDimensionId());
            } else {
                //0L的维度也得控制，所以设置默认值为0L
                Object val = optionDimValueMap.getOrDefault(controlBasis.getDimensionId(), 0L);
                // A value that EmptyUtil treats as empty is not added to the key.
                if (EmptyUtil.isEmpty(val)) {
                    continue;
                }
                copy.addDimensionInfo(controlBasis.getDimensionId(), val);
            }
        }

        List<ReportData> list = queryIndexInfo.findList(copy);

        // Every dimension in the key, system ones included, goes into matchedOptionalDim, so the
        // set is filled even when no row matches.
        List<Long> dimensionIdList = copy.getDimensionIdList();
        List<Object> memberIdList = copy.getMemberIdList();
        for (int i = 0; i < dimensionIdList.size(); i++) {
            Long dimensionId = dimensionIdList.get(i);
            matchedOptionalDim.add(new DimensionValue(templateDimMap.get(dimensionId), memberIdList.get(i)));
        }

        // An empty result returns before detail filtering, and the balance is then computed over
        // no rows.
        if (EmptyUtil.isEmpty(list)) {
            return list;
        }
        if (EmptyUtil.isNoEmpty(detailFields)) {
            Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(actualOperatorReportData, detailFields);
            matchedOptionalDim.addAll(
                    detailDimValueMap.entrySet().stream()
                            .map(entry -> new DimensionValue(templateDimMap.get(entry.getKey()), entry.getValue()))
                            .collect(Collectors.toList()));
            logger.info("编制数据id:{}，按明细字段:{}控，明细字段值：{}",
                    actualOperatorReportData.getId(), detailFields, detailDimValueMap);
            // Keeps only the rows whose detail field values equal the given row's.
            Predicate<ReportData> predicate = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
            list = list.stream().filter(predicate::test).collect(Collectors.toList());
        }

        //子表数据优先取主表数据；主表数据只保留同一编报的数据
        if (!actualOperatorReportData.isMainTable()) {
            // For a sub-table row, main-table matches are preferred; if there are none, the
            // sub-table matches are kept.
            logger.info("当前编制数据id:{}, 为精确匹配数据，且为子表数据，不需要再查找汇总子项，直接返回，匹配到的数据：{}", actualOperatorReportData.getId(), list);
            List<ReportData> dataList = list.stream().filter(ReportData::isMainTable).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(dataList)) {
                list = dataList;
            }
        } else {
            // For a main-table row, only rows from the same report are kept, so other reports'
            // rows with the same dimensions do not add to the balance.
            list = list.stream().filter(rd -> Objects.equals(rd.getReportId(), actualOperatorReportData.getReportId())).collect(Collectors.toList());
            logger.info("当前编制数据id:{}, 为精确匹配数据，且为主表数据，不需要再查找汇总子项，直接返回", actualOperatorReportData.getId());
        }

        return list;
    }

    /**
     * 获取实际需要校验的编制数据
     * [编报类型]是否有明细期间，如果是有明细期间的话，则要获取当前编制数据对应的当期期间编报数据，
     *
     * @param controlParamDTO
     * @param currentReportType
     * @param periodMember
     * @return
     */
    private ReportData getActualOperatorReportData(ControlParamDTO controlParamDTO,
                                                   ReportType currentReportType,
                                                   PeriodMember periodMember) {
        // Decides which row is checked: either the row itself or, for a row in a detail period,
        // the matching row of the parent period.
        ControlStrategy strategy = controlParamDTO.getControlStrategy();

        ReportData reportData = controlParamDTO.getReportData();
        PeriodControlStrategyType periodControlStrategyType = strategy.getPeriodControlStrategyType();
        PeriodType detailPeriodType = currentReportType.getDetailPeriodType();
        // When the strategy controls by detail period and the report type has a detail period, the
        // row is checked as it is.
        if (periodControlStrategyType == PeriodControlStrategyType.DETAIL_PERIOD_CONTROL
                && Objects.nonNull(detailPeriodType)) {
            logger.info("控制策略:{},期间控制策略：{}为按明细空,编报类型明细区间:{},编报数据id:{}",
                    strategy.getNumber(), periodControlStrategyType.getNumber(), detailPeriodType.getNumber(), reportData.getId());
            return reportData;
        }

        QueryIndexInfo<Long, ReportData> queryIndexInfo = controlParamDTO.getRelateReportDataQueryIndexInfo();
        // Otherwise a row in a detail period is checked through its parent period. For example, a
        // row in a detail period whose parent is P is swapped for the row at P with the same other
        // dimension values.
        if (Objects.nonNull(detailPeriodType) && periodMember.getPeriodType() == detailPeriodType) {
            Long parentId = periodMember.getParentId();
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
            dimensionInfoBean.replaceValueIfContains(periodMember.getDimensionId(), parentId);
            // 可能存在多个数据
            DetailControlInfo detailControlInfo = controlParamDTO.getDetailControlInfo();
            List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);
            Long subjectId = (Long) reportData.getDimValByDimType(DimensionType.SUBJECTS);
            Set<Long> detailDimIds;
            ReportData parentReportData;
            // With zero or several candidates, and detail dimensions configured for the subject,
            // the candidate with matching detail values is taken, or null if none matches.
            if (list.size() != 1 && detailControlInfo != null && !EmptyUtil.isEmpty(detailDimIds = detailControlInfo.getDetailDimIds(subjectId))) {
                Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, detailDimIds);
                Predicate<ReportData> detailFieldMatchFilter = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
                parentReportData = list.stream().filter(detailFieldMatchFilter)
                        .findFirst().orElse(null);
                logger.info("控制策略:{},期间控制策略：{},编报类型明细期间：{}，按当期处理，获取上级当期编报数据，精确匹配的编报数据id:{},获取到的父级编报数据id:{}",
                        strategy.getNumber(), periodControlStrategyType.getNumber(), detailPeriodType,
                        reportData.getId(), Objects.isNull(parentReportData) ? "" : parentReportData.getId());
            } else {
                // Otherwise the first candidate is used, or null when there is none;
                // checkByStrategy turns null into an error.
                parentReportData = list.isEmpty() ? null : list.get(0);
                logger.info("控制策略:{},期间控制策略：{},编报类型明细期间：{}，按当期处理，获取上级当期编报数据，精确匹配的编报数据id:{},获取到的父级编报数据id:{}",
                        strategy.getNumber(), periodControlStrategyType.getNumber(), detailPeriodType,
                        reportData.getId(), Objects.isNull(parentReportData) ? "" : parentReportData.getId());

            }

            return parentReportData;
        } else {
            // Rows outside a detail period, and report types without a detail period, are checked
            // as they are.
            logger.info("控制策略:{},期间控制策略：{}，按当期处理,编报数据id:{}", strategy.getNumber(), periodControlStrategyType.getNumber(), reportData.getId());
        }
        return reportData;
    }

    /**
     * Public form for callers that do not need the matched dimension values; those go into a set
     * that is thrown away.
     */
    @Override
    public List<ReportData> getMustDimensionReportData(ReportData actualOperatorReportData,
                                                       QueryIndexInfo<Long, ReportData> queryIndexInfo,
                                                       Set<ControlStrategyDetail.DetailControlBasis> mustMatchSet) {
        return getMustDimensionReportData(actualOperatorReportData, queryIndexInfo, mustMatchSet, new HashSet<>(2));
    }


    /**
     * Looks up the row whose dimension values equal the given row's, except that dimensionId takes
     * parentId. findOne's result, which may be null, is returned.
     */
    @Override
    public ReportData getParentReportData(ReportData reportData, QueryIndexInfo<Long, ReportData> queryIndexInfo,
                                          Long parentId, Long dimensionId) {
        logger.info("获取父级的编制数据，父维度id：{}，父维度成员id：{}，当前编制数据：{}", dimensionId, parentId, reportData.getId());
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
        dimensionInfoBean.replaceValueIfContains(dimensionId, parentId);
        ReportData one = queryIndexInfo.findOne(dimensionInfoBean);
        logger.info("查找父级编制数据:{},维度组合：{}，当前编制数据:{}", one, dimensionInfoBean, reportData.getId());
        return one;
    }

    /**
     * Wraps the template dimension in a transient Dimension that carries only its id, type and
     * detail type, so the helper's scoring can apply. The template dimension must not be null.
     */
    private static int getDimensionScore(DimensionValue dimensionValue) {
        TemplateDim templateDim = dimensionValue.getTemplateDim();
        DimensionType dimType = templateDim.getDimType();
        // 这里根据情况需要将templateDim转成dimension对象
        Dimension dimension = new Dimension();
        dimension.setId(templateDim.getDimensionId());
        dimension.setDimType(dimType);
        dimension.setDetailDimType(templateDim.getDetailDimType());
        return DimensionInfoHelper.getScoreByDimensionType(dimension);
    }

    /**
     * A main dimension value (no detail type) becomes its member's name, or "" when no member id
     * equals the value. Detail values are resolved through their detail dimension.
     */
    private static String getDimensionName(FundPlanSystem fundPlanSystem,
                                           DimensionValue dimensionValue,
                                           ReportData reportData) {
        TemplateDim templateDim = dimensionValue.getTemplateDim();
        DetailDimType detailDimType = templateDim.getDetailDimType();
        if (Objects.isNull(detailDimType)) {
            Dimension dimension = fundPlanSystem.getMainDimensionByDimensionId(templateDim.getDimensionId());
            List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
            return allDimMemberList.stream()
                    .filter(dimMember -> dimMember.getId().equals(dimensionValue.getValue()))
                    .map(DimMember::getName)
                    .findFirst()
                    .orElse("");
        } else {
            Dimension dimension = fundPlanSystem.getDetailDimensionByDetailType(detailDimType);
            return getValueForDetailDimension(dimension, dimensionValue.getValue(), reportData);
        }
    }


    /**
     * 根据明细字段取明细名称值
     *
     * @param dimension
     * @param detailMemberValue
     * @param reportData
     * @return
     */
    private static String getValueForDetailDimension(Dimension dimension, Object detailMemberValue, ReportData reportData) {

        // BASE_DATA values show the base data record's name. MUTI_BASE_DATA values are treated as
        // an entity key and show that entity's display name. Other types, or an unknown entity,
        // fall back to getValue.
        MemberType memberType = dimension.getMemberType();
        if (memberType == MemberType.BASE_DATA) {
            logger.info("明细字段：{},类型为基础资料，值为：{}", dimension.getName(), detailMemberValue);
            return getValueForBaseData(dimension, detailMemberValue, reportData);
        } else if (memberType == MemberType.MUTI_BASE_DATA) {
            // 值为实体标识，取实体的显示名称
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(StringHelper.getStringValue(detailMemberValue));
            if (Objects.nonNull(dataEntityType)) {
                return dataEntityType.getDisplayName().getLocaleValue();
            }
        }
        return getValue(detailMemberValue);
    }

    /**
     * Builds a base-data provider over this single row, picks the entity key according to the
     * detail type, and returns the record's name or the value's text.
     */
    private static String getValueForBaseData(Dimension dimension, Object detailMemberValue, ReportData reportData) {

        List<ReportData> reportDataList = new ArrayList<>(2);
        reportDataList.add(reportData);
        ReportDataBaseDataProvider reportDataBaseDataProvider = new ReportDataBaseDataProvider(reportDataList);

        DetailDimType detailDimType = dimension.getDetailDimType();
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();

        logger.info("维度值：{}", dimValList);

        // 获取基础资料
        DynamicObject baseData = null;
        // For a counterparty name, the entity key is the value stored in the row's
        // counterparty-type dimension. Without that dimension, no lookup is made and the plain
        // value is returned.
        if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
            // 交易对象的需要特殊处理，先查询交易对象类型的维度值。
            Optional<TemplateDim> first = dimList.stream()
                    .filter(item -> item.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE)
                    .findFirst();
            if (first.isPresent()) {
                // dimList and dimValList are parallel, so the position of the type dimension gives
                // the position of its value.
                int typeIndex = dimList.indexOf(first.get());
                String bdEntity = (String) dimValList.get(typeIndex);
                baseData = reportDataBaseDataProvider.getBaseData(bdEntity, detailMemberValue);
            }
        } else if (detailDimType == DetailDimType.BANK_CATE || detailDimType == DetailDimType.BANK_ACCOUNT
                || detailDimType == DetailDimType.BUSINESS_PARTNER) {
            // 基础资料标识取自明细类型的扩展值
            String bdEntity = (String) detailDimType.getExtVal();
            logger.info("明细字段:{},对应的基础资料类型为：{},基础资料id：{}", dimension.getName(), bdEntity, detailMemberValue);
            baseData = reportDataBaseDataProvider.getBaseData(bdEntity, detailMemberValue);
        } else if (DetailDimType.isExtraField(detailDimType)) {
            if (MemberType.BASE_DATA == dimension.getMemberType()) {
                // 自定义字段
                String bdEntity = dimension.getBaseDataType();
                logger.info("自定义明细字段:{},对应的基础资料类型为：{},基础资料id：{}", dimension.getName(), bdEntity, detailMemberValue);
                baseData = reportDataBaseDataProvider.getBaseData(bdEntity, detailMemberValue);
            }
        }


        // No record, or a record with an empty name, gives the value's toString.
        if (Objects.isNull(baseData)) {
            return detailMemberValue.toString();
        }
        String name = baseData.getString("name");
        return StringUtils.isEmpty(name) ? detailMemberValue.toString() : name;
    }

    /**
     * Dates are shown as yyyy-MM-dd and anything else through toString. A new formatter is made on
     * each call, because SimpleDateFormat keeps mutable state.
     */
    private static String getValue(Object detailMemberValue) {
        if (detailMemberValue instanceof Date) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = (Date) detailMemberValue;
            return dateFormat.format(date);
        }
        return detailMemberValue.toString();
    }

    /**
     * Pairs a template dimension with the member or detail value used in a match. It does not
     * override equals or hashCode, so a HashSet keeps one entry per add, compared by identity.
     */
    static class DimensionValue {
        private TemplateDim templateDim;

        private Object value;

        public TemplateDim getTemplateDim() {
            return templateDim;
        }

        public void setTemplateDim(TemplateDim templateDim) {
            this.templateDim = templateDim;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public DimensionValue(TemplateDim templateDim, Object value) {
            this.templateDim = templateDim;
            this.value = value;
        }
    }
}
