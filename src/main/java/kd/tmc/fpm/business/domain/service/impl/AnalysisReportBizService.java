/*
 * Builds fund-plan analysis reports, and in particular the summary sub-report, which re-aggregates
 * subordinate units' data from the multidimensional store. loadReport hands the header and
 * dimension system to a factory-built service and wraps its report. loadSumPlanSubReport runs a
 * fixed pipeline on one shared Report object: load the summary parameter config, generate the
 * template and empty report, adjust the detail period type, build currency rate maps, query and
 * convert subordinate data, recalculate, re-accumulate approved amounts up the unit tree, then
 * compute metric values. The steps rely on their order, because later ones read what earlier ones
 * wrote onto the report and the header.
 */
package kd.tmc.fpm.business.domain.service.impl;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataBuildFactory;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataBuildService;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.IAnalysisReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.impl.RelateReportDataManager;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * description: 分析报表集成的领域服务接口实现
 * @see AnalysisReportBizService#loadReport
 * @see AnalysisReportBizService#loadSumPlanSubReport
 *
 */
public class AnalysisReportBizService implements IAnalysisReportBizService {

    /**
     * Used only to record data volumes at each stage of the sub-report pipeline and to report
     * duplicated summary rows.
     */
    private static Log logger = LogFactory.getLog(AnalysisReportBizService.class);

    private IAnalysisReportService analysisReportService;

    private IReportDataQueryService reportDataQueryService;

    private IDimensionRepository dimensionRepository;

    private IReportRepository reportRepository;

    private ITemplateRepository templateRepository;

    private ISumPlanRepository iSumPlanRepository;

    private ISummaryConfigService iSummaryConfigService;

    /**
     * Every collaborator is created directly, except the summary-config service, which is looked
     * up through FpmServiceFactory.
     */
    public AnalysisReportBizService() {
        this.analysisReportService = new AnalysisReportService();
        this.reportDataQueryService = new ReportDataQueryService();
        this.dimensionRepository = new DimensionRepository();
        this.reportRepository = new ReportRepository();
        this.templateRepository = new TemplateRepository();
        this.iSumPlanRepository = new SumPlanRepository();
        this.iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
    }

    /**
     * @param type 分析类型
     * @param headerInfo 分析报表表头信息
     * @param system 维度体系领域实体
     * @return 生成的分析报表
     */
    @Override
    public FpmOperateResult<Report> loadReport(AnalysisReportType type, AnalysisHeader headerInfo, FundPlanSystem system) {
        // A report type already set on the header takes precedence over the argument; the argument
        // only fills a missing one.
        if (Objects.isNull(headerInfo.getAnalysisReportType())) {
            headerInfo.setAnalysisReportType(type);
        }

        return loadReport(headerInfo, system);
    }

    /**
     * @param headerInfo 分析报表表头信息
     * @param system 维度体系领域实体，为空时按表头中的体系id加载
     * @return 生成的分析报表
     */
    @Override
    public FpmOperateResult<Report> loadReport(AnalysisHeader headerInfo, FundPlanSystem system) {
        // A null system is resolved from the header's body system id, so callers may pass either a
        // loaded system or nothing.
        if (Objects.isNull(system)) {
            system = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        }
        // The factory chooses the build strategy from the system and the header; this path always
        // returns a success result around whatever report the service builds.
        AnalysisReportDataBuildService service = AnalysisReportDataBuildFactory.getService(system, headerInfo);
        AnalysisReport analysisReport = service.getAnalysisReport();
        return FpmOperateResult.success(analysisReport);
    }

