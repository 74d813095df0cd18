/*
 * Answers an available-balance query for one business bill: it checks the request and resolves
 * system, report-type and report-org ids, builds a control context, turns the bill into control
 * execute parameters through the bill match rules, runs report-type-filtered matching and
 * validation, and then generates and converts balance results. queryAvailableBalance drives the
 * steps in a fixed order: check, getControlContext, fillControlExecuteParamList, match, generator,
 * converter. The check result carries the loaded bill and the resolved id sets, which getMatchRule
 * and match read later. The control context is shared by every step and holds the post-processors,
 * the strategies and the parameter lists.
 */
package kd.tmc.fpm.business.dataproc.query.impl;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.openapi.balancequery.factory.BalanceQueryResultGeneratorFactory;
import kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.IBalanceQueryResultGenerator;
import kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl.BalanceResultConverter;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryDetailInfo;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParam;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParamCheckResult;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.dataproc.query.IBalanceQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.impl.AbstractControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.AvailableAmtReportOrgPostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.ControlContextFillBackPostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteParamPostProcessorImpl;
import kd.tmc.fpm.business.mvc.service.impl.MatchFieldRelateMergeKeyPostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.NewMatchInfoBackFillControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.ReportOrgEnableDatePostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.SubjectCheckPostProcessorImpl;
import kd.tmc.fpm.business.mvc.service.match.factory.ControlMatchServiceFactory;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.helper.StringHelper;

public class BalanceQueryServiceImpl implements IBalanceQueryService {

    private static final Log logger = LogFactory.getLog(BalanceQueryServiceImpl.class);
    /**
     * One repository per service instance, used by getMatchRule to load bill match rules and by
     * fillControlExecuteParamList to load control strategies.
     */
    private ControlRepository controlRepository = new ControlRepository();

    @Override
    public FpmOperateResult<List<BalanceQueryResult>> queryAvailableBalance(BalanceQueryParam balanceQueryParam) {
        // Any exception from validation, matching or generation is logged and turned into the
        // generic business error message, so callers always get a result object rather than an
        // exception.
        try {
            BalanceQueryParamCheckResult balanceQueryParamCheckResult = check(balanceQueryParam);
            // check stops at the first failing step and records its message there, so nothing
            // below runs when the request is invalid.
            if (balanceQueryParamCheckResult.isFailed()){
                return FpmOperateResult.error(balanceQueryParamCheckResult.getMessage());
            }
            ControlContext controlContext = getControlContext();
            // Added after the defaults from getControlContext, but insertion order does not decide
            // when it runs, because fillControlExecuteParamList sorts all processors by getOrder.
            // It receives the system-to-org map built by check together with the raw org number
            // from the request.
            controlContext.addControlExecuteParamPostProcessor(new AvailableAmtReportOrgPostProcessor(balanceQueryParamCheckResult.getSystemReportOrgMap(),balanceQueryParam.getReportOrgNumber()));
            // Must run before match, which reads the parameter list from the context; if fill
            // returns early because no system ids were found, the list is never set and match
            // returns at once.
            fillControlExecuteParamList(balanceQueryParamCheckResult, controlContext);
            match(controlContext,balanceQueryParamCheckResult);
            List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
            // When no usable parameters remain, the failed list picks the message: with nothing
            // failed, a generic configuration hint is returned; otherwise the distinct causes are
            // joined by CRLF, so three parameters failing for the same cause give one line.
            if (EmptyUtil.isEmpty(controlExecuteParamList)) {
                List<ControlExecuteParam> failedControlExecuteParamList = controlContext.getFailedControlExecuteParamList();
                if (EmptyUtil.isEmpty(failedControlExecuteParamList)) {
                    return FpmOperateResult.error(ResManager.loadKDString("查不到有效的资金计划记录，请检查相关配置，例如“编报主体可用状态及生效日期、业务取数规则配置、业务单据日期为空”等。", "BalanceQueryServiceImpl_0", "tmc-fpm-business"));
                }
                // 失败原因返回
                return FpmOperateResult.error(
                        failedControlExecuteParamList.stream()
                                .map(ControlExecuteParam::getFailedCause)
                                .distinct()
                                .collect(Collectors.joining("\r\n")));
            }
            // 如果失败，打印日志，不影响结果
            List<ControlExecuteParam> failedControlExecuteParamList = controlContext.getFailedControlExecuteParamList();
            // A partial failure does not stop the query: the failed causes are only logged at warn
            // level (without de-duplication, unlike the error path) and the remaining parameters
            // still produce results.
            if (EmptyUtil.isNoEmpty(failedControlExecuteParamList)){
                logger.warn("失败原因：{}，参数：{}",failedControlExecuteParamList.stream()
                        .map(ControlExecuteParam::getFailedCause)
                        .collect(Collectors.joining("\r\n")), controlExecuteParamList);
            }

            // 获取余额生成器
            IBalanceQueryResultGenerator balanceQueryResultGenerator = BalanceQueryResultGeneratorFactory.getBalanceQueryResultGenerator(controlContext, balanceQueryParam.isAccurate());
            // 生成余额结果
            List<BalanceQueryDetailInfo> balanceQueryDetailInfoList = balanceQueryResultGenerator.generate();
            // 转换
            BalanceResultConverter balanceResultConverter = new BalanceResultConverter(controlContext);
            //结果输出
            return FpmOperateResult.success(balanceResultConverter.convert(balanceQueryDetailInfoList));
        } catch (Exception e) {
            // The full stack is logged, but the caller only sees the fixed business error text,
            // never the exception message.
            logger.error(e.getMessage(), e);
            return FpmOperateResult.error(FpmErrorCodeEnum.BUSINESS_ERROR.getMessage());
        }
    }

