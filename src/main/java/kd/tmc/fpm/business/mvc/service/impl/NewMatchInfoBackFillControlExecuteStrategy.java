/*
 * Matches each control parameter against plan report data and writes the results back onto the
 * parameters before the wrapped strategy does its own work. beforeDoControl builds match
 * parameters and stores the match service's output in matchResultListResult. validate then runs
 * the match validator, backfills the results and fills exchange rates, and only then delegates.
 * Backfill groups results by bill and match rule, drops parameters with no usable match, and
 * clones a parameter for each extra result. A MatchResultProcess chosen by operation type decides
 * how failures are kept: as bill error messages for occupy operations, or as failed parameters for
 * write operations.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.match.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.match.factory.ControlMatchServiceFactory;
import kd.tmc.fpm.business.mvc.service.match.validate.impl.MatchValidatorDelegate;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * 1、报表匹配统一处理
 * 2、匹配结果合法性校验统一处理
 *
 */
public class NewMatchInfoBackFillControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {
    /**
     * Performs the report matching: either the factory default for the control context or a
     * service passed in by the caller.
     */
    protected IControlMatchService matchService;
    // 报表匹配结果
    protected FpmOperateResult<List<MatchResult>> matchResultListResult;

    public NewMatchInfoBackFillControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
        matchService = ControlMatchServiceFactory.getDefaultControlMatchService(controlContext);
    }

    /**
     * Lets the caller supply the match service instead of the factory default.
     */
    public NewMatchInfoBackFillControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy, IControlMatchService matchService) {
        super(controlExecuteStrategy);
        this.matchService = matchService;
    }

    /**
     * 根据控制参数构建匹配参数（相同合并键只构建一次），并执行报表匹配
     */
    @Override
    public void beforeDoControl(){
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        List<MatchParam> matchParamList = new ArrayList<>(controlExecuteParamList.size());
        Set<String> mergeKeys = new HashSet<>(64);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            String mergeKey = controlExecuteParam.getMergeKey();
            if (mergeKeys.contains(mergeKey)) {
                continue;
            }
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            Long systemId = matchRule.getSystemId();

            FundPlanSystem system = controlContext.getSystem(systemId);
            MatchParam matchParam = new MatchParam();
            matchParam.setMatchRule(matchRule);
            matchParam.setBillBizInfo(billBizInfo);
            matchParam.setFundPlanSystem(system);
            matchParam.setSubjectId(controlExecuteParam.getSubjectId());
            matchParam.setReportOrgId(controlExecuteParam.getReportOrgId());
            matchParam.setUniqueId(controlExecuteParam.getUniqueId());
            matchParamList.add(matchParam);
            mergeKeys.add(controlExecuteParam.getUniqueId());
        }
        // All match params go to the service in one call. The result is kept in the field for
        // validate and the backfill steps, so this method must run before validate.
        matchResultListResult = matchService.match(matchParamList);
        // The wrapped strategy's own pre-control work runs only after matching has finished.
        super.beforeDoControl();
    }

    /**
     * 处理匹配结果相关校验，需将匹配到的结果回填到ControlExecuteParam中
     */
    @Override
    public FpmOperateResult<ControlResult> validate() {
        logger.info("开始匹配校验。。。。");
        // The validator gets the whole match result. Backfill follows it, so the occupy error
        // check in fillAddControlExecuteParam sees whatever bill errors exist by then.
        MatchValidatorDelegate matchValidatorDelegate = new MatchValidatorDelegate(controlContext, matchResultListResult);
        matchValidatorDelegate.validate();
        fillAddControlExecuteParam();
        // The wrapped strategy validates the parameter list as it stands after backfill has
        // expanded, pruned and filled it.
        return super.validate();
    }

    /**
     * Match data is backfilled first, then rates.
     */
    protected void fillAddControlExecuteParam() {
        fillAddControlExecuteParamIfNeed();
        // 占用类操作若已存在错误信息，则不再回填汇率信息
        if (controlContext.getPlanExecuteOpType().isOccupyOp() && controlResult.hasError()) {
            // 移除未匹配到报表数据的控制参数
            controlContext.getControlExecuteParamList().removeIf(c -> Objects.isNull(c.getReportData()));
            // For occupy-type operations that already have errors, only parameters without report
            // data are removed and the rate step is skipped, so those parameters do not reach
            // later steps.
            return;
        }
        // Rate filling reads each remaining parameter's reportData and the report it belongs to.
        fillRateInfo();
    }

    /**
     * 回填汇率相关信息
     */
    private void fillRateInfo() {
        // Resolves every bill currency value to a bd_currency row up front, so the loop below does
        // a map lookup per parameter instead of a query.
        Map<String, DynamicObject> currencyIdMap = fillCurrencyMatchInfoAndReportIds();
        ControlAmountCache controlAmountCache = controlContext.getControlAmountCache();
        // 获取原单，不存在原单的话，按匹配到的报表数据的币种获取汇率
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            ReportData reportData = controlExecuteParam.getReportData();
            FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
            // 初始化汇率信息
            ControlExecuteParam originalControlExecuteParam = controlContext.getOriginalControlExecuteParam(controlExecuteParam.getMergeKey());
            // A parameter with an original keeps the original's rate and rate date, so both
            // convert at the same rate. Such parameters also skip the amount cache init below.
            if (EmptyUtil.isNoEmpty(originalControlExecuteParam)) {
                controlExecuteParam.setRateDate(originalControlExecuteParam.getRateDate());
                controlExecuteParam.setRate(originalControlExecuteParam.getRate());
                continue;
            }

            Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
            Object currencyMemberId = reportData.getDimValByDimType(DimensionType.CURRENCY, null);
            // The target currency is the source id of the currency member held by the matched
            // report data. get() throws if no member of the system's currency dimension has that
            // id.
            DimMember currencyMember = currencyDim.getAllDimMemberList().stream().filter(cm -> Objects.equals(currencyMemberId, cm.getId())).findFirst().get();
            Long targetCurrencyId = currencyMember.getSourceId();

            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            // The match rule must map the currency dimension to a bill property, and the bill must
            // carry a non-null value for it. Otherwise these get() calls throw
            // NoSuchElementException.
            MatchMapping currencyMatchMapping = matchRule.getMappings().stream()
                    .filter(m -> Objects.equals(currencyDim.getId(), m.getDimId())).findFirst().get();
            String matchCurrencyProp = currencyMatchMapping.getBizProp();
            String matchedCurrencyName = billBizInfo.getBizProps().stream()
                                            .filter(p -> Objects.equals(p.getBizProp(), matchCurrencyProp))
                                            .map(BizProps::getValue)
                                            .filter(Objects::nonNull)
                                            .map(Object::toString)
                                            .map(String::trim)
                                            .findFirst().get();
            // Rebuilds the key format of fillCurrencyMatchInfoAndReportIds: the match type's
            // property name, '#', then the trimmed bill value. Both sides trim, so the keys agree.
            String key = String.join("#", currencyMatchMapping.getMatchPropType().getProp(), matchedCurrencyName);
            DynamicObject matchCurrencyDy = currencyIdMap.get(key);
            // A bill value with no bd_currency row stops the whole operation with a business
            // exception naming the bill number and the value.
            if (Objects.isNull(matchCurrencyDy)) {
                String errMsg = String.format(ResManager.loadKDString("业务单据【%1$s】匹配到的币种【%2$s】找不到对应的币种，请确认后再操作",
                        "NewMatchInfoBackFillControlExecuteStrategy_0", "tmc-fpm-business"), billBizInfo.getBillNo(), matchedCurrencyName);
                throw new KDBizException(errMsg);
            }
            Long sourceCurrencyId = matchCurrencyDy.getLong("id");
            String sourceCurrencyName = matchCurrencyDy.getString("name");

            /*
             * 若存在原单，则汇率信息按照原单获取
             * 若不存在，则按默认逻辑按匹配到的报表数据中币种算
             */
            logger.info("targetCurrencyId = {},targetCurrencyName:{}，currencyId of matchedReportData: {},currencyName of matchedReportData:{}", targetCurrencyId, currencyMember.getName(), sourceCurrencyId, sourceCurrencyName);
            Report report = controlStrategyDelegate.getReportById(reportData.getReportId());
            // Converts from the bill's currency to the report's currency using the report's
            // exchange rate table and date. That same report date is stored as the rate date.
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceCurrencyId, targetCurrencyId, report.getExchangeRateDate());
            controlExecuteParam.setRateDate(report.getExchangeRateDate());
            controlExecuteParam.setRate(exchangeRate);
            // The amount cache is initialised from this parameter's matched report data within its
            // system.
            controlAmountCache.init(controlExecuteParam.getMatchedReportDataList(), controlExecuteParam.getSystemId());
        }
    }

    /**
     * 获取对应的币种id，用于最终控制时，进行汇率转换
     */
    private Map<String, DynamicObject> fillCurrencyMatchInfoAndReportIds() {
        // Maps 'matchProp#value' to its bd_currency row. If several rows share a key, putIfAbsent
        // keeps the first one returned.
        Map<String, DynamicObject> currencyIdMap = new HashMap<>(16);

        // 获取匹配到的所有的币种信息
        Map<String, Set<String>> currencyValueMap = new HashMap<>(32);
        // Collects the distinct trimmed bill currency values per match property, so each property
        // costs one query however many parameters share it.
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            FundPlanSystem system = controlContext.getSystem(matchRule.getSystemId());
            Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
            MatchMapping currencyMatchMapping = matchRule.getMappings().stream().filter(matchMapping -> Objects.equals(matchMapping.getDimId(), currencyDim.getId()))
                    .findFirst().get();
            String bizProp = currencyMatchMapping.getBizProp();
            MatchPropType matchPropType = currencyMatchMapping.getMatchPropType();
            // 获取该单据匹配的字段值
            String currencyValue = controlExecuteParam.getBillBizInfo().getBizProps().stream()
                    .filter(matchedBizProp -> Objects.equals(matchedBizProp.getBizProp(), bizProp))
                    .map(BizProps::getValue)
                    .filter(Objects::nonNull)
                    .map(String::valueOf)
                    .map(String::trim)
                    .findFirst().get();

            Set<String> currencyValueSet = currencyValueMap.computeIfAbsent(matchPropType.getProp(), (key) -> new HashSet<>());
            currencyValueSet.add(currencyValue);
        }
        // 根据取到的值查询出对应的币种
        for (Map.Entry<String, Set<String>> entry : currencyValueMap.entrySet()) {
            String entryKey = entry.getKey();
            // Selects id and the match property, plus name unless the property is name itself,
            // because fillRateInfo reads id and name from each row. Example: values {A, B} under
            // property P give one query "P in (A, B)" and keys 'P#A' and 'P#B' for the rows found.
            String selectFields = String.join(",", "id", entryKey);
            if (!Objects.equals(entryKey, MatchPropType.NAME.getProp())) {
                selectFields = String.join(",", selectFields, MatchPropType.NAME.getProp());
            }
            DynamicObjectCollection currencyDC = QueryServiceHelper.query("bd_currency",
                    selectFields, new QFilter[]{new QFilter(entryKey, "in", entry.getValue())});
            // Values with no row produce no key; fillRateInfo raises the error for them.
            if (EmptyUtil.isEmpty(currencyDC)) {
                continue;
            }
            for (DynamicObject dynamicObject : currencyDC) {
                String key = String.join("#", entryKey, dynamicObject.getString(entryKey));
                currencyIdMap.putIfAbsent(key, dynamicObject);
            }
        }
        return currencyIdMap;
    }

    /**
     * 中台传过来的单据数据可能会存在一对多的情况
     * 此时，就需要扩充Param，扩充的逻辑具体为：需要基于业务单据对匹配结果进行分组
     * 然后判断每组中的匹配结果数据，如果不唯一则需扩展Param，然后将扩展的Param分别赋值上分组中的匹配结果
     */
    protected void fillAddControlExecuteParamIfNeed() {
        // 获取匹配到的报表数据
        List<MatchResult> matchResultList = matchResultListResult.getData();
        List<ControlExecuteParam> controlParamList = controlContext.getControlExecuteParamList();
        // With no match results at all, every parameter is dropped, leaving nothing to control.
        if (CollectionUtils.isEmpty(matchResultList)) {
            controlParamList.clear();
            return;
        }

        // 对匹配结果按业务单据和匹配规则进行分组
        Map<String, List<MatchResult>> matchResultGroupMap = matchResultList.stream()
                .collect(Collectors.groupingBy(this::getMatchResultGroupKey));
        // Copies made for extra results are collected here and appended after the loop, because
        // adding to controlParamList while iterating it would break the iterator.
        List<ControlExecuteParam> newParam = new ArrayList<>(4);
        // The processor is chosen once by operation type and applied to every result.
        MatchResultProcess matchResultProcess = getMatchResultProcess();
        Iterator<ControlExecuteParam> iterator = controlParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();
            List<MatchResult> matchDataResultList = getMatchDataResultList(matchResultGroupMap, controlExecuteParam);
            // A parameter with no result group under its own key or its original's key is removed.
            if (EmptyUtil.isEmpty(matchDataResultList)) {
                iterator.remove();
                continue;
            }
            MatchResult matchResult = matchDataResultList.get(0);
            // 处理第一个匹配结果
            matchResultProcess.process(controlExecuteParam, matchResult);
            if (!matchResult.isSuccess()) {
                iterator.remove();
            }
            // Each further result gets its own copy of the parameter, kept only on success.
            // Example: one bill line whose group holds three successful results leaves the
            // original plus two copies, three parameters in all.
            for (int i = 1; i < matchDataResultList.size(); i++) {
                // 赋值第二条以后的匹配数据
                ControlExecuteParam copy = controlExecuteParam.copy();
                MatchResult mr = matchDataResultList.get(i);
                matchResultProcess.process(copy, mr);
                if (mr.isSuccess()) {
                    newParam.add(copy);
                }
            }
        }
        controlParamList.addAll(newParam);
    }

    /**
     * Operations flagged isOccupy record failures as bill errors. All others use the
     * actual-failure handler, which records failed parameters for write operations.
     */
    public MatchResultProcess getMatchResultProcess() {
        if (controlContext.getPlanExecuteOpType().isOccupy()) {
            return new OccupyFailedMatchResultProcess(this);
        }
        return new ActualFailedMatchResultProcess(this);
    }

    private List<MatchResult> getMatchDataResultList(Map<String, List<MatchResult>> matchResultGroupMap, ControlExecuteParam controlExecuteParam) {
        // Tries the group key of the parameter's own bill and rule first.
        String key = controlStrategyDelegate.getGroupKey(controlExecuteParam.getBillBizInfo(), controlExecuteParam.getMatchRule());
        List<MatchResult> matchResultList = matchResultGroupMap.get(key);
        if (EmptyUtil.isNoEmpty(matchResultList)) {
            return matchResultList;
        }
        String mergeKey = controlExecuteParam.getMergeKey();
        // Without a merge key there is no original to fall back to, so the empty lookup result is
        // returned as is.
        if (EmptyUtil.isEmpty(mergeKey)) {
            return matchResultList;
        }
        // 按原单的业务单据和匹配规则再取一次匹配结果
        ControlExecuteParam originalControlExecuteParam = controlContext.getOriginalControlExecuteParam(mergeKey);
        // Falls back to the original's bill and rule, so a parameter tied to an original can use
        // the results matched for that original.
        key = controlStrategyDelegate.getGroupKey(originalControlExecuteParam.getBillBizInfo(), originalControlExecuteParam.getMatchRule());
        matchResultList = matchResultGroupMap.get(key);
        return matchResultList;
    }

    /**
     * Must yield the same key that getMatchDataResultList builds for a parameter; both call
     * controlStrategyDelegate.getGroupKey on bill info and match rule.
     */
    private String getMatchResultGroupKey(MatchResult matchResult) {
        return controlStrategyDelegate.getGroupKey(matchResult.getBillBizInfo(), matchResult.getMatchRule());
    }

    private void fillMatchInfo(ControlExecuteParam controlExecuteParam, MatchResult matchResult) {
        // The lists are copied into new ArrayLists, and the dimension info bean below is copied
        // too. This way parameters filled from the same match result, and the result itself, do
        // not share these instances.
        controlExecuteParam.setMatchedReportDataList(new ArrayList<>(matchResult.getMatchedReportDataList()));
        controlExecuteParam.setMatchedSameReportDataList(new ArrayList<>(matchResult.getSameDimReportDataList()));
        controlExecuteParam.setOptionalMaybeNeedReportDataList(new ArrayList<>(matchResult.getOptionalReportDataList()));
        logger.info("匹配到的编制数据条数:{}", matchResult.getMatchedReportDataList().size());
        controlExecuteParam.setReportData(matchResult.getReportData());
        controlExecuteParam.setDetailDimBitMap(matchResult.getMatchedDetailDim());
        controlExecuteParam.setReportTypeId(matchResult.getReportTypeId());
        controlExecuteParam.setAccurateMatch(matchResult.isAccurateMatched());
        controlExecuteParam.setDimensionInfoBean(matchResult.getDimensionInfoBean().copy());
    }

    /**
     * Decides what one match result does to one parameter. Implementations differ in how failures
     * are recorded.
     */
    interface MatchResultProcess {
        void process(ControlExecuteParam controlExecuteParam, MatchResult matchResult);
    }

    /**
     * Base handler: fills match info on success and records nothing on failure.
     */
    static class SuccessMatchResultProcess implements MatchResultProcess {
        protected NewMatchInfoBackFillControlExecuteStrategy matchInfoBackFillControlExecuteStrategy;

        public SuccessMatchResultProcess(NewMatchInfoBackFillControlExecuteStrategy matchInfoBackFillControlExecuteStrategy) {
            this.matchInfoBackFillControlExecuteStrategy = matchInfoBackFillControlExecuteStrategy;
        }

        @Override
        public void process(ControlExecuteParam controlExecuteParam, MatchResult matchResult) {
            if (matchResult.isSuccess()) {
                matchInfoBackFillControlExecuteStrategy.fillMatchInfo(controlExecuteParam, matchResult);
            }
        }
    }

    static class OccupyFailedMatchResultProcess extends SuccessMatchResultProcess {
        public OccupyFailedMatchResultProcess(NewMatchInfoBackFillControlExecuteStrategy matchInfoBackFillControlExecuteStrategy) {
            super(matchInfoBackFillControlExecuteStrategy);
        }


        @Override
        public void process(ControlExecuteParam controlExecuteParam, MatchResult matchResult) {
            ControlResult controlResult = matchInfoBackFillControlExecuteStrategy.controlResult;
            // If the bill already has an error, the parameter is left unfilled and only a further
            // failure reason is appended. This lets one bill gather all its match errors.
            if (controlResult.isError(controlExecuteParam.getBillBizInfo().getBillId())) {
                if (!matchResult.isSuccess()) {
                    // 非成功情况，需要将原因进行保存
                    controlResult.addErrMsg(controlExecuteParam.getBillBizInfo().getBillId(), matchResult.getErrorMsg());
                }
                return;
            }
            super.process(controlExecuteParam, matchResult);
            if (matchResult.isSuccess()) {
                return;
            }
            // A failure message is added only when the operation type is occupy.
            if (!matchInfoBackFillControlExecuteStrategy.controlContext.getPlanExecuteOpType().isOccupy()) {
                return ;
            }
            // 占用操作匹配失败，记录错误信息
            controlResult.addErrMsg(controlExecuteParam.getBillBizInfo().getBillId(), matchResult.getErrorMsg());
        }
    }

    static class ActualFailedMatchResultProcess extends SuccessMatchResultProcess {
        public ActualFailedMatchResultProcess(NewMatchInfoBackFillControlExecuteStrategy matchInfoBackFillControlExecuteStrategy) {
            super(matchInfoBackFillControlExecuteStrategy);
        }

        @Override
        public void process(ControlExecuteParam controlExecuteParam, MatchResult matchResult) {
            super.process(controlExecuteParam, matchResult);
            if (matchResult.isSuccess()) {
                return;
            }
            // Only write operations record failed parameters. Other operations leave a failure
            // unrecorded here.
            if (!matchInfoBackFillControlExecuteStrategy.controlContext.getPlanExecuteOpType().isWrite()) {
                return;
            }
            controlExecuteParam.setFailedCause(matchResult.getErrorMsg());
            // A failed result must carry a match exception. The report type comes from its match
            // info when present, otherwise from the result.
            MatchInfo matchInfo = matchResult.getMatchException().getMatchInfo();
            controlExecuteParam.setReportTypeId(Objects.isNull(matchInfo) ? matchResult.getReportTypeId() : matchInfo.getReportTypeId());
            // The parameter is handed to the context's failed list, while the caller removes it
            // from the active list.
            matchInfoBackFillControlExecuteStrategy.controlContext.addFailedControlExecuteParam(controlExecuteParam);
        }
    }

}