    /**
     * description: 初始化汇总子报表的汇率
     *
     * @param report Report
     * @param headerInfo 表头信息
     * @param sumPlanParamConfig 汇总参数配置
     * @return java.util.Map<java.lang.Long, java.util.Map < java.lang.Long, java.math.BigDecimal>>
     */
    private Map<Long, Map<Long, BigDecimal>> initSumPlanSubReportExchangeRate(Report report, AnalysisHeader headerInfo, SumPlanParamConfig sumPlanParamConfig) {
        // The rate date and rate table are copied onto the report first, because
        // initReportExchangeRate later reads them back from the report rather than from the
        // header.
        report.setExchangeRateDate(headerInfo.getExchangeRateDate());
        report.setExchangeRateTableId(headerInfo.getExchangeRateTableId());
        // get() fails with NoSuchElementException when the template has no currency dimension, so
        // a currency dimension is a precondition here.
        TemplateDim currencyTpl = report.getTemplate().getAllTemplateDim().stream().filter(tpl -> Objects.equals(tpl.getDimType(), DimensionType.CURRENCY)).findAny().get();
        // The summary unit must have its own entry in the parameter config; otherwise get() fails.
        SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfig.getConfigInfoList().stream().filter(item -> item.getOrgMemberId().equals(headerInfo.getSumReportOrg())).findAny().get();
        SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = sumPlanParamConfigInfo.getCurrencyMapCase();
        Map<Long, Map<Long, BigDecimal>> sumCurrencyRateMap = new HashMap<>(4);
        // Without a currency mapping case each template currency converts only to itself. For
        // example, scope {10, 11} gives {10:{10:1}, 11:{11:1}}.
        if (Objects.isNull(currencyMapCase)) {
            currencyTpl.getMemberScope().forEach(currencyId -> {
                Map<Long, BigDecimal> currRateMap = new HashMap<>(2);
                currRateMap.put(currencyId, BigDecimal.ONE);
                sumCurrencyRateMap.put(currencyId, currRateMap);
            });
            return sumCurrencyRateMap;
        }

        // All currency member ids involved (summary currencies, their mapped sub-unit currencies
        // and the template scope) are gathered so that one query resolves every member id to its
        // source currency id.
        Set<Long> currencyIdList = new HashSet<>(8);
        List<SumPlanParamConfigInfo.CurrencyMapCaseInfo> currencyMapCaseInfoList = currencyMapCase.getCurrencyMapCaseInfoList();
        for (SumPlanParamConfigInfo.CurrencyMapCaseInfo currencyMapCaseInfo : currencyMapCaseInfoList) {
            Long sumCurrencyId = currencyMapCaseInfo.getSumCurrencyId();
            List<Long> subOrgReportCurrencyId = currencyMapCaseInfo.getSubOrgReportCurrencyId();
            currencyIdList.add(sumCurrencyId);
            currencyIdList.addAll(subOrgReportCurrencyId);

        }
        currencyIdList.addAll(currencyTpl.getMemberScope());

        DynamicObjectCollection currencyMemberColl = QueryServiceHelper.query("fpm_member",
                String.join(",", "id", "sourceid"),
                new QFilter[]{new QFilter("id", "in", currencyIdList)});
        // Exchange rates are looked up by the source currency id held in sourceid, not by the
        // member id, so this map translates between the two.
        Map<Long, Object> idAndSourceIdMap = currencyMemberColl.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.get("sourceid")));

        // Missing rates are collected instead of thrown one at a time, so a single exception can
        // list every missing currency pair.
        List<String> errMsg = new ArrayList<>(5);
        // Result shape: key is the report (summary) currency; value maps each sub-unit currency to
        // its rate into that summary currency.
        for (Long reportCurrencyId : currencyTpl.getMemberScope()) {
            Optional<SumPlanParamConfigInfo.CurrencyMapCaseInfo> sumCurrencyOpt = currencyMapCase.getCurrencyMapCaseInfoList().stream().filter(item -> reportCurrencyId.compareTo(item.getSumCurrencyId()) == 0).findAny();
            // A report currency that is not configured as a summary currency is treated as
            // unmapped and gets an identity rate of 1.
            if (!sumCurrencyOpt.isPresent()) {
                BigDecimal exchangeRate = BigDecimal.ONE;
                Map<Long, BigDecimal> currRateMap = new HashMap<>(2);
                currRateMap.put(reportCurrencyId, exchangeRate);
                sumCurrencyRateMap.put(reportCurrencyId, currRateMap);
                continue;
            }

            Map<Long, BigDecimal> currRateMap = new HashMap<>(4);
            List<Long> subOrgReportCurrencyId = sumCurrencyOpt.get().getSubOrgReportCurrencyId();
            for (Long subCurrencyId : subOrgReportCurrencyId) {
                // A sub-unit currency equal to the summary currency needs no lookup. For example,
                // summary 10 with subs [10, 12] gives {10:{10:1, 12:rate(12→10)}}.
                if (sumCurrencyOpt.get().getSumCurrencyId().compareTo(subCurrencyId) == 0) {
                    BigDecimal exchangeRate = BigDecimal.ONE;
                    currRateMap.put(subCurrencyId, exchangeRate);
                    continue;
                }
                Object subSourceId = idAndSourceIdMap.get(subCurrencyId);
                Object targetSourceId = idAndSourceIdMap.get(sumCurrencyOpt.get().getSumCurrencyId());
                // The rate is read from the header's rate table on the header's rate date,
                // converting from the sub-unit currency into the summary currency.
                BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(headerInfo.getExchangeRateTableId(), (Long) subSourceId, (Long) targetSourceId, headerInfo.getExchangeRateDate());
                if (exchangeRate == null) {
                    DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingle(subSourceId, "bd_currency");
                    DynamicObject targetCurrency = TmcDataServiceHelper.loadSingle(targetSourceId, "bd_currency");
                    // Currency names are loaded only to build a readable message; the pair is then
                    // skipped so the remaining pairs are still checked.
                    errMsg.add(String.format(ResManager.loadKDString("%1$s和%2$s币种之间缺少转换汇率，请先进行维护。", "AnalysisReportBizService_2", "tmc-fpm-business", new Object[0]), sourceCurrency.getString("name"), targetCurrency.getString("name")));
                    continue;
                }
                currRateMap.put(subCurrencyId, exchangeRate);
            }
            // A partially filled map can be stored here, but any collected error makes the method
            // throw below before the map is returned.
            sumCurrencyRateMap.put(reportCurrencyId, currRateMap);
        }

        if (CollectionUtils.isNotEmpty(errMsg)) {
            throw new KDBizException(String.join("\n", errMsg));
        }
        return sumCurrencyRateMap;
    }

    /**
     * Fills the report's own rate map, from each template currency member to the system currency
     * given by source id. It depends on the rate table and date that
     * initSumPlanSubReportExchangeRate has already set on the report.
     */
    private void initReportExchangeRate(Report report, Long targetCurrencySourceId) {
        TemplateDim currencyTpl = report.getTemplate().getAllTemplateDim().stream().filter(tpl -> Objects.equals(tpl.getDimType(), DimensionType.CURRENCY)).findAny().get();
        // Conversion is applied only when the currency dimension includes a sum row; without one,
        // every currency keeps rate 1 because nothing is totalled across currencies.
        boolean existIncludeSum = currencyTpl.isIncludeSum();
        List<Long> currencyMemberIds = currencyTpl.getMemberScope();
        DynamicObjectCollection currencyMemberColl = QueryServiceHelper.query("fpm_member",
                String.join(",", "id", "sourceid"),
                new QFilter[]{new QFilter("id", "in", currencyMemberIds)});
        Map<Long, Object> idAndSourceIdMap = currencyMemberColl.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.get("sourceid")));
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(4);
        List<String> errMsg = new ArrayList<>(1);
        for (Long currencyMemberId : currencyMemberIds) {
            Long sourceCurrencySourceId = (Long) idAndSourceIdMap.get(currencyMemberId);
            // Both sides are source currency ids, so a member whose source currency already is the
            // target gets rate 1 through the else branch.
            if (existIncludeSum && sourceCurrencySourceId.compareTo(targetCurrencySourceId) != 0) {
                BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceCurrencySourceId, targetCurrencySourceId, report.getExchangeRateDate());
                if (exchangeRate == null) {
                    DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingle(sourceCurrencySourceId, "bd_currency");
                    DynamicObject targetCurrency = TmcDataServiceHelper.loadSingle(targetCurrencySourceId, "bd_currency");
                    errMsg.add(String.format(ResManager.loadKDString("%1$s和%2$s币种之间缺少转换汇率，请先进行维护。", "AnalysisReportBizService_3", "tmc-fpm-business", new Object[0]), sourceCurrency.getString("name"), targetCurrency.getString("name")));
                    continue;
                }
                exchangeRateMap.put(currencyMemberId, exchangeRate);
            } else {
                // putIfAbsent keeps a rate already stored for a member id that appears more than
                // once in the scope.
                exchangeRateMap.putIfAbsent(currencyMemberId, BigDecimal.ONE);
            }
        }

        // As in the summary-rate step, all missing pairs are reported together and the report's
        // map is set only when every rate was found.
        if (CollectionUtils.isNotEmpty(errMsg)) {
            throw new KDBizException(String.join("\n", errMsg));
        }
        report.setExchangeRateMap(exchangeRateMap);
    }

    /**
     * description: 获取汇总子报表，与loadReport的区别是 数据会在多维数据集中查询出来，在多维数据集中重新汇总计算，
     * 生成整理好的后端查询需要的分析报表，返回给前端
     * @param headerInfo 分析报表表头信息
     * @param system 维度体系领域实体
     * @return FpmOperateResult<Report>
     */
    @Override
    public FpmOperateResult<Report> loadSumPlanSubReport(AnalysisHeader headerInfo, FundPlanSystem system, IFpmPageCacheService cacheService) {
        // The configuration is looked up by the summary report id; with no configuration the
        // sub-report cannot map units or currencies, so the request stops with a business error.
        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfigWithoutNoneUpperSumOrg(headerInfo.getReportSumId());
        if (EmptyUtil.isEmpty(sumPlanParamConfig)) {
            throw new KDBizException(ResManager.loadKDString("缺少汇总参数配置，请先进行维护。", "AnalysisReportBizService_4", "tmc-fpm-business", new Object[0]));
        }
        // 汇总子报表模板
        FpmOperateResult<ReportTemplate> tAnalysisTemplate = analysisReportService.generateSumPlanSubReportTemplate(system, sumPlanParamConfig, headerInfo, cacheService);

        // A template failure is returned as an error result carrying its messages rather than
        // thrown.
        if (!tAnalysisTemplate.isSuccess()) {
            return FpmOperateResult.error(tAnalysisTemplate.getMessageList());
        }

        // The report's success flag is not checked; its data is used directly as the report that
        // every later step mutates.
        FpmOperateResult<Report> tAnalysisReport = analysisReportService.generateAnalysisReport(tAnalysisTemplate.getData(), headerInfo);
        Report report = tAnalysisReport.getData();

        // Runs before data is loaded so that the period type used by the later steps is already
        // settled.
        disableContainDetailReportTypeIfNeed(headerInfo, report, system);

        // The summary rate map is built before the report rate map, because the latter reads the
        // rate table and date this call writes onto the report. Both run before the data query, so
        // missing rates fail fast.
        Map<Long, Map<Long, BigDecimal>> sumCurrencyRateMap = initSumPlanSubReportExchangeRate(report, headerInfo, sumPlanParamConfig);
        initReportExchangeRate(report, system.getCurrencyId());
        // 查询下级单位的数据
        buildSumPlanSubReportData(system, report, headerInfo, cacheService, sumPlanParamConfig);

        logger.info("查询到的报表数据量：{}", report.getReportDataList().size());
        // SumPlanInfo bundles the summary unit member, the report, the system and the currency
        // rate map for the recalculation and the approved-amount step below.
        SumPlanInfo sumPlanInfo = SumPlanInfo.builder()
                .sumOrgMember(system.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(headerInfo.getSumReportOrg()))
                .report(report)
                .system(system)
                .currencyRateMap(sumCurrencyRateMap)
                .build();
        // The local variable is switched to the recalculated report; sumPlanInfo still refers to
        // the report object it was built with.
        FpmOperateResult<Report> reportFpmOperateResult = analysisReportService.calculateSumPlanSubReport(sumPlanInfo, headerInfo);
        report = reportFpmOperateResult.getData();
        logger.info("重新计算后的报表数据量：{}", report.getReportDataList().size());
        // 按核定金额重新累加汇总数据
        dealRelationReportData(headerInfo, sumPlanInfo, sumPlanParamConfig);
        logger.info("汇总核定金额后的报表数据量：{}", report.getReportDataList().size());
        // Metric values are computed last so that they reflect the amounts after approval
        // adjustments.
        updateMetricIfShowApprovedAmt(report, cacheService, system);
        return FpmOperateResult.success(report);
    }

    /**
     * description: 查询并构建汇总子报表的报表数据
     *
     * @param system 维度体系
     * @param report 报表数据
     * @param headerInfo 表头
     * @param cacheService 缓存
     * @param sumPlanParamConfig 汇总参数配置
     * @return void
     */
    private void buildSumPlanSubReportData(FundPlanSystem system, Report report, AnalysisHeader headerInfo, IFpmPageCacheService cacheService, SumPlanParamConfig sumPlanParamConfig) {
        // dimIdList and dimValList are parallel: position i of the values filters the dimension at
        // position i. A dimension left out of both is not filtered at all.
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        List<Dimension> dimIdList = new ArrayList<>(0);
        List<List<Object>> dimValList = new ArrayList<>(0);
        //查询数据
        ReportTemplate template = report.getTemplate();
        List<Dimension> dimList = system.getDimList();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // Stays empty unless the system has an ORG dimension; the non-audit branch below uses it
        // as the set of selected units.
        Set<Long> orgMemberIdSet = (Set<Long>) Collections.EMPTY_SET;
        for (Dimension dimension : dimList) {
            // Subjects are always restricted to the template's member scope, regardless of the
            // header.
            if (DimensionType.SUBJECTS == dimension.getDimType()) {
                dimIdList.add(dimension);
                TemplateDim templateDim = allTemplateDim.stream().filter(item -> item.getDimType() == dimension.getDimType()).findFirst().get();
                dimValList.add(templateDim.getMemberScope().stream().map(item -> (Object) item).collect(Collectors.toList()));
            } else if (DimensionType.PERIOD == dimension.getDimType() && CollectionUtils.isNotEmpty(headerInfo.getPeriodId())) {
                // 期间页面填什么查询什么 后端做汇总计算
                dimIdList.add(dimension);
                // The periods come from the report, not from the header ids, and raw period data
                // is fetched so the backend can total it.
                dimValList.add(new ArrayList<>(report.getAllPeriodMemberIds()));
            } else if (DimensionType.ORG == dimension.getDimType()) {
                dimIdList.add(dimension);
                // 之前的TemplateDim 中  org的取值可能都不包括下级，需要手动补一下
                orgMemberIdSet = listSumOrgAllSubReportOrg(sumPlanParamConfig, headerInfo);
                List<Long> orgMemberIds = new ArrayList<>(orgMemberIdSet);
                headerInfo.setOrg(orgMemberIds);
                dimValList.add(new ArrayList<>(orgMemberIds));
            } else if (DimensionType.CURRENCY == dimension.getDimType() && CollectionUtils.isNotEmpty(headerInfo.getCurrency())) {
                // When a currency mapping exists, each selected summary currency is widened with
                // its mapped sub-unit currencies so that sub-unit data kept in other currencies is
                // also fetched. For example, header [10] with mapping 10 ← [12, 13] queries [10,
                // 12, 13].
                SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfig.getConfigInfoList().stream().filter(item -> item.getOrgMemberId().equals(headerInfo.getSumReportOrg())).findAny().get();
                SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = sumPlanParamConfigInfo.getCurrencyMapCase();
                if (Objects.isNull(currencyMapCase)) {
                    dimIdList.add(dimension);
                    dimValList.add(headerInfo.getCurrency().stream().map(currency -> ((Object) currency)).collect(Collectors.toList()));
                    continue;
                }
                Set<Object> currencyIdList = new HashSet<>(8);
                for (Long reportCurrencyId : headerInfo.getCurrency()) {
                    currencyIdList.add(reportCurrencyId);
                    Optional<SumPlanParamConfigInfo.CurrencyMapCaseInfo> sumCurrencyOpt = currencyMapCase.getCurrencyMapCaseInfoList().stream().filter(item -> reportCurrencyId.compareTo(item.getSumCurrencyId()) == 0).findAny();
                    sumCurrencyOpt.ifPresent(currencyMapCaseInfo -> currencyIdList.addAll(currencyMapCaseInfo.getSubOrgReportCurrencyId()));
                }
                dimIdList.add(dimension);
                dimValList.add(currencyIdList.stream().collect(Collectors.toList()));
            } else if (DimensionType.SETTLEMENT_TYPE == dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getSettlementMethod())) {
                dimIdList.add(dimension);
                dimValList.add(headerInfo.getSettlementMethod().stream().map(item -> ((Object) item)).collect(Collectors.toList()));
            } else if (DimensionType.COMPANY == dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getCompany())) {
                dimIdList.add(dimension);
                dimValList.add(headerInfo.getCompany().stream().map(item -> ((Object) item)).collect(Collectors.toList()));
            } else if (DimensionType.CUSTOM == dimension.getDimType() && !MapUtils.isEmpty(headerInfo.getCustomDimension())) {
                // Custom dimensions are matched by dimension number, and a filter is added only
                // when the header lists members for that number.
                List<Long> members = headerInfo.getCustomDimension().get(dimension.getNumber());
                if (CollectionUtils.isNotEmpty(members)) {
                    dimIdList.add(dimension);
                    dimValList.add(members.stream().map(item -> ((Object) item)).collect(Collectors.toList()));
                }
            }
        }

        queryObject.setDimIdList(dimIdList);
        queryObject.setDimValList(dimValList);
        queryObject.setMainTable(true);
        // The report period id is read from the page cache key "reportperiod"; Long.valueOf throws
        // when it is not a number.
        queryObject.setReportPeriodId(Long.valueOf(cacheService.get("reportperiod")));
        Set<Long> reportSumIdSet = new HashSet<>(2, 1);
        reportSumIdSet.add(headerInfo.getReportSumId());
        // The summary report itself is loaded only to read its process status, which decides the
        // query strategy below.
        Report originalReport = reportRepository.loadSimpleReport(reportSumIdSet, t -> t.setNeedTemplate(true)).get(0);
        List<ReportStatus> reportStatusList = new ArrayList<>(2);
        Collections.addAll(reportStatusList, ReportStatus.REPORTING, ReportStatus.ENABLE);
        List<ReportDataQueryResult> resultList;
        // In AUDIT status all selected units' data is fetched from reports in REPORTING or ENABLE
        // status, with no restriction on report id.
        if (ReportProcessStatus.AUDIT == originalReport.getProcessStatus()) {
            // 审核状态下按报表状态查询
            queryObject.setReportStatuss(reportStatusList);
            resultList = reportDataQueryService.queryReportData(queryObject);
        } else {
            // Outside AUDIT, the summary report's own data is fetched first; a second query then
            // adds sub-unit data, restricted to units whose data counts as audited.
            queryObject.setReportIdS(Collections.singletonList(headerInfo.getReportSumId()));
            resultList = reportDataQueryService.queryReportData(queryObject);
            // Locates the ORG position in the parallel lists so that only the unit filter is
            // replaced; getAsInt fails when no ORG dimension was added.
            int idx = IntStream.range(0, dimIdList.size()).filter(i -> DimensionType.ORG == dimIdList.get(i).getDimType()).findAny().getAsInt();
            List<Long> subAuditedReportOrgList = listSubAuditedReportOrg(sumPlanParamConfig, orgMemberIdSet, headerInfo.getSumReportOrg(), queryObject.getReportPeriodId());
            queryObject.getDimValList().set(idx, subAuditedReportOrgList.stream().map(o -> (Object) o).collect(Collectors.toList()));
            // Clearing the report id restriction lets the second query match by report status over
            // the audited units only.
            queryObject.setReportIdS(null);
            queryObject.setReportStatuss(reportStatusList);
            resultList.addAll(reportDataQueryService.queryReportData(queryObject));
        }

        List<ReportData> reportDataList = report.getReportDataList();
        // The converted rows are appended to whatever data list the generated report already
        // holds.
        reportDataList.addAll(converterToReportDataByTemplate(resultList, allTemplateDim));
    }

    /**
     * description: 按模板维度把查询结果转换为报表数据，金额全为零的数据不转换
     *
     * @param resultList 查询结果
     * @param allTemplateDim 模板的全部维度
     * @return 报表数据
     */
    private List<ReportData> converterToReportDataByTemplate(List<ReportDataQueryResult> resultList, List<TemplateDim> allTemplateDim) {
        // Converts query rows into report data aligned with the template: rows with no amounts are
        // dropped, and each row's dimensions are narrowed to those the template contains.
        List<ReportData> result = new ArrayList<>(resultList.size());
        logger.info("查询到的数据-converterToReportData size：{}", resultList.size());

        for (ReportDataQueryResult reportDataQueryResult : resultList) {
            // A row is skipped only when plan, actual, locked, applied-plan, original-plan and
            // offset amounts are all zero; reportPlanAmt is not part of this test.
            if (reportDataQueryResult.getPlanAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getActAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getLockAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getApplyPlanAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getOriginalPlanAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getOffsetAmt().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            List<Object> currDimValList = new ArrayList<>(allTemplateDim.size());
            List<TemplateDim> currDimList = new ArrayList<>(allTemplateDim.size());
            List<Object> originDimValList = reportDataQueryResult.getDimValList();
            List<Long> originDimIdList = reportDataQueryResult.getDimIdList();
            // Dimensions keep the query row's order but only those with a template dimension of
            // the same id survive. For example, row dims [org, period, d] with d absent from the
            // template become [org, period].
            for (int i = 0; i < originDimIdList.size(); i++) {
                Long dimId = originDimIdList.get(i);
                OptionalInt dimTplIdxOpt = IntStream.range(0, allTemplateDim.size()).filter(idx -> allTemplateDim.get(idx).getDimensionId().compareTo(dimId) == 0).findAny();
                if (dimTplIdxOpt.isPresent()) {
                    currDimList.add(allTemplateDim.get(dimTplIdxOpt.getAsInt()));
                    currDimValList.add(originDimValList.get(i));
                }
            }

            ReportData reportData = new ReportData();
            reportData.setId(reportDataQueryResult.getId());
            reportData.setActAmt(reportDataQueryResult.getActAmt());
            reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
            reportData.setLockAmt(reportDataQueryResult.getLockAmt());
            // A null report plan amount becomes zero so that later arithmetic on it does not meet
            // a null.
            reportData.setReportPlanAmt(reportDataQueryResult.getReportPlanAmt() == null ? BigDecimal.ZERO : reportDataQueryResult.getReportPlanAmt());
            // The original plan amount is filled from the row's applied-plan amount, not from its
            // original-plan amount.
            reportData.setOriginalPlanAmt(reportDataQueryResult.getApplyPlanAmt());
            // The version is one above the stored row's version.
            reportData.setVersion(reportDataQueryResult.getVersion().intValue() + 1);
            reportData.setDimValList(currDimValList);
            // The period id is taken from the period template dimension matched above; get() fails
            // if no period dimension survived the narrowing.
            reportData.setReportPeriodId(currDimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get().getId());
            reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
            reportData.setReportId(reportDataQueryResult.getReportId());
            reportData.setMainTable(reportDataQueryResult.isMainTable());
            reportData.setOffsetAmt(reportDataQueryResult.getOffsetAmt());
            reportData.setRow(reportDataQueryResult.getRow());
            reportData.setCol(reportDataQueryResult.getCol());
            reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());
            reportData.setRow(reportDataQueryResult.getRow());
            reportData.setCol(reportDataQueryResult.getCol());
            reportData.setDimList(currDimList);

            result.add(reportData);
        }

        logger.info("查询到的数据-converterResult size：{}", resultList.size());
        return result;
    }

    /**
     * 计算各报表数据的指标值，并设置指标维度：显示核定金额时取编制金额和核定金额指标，否则取计划金额指标
     */
    private void updateMetricIfShowApprovedAmt(Report report, IFpmPageCacheService cacheService, FundPlanSystem system) {
        // Gathers every member of every METRIC dimension in the system, cast to MetricMember.
        List<MetricMember> metricMembers = system.getDimList().stream()
                .filter(dimension -> dimension.getDimType() == DimensionType.METRIC)
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .map(dimMember -> (MetricMember) dimMember)
                .collect(Collectors.toList());

        // Without metric members, neither metric values nor the metric column dimension is set.
        if (CollectionUtils.isEmpty(metricMembers)) {
            return;
        }

        for (ReportData reportData : report.getReportDataList()) {
            for (MetricMember metricMember : metricMembers) {
                // Each row gets one value per metric, derived by MetricValueUtils from the
                // metric's template type and the row's amounts.
                reportData.putMetricVal(metricMember.getId(), MetricValueUtils.getMetricValue(metricMember.getTemplateMetricType(), reportData));
            }
        }

        // The page cache flag "showlimit" selects the visible metrics; parseBoolean treats null or
        // any text other than "true" (ignoring case) as false.
        boolean isShowApprovedAmt = Boolean.parseBoolean(cacheService.get("showlimit"));
        Predicate<MetricMember> memberScopeFilter;
        if (isShowApprovedAmt) {
            // With approved amounts shown, the compiled and original plan metrics are displayed;
            // otherwise only the plan amount metric.
            memberScopeFilter = metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.REPORTPLANAMT || metricMember.getTemplateMetricType() == TemplateMetricType.ORIGINALPLANAMT;
        } else {
            memberScopeFilter = metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.PLANAMT;
        }

        List<Long> memberScope = metricMembers.stream().filter(memberScopeFilter).map(DimMember::getId).collect(Collectors.toList());
        Dimension metricMainDim = system.getMainDimList().stream()
                .filter(dimension -> dimension.getDimType() == DimensionType.METRIC)
                .findAny()
                .get();
        // The metric dimension sits one column level below the deepest existing column dimension.
        // For example, column levels 1 and 2 give level 3. getAsInt fails when the template has no
        // column dimension.
        int metricDimLevel = 1 + report.getTemplate().getColDimList().stream().mapToInt(TemplateDim::getLevel).max().getAsInt();
        // A fixed-scope, non-expandable, visible column dimension without a sum row, restricted to
        // the chosen metric members.
        TemplateDim metricTplDim = new TemplateDim();
        metricTplDim.setDimensionId(metricMainDim.getId());
        metricTplDim.setDimensionName(metricMainDim.getName());
        metricTplDim.setDetailDim(false);
        metricTplDim.setIncludeSum(false);
        metricTplDim.setVisible(true);
        metricTplDim.setExpand(false);
        metricTplDim.setScopeType(TemplateDimMemScopeType.FIXED_MEMBER);
        metricTplDim.setLocation(DimLocation.COL);
        metricTplDim.setLevel(metricDimLevel);
        metricTplDim.setDimType(DimensionType.METRIC);
        metricTplDim.setMemberScope(memberScope);
        report.getTemplate().setMetricTplDim(metricTplDim);
    }

    /**
     * Re-totals summary rows from approved amounts. It applies only when there is data, a summary
     * record id, a record not in ENABLE status and a non-empty approval record.
     */
    private void dealRelationReportData(AnalysisHeader header, SumPlanInfo sumPlanInfo, SumPlanParamConfig sumPlanParamConfig) {
        Report report = sumPlanInfo.getReport();
        if (CollectionUtils.isEmpty(report.getReportDataList())) {
            return;
        }

        if (Objects.isNull(header.getReportSumRecordId())) {
            return;
        }

        SumPlanRecord sumPlanRecord = iSumPlanRepository.load(header.getReportSumRecordId());
        if (sumPlanRecord.getReportStatus() == ReportStatus.ENABLE) {
            return;
        }

        ApprovedAmountRecord approvedAmountRecord = iSumPlanRepository.loadApprovedAmtBySumId(sumPlanRecord.getId());
        if (EmptyUtil.isEmpty(approvedAmountRecord)) {
            return;
        }
        logger.info("存在核定记录，{}", approvedAmountRecord.getSumPlanRecordId());
        // Maps each approved report data id to its approved amount, ignoring evaluation details;
        // Collectors.toMap throws if two details share one report data id.
        Map<Long, BigDecimal> approvedAmtMap = approvedAmountRecord.getAmountAmtInfoList().stream()
                .map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                .flatMap(Collection::stream)
                .filter(item -> !item.getEvalDetail())
                .collect(Collectors.toMap(ApprovedAmountAmtDetailInfo::getReportDataId, ApprovedAmountAmtDetailInfo::getApprovedAmt));
        if (EmptyUtil.isEmpty(approvedAmtMap)) {
            logger.info("核定记录{}汇总额度核定信息不存在", approvedAmountRecord.getSumPlanRecordId());
            return;
        }

        // 汇总数据的来源数据中部分已核定时，收集其余未核定的来源数据id
        Map<Long, List<Long>> sumReportDataId2SourceIdMap = reportRepository.getReportDataId2SourceIdMapByReportId(header.getReportSumId());
        Set<Long> nonApprovedAmtLeafRDIdSet = Sets.newHashSetWithExpectedSize(16);
        // When only some sources of a summary row are approved, the unapproved sources are
        // collected so that they can keep their original amounts. Sources of rows with no approved
        // source are left out.
        sumReportDataId2SourceIdMap.forEach((reportDataId, sourceIds) -> {
            if (CollectionUtils.isNotEmpty(sourceIds)) {
                if (sourceIds.stream().anyMatch(approvedAmtMap::containsKey)) {
                    // 已包含在核定报表数据id中的来源数据不再重复收集
                    sourceIds.stream().filter(sourceId -> !approvedAmtMap.containsKey(sourceId))
                            .forEach(nonApprovedAmtLeafRDIdSet::add);
                }
            }
        });
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        // One query fetches both the approved rows and the collected unapproved siblings.
        List<Long> queryIdList = new ArrayList<>(approvedAmtMap.size() + nonApprovedAmtLeafRDIdSet.size());
        queryIdList.addAll(approvedAmtMap.keySet());
        queryIdList.addAll(nonApprovedAmtLeafRDIdSet);
        queryObject.setIdList(queryIdList);
        List<ReportDataQueryResult> relationDataResult = reportDataQueryService.queryReportData(queryObject);
        List<ReportData> approveAmtRDList = ReportHelper.convert(relationDataResult);
        // 补充原始数据
        approveAmtRDList.stream().filter(item -> nonApprovedAmtLeafRDIdSet.contains(item.getId())).forEach(item -> {
            BigDecimal decimal = approvedAmtMap.put(item.getId(), item.getOriginalPlanAmt());
        });

        FundPlanSystem fundPlanSystem = sumPlanInfo.getSystem();
        // Related rows are derived first so that they are also in the list and the map when
        // amounts are rolled up the unit tree.
        fillRelateReportData(fundPlanSystem, approvedAmtMap, approveAmtRDList);
        calAmtAfterApprovedAndInnerCancel(approveAmtRDList, approvedAmtMap, sumPlanParamConfig, sumPlanInfo);
    }

    /**
     * Copies each row with its original plan amount replaced by its approved amount (zero when
     * absent) and runs the related-data recalculation over the system. Both the amount map and the
     * row list are extended in place.
     */
    private void fillRelateReportData(FundPlanSystem fundPlanSystem, Map<Long, BigDecimal> approvedAmtMap, List<ReportData> approveAmtRDList) {
        List<ReportData> sourceReportDataList = new ArrayList<>(approveAmtRDList.size());
        for (ReportData approveAmtRD : approveAmtRDList) {
            ReportData reportData = new ReportData(approveAmtRD);
            reportData.setId(approveAmtRD.getId());
            reportData.setOriginalPlanAmt(approvedAmtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO));
            sourceReportDataList.add(reportData);
        }

        ControlContext controlContext = new ControlContext();
        controlContext.addSystem(fundPlanSystem);
        RelateReportDataManager relateReportDataManager = new RelateReportDataManager(sourceReportDataList, controlContext);
        // The recalculation returns related rows derived from the approved amounts; these may
        // include rows that were not in the input.
        List<ReportData> reportDataList = relateReportDataManager.reCalculateRelateDataByDAG();
        for (ReportData reportData : reportDataList) {
            Long reportDataId = reportData.getId();
            // Rows already in the map keep their approved amount; only newly derived rows are
            // added, with their recalculated original plan amount.
            if (approvedAmtMap.containsKey(reportDataId)) {
                //  本来存在的数据不能再加入
                continue;
            }

            approvedAmtMap.put(reportDataId, reportData.getOriginalPlanAmt());
            approveAmtRDList.add(reportData);
        }
    }

    /**
     * Each related row's amount is added into the matching summary rows of each ancestor unit,
     * climbing the configured unit tree until the summary unit is reached.
     */
    private void calAmtAfterApprovedAndInnerCancel(List<ReportData> relateReportDataList, Map<Long, BigDecimal> amtMap,
                                                   SumPlanParamConfig sumPlanParamConfig, SumPlanInfo sumPlanInfo) {
        Report report = sumPlanInfo.getReport();
        FundPlanSystem fundPlanSystem = sumPlanInfo.getSystem();
        QueryIndexInfo<Object, ReportData> queryIndexInfo = report.getQueryIndexInfo(fundPlanSystem);
        Long sumOrgMemberId = sumPlanInfo.getSumOrgMember().getId();
        Long orgDimId = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getId();
        Long currencyDimId = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY).getId();
        //只取报表数据中涉及的维度
        Set<Long> reportDataAllDimIdSet = report.getReportDataList().stream()
                .map(ReportData::getDimList)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(templateDim -> Objects.nonNull(templateDim.getDimensionId()) && templateDim.getDimType() != DimensionType.DETAILDIM)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        // Parent links come from the parameter config keyed by unit member id; for a duplicated
        // unit the first entry wins.
        Map<Long, SumPlanParamConfigInfo> sumPlanParamConfigInfoMap = sumPlanParamConfig.getConfigInfoList()
                .stream()
                .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
        // Records which summary rows have already been reset, so that each one is zeroed only once
        // before amounts are added to it.
        Set<Long> updatedTargetReportDataIdSet = new HashSet<>(16);
        Map<Long, Map<Long, BigDecimal>> sumCurrencyRateMap = sumPlanInfo.getCurrencyRateMap();
        for (ReportData reportData : relateReportDataList) {
            // Auxiliary rows and rows without a unit value are not rolled up.
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }

            Object orgMemberId = reportData.getDimValByDimensionId(orgDimId);
            if (Objects.isNull(orgMemberId)) {
                continue;
            }
            DimensionInfoBean originalDimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData, templateDim -> reportDataAllDimIdSet.contains(templateDim.getDimensionId()));
            Object currencyMemberId = reportData.getDimValByDimensionId(currencyDimId);
            // Sub-unit currencies are replaced by the summary currency they map to, so the key
            // finds the summary row kept in that currency.
            Long reportCurrencyId = transferReportCurrencyId((Long) currencyMemberId, sumCurrencyRateMap);
            boolean isTransferReportCurrency = !Objects.equals(currencyMemberId, reportCurrencyId);
            if (isTransferReportCurrency) {
                originalDimensionInfoBean.replaceValueIfContains(currencyDimId, reportCurrencyId);
            }
            // Climbing stops once a unit has no config entry. An empty parent skips the lookup and
            // the loop condition then ends the walk.
            while (sumPlanParamConfigInfoMap.containsKey(orgMemberId)) {
                // 逐级向上级单位累加
                Long parentOrgId = sumPlanParamConfigInfoMap.get(orgMemberId).getParentId();
                orgMemberId = parentOrgId;
                if (EmptyUtil.isEmpty(parentOrgId)) {
                    continue;
                }
                DimensionInfoBean dimensionInfoBean = originalDimensionInfoBean.copy();
                dimensionInfoBean.replaceValueIfContains(orgDimId, parentOrgId);
                // A unit level with no matching summary row is skipped and the walk goes on to the
                // next ancestor.
                List<ReportData> parentOrgReportDataList = queryIndexInfo.findList(dimensionInfoBean);
                if (EmptyUtil.isEmpty(parentOrgReportDataList)) {
                    continue;
                }
                // A dimension combination must identify at most one summary row; duplicates abort
                // the whole load.
                if (parentOrgReportDataList.size() > 1) {
                    logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】,【{}】", dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList());
                    throw new KDBizException(ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据", "AnalysisReportBizService_5", "tmc-fpm-business", new Object[0]));
                }
                ReportData targetReportData = parentOrgReportDataList.get(0);
                // The rate map is passed only for a converted currency, keyed by the summary
                // currency, so the row's amount is turned into that currency.
                boolean firstUpdated = updatedTargetReportDataIdSet.add(targetReportData.getId());
                updateAmtAfterApproved(reportData, targetReportData, amtMap, firstUpdated, isTransferReportCurrency ? sumCurrencyRateMap.get(reportCurrencyId) : null);
                // Reaching the summary unit ends the walk, so units above it in the config are
                // never updated.
                if (parentOrgId.compareTo(sumOrgMemberId) == 0) {
                    break;
                }
            }
        }
    }

    /**
     * description: 通过逆向查询报表编制币种 在配置中的子单位的id 返回父级配置的id
     *
     * @param currencyMemberId 当前所在的币种
     * @param sumCurrencyRateMap 映射map
     * @return java.lang.Long 没有找到返回当前的值
     */
    private Long transferReportCurrencyId(Long currencyMemberId, Map<Long, Map<Long, BigDecimal>> sumCurrencyRateMap) {
        // A currency that is itself a summary key is returned unchanged. Otherwise the first
        // summary currency whose rate map contains it is returned. For example, with {10:{10:1,
        // 12:r}}, 12 gives 10, 10 gives 10 and 13 gives 13.
        if (!sumCurrencyRateMap.containsKey(currencyMemberId)) {
            for (Map.Entry<Long, Map<Long, BigDecimal>> sumCurrencyRateMapEntry : sumCurrencyRateMap.entrySet()) {
                if (sumCurrencyRateMapEntry.getValue().containsKey(currencyMemberId)) {
                    return sumCurrencyRateMapEntry.getKey();
                }
            }
        }
        return currencyMemberId;
    }

    /**
     * Adds one source row's approved amount to a summary row after converting currency and amount
     * unit.
     */
    private void updateAmtAfterApproved(ReportData reportData, ReportData targetReportData, Map<Long, BigDecimal> approvedAmtMap, boolean firstUpdated, Map<Long, BigDecimal> exchangeMap) {
        BigDecimal amt = approvedAmtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO);
        if (exchangeMap != null) {
            // The rate is looked up by the source row's currency member in the summary currency's
            // map built earlier.
            amt = amt.multiply(exchangeMap.get(reportData.getDimValByDimType(DimensionType.CURRENCY)));
        }
        // The amount is converted from the source row's amount unit into the target row's unit
        // before being added.
        amt = AmountUtil.convert(AmountUnitEnum.get(reportData.getAmountUnit().getNumber()), AmountUnitEnum.get(targetReportData.getAmountUnit().getNumber()), amt);
        // The first contribution zeroes the target, so the target ends up as the sum of approved
        // amounts rather than sitting on top of its calculated value. For example, a target of 500
        // receiving 100 and 200 becomes 300.
        if (firstUpdated) {
            targetReportData.setOriginalPlanAmt(BigDecimal.ZERO);
            targetReportData.setPlanAmt(BigDecimal.ZERO);
        }
        targetReportData.setOriginalPlanAmt(targetReportData.getOriginalPlanAmt().add(amt));
        targetReportData.setPlanAmt(targetReportData.getPlanAmt().add(amt));
    }

    /**
     * Decides which selected sub-units may contribute data when the summary report is not in
     * audit. A unit counts when its nearest summary-audit ancestor below the summary unit is
     * audited, or when it reaches the summary unit without passing through one.
     */
    private List<Long> listSubAuditedReportOrg(SumPlanParamConfig sumPlanParamConfig, Set<Long> reportOrgSet, Long sumReportOrg, Long reportPeriodId) {
        // 汇总单位下所有下级单位的配置
        List<SumPlanParamConfigInfo> allChildConfigInfoList = sumPlanParamConfig.getConfigInfoList().stream()
                .filter(item -> item.getOrgMemberId().equals(sumReportOrg))
                .map(SumPlanParamConfigInfo::getAllChildren)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        Map<Long, SumPlanParamConfigInfo> allChildConfigInfoMap = allChildConfigInfoList.stream()
                .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
        // Descendants flagged as summary-audit nodes are the intermediate summaries whose audited
        // status gates the units below them.
        Set<Long> allChildSumReportOrgSet = allChildConfigInfoList.stream()
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toSet());
        // 下级汇总单位的汇总记录
        List<SumPlanRecord> allChildSumReportList = iSumPlanRepository.loadSumPlanRecord(allChildSumReportOrgSet, reportPeriodId);
        // Only summary records in AUDITED bill status for the report period count as audited.
        Set<Long> allChildAuditSumReportOrgSet = allChildSumReportList.stream()
                .filter(sumPlanRecord -> BillStatus.AUDITED == sumPlanRecord.getStatus())
                .map(SumPlanRecord::getReportOrg)
                .collect(Collectors.toSet());
        List<Long> subAuditedReportOrgIds = new ArrayList<>(allChildConfigInfoList.size());
        for (SumPlanParamConfigInfo childConfigInfo : allChildConfigInfoList) {
            // 未选中的单位要进行过滤
            if (!reportOrgSet.contains(childConfigInfo.getOrgMemberId())) {
                continue;
            }
            // A summary-audit node contributes its own data only when its own summary record is
            // audited.
            if (childConfigInfo.isSumAuditNode()) {
                if (allChildAuditSumReportOrgSet.contains(childConfigInfo.getOrgMemberId())) {
                    subAuditedReportOrgIds.add(childConfigInfo.getOrgMemberId());
                }
                continue;
            }

            // 如果存在往上走
            Long currParentOrgId = childConfigInfo.getParentId();
            // Climbs from the unit's parent. For example, with summary S, audit node M under it
            // and unit L under M, L is included only if M is audited, while a unit directly under
            // S is always included. A parent outside the descendants ends the loop and excludes
            // the unit.
            while (Objects.equals(sumReportOrg, currParentOrgId) || allChildConfigInfoMap.containsKey(currParentOrgId)) {
                if (Objects.equals(sumReportOrg, currParentOrgId)) {
                    subAuditedReportOrgIds.add(childConfigInfo.getOrgMemberId());
                    break;
                }

                if (allChildSumReportOrgSet.contains(currParentOrgId)) {
                    if (allChildAuditSumReportOrgSet.contains(currParentOrgId)) {
                        subAuditedReportOrgIds.add(childConfigInfo.getOrgMemberId());
                    }
                    break;
                }

                currParentOrgId = allChildConfigInfoMap.get(currParentOrgId).getParentId();
            }
        }
        return subAuditedReportOrgIds;
    }

    /**
     * description: 获取选中单位及其下所有的子报表单位(包含选中单位本身)
     *
     * @param sumPlanParamConfig param config
     * @param headerInfo 表头信息
     * @return java.util.Set<java.lang.Long>
     */
    private Set<Long> listSumOrgAllSubReportOrg(SumPlanParamConfig sumPlanParamConfig, AnalysisHeader headerInfo) {
        // Returns the selected units together with every configured descendant; an empty header
        // selection means the summary unit and its whole subtree.
        Set<Long> selectedReportOrgSet;
        if (CollectionUtils.isEmpty(headerInfo.getOrg())) {
            // 选中的为汇总报表下所有单位，
            selectedReportOrgSet = new HashSet<>(2, 1);
            selectedReportOrgSet.add(headerInfo.getSumReportOrg());
        } else {
            // 选中汇总报表下的部分单位
            selectedReportOrgSet = new HashSet<>(headerInfo.getOrg());
        }

        // Descendants are taken from getAllChildren of the config entries of the selected units;
        // selected units without a config entry add no descendants.
        Set<Long> allSubReportOrgSet = sumPlanParamConfig.getConfigInfoList().stream()
                .filter(item -> selectedReportOrgSet.contains(item.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getAllChildren)
                .flatMap(Collection::stream)
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toSet());
        selectedReportOrgSet.addAll(allSubReportOrgSet);
        return selectedReportOrgSet;
    }

    // 滚动且不含明细期间的报表类型，若报表首个期间与汇总报表首个期间不同，则取消明细期间类型
    private void disableContainDetailReportTypeIfNeed(AnalysisHeader header, Report report, FundPlanSystem system) {
        // Acts only on rolling period types that have a detail period type and do not include the
        // detail period in the roll.
        if (report.getReportPeriodType().getDetailPeriodType() == null || !(report.getReportPeriodType().isRoll()) || report.getReportPeriodType().isRollIncludeDetailPeriod()) {
            return;
        }

        Map<Long, PeriodMember> periodMemberMap = system.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList(PeriodMember.class)
                .stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        String prop = "periodlist.fbasedataid.id";
        DynamicObjectCollection reportPeriodDyColl = QueryServiceHelper.query("fpm_report", prop,
                new QFilter[]{new QFilter("id", "=", header.getReportSumId())});
        // The summary report's periods are resolved to period members and sorted by start date, so
        // index 0 is its earliest period.
        List<PeriodMember> sumReportPeriodMembers = reportPeriodDyColl.stream()
                .map(dy -> dy.getLong(prop))
                .map(periodMemberMap::get)
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());
        // For example, when the summary report covers periods P1, P2, P3 and this report starts at
        // P2, the detail period type is cleared.
        if (!Objects.equals(report.getPeriodMemberList().get(0).getId(), sumReportPeriodMembers.get(0).getId())) {
            // 即时汇总选中的期间非首期
            report.getReportPeriodType().setDetailPeriodType(null);
        }
    }
}
