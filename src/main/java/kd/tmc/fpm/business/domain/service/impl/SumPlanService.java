/*
 * Rolls subordinate plan-report data up into a summary plan report and builds the summary's
 * viewing data. The viewing path goes through transfer: approved amounts and inner-cancel offsets
 * are applied first. Then rebuildReportData expands every template dimension scope into a
 * Cartesian product and fills each combination by looking rows up in the shared query index,
 * converting currency and amount unit. The roll-up paths (sum, cancel, rebuild) locate or create
 * one summary row per source row by swapping in the summary organisation, and add or negate the
 * chosen metric amounts. The SDK and audited-change paths instead find summary rows through stored
 * source-id links for dirty rows only. All results go into a SumPlanUpdateInfo for the caller to
 * persist.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.BatchSaveSDKReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.domain.model.sumplan.SumOrCancelPlanReportUpperParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.mvc.service.impl.RelateReportDataManager;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.business.utils.ReportUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>上汇功能</p>
 */
public class SumPlanService implements ISumPlanService {


    private static Log logger = LogFactory.getLog(SumPlanService.class);

    /**
     * Logs the summary record id and then always throws UnsupportedOperationException; no other
     * parameter is read.
     */
    @Override
    public FpmOperateResult<Void> transfer(SumPlanRecord sumPlanRecord, FundPlanSystem system, List<InnerCancelRecord> innerCancelRecordList, ApprovedAmountRecord approvedAmountRecord, List<ReportData> relationDataList, List<ReportData> subReportDataList, SumPlanHeader sumPlanHeader) {
        logger.info("汇总表数据转换,{}", sumPlanRecord.getId());
        throw new UnsupportedOperationException();
    }

    /**
     * The steps run in a fixed order: metric scope, then approved and inner-cancel amounts, then
     * merging subordinate rows and rebuilding the index, then regenerating rows. The regeneration
     * reads both the index and the metric scope that the earlier steps leave in sumPlanInfo.
     */
    @Override
    public FpmOperateResult<Void> transfer(SumPlanInfo sumPlanInfo, List<ReportData> subReportDataList) {
        logger.info("汇总表数据转换,{}", sumPlanInfo.getReport().getId());
        //2. 处理汇总表头是否包含展示核定与否的指标
        SumPlanHeader sumPlanHeader = sumPlanInfo.getSumPlanHeader();
        // Without a header, or with a header that picks no metrics, the plan-amount metrics are
        // filtered by the show-approved flag. Otherwise the picked metric ids replace the metric
        // dimension scope outright.
        if (Objects.isNull(sumPlanHeader) || CollectionUtils.isEmpty(sumPlanHeader.getMetricMemberIds())){
            updateMetricIfShowApprovedAmt(sumPlanInfo);
        }else {
            //如果汇总表头选择了指标，则使用选择的指标构建汇总表
            Report report = sumPlanInfo.getReport();
            ReportTemplate template = report.getTemplate();
            TemplateDim metricTplDim = template.getMetricTplDim();
            // This mutates the shared template, so rebuildReportData later generates rows only for
            // the chosen metric members.
            metricTplDim.setMemberScope(sumPlanHeader.getMetricMemberIds());
        }
        //3. 构建汇总数据
        String message = buildSumReportData(sumPlanInfo);
        // A non-empty message comes from the approved-amount or inner-cancel step. Returning here
        // leaves the report without merged subordinate rows or regenerated data.
        if (EmptyUtil.isNotEmpty(message)){
            return FpmOperateResult.error(message);
        }
        //4. 合并下级数据并重建索引
        if (!EmptyUtil.isEmpty(subReportDataList)){
            // Subordinate rows are appended to the report's own list. The index is then rebuilt
            // from the combined list so that lookups during regeneration see them. Auxiliary rows
            // stay in the list but are kept out of the index.
            List<ReportData> reportDataList = sumPlanInfo.getReport().getReportDataList();
            reportDataList.addAll(subReportDataList);
            sumPlanInfo.setQueryIndexInfo(
                QueryIndexInfoMapGenerator.buildReportDataIndex(
                    reportDataList,
                    sumPlanInfo.getSystem(), rd -> !rd.isAuxiliaryInfo()
                )
            );
        }
        //5. 根据模板重新生成数据
        rebuildReportData(sumPlanInfo);
        return FpmOperateResult.success();
    }

    /**
     * 按照汇总表模板的维度组合重新生成汇总数据
     * @param sumPlanInfo 汇总表信息
     */
    @Override
    public void rebuildReportData(SumPlanInfo sumPlanInfo) {
        // The generated rows replace the report's data list. Only auxiliary rows survive
        // unchanged, appended after the generated ones.
        logger.info("汇总报表查看-创建数据-按模板重新生成数据");
        Report report = sumPlanInfo.getReport();
        //期初期间成员主键
        Long referencePeriodMemberId = Optional.ofNullable(report.getReferencePeriodMember()).orElseGet(PeriodMember::new).getId();
        //1. 获取模板
        ReportTemplate template = report.getTemplate();
        //2. 获取辅助列的数据
        List<ReportData> auxReportDataList = report.getReportDataList().stream().filter(ReportData::isAuxiliaryInfo).collect(Collectors.toList());
        //3. 获取维度成员范围
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // One scope list per template dimension, in getAllTemplateDim order. That shared order
        // lets a position in a Cartesian combination line up with the same position in dimIdList
        // and with currencyIndex.
        List<List<Long>> dimMemScopeList = allTemplateDim.stream()
                .map(item -> getMemberScope(item, report))
                .collect(Collectors.toList());
        //4. 获取币种的索引
        int currencyIndex = -1;
        // 没有的时候参数位 -1
        Optional<TemplateDim> first = allTemplateDim.stream()
                .filter(item -> item.getDimType() == DimensionType.CURRENCY)
                .findFirst();
        // currencyIndex stays -1 when the template has no currency dimension. Every combination
        // then uses the null currency key.
        if (first.isPresent()) {
            currencyIndex = allTemplateDim.indexOf(first.get());
        }
        //5. 获取生成维度组合
        List<List<Long>> descartes = descartes(dimMemScopeList);
        // The outer key is the combination's currency member and the inner map goes from a source
        // currency to its rate. For example, {A:{B:7.1}} means rows in currency B are multiplied
        // by 7.1 when summed into an A row.
        Map<Long, Map<Long, BigDecimal>> currencyRateMap = sumPlanInfo.getCurrencyRateMap();
        //需要折算的原币币种
        Set<Long> needTransferCurrency = currencyRateMap.values().stream()
                .map(Map::keySet).flatMap(Collection::stream).collect(Collectors.toSet());
        //6. 汇总表的模板包含的维度的主键
        List<Long> dimIdList = allTemplateDim.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        //7. 构建汇总函数
        BiFunction<DimensionInfoBean, Map<Long, BigDecimal>, ReportData> sumReportDataFunction = getSumReportDataFunction(sumPlanInfo);
        List<ReportData> resultDataList = new ArrayList<>(descartes.size());
        for (List<Long> dimInfo : descartes) {
            Long currencyMemId = currencyIndex == -1 ? null : dimInfo.get(currencyIndex);
            // A currency without rates gets a fresh map, so the putIfAbsent below cannot leak into
            // sumPlanInfo. A currency that has rates gets its shared inner map modified directly.
            Map<Long, BigDecimal> currencyMap = currencyRateMap.getOrDefault(currencyMemId, new HashMap<>(4));
            //本币/原币
            //没有折算汇率且该币种需要折算时跳过
            if (currencyMap.isEmpty() && needTransferCurrency.contains(currencyMemId)) {
                continue;
            }
            //补充本币的汇总数据
            currencyMap.putIfAbsent(currencyMemId, BigDecimal.ONE);
            //构建维度信息
            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(dimIdList, dimInfo);
            ReportData sumReportData = sumReportDataFunction.apply(dimensionInfoBean, currencyMap);
            //指标填充
            MetricValueUtils.fillMetricValMap(sumReportData, report, Objects.equals(sumReportData.getReportPeriodId(),referencePeriodMemberId));
            resultDataList.add(sumReportData);
        }
        resultDataList.addAll(auxReportDataList);
        report.setReportDataList(resultDataList);
    }

    /**
     * Builds the per-combination summing function once and closes over the index, data map and
     * currency dimension id. Rebuilding the index in sumPlanInfo after this call has no effect on
     * an already-built function.
     */
    private BiFunction<DimensionInfoBean, Map<Long, BigDecimal>, ReportData> getSumReportDataFunction(SumPlanInfo sumPlanInfo) {
        QueryIndexInfo<Long, ReportData> queryIndexInfo = sumPlanInfo.getQueryIndexInfo();
        ReportDataIndexQueryMap<Long> indexQueryMap = queryIndexInfo.getIndexQueryMap();
        Map<Long, ReportData> dataMap = queryIndexInfo.getDataMap();
        FundPlanSystem system = sumPlanInfo.getSystem();
        Dimension currencyDimension = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        Long currencyDimensionId = currencyDimension.getId();
        //0. 构建维度信息
        Function<DimensionInfoBean, ReportData> reportDataFunction = getGenerateSumReportDataFunction(sumPlanInfo.getReport());
        return (dimensionInfoBean, currencyMap) -> {
            //1. 创建一个新的维度信息
            DimensionInfoBean copy = dimensionInfoBean.copy();
            //2. 定位数据
            List<Long> dimensionIdList = copy.getDimensionIdList();
            // The currency position comes from the system's main currency dimension, not the
            // template order. If that dimension is missing from the combination, the row is
            // returned with zero amounts.
            int index = dimensionIdList.indexOf(currencyDimensionId);
            ReportData sumReportData = reportDataFunction.apply(dimensionInfoBean);
            //3. 汇总数据
            if (index == -1) {
                return sumReportData;
            }
            List<Object> memberIdList = copy.getMemberIdList();
            for (Map.Entry<Long, BigDecimal> entry : currencyMap.entrySet()) {
                Long currencyMemId = entry.getKey();
                //汇总 currencyMemId 下所有数据
                memberIdList.set(index, currencyMemId);
                //此时就是找到指定维度下原币的汇总数据
                List<Long> list = indexQueryMap.findList(copy);
                // A currency with no matching rows adds nothing. When no currency matches at all,
                // the row keeps its zero amounts and its generated period.
                if (EmptyUtil.isEmpty(list)){
                    continue;
                }
                List<ReportData> reportDataList = list.stream().map(dataMap::get).collect(Collectors.toList());
                //进行汇总
                BigDecimal rate = currencyMap.getOrDefault(currencyMemId, BigDecimal.ONE);
                sumReportData(sumReportData, reportDataList, rate);
            }
            return sumReportData;
        };
    }