    /**
     * 入参校验
     *
     * @param balanceQueryParam
     * @return
     */
    private BalanceQueryParamCheckResult check(BalanceQueryParam balanceQueryParam) {
        // The result is created with the accurate flag, and each check below sets a message and
        // returns, so only the first problem found is reported.
        BalanceQueryParamCheckResult balanceQueryParamCheckResult = new BalanceQueryParamCheckResult(balanceQueryParam.isAccurate());
        // 业务对象编码
        String bizObjectNo = balanceQueryParam.getBizObjectNo();
        if (EmptyUtil.isEmpty(bizObjectNo)) {
            balanceQueryParamCheckResult.setMessage(ResManager.loadKDString("业务对象.编码不能为空。", "BalanceQueryServiceImpl_1", "tmc-fpm-business"));
            return balanceQueryParamCheckResult;
        }
        // 业务对象
        String entityName;
        try {
            // Loading metadata for an unknown object number throws; its message becomes the
            // validation message. The localized display name is needed later for the
            // bill-not-found message.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObjectNo);
            entityName = dataEntityType.getDisplayName().getLocaleValue();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            balanceQueryParamCheckResult.setMessage(e.getMessage());
            return balanceQueryParamCheckResult;
        }

        // 业务单据编号
        String bizBillNo = balanceQueryParam.getBizBillNo();
        if (EmptyUtil.isEmpty(bizBillNo)) {
            balanceQueryParamCheckResult.setMessage(ResManager.loadKDString("业务单据编码不能为空。", "BalanceQueryServiceImpl_2", "tmc-fpm-business"));
            return balanceQueryParamCheckResult;
        }
        // 业务单据
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizObjectNo, new QFilter[]{new QFilter("billno", QCP.equals, bizBillNo)});
        if (Objects.isNull(dynamicObject)){
            String message = String.format(ResManager.loadKDString("【%1$s】不存在业务单据编码为【%2$s】的业务单据。", "BalanceQueryServiceImpl_3", "tmc-fpm-business"),
                    entityName,
                    bizBillNo);
            balanceQueryParamCheckResult.setMessage(message);
            return balanceQueryParamCheckResult;
        }

        // Keeping the loaded bill here lets fillControlExecuteParamList build parameters from it
        // without another load.
        balanceQueryParamCheckResult.setDynamicObject(dynamicObject);

        // Shared filter builder for the system, report-type and report-org lookups: the number
        // must be in the given set and the record must have enable equal to "1".
        Function<Set<String>,QFilter> numberFun = (number) ->new QFilter("number", QCP.in, number).and(new QFilter("enable",QCP.equals, "1"));

