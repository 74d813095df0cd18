package kd.tmc.fpm.business.mvc.service.impl;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateReportPlanAmtParamDTO;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy.DimMemberMappingStrategy;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.property.ReportProp;
import org.apache.commons.lang3.tuple.Pair;

public class ReportBizService implements IReportBizService {
    private static Log logger = LogFactory.getLog(ReportBizService.class);

    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
    private IReportDataSaveService reportDataSaveService;
    private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private TaskHandleService taskHandleService ;

    /**
     * 将业务值转换为明细维度的值，计划金额维度不处理
     */
    private Pair<Boolean, Object> transferDetailDimVal4SmartGel(Dimension currDim, Object bizVal,
            Object counterpartyTypeVal, BaseDataByNameProvider baseDataByNameProvider) {
        MemberType memberType = currDim.getMemberType();
        // Plan amount dimensions are left to the caller; FALSE tells it no value was produced.
        if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
            return Pair.of(Boolean.FALSE, null);
        }
        Object finalBizVal = bizVal;
        if (memberType == MemberType.DATE) {
            finalBizVal = Objects.isNull(bizVal) ? null : DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
        } else if (memberType == MemberType.AMOUNT) {
            // A missing amount becomes zero rather than null; a non-numeric string makes the
            // BigDecimal constructor throw NumberFormatException.
            finalBizVal = bizVal != null ? new BigDecimal(bizVal.toString()) : BigDecimal.ZERO;
        } else if (memberType == MemberType.TEXT) {
            finalBizVal = bizVal != null ? bizVal.toString() : "";
        } else if (memberType == MemberType.BASE_DATA) {
            DetailDimType detailDimType = currDim.getDetailDimType();
            DynamicObject baseData;
            switch (detailDimType) {
                case BANK_CATE:
                case BANK_ACCOUNT:
                case BUSINESS_PARTNER:
                    baseData = baseDataByNameProvider.getBaseData(detailDimType.getExtVal().toString(), bizVal);
                    break;
                // The counterparty name is looked up in the base data type given by the
                // counterparty type value; with no type, no lookup is made and the id falls back
                // to 0.
                case COUNTERPARTY_NAME:
                    //对手方名称依赖对手方类型
                    baseData = Objects.isNull(counterpartyTypeVal) ? null
                            : baseDataByNameProvider.getBaseData(counterpartyTypeVal.toString(), bizVal);
                    break;
                default:
                    baseData = baseDataByNameProvider.getBaseData(currDim.getBaseDataType(), bizVal);
                    break;
            }
            // An unmatched base data value is stored as id 0 instead of null.
            finalBizVal = Objects.nonNull(baseData) ? baseData.getLong("id") : 0L;
        }
        return Pair.of(Boolean.TRUE, finalBizVal);
    }

    private MappingInfo matchingDimMemberMapping(MatchMapping matchMapping, BillBizInfo billBizInfo,
            Set<Long> tplMemberScope, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        DimMemberMappingStrategy iMappingStrategy = new DimMemberMappingStrategy(matchMapping, billBizInfo, true,
                tplMemberScope, dimMappingBaseDataProvider);
        iMappingStrategy.process();
        return iMappingStrategy.getResult();
    }

    /**
     * 币种维度时按汇率折算金额，缺少汇率时返回null并在汇率缓存中记录
     */
    private BigDecimal convertCurrencyAmtIfNeed(DimMember matchedDimMember, MappingInfo matchedMappingInfo,
            Map<Long, Dimension> dimList, Map<String, BigDecimal> exchangeRateMap, BigDecimal matchedPlanAmt,
            Report report) {
        // Converts only when the matched member belongs to a known currency dimension; every other
        // case returns the amount unchanged. Same currency needs no rate.
        if (matchedDimMember != null && matchedMappingInfo != null
                && dimList.containsKey(matchedDimMember.getDimensionId())
                && dimList.get(matchedDimMember.getDimensionId()).getDimType().isCurrencyDim()) {
            Long targetCurrencyId = matchedDimMember.getSourceId();
            Long sourceCurrencyId = matchedMappingInfo.getMainId();
            if (Objects.equals(sourceCurrencyId, targetCurrencyId)) {
                return matchedPlanAmt;
            }
            // Cache key is "source#target", e.g. 1#2 for converting currency 1 into 2;
            // buildNonExistRateErrorMsgIfNeed splits on the same separator.
            String rateKey = sourceCurrencyId + "#" + targetCurrencyId;
            BigDecimal rate;
            // A cached null means the rate was looked up and missing, so the lookup is not
            // repeated for every row and the pair is reported once.
            if (exchangeRateMap.containsKey(rateKey)) {
                rate = exchangeRateMap.get(rateKey);
                if (rate == null) {
                    return null;
                }
            } else {
                rate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceCurrencyId,
                        targetCurrencyId, report.getExchangeRateDate());
                if (rate == null) {
                    exchangeRateMap.put(rateKey, null);
                    return null;
                }
                exchangeRateMap.put(rateKey, rate);
            }
            // The amount is multiplied by the rate, e.g. 100 with a rate of 7.1 gives 710.0.
            matchedPlanAmt = matchedPlanAmt.multiply(rate);
            return matchedPlanAmt;
        }
        return matchedPlanAmt;
    }

    /**
     * Builds one message per currency pair whose cached rate is null, using the currency names
     * loaded from bd_currency.
     */
    private List<String> buildNonExistRateErrorMsgIfNeed(Map<String, BigDecimal> exchangeRateMap) {
        List<String> errorMsgList = new LinkedList<>();
        exchangeRateMap.forEach((rateKey, rate) -> {
            if (rate == null) {
                String[] currencyId = rateKey.split("#");
                DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(currencyId[0]),
                        "bd_currency", "name");
                DynamicObject targetCurrency = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(currencyId[1]),
                        "bd_currency", "name");
                errorMsgList.add(String.format(ResManager.loadKDString("%1$s和%2$s币种之间缺少转换汇率，请先进行维护。",
                        "ReportPoConverter_1", "tmc-fpm-business"), sourceCurrency.getString("name"),
                        targetCurrency.getString("name")));
            }
        });
        return errorMsgList;
    }

    private void afterSmartGelReportData(Report report, Set<ReportData> currBatchGelDataSet, FundPlanSystem system) {
        ReportTemplate template = report.getTemplate();
        // For fixed templates, manual-input subjects that received no data in this batch get their
        // reference amount reset to zero and are marked dirty so the reset is saved.
        if (template.getTemplateType() == TemplateType.FIXED) {
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<Long> inputMemIdList = accountSettings.stream()
                    .filter(item -> item.getInputType() == ReportInputType.MANUAL_INPUT)
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
            //本次未取到数的手工录入科目，参考金额清零
            report.getReportDataList().stream().forEach(item -> {
                Object subjectId = item.getDimValByDimType(DimensionType.SUBJECTS);
                if (!currBatchGelDataSet.contains(item) && inputMemIdList.contains(subjectId)) {
                    item.setPlanReferenceAmt(BigDecimal.ZERO);
                    item.setDirty(true);
                }
            });
        }
        // For detail templates, rows from earlier fetches are dropped, while rows with no source
        // ids (entered by hand) are kept, then rows are rebuilt.
        if (template.getTemplateType() == TemplateType.DETAIL) {
            //保留本次取数的数据和无来源的数据
            List<ReportData> finalList = report.getReportDataList().stream()
                    .filter(item -> currBatchGelDataSet.contains(item)
                            || CollectionUtils.isEmpty(item.getSourceIdList())).collect(Collectors.toList());
            report.setReportDataList(finalList);
            ReportHelper.resetDetailReportRow(report, system);
        }
    }

    private void asyncUpdateUnCompleteApprovedRecordIfNeed(Long sumOrgId, Long reportPeriodId,
            SumPlanReport sumPlanReport) {
        QFilter qFilter = new QFilter("reportorg", "=", sumOrgId).and("reportperiod", "=", reportPeriodId);
        List<Object> sumPlanRecordIds = QueryServiceHelper.queryPrimaryKeys("fpm_reportplansum", qFilter.toArray(),
                null, -1);
        // Nothing is queued when no summary record exists for the org and period, or when it has
        // no approved amount record. Only the first summary record found is used.
        if (EmptyUtil.isEmpty(sumPlanRecordIds)) {
            return;
        }
        Long sumPlanRecordId = (Long) sumPlanRecordIds.get(0);
        ApprovedAmountRecord approvedAmountRecord = sumPlanRepository.loadApprovedAmtBySumId(sumPlanRecordId);
        if (EmptyUtil.isEmpty(approvedAmountRecord)) {
            return;
        }
        Long taskId = DB.genGlobalLongId();
        logger.info("主表追加上汇汇总表[{}]-需要更新汇总记录[{}]-未完全核定的核定记录[{}]-异步更新任务ID[{}]",
                sumPlanReport.getId(), sumPlanRecordId, approvedAmountRecord.getId(), taskId);
        TaskRecord taskRecord = new TaskRecord();
        taskRecord.setId(taskId);
        taskRecord.setTaskType(TaskType.UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK.name());
        taskRecord.setStatus(TaskStatus.WAITING.name());
        // Tasks are grouped by fund plan system id so tasks of one system are handled in sequence.
        taskRecord.setGroupId(String.valueOf(sumPlanReport.getSystemId()));
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
        param.put("sumPlanRecordId", sumPlanRecordId);
        param.put("systemId", sumPlanReport.getSystemId());
        taskRecord.setTaskInfo(SerializationUtils.toJsonString(param));
        // The task is saved before the message is sent, so the consumer can find the record when
        // the message arrives.
        taskHandleService.saveTask(taskRecord);
        TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK,
                SerializationUtils.toJsonString(taskRecord));
    }

    @Override
    public FpmOperateResult<Void> recalculateReportPlanAmt(RecalculateReportPlanAmtParamDTO qParam) {
        //1.加载相应的报表
        QFilter[] filters = {new QFilter("id", "in", qParam.getReportIds())};
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report", String.join(",", ReportProp.loadRecalculateAmtProps()), filters);
        Map<Long, DynamicObject> reportDyMap = reportDyColl.stream().collect(Collectors.toMap(key -> key.getLong("id"), Function.identity(), (a, b) -> a));
        //包含所有的汇总组织
        Set<Long> reportOrgIdSet = Sets.newHashSetWithExpectedSize(16);
        //按汇总组织区分的明细的子报表
        Map<Long, List<Long>> detailSubReportMap = Maps.newHashMapWithExpectedSize(16);
        //按汇总组织区分的固定的子报表
        Map<Long, List<Long>> fixSubReportMap = Maps.newHashMapWithExpectedSize(16);
        //按汇总组织区分的主报表
        Map<Long, Long> mainReportMap = Maps.newHashMapWithExpectedSize(16);
        // Iterates the requested ids rather than the query result, which keeps request order and
        // skips ids with no matching fpm_report row. Duplicate rows per id were already collapsed
        // to the first one.
        qParam.getReportIds().stream().filter(reportDyMap::containsKey).forEach(reportId -> {
            DynamicObject reportDy = reportDyMap.get(reportId);
            Long reportOrgId = reportDy.getLong("reportorg.id");
            reportOrgIdSet.add(reportOrgId);
            // A report is either the main table or a sub report; a sub report whose template type
            // is neither DETAIL nor FIXED is ignored. If two main reports share an org, the later
            // one wins.
            boolean isMainTable = reportDy.getBoolean("templatebak.ismaintable");
            if (isMainTable) {
                mainReportMap.put(reportOrgId, reportId);
                return;
            }
            String templateType = reportDy.getString("templatebak.templatetype");
            if (TemplateType.DETAIL == TemplateType.getByNumber(templateType)) {
                List<Long> detailSubReportIds = detailSubReportMap.computeIfAbsent(reportOrgId, val -> new LinkedList<>());
                detailSubReportIds.add(reportId);
                return;
            }

            if (TemplateType.FIXED == TemplateType.getByNumber(templateType)) {
                List<Long> fixSubReportIds = fixSubReportMap.computeIfAbsent(reportOrgId, val -> new LinkedList<>());
                fixSubReportIds.add(reportId);
            }
        });
        //加载资金计划系统
        FundPlanSystem fundPlanSystem = dimRepo.loadSystem(qParam.getSystemId());
        // Sub reports are recalculated before the main report of the same org, because the main
        // recalculation needs the set of ids already rolled up.
        for (Long reportOrgId : reportOrgIdSet) {
            Report mainReport = null;
            Set<Long> successSubReportIdSet = Sets.newHashSetWithExpectedSize(4);
            if (mainReportMap.containsKey(reportOrgId)) {
                // With no main report in the request, sub reports are still recalculated and saved
                // but nothing is rolled up.
                mainReport = reportRepo.loadReportWithAllDimension(mainReportMap.get(reportOrgId));
            }
            if (detailSubReportMap.containsKey(reportOrgId)) {
                //明细表重算
                List<Long> detailSubReportIds = detailSubReportMap.get(reportOrgId);
                Set<Long> successDetailSubReportIdSet = recalculateDetailSubReportAmt(detailSubReportIds, fundPlanSystem, mainReport);
                successSubReportIdSet.addAll(successDetailSubReportIdSet);
            }
            if (fixSubReportMap.containsKey(reportOrgId)) {
                List<Long> fixSubReportIds = fixSubReportMap.get(reportOrgId);
                //固定表重算
                Set<Long> successFixSubReportIdSet = recalculateFixSubReportAmt(fixSubReportIds, fundPlanSystem, mainReport);
                successSubReportIdSet.addAll(successFixSubReportIdSet);
            }
            if (mainReport != null) {
                //主表
                recalculateMainReportAmt(mainReport, fundPlanSystem, successSubReportIdSet);
            }
        }
        return FpmOperateResult.success();
    }


    /**
     * 保存报表，不进行上卷汇总
     *
     * @param report 报表对象
     */
    private FpmOperateResult saveReportWithoutSumToParent(Report report, FundPlanSystem system) {
        //1 - 计算 2 - 同步明细子表， 3 - 保存
        logger.info(String.format("报表保存，%s", report.getId()));
        // The transaction opens before calculation so a failure in any step (calculate, rebuild,
        // amount check, save) rolls back everything written inside it; the error is returned
        // instead of rethrown, so callers must check isSuccess.
        try (TXHandle tx = TX.required()) {
            try {
                //0 - 计算
                reportService.calculateReport(report, system);
                //1 - 同步明细子表
                reportService.reBuildReportData(report, system, true);
                // Rows not yet flagged effective are switched on and marked dirty so the save
                // service writes them; rows already effective are left untouched.
                report.getReportDataList().stream().filter(rd -> !rd.isEffectFlag())
                        .forEach(rd -> {
                            rd.setEffectFlag(true);
                            rd.setDirty(Boolean.TRUE);
                        });
                //校验报表金额
                ReportHelper.checkReportDataAmt(report);
                //2-保存
                return reportDataSaveService.saveReportData(report);
            } catch (Exception e) {
                logger.error("报表[{}]保存异常, {}", report.getId(), e.getMessage(), e);
                // Marks the surrounding transaction for rollback only; the exception is swallowed
                // and turned into an error result, so the caller keeps going with the next report.
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }


    /**
     * 重算明细子报表
     *
     * @param detailSubReportIds 明细子报表ID
     */
    private Set<Long> recalculateDetailSubReportAmt(List<Long> detailSubReportIds, FundPlanSystem fundPlanSystem, Report mainReport) {
        //成功的报表ID
        Set<Long> successReportIdSet = new HashSet<>(detailSubReportIds);
        List<Report> detailSubReports = reportRepo.loadReport(successReportIdSet);
        for (Report detailReport : detailSubReports) {
            FpmOperateResult<Void> saveResult = saveReportWithoutSumToParent(detailReport, fundPlanSystem);
            // A failed save drops the report from the success set and skips the roll-up into the
            // main report, so recalculateMainReportAmt later re-sums it from what is stored.
            if (!saveResult.isSuccess()) {
                successReportIdSet.remove(detailReport.getId());
                continue;
            }
            if (mainReport != null) {
                //先清理原来的金额，再重算
                clearMainReportDetailInputSubjectAmt(mainReport, detailReport, fundPlanSystem);
                reportService.sumToParent(mainReport, detailReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
            }
        }
        return successReportIdSet;
    }


    /**
     * 重算固定的子报表
     *
     * @param fixSubReportIds 固定的子报表ID
     */
    private Set<Long> recalculateFixSubReportAmt(List<Long> fixSubReportIds, FundPlanSystem fundPlanSystem, Report mainReport) {
        //成功的固定报表ID
        Set<Long> successFixSubReportIdSet = new HashSet<>(fixSubReportIds);
        List<Report> fixSubReports = reportRepo.loadReport(successFixSubReportIdSet);
        for (Report fixReport : fixSubReports) {
            // Fixed sub reports get their empty rows generated before saving, so every cell of the
            // template exists even when no data was entered.
            reportService.genEmptyReportData(fixReport, fundPlanSystem, false);
            FpmOperateResult<Void> saveResult = saveReportWithoutSumToParent(fixReport, fundPlanSystem);
            if (!saveResult.isSuccess()) {
                successFixSubReportIdSet.remove(fixReport.getId());
                continue;
            }
            if (mainReport != null) {
                //先清理原来的金额，再重算
                clearMainReportDetailInputSubjectAmt(mainReport, fixReport, fundPlanSystem);
                reportService.sumToParent(mainReport, fixReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
            }
        }
        return successFixSubReportIdSet;
    }


    /**
     * 重算主表金额
     *
     * @param mainReport       主表
     * @param upperSumSubReportIdSet 已经上卷汇总的子报表ID
     */
    private void recalculateMainReportAmt(Report mainReport, FundPlanSystem fundPlanSystem, Set<Long> upperSumSubReportIdSet) {
        // Sub reports already rolled up during this run are excluded; the rest are summed from
        // their stored state so the main report covers all its sub reports exactly once.
        List<Long> allSubReportIds = reportRepo.querySubReportId(mainReport.getId());
        //移除已经上卷汇总的子报表
        Set<Long> noneUpperSumSubReportIdSet = allSubReportIds.stream().filter(reportId -> !upperSumSubReportIdSet.contains(reportId)).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(noneUpperSumSubReportIdSet)) {
            List<Report> subReports = reportRepo.loadReport(noneUpperSumSubReportIdSet);
            //需要上卷汇总
            for (Report subReport : subReports) {
                reportService.sumToParent(mainReport, subReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
            }
        }
        //补齐空数据后保存主表
        reportService.genEmptyReportData(mainReport, fundPlanSystem, false);
        saveReportWithoutSumToParent(mainReport, fundPlanSystem);
    }

    //清空主表中需由子表汇总的科目金额
    private void clearMainReportDetailInputSubjectAmt(Report mainReport, Report subReport, FundPlanSystem fundPlanSystem) {
        ReportTemplate parentTemplate = mainReport.getTemplate();
        ReportTemplate subTemplate = subReport.getTemplate();
        Set<Long> detailInputSubjectIdSet = TemplateInfoHelper.loadNeedSummaryToMainReportAllSubjectIds(parentTemplate, subTemplate);

        if (detailInputSubjectIdSet.isEmpty()) {
            return;
        }
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Auxiliary info rows are skipped; only rows whose subject must be summed up from sub
        // reports are cleared.
        mainReport.getReportDataList().stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .filter(rd -> {
                    Object subjectId = rd.getDimValByDimensionId(subjectDim.getId());
                    return detailInputSubjectIdSet.contains(subjectId);
                }).forEach(ReportData::clearAmt);
    }


}