    /**
     * Adds six amounts of every matched row into the summary row. Each amount is first converted
     * from the row's amount unit to the summary's unit and then multiplied by the rate. With equal
     * units, a plan amount of 100 at rate 7.1 adds 710.
     */
    private void sumReportData(ReportData sumReportData, List<ReportData> reportDataList, BigDecimal rate) {
        if (EmptyUtil.isEmpty(reportDataList)){
            return;
        }
        //取汇总表的金额单位
        AmountUnit amountUnit = sumReportData.getAmountUnit();
        String sumReportAmountUnit = amountUnit.getNumber();
        // Source ids are appended without a duplicate check, unlike the consumer-based summing
        // paths.
        List<Long> sourceIdList = sumReportData.getSourceIdList();
        for (ReportData reportData : reportDataList) {
            //下级数据的金额单位
            String reportDataAmountUnit = reportData.getAmountUnit().getNumber();
            sumReportData.addPlanAmt(
                    rate.multiply(
                        AmountUtil.convert(
                            AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit),
                            reportData.getPlanAmt()
                        )
                    )
            );
            sumReportData.addLockAmt(
                    rate.multiply(
                            AmountUtil.convert(
                                    AmountUnitEnum.get(reportDataAmountUnit),
                                    AmountUnitEnum.get(sumReportAmountUnit),
                                    reportData.getLockAmt()
                            )
                    )
            );
            sumReportData.addActAmt(
                    rate.multiply(
                            AmountUtil.convert(
                                    AmountUnitEnum.get(reportDataAmountUnit),
                                    AmountUnitEnum.get(sumReportAmountUnit),
                                    reportData.getActAmt()
                            )
                    )
            );
            sumReportData.addReportPlanAmt(
                    rate.multiply(
                            AmountUtil.convert(
                                    AmountUnitEnum.get(reportDataAmountUnit),
                                    AmountUnitEnum.get(sumReportAmountUnit),
                                    reportData.getReportPlanAmt()
                            )
                    )
            );
            sumReportData.addOriginalPlanAmt(
                    rate.multiply(
                            AmountUtil.convert(
                                    AmountUnitEnum.get(reportDataAmountUnit),
                                    AmountUnitEnum.get(sumReportAmountUnit),
                                    reportData.getOriginalPlanAmt()
                            )
                    )
            );
            sumReportData.addPlanReferenceAmt(
                    rate.multiply(
                            AmountUtil.convert(
                                    AmountUnitEnum.get(reportDataAmountUnit),
                                    AmountUnitEnum.get(sumReportAmountUnit),
                                    reportData.getPlanReferenceAmt()
                            )
                    )
            );
            sourceIdList.add(reportData.getId());
        }
        //取第一条数据的期间
        sumReportData.setReportPeriodId(reportDataList.get(0).getReportPeriodId());
    }

    /**
     * 按指标汇总数据
     * @param sumReportData    汇总表数据
     * @param metricTypeList   汇总指标列表
     * @param amtWarp          金额包装
     * @return                 汇总函数
     */
    private Consumer<ReportData> getSumReportDataConsumer(ReportData sumReportData, List<TemplateMetricType> metricTypeList, Function<BigDecimal, BigDecimal> amtWarp){
        AmountUnit amountUnit = sumReportData.getAmountUnit();
        String sumReportAmountUnit = amountUnit.getNumber();
        return reportData -> {
            //下级数据的金额单位
            String reportDataAmountUnit = reportData.getAmountUnit().getNumber();
            List<Long> sourceIdList = sumReportData.getSourceIdList();
            // A source id is recorded once even when the same row is summed several times.
            if (!sourceIdList.contains(reportData.getId())){
                sourceIdList.add(reportData.getId());
            }
            //1. 按指标汇总
            for (TemplateMetricType metricType : metricTypeList) {
                // Only metric types in metricTypeList touch the summary row; any other type falls
                // to default. amtWarp runs before unit conversion, so for a cancel a source plan
                // of 200 adds -200 after conversion.
                switch (metricType) {
                    case PLANAMT:
                        // 处理计划金额
                        sumReportData.addPlanAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getOriginalPlanAmt())
                                )
                        );
                        break;
                    case ACTMAT:
                        // 处理实际金额
                        sumReportData.addActAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getActAmt())
                                )
                        );
                        break;
                    case LOCKAMT:
                        // 处理冻结金额
                        sumReportData.addLockAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getLockAmt())
                                )
                        );
                        break;
                    case REPORTPLANAMT:
                        // 处理上报计划金额
                        sumReportData.addReportPlanAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getOriginalPlanAmt())
                                )
                        );
                        break;
                    case ORIGINALPLANAMT:
                        // 处理原始计划金额
                        sumReportData.addOriginalPlanAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getOriginalPlanAmt())
                                )
                        );
                        break;
                    case PLANREFERENCEAMT:
                        // 处理计划参考金额
                        sumReportData.addPlanReferenceAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getPlanReferenceAmt())
                                )
                        );
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 重建汇总表数据的函数生成方法。
     * 根据给定的汇总表数据和指标类型列表，以及一个转换函数，
     * 生成一个可以将源报表数据的相应指标值转换并加到汇总表数据中的消费者函数。
     *
     * @param sumReportData 汇总表数据，包含将要累加的目标指标值。
     * @param metricTypeList 指标类型列表，定义了哪些指标将被处理和累加。
     * @param amtWarp 转换函数，用于对指标值进行预处理，例如取反。
     * @return 一个消费者函数，接受一个源报表数据对象，并将其指标值转换后加到汇总表数据中。
     */
    private Consumer<ReportData> rebuildSumReportDataConsumer(ReportData sumReportData, List<TemplateMetricType> metricTypeList, Function<BigDecimal, BigDecimal> amtWarp){
        AmountUnit amountUnit = sumReportData.getAmountUnit();
        String sumReportAmountUnit = amountUnit.getNumber();
        return reportData -> {
            //下级数据的金额单位
            String reportDataAmountUnit = reportData.getAmountUnit().getNumber();
            List<Long> sourceIdList = sumReportData.getSourceIdList();
            if (!sourceIdList.contains(reportData.getId())){
                sourceIdList.add(reportData.getId());
            }
            //1. 按指标汇总
            for (TemplateMetricType metricType : metricTypeList) {
                switch (metricType) {
                    case PLANAMT:
                        // 处理计划金额
                        sumReportData.addPlanAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getPlanAmt())
                                )
                        );
                        break;
                    case ACTMAT:
                        // 处理实际金额
                        sumReportData.addActAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getActAmt())
                                )
                        );
                        break;
                    case LOCKAMT:
                        // 处理冻结金额
                        sumReportData.addLockAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getLockAmt())
                                )
                        );
                        break;
                    case REPORTPLANAMT:
                        // 处理上报计划金额
                        sumReportData.addReportPlanAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getReportPlanAmt())
                                )
                        );
                        break;
                    case ORIGINALPLANAMT:
                        // 处理原始计划金额
                        sumReportData.addOriginalPlanAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getOriginalPlanAmt())
                                )
                        );
                        break;
                    case PLANREFERENCEAMT:
                        // 处理计划参考金额
                        sumReportData.addPlanReferenceAmt(
                                AmountUtil.convert(
                                        AmountUnitEnum.get(reportDataAmountUnit),
                                        AmountUnitEnum.get(sumReportAmountUnit),
                                        amtWarp.apply(reportData.getPlanReferenceAmt())
                                )
                        );
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Period, amount unit and template flags are read once, outside the lambda. Each generated row
     * then shares the first period of the report and the template's amount unit.
     */
    private Function<DimensionInfoBean, ReportData> getGenerateSumReportDataFunction(Report report){
        ReportTemplate template = report.getTemplate();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        Long periodMemId = report.getPeriodMemberList().get(0).getId();
        AmountUnit amountUnit = template.getAmountUnit();
        return dimensionInfoBean -> {
            ReportData reportData = new ReportData();
            reportData.setDimList(allTemplateDim);
            // The member list is taken from the caller's bean, which getSumReportDataFunction
            // passes uncopied. The currency changes happen only on its copy.
            reportData.setDimValList(dimensionInfoBean.getMemberIdList());

            reportData.setVersion(0);
            reportData.setReportPeriodId(periodMemId);
            reportData.setAmountUnit(amountUnit);
            reportData.setMainTable(template.isMainTable());
            // Five amounts start at zero so the add operations in sumReportData have a base.
            reportData.setPlanAmt(BigDecimal.ZERO);
            reportData.setLockAmt(BigDecimal.ZERO);
            reportData.setActAmt(BigDecimal.ZERO);
            reportData.setOriginalPlanAmt(BigDecimal.ZERO);
            reportData.setReportPlanAmt(BigDecimal.ZERO);
            reportData.setSourceIdList(new ArrayList<>(4));

            // Every generated row gets position 1,1 and a new global id. Rows are told apart by
            // their dimension values, not by position.
            reportData.setRow(1);
            reportData.setCol(1);
            reportData.setId(DB.genGlobalLongId());
            return reportData;
        };
    }

    /**
     * 获取维度成员范围。
     * <p>非期间维度直接使用模板的成员范围；期间维度按报表期间展开明细期间，并追加期初期间。</p>
     * @param templateDim 模板维度
     * @param report 包含上下文数据的报告对象，如期间成员列表
     * @return 成员ID列表
     */
    private List<Long> getMemberScope(TemplateDim templateDim, Report report) {
        // A copy of the scope is taken so that appending the reference period never changes the
        // template's own scope. A non-period dimension returns its template scope unchanged.
        List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());
        if (templateDim.getDimType() != DimensionType.PERIOD){
            return memberScope;
        }
        // The first period in the report's list counts as the current period. Only that one is
        // expanded into its child periods when it is the first matched period.
        PeriodMember currPeriodMember = report.getPeriodMemberList().get(0);
        //获取对应的期间成员
        List<PeriodMember> periodMemberList = report.getPeriodMemberList().stream().filter(p -> memberScope.contains(p.getId())).collect(Collectors.toList());

        // When no report period is in the scope, the template scope is returned as is, without the
        // reference period.
        if (EmptyUtil.isEmpty(periodMemberList)) {
            return memberScope;
        }
        PeriodMember firstPeriodMember = periodMemberList.get(0);
        //期初
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        // 0L marks a missing reference period. The consumer below appends only ids that
        // EmptyUtil.isNoEmpty accepts.
        Long referencePeriodId = Objects.isNull(referencePeriodMember) ? Long.valueOf(0L) : referencePeriodMember.getId();
        Consumer<List<Long>> referencePeriodConsumer = (scope) -> {
            if (EmptyUtil.isNoEmpty(referencePeriodId)) {
                scope.add(referencePeriodId);
            }
        };
        //即最细粒度的期间
        PeriodType detailPeriodType = report.getReportPeriodType().getDetailPeriodType();
        // A report period type with no detail type keeps the template scope and just adds the
        // reference period.
        if (Objects.isNull(detailPeriodType)) {
            referencePeriodConsumer.accept(memberScope);
            return memberScope;
        }
        // With a single matched period P that is the current period with children c1 and c2, the
        // result is [c1, c2, ref]. If P is not the current period, the result is [P, ref].
        if (periodMemberList.size() == 1) {
            List<Long> periodMemberIdList;
            if (firstPeriodMember.getId().equals(currPeriodMember.getId())) {
                //当前期间展开为所有下级期间
                periodMemberIdList = firstPeriodMember.getAllChildMember().stream()
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
            } else {
                //非当前期间只取自身
                periodMemberIdList = new ArrayList<>(Collections.singletonList(firstPeriodMember.getId()));
            }
            referencePeriodConsumer.accept(periodMemberIdList);
            return periodMemberIdList;
        }
        List<Long> rollMember = new ArrayList<>(4);
        List<PeriodMember> memberList = periodMemberList;

        // For rolling periods stored without detail, matched [P, R1, R2] with P current becomes
        // [children of P, R1, R2, ref]. If P is not current, the result is [P, R1, R2, ref].
        if (!report.isRollContainsDetail()) {
            //滚动期间不展开明细
            List<Long> memberIdList;
            if (firstPeriodMember.getId().equals(currPeriodMember.getId())) {
                //其余滚动期间保留自身
                rollMember = periodMemberList.subList(1, periodMemberList.size())
                        .stream().map(DimMember::getId).collect(Collectors.toList());
                //当前期间展开为所有下级期间
                memberIdList = firstPeriodMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList());
                memberIdList.addAll(rollMember);
            } else {
                //直接使用期间自身
                memberIdList = memberList.stream().map(DimMember::getId).collect(Collectors.toList());
            }
            referencePeriodConsumer.accept(memberIdList);
            return memberIdList;
        }
        // When rolling periods keep their detail, every matched period is expanded into its child
        // periods. For example, [P, R1] becomes [children of P, children of R1, ref].
        List<Long> memberIdList = memberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream)
                .map(DimMember::getId).collect(Collectors.toList());
        memberIdList.addAll(rollMember);
        referencePeriodConsumer.accept(memberIdList);
        return memberIdList;
    }

    /**
     * 构建汇总报告数据。
     * <p>该方法首先处理核定金额数据，然后处理内部抵消数据，
     * 每个处理过程中可能会更新汇总报告数据。</p>
     * @param sumPlanInfo 包含汇总计划信息的对象，用于构建核定数据和内部抵消数据。
     * @return 构建成功时返回空字符串，如果构建核定数据或内部抵消数据失败，则返回相应错误信息。
     */
    private String buildSumReportData(SumPlanInfo sumPlanInfo){
        // Nothing is applied when there are no relation rows. Approved amounts are applied before
        // inner-cancel offsets, so the offsets are subtracted from amounts the approved step may
        // already have reset.
        List<ReportData> relationDataList = sumPlanInfo.getRelationDataList();
        if (EmptyUtil.isEmpty(relationDataList)){
            return "";
        }
        //构建核定数据
        String message = buildApprovedAmountData(sumPlanInfo, relationDataList);
        if (EmptyUtil.isNotEmpty(message)) {
            return message;
        }
        //构建内部抵消数据
        return buildInnerCancelData(sumPlanInfo,relationDataList);
    }

    /**
     * 构建内部冲销数据，用于调整报表金额。
     * 该方法处理内部冲销记录，更新相应的报表数据金额，并返回处理结果消息。
     *
     * @param sumPlanInfo 包含计划汇总信息的对象，用于访问和更新报表数据。
     * @param relationDataList 关联的报表数据列表，用于查找和更新内部冲销金额。
     * @return 处理结果消息，如果更新成功则返回空字符串，如果出现异常则返回异常信息。
     */
    private String buildInnerCancelData(SumPlanInfo sumPlanInfo, List<ReportData> relationDataList) {
        // Relation rows are those whose ids appear in the cancel details. Rows derived through the
        // relation DAG are added to both the map and the list before the offsets are subtracted
        // from the summary rows.
        if (EmptyUtil.isEmpty(relationDataList)){
            return "";
        }
        //1. 处理内部抵消记录
        List<InnerCancelRecord> innerCancelRecordList = sumPlanInfo.getInnerCancelRecordList();
        if (EmptyUtil.isEmpty(innerCancelRecordList)) {
            return "";
        }
        InnerCancelRecord innerCancelRecord = innerCancelRecordList.get(0);
        logger.info("数据查看方式为查看抵消后数据，{},{}",innerCancelRecord.getSumPlanRecordId(),innerCancelRecordList.size());
        // Details for the same report data id are merged by addition. For example, two details of
        // 30 and 20 for row 7 give an offset of 50 for row 7.
        Map<Long, BigDecimal> innerCancelMap = innerCancelRecordList.stream().filter(item -> item.getCancelDetailList() != null)
                .map(InnerCancelRecord::getCancelDetailList).flatMap(Collection::stream).collect(Collectors.toMap(
                        InnerCancelDetail::getReportDataId,
                        InnerCancelDetail::getCancelAmt,
                        BigDecimal::add
                ));
        List<ReportData> innerCancelRDList = relationDataList.stream().filter(item -> innerCancelMap.containsKey(item.getId()))
                .collect(Collectors.toList());
        // This call adds derived row ids and their offsets into innerCancelMap and appends those
        // rows to innerCancelRDList. The function built below therefore also processes them.
        fillInnerCancelRelateReportData(sumPlanInfo, innerCancelMap, innerCancelRDList);
        //从汇总数据中扣减内部抵消金额
        BiConsumer<ReportData, BigDecimal> consumer = (reportData, amt) -> {
            reportData.setOriginalPlanAmt(reportData.getOriginalPlanAmt().subtract(amt));
            reportData.setReportPlanAmt(reportData.getReportPlanAmt().subtract(amt));
            reportData.setPlanAmt(reportData.getPlanAmt().subtract(amt));
        };
        Function<List<ReportData>, String> innerCancelFunction = getBuildInnerCancelAmtDataFunction(sumPlanInfo, innerCancelMap,consumer);
        return innerCancelFunction.apply(innerCancelRDList);
    }

    /**
     * 构建核定金额数据。
     * 此方法将核定金额信息整合到汇总表数据中。
     *
     * @param sumPlanInfo 包含计划汇总信息的对象，用于管理计划的相关信息。
     * @param relationDataList 关联的数据列表，用于构建核定金额数据。
     * @return 更新核定金额的结果信息。
     */
    private String buildApprovedAmountData(SumPlanInfo sumPlanInfo, List<ReportData> relationDataList) {
        // Without an approved record the summary rows keep their summed amounts. With one, the
        // approved, derived and fallback amounts of the source rows are built into approvedAmtMap
        // and then written into the summary rows by updateApproveAmt.
        ApprovedAmountRecord approvedAmountRecord = sumPlanInfo.getApprovedAmountRecord();
        if (Objects.isNull(approvedAmountRecord)) {
            return "";
        }
        logger.info("存在核定记录，{}", approvedAmountRecord.getSumPlanRecordId());
        //1. 处理核定
        //1.1 核定金额明细
        Map<Long, BigDecimal> approvedAmtMap = approvedAmountRecord.getAmountAmtInfoList().stream()
                .map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                //过滤待评估的数据
                .flatMap(Collection::stream)
                .filter(item -> !item.getEvalDetail())
                .collect(Collectors.toMap(
                        ApprovedAmountAmtDetailInfo::getReportDataId,
                        ApprovedAmountAmtDetailInfo::getApprovedAmt
                ));
        Report sumPlanReport = sumPlanInfo.getReport();
        //核定的汇总表数据
        Set<Long> sumReportDataIdSet = approvedAmountRecord.getAmountAmtInfoList().stream()
                .map(ApprovedAmountAmtInfo::getReportDataIdStr)
                .map(str -> str.split(","))
                .flatMap(Arrays::stream)
                .map(Long::valueOf)
                .collect(Collectors.toSet());
        List<ReportData> sumReportData = sumPlanReport.getReportDataList().stream()
                .filter(i -> sumReportDataIdSet.contains(i.getId()))
                .collect(Collectors.toList());
        FundPlanSystem system = sumPlanInfo.getSystem();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // relData starts with the approved summary rows. The loop below adds the rows of the same
        // combination at their report-level period.
        List<ReportData> relData = new ArrayList<>(sumReportData);
        // The tree is built only for the parent-period lookups in the loop and is released right
        // after it.
        DimensionIndexTree indexTree = sumPlanReport.rebuildTree(system);
        Map<Long, PeriodMember> periodMemberIdReportPeriodMap = ReportUtils.getPeriodMemberIdReportPeriodMap(sumPlanReport);
        for (ReportData reportData : sumReportData) {
            //过滤
            if (reportData.isAuxiliaryInfo()){
                continue;
            }
            // The map gives the report period that owns a row's period member. A row already at
            // that level, or whose period is unknown, adds nothing.
            Long periodMemberId = (Long) reportData.getDimValByDimType(DimensionType.PERIOD);
            PeriodMember periodMember = periodMemberIdReportPeriodMap.get(periodMemberId);
            if (Objects.isNull(periodMember)){
                continue;
            }
            Long parentPeriodId = periodMember.getId();
            if (Objects.equals(parentPeriodId, periodMemberId)){
                continue;
            }
            //寻找上级期间的数据
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
            // Swapping the period value for the report period finds the matching row at that
            // level. For example, a row at child period c1 owned by P pulls in the row with the
            // same other members at P.
            dimensionInfoBean.replaceValueIfContains(periodDim.getId(),parentPeriodId);
            TreeNode node = indexTree.find(dimensionInfoBean);
            if (node != null && !org.apache.commons.collections4.CollectionUtils.isEmpty(node.getDataList())){
                List<ReportData> rdList = node.getDataList().stream()
                        .map(ReportData.class::cast)
                        .collect(Collectors.toList());
                relData.addAll(rdList);
            }
        }
        sumPlanReport.clearIndexTree();
        // Collects the subordinate ids that fed any of these summary rows, so that those relation
        // rows can be given a value in the map.
        Set<Long> subMainReportDataIds = relData.stream()
                .map(ReportData::getSourceIdList)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        List<ReportData> subMainData = relationDataList.stream()
                .filter(i -> subMainReportDataIds.contains(i.getId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(subMainData)){
            // Each such source row maps to its own original plan amount. put replaces any value
            // already stored under the same id.
            subMainData.forEach(item -> approvedAmtMap.put(item.getId(),item.getOriginalPlanAmt()));
        }

        //找到含有核定数据的汇总数据中未核定的来源数据
        Set<Long> nonApprovedAmtLeafRDIdSet = sumPlanReport.getReportDataList().stream()
                .filter(item -> {
                    //不为空
                    if(CollectionUtils.isNotEmpty(item.getSourceIdList())){
                        //存在核定数据
                        return item.getSourceIdList().stream().anyMatch(approvedAmtMap::containsKey);
                    }
                    return false;
                })
                //不存在核定数据的来源数据
                .map(item -> item.getSourceIdList().stream()
                        .filter(sourceId -> !approvedAmtMap.containsKey(sourceId))
                        .collect(Collectors.toList())
                )
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        //可能需要处理的数据
        List<ReportData> approveAmtRDList = relationDataList.stream()
                .filter(item -> approvedAmtMap.containsKey(item.getId()) || nonApprovedAmtLeafRDIdSet.contains(item.getId()))
                .collect(Collectors.toList());
        //未核定的来源数据以原始计划金额作为核定金额
        approveAmtRDList.stream()
                .filter(item -> nonApprovedAmtLeafRDIdSet.contains(item.getId()))
                .forEach(item -> approvedAmtMap.put(item.getId(),item.getOriginalPlanAmt()));

        //计算关联数据
        fillRelateReportData(sumPlanInfo, approvedAmtMap, approveAmtRDList);
        //更新汇总表的核定金额
        return updateApproveAmt(sumPlanInfo, approvedAmtMap, approveAmtRDList);
    }

    /**
     * Each row is copied with its original plan amount set to the mapped amount, or zero if
     * missing. The copies are recomputed through the relation DAG with rolling data enabled.
     * Recomputed rows not yet in the map are added to both the map and approveAmtRDList with their
     * recomputed original plan amount.
     */
    private void fillRelateReportData(SumPlanInfo sumPlanInfo, Map<Long, BigDecimal> approvedAmtMap, List<ReportData> approveAmtRDList){
        List<ReportData> sourceReportDataList = new ArrayList<>(approveAmtRDList.size());
        //处理相关的数据
        for (ReportData approveAmtRD : approveAmtRDList) {
            ReportData reportData = new ReportData(approveAmtRD);
            // The copy gets the source's id explicitly, so that recomputed rows can be matched
            // back to map keys by id.
            reportData.setId(approveAmtRD.getId());
            reportData.setOriginalPlanAmt(approvedAmtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO));
            sourceReportDataList.add(reportData);
        }
        RelateReportDataManager mainTableReportRelateManager = new RelateReportDataManager();
        mainTableReportRelateManager.setCalculateRollData(true);
        ControlContext controlContext = new ControlContext();
        controlContext.addSystem(sumPlanInfo.getSystem());
        mainTableReportRelateManager.buildManager(sourceReportDataList,controlContext);
        List<ReportData> reportDataList = mainTableReportRelateManager.reCalculateRelateDataByDAG();
        //使用核定金额计算关联数据，补充到金额映射和数据列表
        for (ReportData reportData : reportDataList) {
            Long reportDataId = reportData.getId();
            // Rows already in the map keep their given amount. Only rows reached through the DAG
            // are added.
            if (approvedAmtMap.containsKey(reportDataId)) {
                continue;
            }
            approvedAmtMap.put(reportDataId, reportData.getOriginalPlanAmt());
            approveAmtRDList.add(reportData);
        }
    }

    /**
     * 填充内部抵消的关联报告数据。
     * <p>此方法通过内部抵消的金额与关联的报告数据进行计算，来更新报告数据。</p>
     *
     * @param sumPlanInfo 包含计划汇总信息的对象，用于构建报告数据管理器。
     * @param innerCancelMap 内部抵消金额的映射表，用于更新报告数据的偏移金额。
     * @param innerCancelRDList 内部抵消的关联报告数据列表。
     */
    private void fillInnerCancelRelateReportData(SumPlanInfo sumPlanInfo, Map<Long, BigDecimal> innerCancelMap, List<ReportData> innerCancelRDList){
        //1. 构建计算用的数据
        List<ReportData> sourceReportDataList = new ArrayList<>(innerCancelRDList.size());
        //处理相关的数据
        for (ReportData approveAmtRD : innerCancelRDList) {
            ReportData reportData = new ReportData(approveAmtRD);
            reportData.setId(approveAmtRD.getId());
            reportData.setOffsetAmt(innerCancelMap.getOrDefault(reportData.getId(), BigDecimal.ZERO));
            sourceReportDataList.add(reportData);
        }
        IRelateReportDataManager relateReportDataManager = RelateReportDataManagerFactory.getRelateReportDataManagerInstance(sourceReportDataList,sumPlanInfo.getSystem());
        //使用抵消金额计算关联数据，补充到金额映射和数据列表
        List<ReportData> reportDataList = relateReportDataManager.reCalculateRelateDataByDAG();
        for (ReportData reportData : reportDataList) {
            Long reportDataId = reportData.getId();
            // Rows with an explicit cancel amount keep it. Derived rows bring their recomputed
            // offset into the map and are appended to innerCancelRDList.
            if (innerCancelMap.containsKey(reportDataId)) {
                continue;
            }
            innerCancelMap.put(reportDataId, reportData.getOffsetAmt());
            innerCancelRDList.add(reportData);
        }
    }

    /**
     * 更新核定金额。
     * 此方法将核定金额按单位换算后累加到汇总表对应维度组合的数据中。
     *
     * @param sumPlanInfo              包含汇总计划信息的对象，用于获取计划报告及其相关信息。
     * @param amtMap                   包含需要更新的核定金额的映射。
     * @param reportDataList           需要更新的报告数据列表。
     * @return         更新结果的消息字符串，成功时为空字符串，错误时包含详细的错误信息。
     */
    private String updateApproveAmt(SumPlanInfo sumPlanInfo, Map<Long, BigDecimal> amtMap, List<ReportData> reportDataList) {
        // Summary rows are located through the shared query index after the organisation value is
        // swapped for the summary organisation. Each target row is zeroed on its first hit.
        // Approved amounts from main-table sources are then added in the template's amount unit.
        Report report = sumPlanInfo.getReport();
        ReportTemplate template = report.getTemplate();
        AmountUnitEnum targetAmountUnit = AmountUnit.convert(template.getAmountUnit());
        DimMember sumOrgMember = sumPlanInfo.getSumOrgMember();
        QueryIndexInfo<Long, ReportData> queryIndexInfo = sumPlanInfo.getQueryIndexInfo();
        Set<Long> reportDataIdSet = new HashSet<>(16);

        for (ReportData reportData : reportDataList) {
            // 创建汇总表的维度信息
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.replaceSumOrgFromDownDimensionInfo(
                    reportData, sumOrgMember.getId());
            // 查询汇总表中对应的数据
            List<ReportData> rdList = queryIndexInfo.findList(dimensionInfoBean);
            if (EmptyUtil.isEmpty(rdList)) {
                continue;
            }
            // 存在多个时，按维度组合精确过滤
            if (rdList.size() > 1) {
                // Several index hits are narrowed to exact matches of the full dimension
                // combination. If more than one row still matches, a message is returned, leaving
                // rows already handled in this loop updated.
                rdList = rdList.stream()
                        .filter(rd -> Objects.equals(dimensionInfoBean, DimensionInfoHelper.getDimensionInfoBean(rd)))
                        .collect(Collectors.toList());
                if (rdList.size() > 1) {
                    logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】,【{}】", dimensionInfoBean.getDimensionIdList(),dimensionInfoBean.getMemberIdList());
                    return ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据", "SumPlanService_0", "tmc-fpm-business");
                }
            }
            ReportData targetReportData = rdList.get(0);
            // 取核定金额
            BigDecimal amt = amtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO);
            AmountUnit target = reportData.getAmountUnit();
            AmountUnitEnum sourceAmountUnit = AmountUnit.convert(target);
            // 原始计划金额需要转换单位
            BigDecimal approveAmt = AmountCurrencyRateHelper.convertAmt(amt, sourceAmountUnit, targetAmountUnit);
            // 首次命中时清零
            if (reportDataIdSet.add(targetReportData.getId())) {
                targetReportData.setOriginalPlanAmt(BigDecimal.ZERO);
                targetReportData.setPlanAmt(BigDecimal.ZERO);
            }
            // 根据来源的属性，如果是主表
            if (reportData.isMainTable()) {
                targetReportData.setOriginalPlanAmt(targetReportData.getOriginalPlanAmt().add(approveAmt));
                targetReportData.setPlanAmt(targetReportData.getPlanAmt().add(approveAmt));
            }
        }
        return "";
    }

    /**
     * 构建内部抵消金额数据的函数生成方法。
     * <p>此方法返回的函数按维度组合定位汇总表中的数据，并用给定的处理逻辑应用内部抵消金额。</p>
     *
     * @param sumPlanInfo 包含计划汇总信息的对象，用于获取查询索引信息、报告数据查询映射等数据。
     * @param amtMap 一个映射，包含内部抵消的金额信息。
     * @param consumer 对汇总数据应用抵消金额的处理逻辑。
     * @return 返回一个函数，该函数接受报告数据列表作为参数，并返回汇总结果的错误信息（如果有）。
     */
    private Function<List<ReportData>, String> getBuildInnerCancelAmtDataFunction(SumPlanInfo sumPlanInfo, Map<Long, BigDecimal> amtMap,BiConsumer<ReportData, BigDecimal> consumer) {
        // The index, the organisation member and the dimension lists are resolved once. The
        // returned function then only does lookups and calls the consumer.
        QueryIndexInfo<Long, ReportData> queryIndexInfo = sumPlanInfo.getQueryIndexInfo();
        ReportDataIndexQueryMap<Long> indexQueryMap = queryIndexInfo.getIndexQueryMap();
        DimMember sumOrgMember = sumPlanInfo.getSumOrgMember();
        Map<Long, ReportData> dataMap = queryIndexInfo.getDataMap();

        // Lists the summary template's dimensions, leaving out detail dimensions and dimensions
        // without an id. It is used only to test whether a source row lacks a template dimension.
        List<Long> sumPlanTemplateDimList = sumPlanInfo.getReport().getTemplate().getAllTemplateDim().stream()
                .filter(Objects::nonNull)
                .filter(tpl -> Objects.nonNull(tpl.getDimensionId()) && tpl.getDimType() != DimensionType.DETAILDIM)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());

        // Collects every non-detail dimension used by any current summary row. Source rows are
        // trimmed to these dimensions before lookup.
        Set<Long> originSumReportAllDimIdSet = sumPlanInfo.getReport().getReportDataList().stream()
                .map(ReportData::getDimList)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(templateDim -> Objects.nonNull(templateDim.getDimensionId())&& templateDim.getDimType() != DimensionType.DETAILDIM)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        // The template must contain an organisation dimension. Otherwise get() throws
        // NoSuchElementException when the function is built.
        Long orgDimId = sumPlanInfo.getReport().getTemplate().getAllTemplateDim().stream()
                .filter(Objects::nonNull)
                .filter(templateDim -> templateDim.getDimType() == DimensionType.ORG)
                .map(TemplateDim::getDimensionId)
                .findAny()
                .get();
        return reportDataList -> {
            for (ReportData reportData : reportDataList) {
                // 创建汇总表的维度信息
                DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(
                        reportData, templateDim -> originSumReportAllDimIdSet.contains(templateDim.getDimensionId()));
                dimensionInfoBean.replaceValueIfContains(orgDimId, sumOrgMember.getId());
                // 查询汇总表中对应的数据
                List<Long> reportDataIdList = indexQueryMap.findList(dimensionInfoBean);
                if (EmptyUtil.isEmpty(reportDataIdList)) {
                    continue;
                }
                // 匹配到多条数据时，检查汇总模板中是否有当前数据缺失的维度
                if (reportDataIdList.size() > 1) {
                    Set<Long> currDataDimList = reportData.getDimList().stream()
                            .filter(Objects::nonNull)
                            .filter(tpl -> Objects.nonNull(tpl.getDimensionId())&& tpl.getDimType() != DimensionType.DETAILDIM)
                            .map(TemplateDim::getDimensionId)
                            .collect(Collectors.toSet());
                    Optional<Long> sumTplNonExistDimOpt = sumPlanTemplateDimList.stream()
                            .filter(dimId -> !currDataDimList.contains(dimId))
                            .findAny();
                    if (sumTplNonExistDimOpt.isPresent()) {
                        logger.info("汇总表中数据异常，内部抵消场景下同一维度组合下存在多个数据, 【{}】,【{}】，且报表数据【{}】的维度【{}】不在模板中",
                                dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList(), reportData.getId(), sumTplNonExistDimOpt.get());
                        return ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据", "SumPlanService_1", "tmc-fpm-business");
                    }
                }
                //取第一条匹配数据
                Long reportDataId = reportDataIdList.get(0);
                ReportData targetReportData = dataMap.get(reportDataId);
                // 取抵消金额
                BigDecimal amt = amtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO);
                consumer.accept(targetReportData, amt);
            }
            return "";
        };
    }

    /**
     * 根据汇总表头是否展示核定金额，过滤模板指标维度中的计划金额指标
     */
    private void updateMetricIfShowApprovedAmt(SumPlanInfo sumPlanInfo){
        // A null header or a null flag leaves the metric scope untouched.
        SumPlanHeader sumPlanHeader = sumPlanInfo.getSumPlanHeader();
        if (EmptyUtil.isEmpty(sumPlanHeader) || EmptyUtil.isEmpty(sumPlanHeader.isShowApprovedAmt())){
            return;
        }
        Report report = sumPlanInfo.getReport();
        ReportTemplate template = report.getTemplate();
        List<TemplateMetric> metrics = template.getMetrics();
        //模板中的计划金额指标
        Set<Long> planAmtMetricIdS = metrics.stream().map(TemplateMetric::getMetricMember)
                //过滤出计划金额
                .filter(Objects::nonNull)
                .filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.PLANAMT)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        //模板指标维度
        TemplateDim templateDim = template.getMetricTplDim();
        //过滤条件
        Predicate<Long> memberScopeFilter = id -> {
            // For example, with scope [m1 plan, m2 actual], true keeps [m2] and false keeps [m1].
            if (sumPlanHeader.isShowApprovedAmt()){
                return !planAmtMetricIdS.contains(id);
            }
            return planAmtMetricIdS.contains(id);
        };
        List<Long> memberScope = templateDim.getMemberScope();
        //过滤
        memberScope = memberScope.stream()
                .filter(memberScopeFilter)
                .collect(Collectors.toList());
        templateDim.setMemberScope(memberScope);
        //回填
        template.setMetricTplDim(templateDim);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> reportPlanList, SumPlanReport sumReport, FundPlanSystem system) {
        return sumOrCancelPlanReportUpper(reportPlanList, sumReport, SunReportSumStatus.SUM,system,null);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> reportPlanList, SumPlanReport sumReport, FundPlanSystem system, List<MetricMember> needSumMetricS) {
        return sumOrCancelPlanReportUpper(reportPlanList, sumReport, SunReportSumStatus.SUM,system,needSumMetricS);
    }

    /**
     * Cancellation goes through the same path as summing. The CANCEL status makes the summing step
     * negate each amount, and the skip predicate ignores reports that were never summed.
     */
    @Override
    public FpmOperateResult<SumPlanUpdateInfo> cancelSumPlanReportUpper(List<Report> reportPlanList, SumPlanReport sumReport, FundPlanSystem system) {
        return sumOrCancelPlanReportUpper(reportPlanList, sumReport, SunReportSumStatus.CANCEL,system,null);
    }

    /**
     * The check on reports and summary comes first. The metric list is then read for logging, so
     * it must not be null.
     */
    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sdkReportPlanReportUpperSum(List<Report> reportPlanList, SumPlanReport sumPlanReport,
        FundPlanSystem system, List<MetricMember> needSumMetrics) {
        if (CollectionUtils.isEmpty(reportPlanList) || Objects.isNull(sumPlanReport)) {
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，编制表数据或汇总表数据不能为空。", "SumPlanService_2", "tmc-fpm-business"));
        }
        logger.info("编报主体数据汇总，[{}]，[{}], [{}]，[{}]",
            reportPlanList.stream().map(Report::getId).collect(Collectors.toList()), sumPlanReport.getId(),SunReportSumStatus.SUM, needSumMetrics.stream().map(
                MetricMember::getTemplateMetricType).collect(Collectors.toList()));
        return sdkReportPlanReportUpperSum(reportPlanList, sumPlanReport, SunReportSumStatus.SUM,system,needSumMetrics);
    }

    /**
     * When no metrics are given, the summary template's metrics are used plus the first
     * plan-reference metric of the system's metric dimension. get() throws NoSuchElementException
     * if that dimension has none.
     */
    private FpmOperateResult<SumPlanUpdateInfo> sumOrCancelPlanReportUpper(List<Report> reportPlanList, SumPlanReport sumPlanReport, SunReportSumStatus sumStatus, FundPlanSystem system, List<MetricMember> needSumMetricS) {
        if (CollectionUtils.isEmpty(reportPlanList) || Objects.isNull(sumPlanReport)){
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，编制表数据或汇总表数据不能为空。", "SumPlanService_2", "tmc-fpm-business"));
        }
        if (EmptyUtil.isEmpty(needSumMetricS)){
            ReportTemplate template = sumPlanReport.getTemplate();
            needSumMetricS = template.getMetrics().stream().map(TemplateMetric::getMetricMember).collect(Collectors.toList());
            Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
            MetricMember planRefMetric = metricDim.getAllDimMemberList().stream()
                    .map(item -> (MetricMember)item)
                    .filter(item -> item.getTemplateMetricType() == TemplateMetricType.PLANREFERENCEAMT)
                    .findFirst().get();
            needSumMetricS.add(planRefMetric);
        }
        logger.info("编报主体数据汇总，{}，{},{}",reportPlanList.size(),sumPlanReport.getId(),sumStatus, null);
        // Summing and cancelling are allowed only while the summary is in the SAVE state. The
        // error names only the first plan report.
        if (sumPlanReport.getProcessStatus() != ReportProcessStatus.SAVE) {
            return FpmOperateResult.error(String.format(ResManager.loadKDString("操作失败，计划编制单据【%1$s】所关联的上级汇总单据【%2$s】为非暂存状态。", "SumPlanService_3", "tmc-fpm-business"),reportPlanList.get(0).getName(),sumPlanReport.getName()));
        }
        SumOrCancelPlanReportUpperParam upperParam = new SumOrCancelPlanReportUpperParam();
        upperParam.setReportPlanList(reportPlanList);
        upperParam.setSumPlanReport(sumPlanReport);
        upperParam.setSystem(system);
        upperParam.setSumStatus(sumStatus);
        upperParam.setNeedSumMetricS(needSumMetricS);
        return doSumOrCancelPlanReportUpper(upperParam);
    }

    /**
     * Applies changes made after audit. This is allowed only on an AUDIT-state summary, and the
     * error lists every plan report number.
     */
    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sumPlanReportChangeUpper(List<Report> reportPlanList, SumPlanReport sumPlanReport,
        FundPlanSystem fundPlanSystem) {
        if (CollectionUtils.isEmpty(reportPlanList) || Objects.isNull(sumPlanReport)) {
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，编制表数据或汇总表数据不能为空。", "SumPlanService_2", "tmc-fpm-business"));
        }
        if (sumPlanReport.getProcessStatus() != ReportProcessStatus.AUDIT) {
            return FpmOperateResult.error(
                String.format(ResManager.loadKDString("调整审核上汇失败，计划编制单据【%1$s】所关联的上级汇总单据【%2$s】为非审核状态。", "SumPlanService_10", "tmc-fpm-business"),
                    reportPlanList.stream().map(Report::getNumber).collect(Collectors.joining(",")), sumPlanReport.getNumber()));
        }
        logger.info("调整审核上汇，计划编制单据[{}]，上级汇总单据[{}]", reportPlanList.stream().map(Report::getId).map(String::valueOf).collect(Collectors.joining(",")),
            sumPlanReport.getId());
        return dealSumPlanReportChangeUpper(reportPlanList, sumPlanReport, fundPlanSystem);
    }

    /**
     * A missing metric list becomes every base metric of the system. Whether the skip checks are
     * bypassed depends on the business type the caller put on the parameter.
     */
    @Override
    public FpmOperateResult<SumPlanUpdateInfo> rebuildSumReportData(SumOrCancelPlanReportUpperParam upperParam) {
        if (CollectionUtils.isEmpty(upperParam.getReportPlanList()) || Objects.isNull(upperParam.getSumPlanReport())) {
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，编制表数据或汇总表数据不能为空。", "SumPlanService_2", "tmc-fpm-business"));
        }
        if (EmptyUtil.isEmpty(upperParam.getNeedSumMetricS())) {
            //需要汇总所有指标
            upperParam.setNeedSumMetricS(MetricValueUtils.listAllBaseMetricMember(upperParam.getSystem()));
        }
        return doSumOrCancelPlanReportUpper(upperParam);
    }

    /**
     * The trace span is closed by try-with-resources when the method returns or throws. The query
     * index is fetched once, and rows created for one plan report are added to it. A later report
     * with the same combination therefore updates that row instead of creating another.
     */
    private FpmOperateResult<SumPlanUpdateInfo> doSumOrCancelPlanReportUpper(SumOrCancelPlanReportUpperParam upperParam) {
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("sumOrSubDownReportDataToUpper")) {
            List<Report> reportPlanList = upperParam.getReportPlanList();
            SumPlanReport sumPlanReport = upperParam.getSumPlanReport();
            SunReportSumStatus sumStatus = upperParam.getSumStatus();
            FundPlanSystem system = upperParam.getSystem();
            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo(sumPlanReport);
            //1. 判断编制表是否需要跳过
            Predicate<Report> skip;
            // For the REBUILD_SUM_REPORT_DATA business type no plan report is skipped. All others
            // use needSkip against the existing sum records.
            if (Objects.equals(upperParam.getBusinessType(),"REBUILD_SUM_REPORT_DATA")){
                //根据数据去重新生成数据，要都汇总
                skip = report -> false;
            }else {
                //否则使用默认跳出逻辑
                skip = needSkip(sumPlanReport, sumStatus);
            }
            //2. 获取需要跳过的科目
            Function<Report, Set<Long>> skipSubjectMemIdSetFunction = getSkipSubjectMemIdSetFunction(reportPlanList);
            Consumer<Long> addOrUpdateReportSumRecordConsumer = addOrUpdateReportSumRecord(sumPlanUpdateInfo,sumStatus);
            //3. 获取上汇查询索引
            QueryIndexInfo<Object, ReportData> queryIndexInfo = sumPlanReport.getQueryIndexInfo(system);
            span.addTag("foreach sum Report");
            for (Report planReport : reportPlanList) {
                Long planReportId = planReport.getId();
                logger.info("计划编制子表数据汇总：reportId:{}", planReportId);
                ReportTemplate template = planReport.getTemplate();
                if (skip.test(planReport)){
                    continue;
                }
                span.addTag("foreach sum Report skipSubjectMemIdSet");
                Set<Long> skipSubjectMemIdSet = skipSubjectMemIdSetFunction.apply(planReport);
                span.addTag("foreach sum Report addOrUpdateReportSumRecordConsumer");
                // The sum record is added or updated before the empty-data check, so a report with
                // no data rows still gets its status recorded.
                addOrUpdateReportSumRecordConsumer.accept(planReportId);
                List<ReportData> reportDataList = planReport.getReportDataList();
                if (EmptyUtil.isEmpty(reportDataList)) {
                    continue;
                }
                span.addTag("foreach sum Report getReportDataFilter");
                Predicate<ReportData> filter = getReportDataFilter(skipSubjectMemIdSet,template);
                span.addTag("foreach sum Report getReportDataSumFunction");
                Consumer<ReportData> reportDataSumFunction = getReportDataSumFunction(sumPlanUpdateInfo, queryIndexInfo, upperParam);
                span.addTag("foreach sum Report ReportDataSum");
                reportDataList.stream().filter(filter).forEach(reportDataSumFunction);
            }
            return FpmOperateResult.success(sumPlanUpdateInfo);
        }
    }

    private Predicate<ReportData> getReportDataFilter(Set<Long> skipSubjectMemIdSet,ReportTemplate template) {
        List<Long> tplDimIdList = template.getAllTemplateDim().stream()
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());
        // Auxiliary rows, rows carrying a remark, and rows with fewer dimensions than the report's
        // template are never summed. For example, with a template of 5 dimensions, a row with 4 is
        // dropped.
        return reportData -> {
            if (reportData.isAuxiliaryInfo()){
                return false;
            }
            //只汇总无备注且维度齐全的数据
            if (!StringUtils.isEmpty(reportData.getRemark()) || reportData.getDimList().size() < tplDimIdList.size()) {
                return false;
            }
            Object currSubjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS);
            // The subject value is compared with the skip set. For main-table reports that set is
            // empty.
            return !skipSubjectMemIdSet.contains(currSubjectId);
        };
    }

    /**
     * Each source row is mapped to the summary combination and matched through the shared index.
     * It then either updates the single match or creates a new summary row. Its metric amounts are
     * added for SUM and negated for CANCEL.
     */
    private Consumer<ReportData> getReportDataSumFunction(SumPlanUpdateInfo sumPlanUpdateInfo, QueryIndexInfo<Object, ReportData> queryIndexInfo, SumOrCancelPlanReportUpperParam upperParam) {
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            return reportData -> {};
        }
        SunReportSumStatus sumStatus = upperParam.getSumStatus();
        List<MetricMember> needSumMetricS = upperParam.getNeedSumMetricS();
        OrgMember sumOrgMember = sumPlanReport.getCompanyMemberList().get(0);
        Long sumOrgMemberId = sumOrgMember.getId();
        ReportTemplate template = sumPlanReport.getTemplate();
        return reportData -> {
            //构建汇总关联的构建汇总表维度信息
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.replaceSumOrgFromDownDimensionInfo(reportData, sumOrgMemberId);
            List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);
            // 存在多个时，按维度组合精确过滤
            if (list.size() > 1) {
                list = list.stream()
                        .filter(rd -> Objects.equals(dimensionInfoBean, DimensionInfoHelper.getDimensionInfoBean(rd)))
                        .collect(Collectors.toList());
                if (list.size() > 1) {
                    logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】,【{}】,【{}】,【{}】",reportData.getId(),list,sumPlanReport.getName(),dimensionInfoBean.getDimensionIdList(),dimensionInfoBean.getMemberIdList());
                    throw new KDBizException(ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据", "SumPlanService_4", "tmc-fpm-business"));
                }
            }
            // Cancelling requires an existing summary row. Only summing may create one.
            if(EmptyUtil.isEmpty(list) && sumStatus == SunReportSumStatus.CANCEL){
                throw new KDBizException(String.format(ResManager.loadKDString("汇总表数据异常，主表中未找到相关维度数据，%1$s", "SumPlanService_5", "tmc-fpm-business"), sumPlanReport.getName()));
            }
            ReportData sumReportData;
            // 一般情况下都会进入该分支
            if (list.size() == 1) {
                sumReportData = list.get(0);
                sumPlanUpdateInfo.addUpdateReportData(sumReportData);
            }else {
                //兼容处理
                sumReportData = new ReportData(reportData);
                //修改维度的主表组织的维度
                List<TemplateDim> dimList = sumReportData.getDimList();
                TemplateDim templateDim = dimList.stream()
                        .filter(dim -> dim.getDimType() == DimensionType.ORG)
                        .findFirst()
                        .orElse(null);
                int index = dimList.indexOf(templateDim);
                if (index != -1) {
                    sumReportData.getDimValList().set(index, sumOrgMemberId);
                }
                sumReportData.setReportId(sumPlanUpdateInfo.getSumPlanReport().getId());
                sumReportData.setId(DB.genGlobalLongId());
                sumReportData.setRemark(null);
                sumReportData.setEffectFlag(false);
                sumReportData.setSystemId(reportData.getSystemId());
                sumReportData.setMainTable(template.isMainTable());
                sumReportData.setAmountUnit(template.getAmountUnit());

                sumReportData.setPlanAmt(BigDecimal.ZERO);
                sumReportData.setLockAmt(BigDecimal.ZERO);
                sumReportData.setActAmt(BigDecimal.ZERO);
                sumReportData.setReportPlanAmt(BigDecimal.ZERO);
                sumReportData.setOriginalPlanAmt(BigDecimal.ZERO);

                sumReportData.setSourceIdList(new ArrayList<>(8));

                // Registering the new row in the index lets later source rows with the same
                // combination find it instead of creating a duplicate.
                queryIndexInfo.updateIndex(
                        new WarpBean<>(
                                sumReportData.getId(),
                                dimensionInfoBean,
                                sumReportData
                        )
                );
                sumPlanUpdateInfo.addSaveReportData(sumReportData);
            }
            List<Long> sourceIdList = sumReportData.getSourceIdList();
            // The link from summary row to source row is recorded once. Summing the same source
            // again adds its amounts again but not a second link.
            if (!sourceIdList.contains(reportData.getId())){
                sourceIdList.add(reportData.getId());
                sumPlanUpdateInfo.addSaveSourceIdEntryData(new SourceIdEntryData(sumReportData.getReportId(),sumReportData.getId(),reportData.getId()));
            }
            List<TemplateMetricType> templateMetricTypes = needSumMetricS.stream()
                .map(MetricMember::getTemplateMetricType)
                .collect(Collectors.toList());
            Consumer<ReportData> sumReportDataConsumer;
            //重建汇总数据时按各指标自身的金额汇总
            if (Objects.equals(upperParam.getBusinessType(),"REBUILD_SUM_REPORT_DATA")){
                // Rebuild reads each metric's own source field. The normal path feeds plan and
                // report plan from the original plan amount.
                sumReportDataConsumer = rebuildSumReportDataConsumer(sumReportData,templateMetricTypes,amt -> sumStatus == SunReportSumStatus.SUM ? amt : amt.negate());
            }else {
                sumReportDataConsumer = getSumReportDataConsumer(sumReportData, templateMetricTypes,
                        amt -> sumStatus == SunReportSumStatus.SUM ? amt : amt.negate());
            }
            sumReportDataConsumer.accept(reportData);
        };
    }

    /**
     * Records are indexed by plan report id, and the first record wins on duplicates. An existing
     * record takes the new status and is queued for update. A missing one is created with SUM and
     * queued for save.
     */
    private Consumer<Long> addOrUpdateReportSumRecord(SumPlanUpdateInfo sumPlanUpdateInfo, SunReportSumStatus sumStatus) {
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            return reportId -> {};
        }
        List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanReport.getSunReportSumRecordList();
        Map<Long, SumPlanReport.SunReportSumRecord> reportSumRecordMap = sunReportSumRecordList.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(
                        SumPlanReport.SunReportSumRecord::getSunReportId,
                        Function.identity(),
                        (a, b) -> a
                ));
        return reportId -> {
            SumPlanReport.SunReportSumRecord sunReportSumRecord = reportSumRecordMap.get(reportId);
            if (Objects.nonNull(sunReportSumRecord)) {
                sunReportSumRecord.setSumStatus(sumStatus);
                sumPlanUpdateInfo.addUpdateReportSumRecord(sunReportSumRecord);
                return;
            }
            sunReportSumRecord = new SumPlanReport.SunReportSumRecord();
            sunReportSumRecord.setSunReportId(reportId);
            // Under needSkip a cancel never reaches this branch, because reports without a record
            // are skipped first.
            sunReportSumRecord.setSumStatus(SunReportSumStatus.SUM);
            sumPlanUpdateInfo.addSaveReportSumRecord(sunReportSumRecord);
        };
    }

    /**
     * Collects the subjects that main-table templates input other than by detail. Data in
     * non-main-table reports for those subjects is filtered out. Main-table reports skip no
     * subject.
     */
    private Function<Report, Set<Long>> getSkipSubjectMemIdSetFunction(List<Report> reportPlanList) {
        List<ReportTemplate> planReportTemplateList = reportPlanList.stream()
                .map(Report::getTemplate)
                .collect(Collectors.toList());
        Set<Long> mainReportNotDetailSubjects = planReportTemplateList.stream()
                .filter(ReportTemplate::isMainTable)
                .map(ReportTemplate::getAccountSettings)
                .flatMap(Collection::stream)
                .filter(item -> item.getInputType() != ReportInputType.DETAIL_INPUT)
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        return planReport -> {
            ReportTemplate template = planReport.getTemplate();
            if (template.isMainTable()){
                return Collections.emptySet();
            }
            return mainReportNotDetailSubjects;
        };
    }

    /**
     * 根据给定的汇总表和状态，构建一个判断是否需要跳过的谓词
     *
     * @param sumPlanRecord 汇总表，包含汇总记录的相关信息
     * @param sumStatus 汇总状态，用于判断是否需要继续处理该汇总计划
     * @return 返回一个谓词，用于判断是否需要跳过处理当前报告计划
     */
    private Predicate<Report> needSkip(SumPlanReport sumPlanRecord, SunReportSumStatus sumStatus) {
        // Duplicate records for one plan report keep the first one.
        List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanRecord.getSunReportSumRecordList();
        Map<Long, SumPlanReport.SunReportSumRecord> reportSumStatusMap = sunReportSumRecordList.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(SumPlanReport.SunReportSumRecord::getSunReportId, Function.identity()
                        ,(a,b)-> a
                ));
        // Detail templates are always skipped. Without a record, CANCEL skips and SUM proceeds.
        // With a record, the report is skipped when its stored status equals the requested one, so
        // summing twice or cancelling twice is a no-op.
        return planReport -> {
            ReportTemplate template = planReport.getTemplate();
            TemplateType templateType = template.getTemplateType();
            if (templateType == TemplateType.DETAIL) {
                logger.info("明细表不汇总");
                return true;
            }
            Long planReportId = planReport.getId();
            if (!reportSumStatusMap.containsKey(planReportId)){
                if (sumStatus == SunReportSumStatus.CANCEL){
                    logger.info("编制表未汇总过无需撤回");
                    return true;
                }
                logger.info("编制表:{}首次汇总到汇总表：{}",planReportId,sumPlanRecord.getNumber());
                return false;
            }
            SunReportSumStatus sunReportSumStatus = reportSumStatusMap.get(planReportId).getSumStatus();
            if (sunReportSumStatus == sumStatus){
                logger.info("汇总表已" + (sunReportSumStatus == SunReportSumStatus.SUM ? "汇总" : "撤回") + "过当前编制表，reportId：{}，sumReportId:{}",planReportId,sumPlanRecord.getId());
                //为同一汇总状态,需要跳出
                return true;
            }
            return false;
        };
    }

    /**
     * 生成给定列表中元素的笛卡尔积。
     *
     * @param dimScopeListS 包含多个列表的列表，每个列表的元素将参与笛卡尔积的生成。
     * @return 返回包含所有元素笛卡尔积的列表。
     */
    private List<List<Long>> descartes(List<List<Long>> dimScopeListS) {
        // An empty input, or any empty scope, gives an empty result. For example, [[1,2],[3]]
        // gives [[1,3],[2,3]]: each step extends every partial list with each member of the next
        // scope.
        List<List<Long>> resultList = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(dimScopeListS)) {
            return resultList;
        }
        // 初始化结果列表为第一个列表的元素
        for (List<Long> currDimScopeList : dimScopeListS) {
            if (currDimScopeList.isEmpty()) {
                return new ArrayList<>(16);
            }
            if (resultList.isEmpty()) {
                // The first scope seeds single-element lists. Later steps copy them into new
                // ArrayLists before appending.
                resultList = currDimScopeList.stream()
                        .map(item -> Collections.singletonList(item))
                        .collect(Collectors.toList());
                continue;
            }
            resultList = resultList.stream()
                    .map(item -> currDimScopeList.stream()
                            .map(item2 -> {
                                List<Long> item2List = new ArrayList<>(item);
                                item2List.add(item2);
                                return item2List;
                            })
                            .collect(Collectors.toList())
                    )
                    //二维列表展开为一维
                    .flatMap(o -> o.stream())
                    .collect(Collectors.toList());
        }
        return resultList;
    }

    /**
     * Only dirty rows of main-table reports are summed. Their summary rows are found through
     * stored source-id links rather than a dimension index, so the summary report's own index is
     * not consulted.
     */
    private  FpmOperateResult<SumPlanUpdateInfo> sdkReportPlanReportUpperSum(List<Report> reportPlanList, SumPlanReport sumPlanReport,
        SunReportSumStatus sumStatus, FundPlanSystem system, List<MetricMember> needSumMetricS) {
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("sumOrSubDownReportDataToUpper")) {
            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo(sumPlanReport);

            //1. 跳过非主表，只汇总有变化的数据
            Predicate<Report> skipPlanReportIfNonMainTable = report -> !report.getTemplate().isMainTable();
            // isDirty is tested for null first, so rows without a dirty flag are treated as clean.
            Predicate<ReportData> dirtyReportDataPredicate = reportData -> Objects.nonNull(reportData.isDirty()) && reportData.isDirty();

            List<Long> allSourceIds = reportPlanList.stream()
                .map(Report::getReportDataList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(dirtyReportDataPredicate)
                .map(ReportData::getId)
                .collect(Collectors.toList());

            Map<Long, List<ReportData>> sourceId2SumReportDataMap = getSourceId2ReportDataMap(sumPlanReport.getId(), allSourceIds);
            span.addTag("foreach sum Report");
            for (Report planReport : reportPlanList) {
                Long planReportId = planReport.getId();
                logger.info("计划编制子表数据汇总：reportId:{}", planReportId);
                if (skipPlanReportIfNonMainTable.test(planReport)){
                    continue;
                }
                List<ReportData> reportDataList = planReport.getReportDataList();
                if (EmptyUtil.isEmpty(reportDataList)) {
                    continue;
                }
                span.addTag("foreach sum Report ReportDataSum");
                reportDataList.stream().filter(dirtyReportDataPredicate).forEach(data -> dealReportDataSum(data, sumPlanUpdateInfo,needSumMetricS,
                    sourceId2SumReportDataMap));
            }
            return FpmOperateResult.success(sumPlanUpdateInfo);
        }
    }

    /**
     * More than one summary row linked to a source throws. One is updated, and none creates a new
     * row appended to the summary report's list. The difference is applied through
     * updateSDKReportDataDiffAmt, which needs reportData to be a BatchSaveSDKReportData, or the
     * cast throws ClassCastException.
     */
    private void dealReportDataSum(ReportData reportData, SumPlanUpdateInfo sumPlanUpdateInfo, List<MetricMember> needSumMetricS,
        Map<Long, List<ReportData>> sourceId2SumReportDataMap) {
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            return ;
        }
        OrgMember sumOrgMember = sumPlanReport.getCompanyMemberList().get(0);
        Long sumOrgMemberId = sumOrgMember.getId();
        ReportTemplate template = sumPlanReport.getTemplate();
        List<TemplateMetricType> templateMetricTypes = needSumMetricS.stream()
            .map(MetricMember::getTemplateMetricType)
            .collect(Collectors.toList());
        List<ReportData> sumReportDataList = sourceId2SumReportDataMap.getOrDefault(reportData.getId(),new LinkedList<>());
        if (sumReportDataList.size() > 1) {
            logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】",reportData.getId(),sumReportDataList.stream().map(ReportData::getId)
                .collect(Collectors.toList()));
            throw new KDBizException(ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据", "SumPlanService_4", "tmc-fpm-business"));
        }
        ReportData sumReportData;
        // 一般情况下都会进入该分支
        if (sumReportDataList.size() == 1) {
            sumReportData = sumReportDataList.get(0);
            sumPlanUpdateInfo.addUpdateReportData(sumReportData);
        }else {
            //兼容处理
            sumReportData = new ReportData(reportData);
            //修改维度的主表组织的维度
            List<TemplateDim> dimList = sumReportData.getDimList();
            TemplateDim templateDim = dimList.stream()
                .filter(dim -> dim.getDimType() == DimensionType.ORG)
                .findFirst()
                .orElse(null);
            int index = dimList.indexOf(templateDim);
            if (index != -1) {
                sumReportData.getDimValList().set(index, sumOrgMemberId);
            }
            sumReportData.setReportId(sumPlanUpdateInfo.getSumPlanReport().getId());
            sumReportData.setId(DB.genGlobalLongId());
            sumReportData.setRemark(null);
            sumReportData.setEffectFlag(false);
            sumReportData.setSystemId(reportData.getSystemId());
            sumReportData.setMainTable(template.isMainTable());
            sumReportData.setAmountUnit(template.getAmountUnit());

            sumReportData.setPlanAmt(BigDecimal.ZERO);
            sumReportData.setLockAmt(BigDecimal.ZERO);
            sumReportData.setActAmt(BigDecimal.ZERO);
            sumReportData.setReportPlanAmt(BigDecimal.ZERO);
            sumReportData.setOriginalPlanAmt(BigDecimal.ZERO);

            sumReportData.setSourceIdList(new ArrayList<>(8));
            // The new row is appended to the summary report's list but not to any index. Lookups
            // for later sources rely only on source links.
            sumPlanReport.getReportDataList().add(sumReportData);
            sumPlanUpdateInfo.addSaveReportData(sumReportData);
        }
        List<Long> sourceIdList = sumReportData.getSourceIdList();
        if (!sourceIdList.contains(reportData.getId())){
            sourceIdList.add(reportData.getId());
            sumPlanUpdateInfo.addSaveSourceIdEntryData(new SourceIdEntryData(sumReportData.getReportId(),sumReportData.getId(),reportData.getId()));
        }
        MetricValueUtils.updateSDKReportDataDiffAmt(templateMetricTypes,sumReportData, (BatchSaveSDKReportData)reportData);
    }

    /**
     * 获取源报告ID到报告数据的映射。
     * 该方法通过数据库批量查询的方式，分两步（先查报告数据ID， 再查询报告数据）获取出源报告ID与报告数据在内存中映射的关系
     * @param reportId 汇总表ID
     * @param sourceId 主表源数据ID列表
     * @return 源报告ID到报告数据列表的映射表。
     */
    private Map<Long, List<ReportData>> getSourceId2ReportDataMap(Long reportId,List<Long> sourceId) {
        // First fetches the summary row ids linked to each source id, then loads those rows in
        // batches of 1000 ids. For example, 2500 ids take three queries of 1000, 1000 and 500.
        IReportRepository iReportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        Map<Long, List<Long>> sourceId2ReportDataIdMap = iReportRepository.getSourceId2ReportDataIdMap(reportId,sourceId);
        List<Long> reportDataIds = sourceId2ReportDataIdMap.values().stream().flatMap(Collection::stream)
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportDataIds)) {
            return new HashMap<>(1);
        }
        IReportDataQueryService iReportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        //拆分一下批
        List<ReportData> allReportDataList = new LinkedList<>();
        List<List<Long>> splitList = ListUtils.splitList(reportDataIds, 1000L);
        for (List<Long> dataIds : splitList) {
            List<ReportData> queryReportDataList = iReportDataQueryService.queryReportData(t -> {
                t.setIdList(dataIds);
                t.setNeedDimIfValueIsNotEmpty(true);
            });
            allReportDataList.addAll(queryReportDataList);
        }
        // Rows returned twice keep the first copy, so each id maps to one object.
        Map<Long, ReportData> reportDataMap = allReportDataList.stream()
            .collect(Collectors.toMap(ReportData::getId, Function.identity(),(a1, a2) -> a1));
        // Every source id with links gets an entry, even if none of its rows could be loaded.
        // Sizing with load factor 1.0 avoids rehashing for that count of entries.
        Map<Long, List<ReportData>> sourceId2ReportDataMap = new HashMap<>(sourceId2ReportDataIdMap.size(),1.0f);
        for (Map.Entry<Long, List<Long>> entry : sourceId2ReportDataIdMap.entrySet()) {
            List<ReportData> reportDataList = sourceId2ReportDataMap.computeIfAbsent(entry.getKey(), val -> new LinkedList<>());
            entry.getValue().stream().map(reportDataMap::get).filter(Objects::nonNull).forEach(reportDataList::add);
        }
        return sourceId2ReportDataMap;
    }

    private FpmOperateResult<SumPlanUpdateInfo> dealSumPlanReportChangeUpper(List<Report> reportPlanList, SumPlanReport sumPlanReport,
        FundPlanSystem fundPlanSystem) {
        SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo(sumPlanReport);
        Predicate<Report> skipPlanReportIfNonMainTable = report -> !report.getTemplate().isMainTable();
        // Beyond the SDK path, auxiliary rows are also excluded here.
        Predicate<ReportData> dirtyReportDataPredicate = reportData -> !reportData.isAuxiliaryInfo() && Objects.nonNull(reportData.isDirty()) && reportData.isDirty();

        List<Long> allSourceIds = reportPlanList.stream()
            .map(Report::getReportDataList)
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .filter(dirtyReportDataPredicate)
            .map(ReportData::getId)
            .collect(Collectors.toList());

        Map<Long, List<ReportData>> sourceId2SumReportDataMap = getSourceId2ReportDataMap(sumPlanReport.getId(), allSourceIds);

        List<ReportData> sumReportDataList =
            sourceId2SumReportDataMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        // The index covers only the summary rows linked to changed sources. A source whose
        // dimensions changed can still find its row by the new combination.
        QueryIndexInfo<Object, ReportData> sumReportQueryIndexInfo =
            QueryIndexInfoMapGenerator.buildReportDataIndex(sumReportDataList, fundPlanSystem, rd -> !rd.isAuxiliaryInfo());
        for (Report planReport : reportPlanList) {
            Long planReportId = planReport.getId();
            logger.info("计划编制子表数据汇总：reportId:{}", planReportId);
            if (skipPlanReportIfNonMainTable.test(planReport)) {
                continue;
            }
            List<ReportData> reportDataList = planReport.getReportDataList();
            if (EmptyUtil.isEmpty(reportDataList)) {
                continue;
            }
            reportDataList.stream().filter(dirtyReportDataPredicate).forEach(data -> dealChangeReportDataSum(data,
                sumPlanUpdateInfo, sourceId2SumReportDataMap, sumReportQueryIndexInfo, planReport.getTemplate()));
        }
        return FpmOperateResult.success(sumPlanUpdateInfo);
    }

    /**
     * One linked summary row is updated directly. Without a link, an exact combination match is
     * reused and takes the source's dimensions. With neither, a new row is created. Only the plan
     * amount is then updated incrementally from the source.
     */
    private void dealChangeReportDataSum(ReportData reportData, SumPlanUpdateInfo sumPlanUpdateInfo,
        Map<Long, List<ReportData>> sourceId2SumReportDataMap, QueryIndexInfo<Object, ReportData> sumReportQueryIndexInfo,
        ReportTemplate reportTemplate) {
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            return;
        }
        OrgMember sumOrgMember = sumPlanReport.getCompanyMemberList().get(0);
        Long sumOrgMemberId = sumOrgMember.getId();
        ReportTemplate template = sumPlanReport.getTemplate();
        List<ReportData> sumReportDataList = sourceId2SumReportDataMap.getOrDefault(reportData.getId(), new LinkedList<>());
        //构建汇总关联的构建汇总表维度信息
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData, reportTemplate);
        // The organisation value is replaced using the summary organisation's own dimension id,
        // rather than by dimension type as in the other paths.
        DimensionInfoHelper.replaceDimValue(dimensionInfoBean, sumOrgMember.getDimensionId(), sumOrgMemberId);
        ReportData sumReportData;
        // 一般情况下都会进入该分支
        if (sumReportDataList.size() == 1) {
            sumReportData = sumReportDataList.get(0);
            sumPlanUpdateInfo.addUpdateReportData(sumReportData);
        } else {
            // 以dimensionInfoBean换旧组织
            // 如果有以前该维度组合后的汇总数据，则直接更新该汇总数据
            if ((sumReportDataList.size() > 1) || sumReportQueryIndexInfo.findList(dimensionInfoBean).size() > 1) {
                logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】", reportData.getId(),
                    sumReportDataList.stream().map(ReportData::getId).collect(Collectors.toList()));
                throw new KDBizException(ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据", "SumPlanService_4",
                    "tmc-fpm-business"));
            }
            if (sumReportQueryIndexInfo.findList(dimensionInfoBean).size() == 1) {
                sumReportData = sumReportQueryIndexInfo.findList(dimensionInfoBean).get(0);
                //维度组合更新
                sumReportData.setDimList(new ArrayList<>(reportData.getDimList()));
                sumReportData.setDimValList(new ArrayList<>(reportData.getDimValList()));
                // The reused row must contain an organisation dimension, or getAsInt throws
                // NoSuchElementException.
                int index =
                    IntStream.range(0, sumReportData.getDimList().size()).filter(i -> sumReportData.getDimList().get(i)
                        .getDimType() == DimensionType.ORG).findAny().getAsInt();
                if (index != -1) {
                    sumReportData.getDimValList().set(index, sumOrgMemberId);
                }
                sumPlanUpdateInfo.addUpdateReportData(sumReportData);
            } else {
                //兼容处理
                sumReportData = new ReportData(reportData);
                //修改维度的主表组织的维度
                List<TemplateDim> dimList = sumReportData.getDimList();
                TemplateDim templateDim =
                    dimList.stream().filter(dim -> dim.getDimType() == DimensionType.ORG).findFirst().orElse(null);
                int index = dimList.indexOf(templateDim);
                if (index != -1) {
                    sumReportData.getDimValList().set(index, sumOrgMemberId);
                }
                sumReportData.setReportId(sumPlanUpdateInfo.getSumPlanReport().getId());
                sumReportData.setId(DB.genGlobalLongId());
                sumReportData.setRemark(null);
                sumReportData.setEffectFlag(false);
                sumReportData.setSystemId(reportData.getSystemId());
                sumReportData.setMainTable(template.isMainTable());
                sumReportData.setAmountUnit(template.getAmountUnit());

                sumReportData.setPlanAmt(BigDecimal.ZERO);
                sumReportData.setLockAmt(BigDecimal.ZERO);
                sumReportData.setActAmt(BigDecimal.ZERO);
                sumReportData.setReportPlanAmt(BigDecimal.ZERO);
                sumReportData.setOriginalPlanAmt(BigDecimal.ZERO);

                sumReportData.setSourceIdList(new ArrayList<>(8));
                // The new row is added to the summary report's list but not to
                // sumReportQueryIndexInfo. A second changed source with the same combination would
                // therefore create another row.
                sumPlanReport.getReportDataList().add(sumReportData);
                sumPlanUpdateInfo.addSaveReportData(sumReportData);
            }

        }
        List<Long> sourceIdList = sumReportData.getSourceIdList();
        if (!sourceIdList.contains(reportData.getId())) {
            sourceIdList.add(reportData.getId());
            sumPlanUpdateInfo.addSaveSourceIdEntryData(new SourceIdEntryData(sumReportData.getReportId(), sumReportData
                .getId(), reportData.getId()));
        }

        // Only PLANAMT is updated, incrementally from the source row's change.
        MetricValueUtils.incrementalUpdateReportDataAmt(Collections.singletonList(TemplateMetricType.PLANAMT),
            sumReportData, reportData);
    }
}