        // 体系编码
        String bodySysNumber = balanceQueryParam.getBodySysNumber();
        if (EmptyUtil.isNoEmpty(bodySysNumber)){
            // The input may hold several numbers split on any of six separators, e.g. "A,B;C"
            // becomes A, B and C; asSet then drops duplicates.
            String[] bodySystemNumbers = StringHelper.split(bodySysNumber, new String[]{",", ";", "_", "#", " ", "%"});
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("fpm_bodysysmanage",
                    new QFilter[]{numberFun.apply(ListHelper.asSet(bodySystemNumbers))},
                    null,
                    -1);
            // Fails only when none of the numbers match an enabled system; a partial match is
            // accepted and only the matched ids are kept.
            if (EmptyUtil.isEmpty(list)){
                String message = String.format(ResManager.loadKDString("按编码【%1$s】无法匹配到系统中可用状态的体系。", "BalanceQueryServiceImpl_4", "tmc-fpm-business"),
                        bodySysNumber);
                balanceQueryParamCheckResult.setMessage(message);
                return balanceQueryParamCheckResult;
            }
            // Keys are cast to Long; when no system number is given this stays unset, and
            // getMatchRule then loads the rules of all systems.
            balanceQueryParamCheckResult.setSystemIds(list.stream().map(Long.class::cast).collect(Collectors.toSet()));
        }
        // 编报类型编码
        String reportTypeNumber = balanceQueryParam.getReportTypeNumber();
        if (EmptyUtil.isNoEmpty(reportTypeNumber)){
            String[] reportTypeNumbers = StringHelper.split(reportTypeNumber, new String[]{",", ";", "_", "#", " ", "%"});
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("fpm_orgreporttype",
                    new QFilter[]{numberFun.apply(ListHelper.asSet(reportTypeNumbers))},
                    null,
                    -1);
            if (EmptyUtil.isEmpty(list)){
                String message = String.format(ResManager.loadKDString("按编码【%1$s】无法匹配到系统中可用的编报类型。", "BalanceQueryServiceImpl_5", "tmc-fpm-business"),
                        reportTypeNumber);
                balanceQueryParamCheckResult.setMessage(message);
                return balanceQueryParamCheckResult;
            }
            // These ids are later handed to the report-type filter match service in match.
            balanceQueryParamCheckResult.setReportTypeIds(list.stream().map(Long.class::cast).collect(Collectors.toSet()));
        }
        // 编报主体编码
        String reportOrgNumber = balanceQueryParam.getReportOrgNumber();
        // Unlike systems and report types, the org number is not split and is used as a
        // single-element set.
        if (EmptyUtil.isNoEmpty(reportOrgNumber)){
            String selectFields = String.join(",",
                    "bodysystem",
                    "id");
            // Besides number and enable, the member must be of ORG dimension type and, when
            // systems were resolved above, belong to one of them.
            QFilter qFilter = numberFun.apply(ListHelper.asSet(reportOrgNumber))
                    .and(new QFilter("dimtype",QCP.equals,DimensionType.ORG.getNumber()));
            if (EmptyUtil.isNoEmpty(balanceQueryParamCheckResult.getSystemIds())){
                qFilter = qFilter.and(new QFilter("bodysystem",QCP.in,balanceQueryParamCheckResult.getSystemIds()));
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fpm_member",
                    selectFields,
                    new QFilter[]{qFilter});
            if (EmptyUtil.isEmpty(dynamicObjects)){
                String message = String.format(ResManager.loadKDString("按编报主体编码【%1$s】在系统中匹配不到有效的体系信息。", "BalanceQueryServiceImpl_7", "tmc-fpm-business"),
                        reportOrgNumber);
                balanceQueryParamCheckResult.setMessage(message);
                return balanceQueryParamCheckResult;
            }
            // Maps each system id to the org member id found in it; if one system returned two
            // members, the later row wins.
            Map<Long, Long> systemReportOrgMap = balanceQueryParamCheckResult.getSystemReportOrgMap();
            for (DynamicObject dy : dynamicObjects) {
                systemReportOrgMap.put(dy.getLong("bodysystem"),dy.getLong("id"));
            }
        }
        return balanceQueryParamCheckResult;
    }

    /**
     * 匹配
     *
     * @param controlContext
     * @param balanceQueryParamCheckResult
     */
    private void match(ControlContext controlContext,BalanceQueryParamCheckResult balanceQueryParamCheckResult) {
        // Nothing to match when fill produced no parameters or never set the list.
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        if (EmptyUtil.isEmpty(controlExecuteParamList)){
            return;
        }

        // 按实际金额排序
        controlExecuteParamList.sort(Comparator.comparing(ControlExecuteParam::getActAmount));

        // Report-type ids from check are passed as an array to the filter match service, which
        // narrows matching to those types.
        Set<Long> reportTypeIds = balanceQueryParamCheckResult.getReportTypeIds();
        // 按编报类型过滤的匹配流程
        NewMatchInfoBackFillControlExecuteStrategy newMatchInfoBackFillControlExecuteStrategy = new NewMatchInfoBackFillControlExecuteStrategy(new AbstractControlExecuteStrategy(controlContext) {
        }, ControlMatchServiceFactory.getAvailableAmtReportTypeFilterControlMatchService(controlContext,reportTypeIds.toArray(new Long[0])));

        // Matching must run before validate, since validate checks the results that
        // beforeDoControl fills back into the context.
        newMatchInfoBackFillControlExecuteStrategy.beforeDoControl();
        //  控制过程校验
        newMatchInfoBackFillControlExecuteStrategy.validate();
    }

    /**
     * 获取结构化参数
     *
     * @param balanceQueryParamCheckResult
     * @param controlContext
     */
    private void fillControlExecuteParamList(BalanceQueryParamCheckResult balanceQueryParamCheckResult,ControlContext controlContext) {
        // 获取规则
        List<BillMatchRule> billMatchRuleList = getMatchRule(balanceQueryParamCheckResult);

        // 业务对象
        DynamicObject[] bills = new DynamicObject[]{balanceQueryParamCheckResult.getDynamicObject()};

        // 获取入参
        List<ControlExcuteServiceLogParamDTO> paramDTOList = GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(bills, controlContext,billMatchRuleList);
        // Each log-parameter DTO is converted into a ControlExecuteParam that the post-processors
        // and the matcher work on.
        List<ControlExecuteParam> controlExecuteParams = ConverterUtils.convertList(ControlExecuteParam.class, paramDTOList);
        // 参数后处理
        List<IControlExecuteParamPostProcessor> controlExecuteParamPostProcessorList = controlContext.getControlExecuteParamPostProcessorList();
        // 排序
        controlExecuteParamPostProcessorList.sort(Comparator.comparing(IControlExecuteParamPostProcessor::getOrder));
        // 执行
        controlExecuteParamPostProcessorList.forEach(processor -> processor.postProcess(controlContext, controlExecuteParams));

        // 体系id
        Set<Long> systemIds = controlExecuteParams.stream().map(ControlExecuteParam::getMatchRule).map(BillMatchRule::getSystemId).collect(Collectors.toSet());
        // With no system ids there is no parameter to control, so the method returns before
        // storing the list and the strategies.
        if (EmptyUtil.isEmpty(systemIds)){
            return;
        }
        // 获取控制策略
        List<ControlStrategy> controlStrategies = controlRepository.loadStrategy(systemIds, true);
        controlContext.addControlStrategy(controlStrategies);
        // The list is stored only after the strategies are in the context, so match and the
        // generator see both together.
        controlContext.setControlExecuteParamList(controlExecuteParams);
    }

    /**
     * 获取控制上下文
     *
     * @return
     */
    private ControlContext getControlContext() {
        // A new context is built for every query, so post-processors, caches and parameter lists
        // are never shared between requests.
        ControlContext controlContext = new ControlContext();
        // 操作标识
        controlContext.setPlanExecuteOpType(PlanExecuteOpType.WRITE);
        // 参数后处理
        controlContext.addControlExecuteParamPostProcessor(new ControlExecuteParamPostProcessorImpl());
        // 控制上下文相关字段填充
        controlContext.addControlExecuteParamPostProcessor(new ControlContextFillBackPostProcessor());
        // 获取生效编报主体和日期
        controlContext.addControlExecuteParamPostProcessor(new ReportOrgEnableDatePostProcessor());
        // 科目校验
        controlContext.addControlExecuteParamPostProcessor(new SubjectCheckPostProcessorImpl());
        // 合并键关联
        controlContext.addControlExecuteParamPostProcessor(new MatchFieldRelateMergeKeyPostProcessor());

        // A fresh amount cache per query keeps amounts from earlier calls out of this balance
        // calculation.
        controlContext.setControlAmountCache(new ControlAmountCache());

        // Detail control checking is switched on for every balance query built here.
        controlContext.setCheckDetailControl(true);
        return controlContext;
    }

    /**
     * 获取过滤条件规则
     *
     * @param balanceQueryParamCheckResult
     * @return
     */
    private List<BillMatchRule> getMatchRule(BalanceQueryParamCheckResult balanceQueryParamCheckResult) {
        // 体系id
        Set<Long> systemIds = balanceQueryParamCheckResult.getSystemIds();
        // 业务对象
        String bizObjectNo = balanceQueryParamCheckResult.getBizObjectNo();
        // With no system filter, the rules of every system for this business object are loaded,
        // and a null result is replaced by an empty list.
        if (EmptyUtil.isEmpty(systemIds)){
            // 加载所有
            return CommonUtils.getValueOrDefault(controlRepository.loadControlMatchRule(bizObjectNo),Collections.emptyList());
        }
        // Otherwise, only the rules belonging to the resolved system ids are loaded.
        return controlRepository.loadControlMatchRule(bizObjectNo, systemIds.toArray(new Long[0]));
    }
}
