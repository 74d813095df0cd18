/*
 * Approves summarized fund-plan amounts: it loads approval records with the summary report data
 * behind them, finds the lower-level plan data that feed each summary cell, and writes approved
 * amounts back. Loading runs through load(EvalLoadParamDTO), which builds an
 * ApprovedAmountRecordMore from the fund plan system, the organization and currency scope in the
 * sum-plan configuration, and the summary rows merged per mapped currency.
 * loadWaitApprovedAmountAmtInfo queries report data whose dimension combination matches a summary
 * cell, expanded over sub-organizations and mapped currencies, and unfolds fixed child templates
 * into subject trees. save merges the incoming record into the stored one, converts amount units
 * and checks value ranges. In one new transaction, the nested ReportCalculate then pushes changed
 * detail amounts into report data, parent periods and main reports, and the record is persisted.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombinationCurrencyMap;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;
import kd.tmc.fpm.business.domain.model.sumplan.MainSubReport;
import kd.tmc.fpm.business.domain.model.sumplan.ReportKey;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.IEvaluateAmtBizService;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.LogFormatUtil;
import kd.tmc.fpm.business.utils.ReportUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * Its fields hold only collaborators and the logger, with no per-request state, so the nested
 * ReportCalculate can create its own instance to reach the private query helpers and repositories.
 */
public class EvaluateAmtBizServiceImpl implements IEvaluateAmtBizService {

    /**
     * Source of summary records, approval records and sum-plan configuration, and the target when
     * approval records are saved.
     */
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();

    /**
     * Every report-data lookup by id or by dimension values goes through this service, and its
     * results are turned into ReportData by ReportHelper.convert.
     */
    private IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    /**
     * Loads reports with the parts chosen through ReportNeedPropDTO; ReportCalculate also reaches
     * it through its own service instance to reload child reports and find parent reports.
     */
    private IReportRepository reportRepository = new ReportRepository();

    private ITemplateRepository templateRepository = new TemplateRepository();

    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Used only from ReportCalculate, to sum a child report's amounts up into its main report.
     */
    private IReportService reportService = new ReportService();

    /**
     * Obtained from the service factory when the object is created; it supplies the custom
     * dimension sequence map returned with the loaded record.
     */
    private ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);

    private static Log LOGGER = LogFactory.getLog(EvaluateAmtBizServiceImpl.class);

    @Override
    public ApprovedAmountRecord load(Long sumReportId, List<String> reportDataIdList, boolean needDetailEntry) {
        LOGGER.info("金额核定，只加载左侧分录：汇总额度信息，汇总记录id:{}, 汇总核定计划编制数据id:{}", sumReportId, reportDataIdList);
        // Each element may itself be a comma-separated id string, so all elements are split,
        // trimmed and parsed into one flat list; for example ["1, 2", "3"] becomes [1, 2, 3].
        // Empty elements are dropped, but a non-numeric token throws NumberFormatException.
        List<Long> collect = EmptyUtil.isEmpty(reportDataIdList) ? Collections.emptyList() :
                reportDataIdList.stream()
                        .filter(StringUtils::isNotEmpty)
                        .map(s -> s.split(","))
                        .flatMap(Arrays::stream)
                        .map(String::trim)
                        .map(Long::valueOf)
                        .collect(Collectors.toList());
        return sumPlanRepository.loadApprovedAmtBySumId(sumReportId,collect,false);
    }

    @Override
    public List<ApprovedAmountAmtDetailInfo> load(Long sumRecordId, Long approvalId, Boolean isDetail) {
        LOGGER.info("查询金额核定待核定记录信息，汇总记录id:{}, 左侧分录核定记录id:{}，是否明细核定:{}", sumRecordId, approvalId, isDetail);
        List<ApprovedAmountAmtDetailInfo> detailInfoList = sumPlanRepository.loadApprovedAmtBySumId(sumRecordId,
                approvalId, isDetail);
        // Detail entries whose plan report data no longer exists are removed from the returned
        // list in place, so callers see only rows they can still open.
        removeDeletedSumPlanDetailInfo(detailInfoList);
        return detailInfoList;
    }

    @Override
    public ApprovedAmountRecordMore load(EvalLoadParamDTO evalLoadParamDTO) {
        ApprovedAmountRecordMore approvedAmountRecordMore = new ApprovedAmountRecordMore();
        List<String> reportDataIdList = evalLoadParamDTO.getReportDataIdList();
        ApprovedAmountRecord approvedAmountRecord = load(evalLoadParamDTO.getSumRecordId(), reportDataIdList, false);
        // Null is returned only when the caller passed no ids and nothing has been approved yet;
        // with ids but no stored record, a fresh record is built below instead.
        if (CollectionUtils.isEmpty(reportDataIdList) && EmptyUtil.isEmpty(approvedAmountRecord)) {
            return null;
        }
        // The summary record supplies the header values for a new record and the status that
        // decides the enable flag.
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(evalLoadParamDTO.getSumRecordId());
        if (EmptyUtil.isEmpty(approvedAmountRecord)) {
            // A record that was never saved gets its header from the DTO (organization, system,
            // report type) and from the summary record (period, amount unit, exchange-rate date
            // and table), because the currency conversion in mergeReportData reads the unit and
            // rate settings from here.
            approvedAmountRecord = new ApprovedAmountRecord();
            approvedAmountRecord.setMember(evalLoadParamDTO.getSumOrgId());
            approvedAmountRecord.setSystemId(evalLoadParamDTO.getSystemId());
            approvedAmountRecord.setOrgReportType(evalLoadParamDTO.getReportTypeId());
            approvedAmountRecord.setOrgReportPeriod(sumPlanRecord.getReportPeriodId());
            approvedAmountRecord.setAmountUnit(sumPlanRecord.getAmountUnit());
            approvedAmountRecord.setExRateDate(sumPlanRecord.getRateDate());
            approvedAmountRecord.setExRateTable(sumPlanRecord.getExchangeRateTableId());
        }
        // The enable flag is true only for an ENABLE summary; downstream it chooses ENABLE or
        // REPORTING data and decides whether leaves under unreported audit nodes are hidden.
        approvedAmountRecordMore.setEnable(sumPlanRecord.getReportStatus() == ReportStatus.ENABLE);
        approvedAmountRecordMore.setRecord(approvedAmountRecord);
        // setRecord must come first because fillApprovedAmountRecordMore reads the record back
        // from the holder to find the system, organization and period.
        fillApprovedAmountRecordMore(approvedAmountRecordMore, evalLoadParamDTO);
        approvedAmountRecordMore.setCustomDimSeqMap(iCustomDimSeqService.loadCustomDimSeqMap(sumPlanRecord.getSystemId()));
        return approvedAmountRecordMore;
    }

    @Override
    public FpmOperateResult<Void> updateUnCompleteApprovedRecord(ApprovedAmountRecord approvedAmountRecord, SumPlanRecord sumPlanRecord, FundPlanSystem fundPlanSystem, List<Long> approvalIds) {
        // Only amount infos whose report data id is in approvalIds are touched; all other infos
        // keep their details and amounts.
        Set<Long> approvalIdSet = new HashSet<>(approvalIds);
        // The selected infos' details are flattened into a separate list so stale rows can be
        // found with one report-data query instead of one per info.
        List<ApprovedAmountAmtDetailInfo> approvalIdDetailInfoList = approvedAmountRecord.getAmountAmtInfoList().stream()
                .filter(item -> approvalIdSet.contains(item.getReportDataId()))
                .map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Detail entries whose report data was deleted are dropped from the flattened list only,
        // not from the infos themselves.
        removeDeletedSumPlanDetailInfo(approvalIdDetailInfoList);
        // The surviving detail ids are then used to prune each selected info's own list, which
        // carries the deletion back into the record that is saved below.
        Set<Long> existDetailInfoIdSet = approvalIdDetailInfoList.stream().map(ApprovedAmountAmtDetailInfo::getId).collect(Collectors.toSet());
        for (ApprovedAmountAmtInfo approvedAmountAmtInfo : approvedAmountRecord.getAmountAmtInfoList()) {
            if (approvalIdSet.contains(approvedAmountAmtInfo.getReportDataId())) {
                approvedAmountAmtInfo.getAmtDetailInfoList().removeIf(detailInfo -> !existDetailInfoIdSet.contains(detailInfo.getId()));
            }
        }

        Long systemId = sumPlanRecord.getSystemId();
        Long orgReportType = sumPlanRecord.getReportType();
        // The configuration for this system and report type is expected to exist; get(0) throws
        // when the repository returns none.
        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton(orgReportType), false).get(0);
        // For a summary that is not yet enabled, leaves under audit nodes that have not reported
        // are left out of this organization scope.
        List<Long> allSubReportOrgIds = loadAllSubOrgIds(sumPlanParamConfig, sumPlanRecord.getOrgId(), sumPlanRecord.getReportPeriodId(), sumPlanRecord.getReportStatus() == ReportStatus.ENABLE);
        Set<Long> allSubReportOrgIdSet = new HashSet<>(allSubReportOrgIds);

        // Maps each summary currency to the sub-organization currencies allowed to feed it, with
        // the summary currency already added to its own list.
        Map<Long, List<Long>> loadCurrencyMap = loadCurrencyMap(sumPlanParamConfig, sumPlanRecord.getOrgId());
        Dimension currencyDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        Map<Long, DimMember> currencyMemberMap = currencyDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        // Only the first summary report's rows are consulted; when two rows share an id, the first
        // one is kept.
        Map<Long, ReportData> sumReportDataMap = sumPlanRecord.getSumPlanReportList().get(0).getReportDataList().stream()
                .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));

        for (ApprovedAmountAmtInfo approvedAmountAmtInfo : approvedAmountRecord.getAmountAmtInfoList()) {
            if (!approvalIdSet.contains(approvedAmountAmtInfo.getReportDataId())) {
                continue;
            }
            ReportData sumReportData = sumReportDataMap.get(approvedAmountAmtInfo.getReportDataId());
            // The summary cell's currency is read through the currency dimension's id and picks
            // which currency list is used for this info.
            Long currencyId = (Long) sumReportData.getDimValByDimensionId(currencyDim.getId());
            // 币种映射中补充汇总币种自身
            List<Long> mapCurrencyIds = loadCurrencyMap.computeIfAbsent(currencyId, val -> new ArrayList<>(2));
            if (!mapCurrencyIds.contains(currencyId)) {
                mapCurrencyIds.add(currencyId);
            }
            WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO = WaitApprovedAmountAmtDTO.builder()
                    .sumRecordId(sumPlanRecord.getId())
                    .allSubOrgId(allSubReportOrgIdSet)
                    .reportDataIdStr(approvedAmountAmtInfo.getReportDataIdStr())
                    .currencyId(currencyId)
                    .currencyIds(loadCurrencyMap.get(currencyId))
                    .build();
            // Each wait entry is one direct lower-level plan row with its report, level, fill way
            // and evaluate amount.
            List<WaitApprovedAmountAmtInfoResultDTO> waitApprovedAmountAmtInfoResultDTOS = loadWaitApprovedAmountAmtInfo(waitApprovedAmountAmtDTO);
            // Report data ids that already have a detail approval under this info, used to avoid
            // creating a second detail for the same source row.
            Set<Long> approvedPlanReportDataIdSet = approvedAmountAmtInfo.getAmtDetailInfoList().stream()
                    .map(ApprovedAmountAmtDetailInfo::getReportDataId).collect(Collectors.toSet());
            // The info's approved amount is rebuilt from scratch as the sum of its level-1 wait
            // entries after conversion, replacing any earlier value.
            BigDecimal sumReportDataEvaluateAmt = BigDecimal.ZERO;
            List<ApprovedAmountAmtDetailInfo> addDetailInfoList = new LinkedList<>();
            for (WaitApprovedAmountAmtInfoResultDTO waitApprovedDTO : waitApprovedAmountAmtInfoResultDTOS) {
                ReportData reportData = waitApprovedDTO.getReportData();
                // Level-1 entries are the direct rows that make up the summary cell, so only they
                // are converted into the summary currency and unit and added to the total.
                if (waitApprovedDTO.getLevel() == 1) {
                    // 处理左侧汇总编制数据
                    BigDecimal realSourceAmt = getAddSumReportDataEvaluateAmt(reportData, sumReportData, currencyDim, currencyMemberMap, approvedAmountRecord.getExRateTable(), approvedAmountRecord.getExRateDate(), waitApprovedDTO.getEvaluateAmt());
                    sumReportDataEvaluateAmt = sumReportDataEvaluateAmt.add(realSourceAmt);
                }
                // 判断是否已经明细核定过，若未明细核定过则生成明细核定记录
                if (approvedPlanReportDataIdSet.contains(waitApprovedDTO.getReportData().getId())) {
                    continue;
                }
                ApprovedAmountAmtDetailInfo detailInfo = new ApprovedAmountAmtDetailInfo();
                // The fill user falls back to the current request user when the wait entry has
                // none.
                detailInfo.setFillUser(EmptyUtil.isEmpty(waitApprovedDTO.getFillUser()) ? Long.valueOf(RequestContext.get().getCurrUserId()) : waitApprovedDTO.getFillUser());
                // 核定额度为源明细编制数据的真实上报金额
                detailInfo.setApprovedAmt(waitApprovedDTO.getEvaluateAmt());
                detailInfo.setOriginalApprovedAmt(waitApprovedDTO.getReportData().getOriginalPlanAmt());
                detailInfo.setReportDataId(waitApprovedDTO.getReportData().getId());
                detailInfo.setPlanReportNumber(waitApprovedDTO.getReport().getNumber());
                detailInfo.setReportId(waitApprovedDTO.getReport().getId());
                detailInfo.setEvalDetail(false);
                addDetailInfoList.add(detailInfo);
            }
            approvedAmountAmtInfo.setApprovedAmt(sumReportDataEvaluateAmt);
            approvedAmountAmtInfo.getAmtDetailInfoList().addAll(addDetailInfoList);
        }
        // TX.required joins a transaction that is already running or starts one, so the save takes
        // part in the caller's transaction when there is one.
        try (TXHandle tx = TX.required()) {
            sumPlanRepository.saveApprovedAmountRecord(approvedAmountRecord);
        }
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult save(ApprovedAmountRecord approvedAmountRecord) {
        // The stored record for this summary may be null, which means this is the first approval
        // for it.
        ApprovedAmountRecord amountRecord = sumPlanRepository.loadApprovedAmtBySumId(approvedAmountRecord.getSumPlanRecordId());
        // The stored record is cleaned of details whose report data was deleted, and its totals
        // are recomputed, before the incoming data is merged into it.
        removeDeletedSumPlanApprovedRecord(amountRecord);
        // Incoming detail amounts arrive in the base unit ONE and are converted to each report's
        // own unit here, before the merge, so stored and incoming detail amounts share units.
        convertApprovalAmt(approvedAmountRecord);

        if (amountRecord == null) {
            SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(approvedAmountRecord.getSumPlanRecordId());
            // An empty member means the first save came from the detail table, so the header
            // values are copied from the summary record.
            if (EmptyUtil.isEmpty(approvedAmountRecord.getMember())) {
                LOGGER.info("首次核定，从明细表保存，从汇总记录单获取单头信息,汇总记录id：{}", approvedAmountRecord.getSumPlanRecordId());
                approvedAmountRecord.setNumber(sumPlanRecord.getNumber());
                approvedAmountRecord.setSystemId(sumPlanRecord.getSystemId());
                approvedAmountRecord.setSummaryt(sumPlanRecord.getSumPlanSumType());
                approvedAmountRecord.setMember(sumPlanRecord.getOrgId());
                approvedAmountRecord.setOrgReportType(sumPlanRecord.getReportPeriodTypeId());
                approvedAmountRecord.setOrgReportPeriod(sumPlanRecord.getReportPeriodId());
                approvedAmountRecord.setExRateTable(sumPlanRecord.getExchangeRateTableId());
                approvedAmountRecord.setExRateDate(sumPlanRecord.getRateDate());
                approvedAmountRecord.setNumber(sumPlanRecord.getNumber());
            }
            // On first approval the incoming record itself becomes the record that is checked and
            // saved.
            amountRecord = approvedAmountRecord;
            // Summary-level amounts are converted from the unit the record was sent in to the
            // summary record's unit.
            transferApprovedAmtUnitBeforeSave(approvedAmountRecord, sumPlanRecord.getAmountUnit());
        } else {
            transferApprovedAmtUnitBeforeSave(approvedAmountRecord, amountRecord.getAmountUnit());
            List<ApprovedAmountAmtInfo> amountAmtInfoList = approvedAmountRecord.getAmountAmtInfoList();
            // The incoming infos are merged into the stored record, which then becomes the object
            // that is saved.
            updateSameAndAddDiff(amountRecord.getAmountAmtInfoList(), amountAmtInfoList);
        }
        // Range checking happens before any write, so an out-of-range summary amount returns an
        // error with nothing changed.
        FpmOperateResult checkAmtRoundResult = checkApprovedRecordAmtRoundBeforeSave(amountRecord);
        if (!checkAmtRoundResult.isSuccess()) {
            return checkAmtRoundResult;
        }
        // requiresNew opens a transaction of its own; any exception inside, including the one
        // built from the save messages, marks a rollback, is logged and comes back as an error
        // result rather than being rethrown, so the report data updates and the record save
        // succeed or fail together.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Report data is updated before the record is saved; ReportCalculate works from
                // the dataBaseApproveAmt values that the merge stored, to find how far each amount
                // moved.
                updateUnderlyingReportDataNew(amountRecord);
                FpmOperateResult saveResult = sumPlanRepository.saveApprovedAmountRecord(amountRecord);
                if (!saveResult.isSuccess()) {
                    List<String> errorMsgList = saveResult.getMessageList();
                    throw new KDBizException(errorMsgList.stream().collect(Collectors.joining(",")));
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error(e.getMessage(), e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success();
    }

    @Override
    public List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO) {
        String reportDataIdStr = waitApprovedAmountAmtDTO.getReportDataIdStr();
        // The id string is split on commas without trimming, so it must hold bare numeric ids such
        // as "11,12".
        List<Long> sumReportDataIdList = Arrays.stream(reportDataIdStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
        // 汇总的编制数据信息（多个组织币种的原编制数据）
        List<ReportData> sumReportDataList = getReportDataQueryResults(sumReportDataIdList);
        // All summary ids are expected to belong to one report; its template defines the
        // dimensions used for matching, and get(0) requires that at least one id still resolves.
        Report sumReport = getReport(sumReportDataList.get(0).getReportId(), rp -> rp.setNeedTemplate(true));
        ReportTemplate sumReportTemplate = sumReport.getTemplate();
        Set<Long> sumOrgIds = waitApprovedAmountAmtDTO.getAllSubOrgId();
        List<Long> currencyIds = waitApprovedAmountAmtDTO.getCurrencyIds();
        // Direct lower-level plan rows for the summary cell; see getDirectReportData for how the
        // query differs between enabled and reporting summaries.
        List<ReportData> directReportData = getDirectReportData(sumReportDataList, sumReportTemplate, waitApprovedAmountAmtDTO);
        Set<Long> reportIds = directReportData.stream().map(ReportData::getReportId).collect(Collectors.toSet());
        List<Report> reports = getReport(reportIds, rp -> rp.setNeedTemplate(true));
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        List<WaitApprovedAmountAmtInfoResultDTO> list = new ArrayList<>(directReportData.size());
        // Auxiliary rows are dropped, and main-table rows (score 1) are sorted before sub-table
        // rows (score 10); the sort on an ordered stream is stable, and this order lets uniqueSet
        // hold every main-table key before any sub-table row is checked against it.
        List<ReportData> soredReportDataList = directReportData.stream().filter(rd -> !rd.isAuxiliaryInfo()).sorted(Comparator.comparing(this::getScore)).collect(Collectors.toList());
        // Main-table rows whose subject has no account setting in their own template are removed
        // from the list here.
        removeMainReportChildReportDataIfNeed(reportMap, soredReportDataList);
        // 所有子表的模板id，用于查询需要进行明细核定的编制数据信息
        List<Long> childTemplateIds = new ArrayList<>(4);
        Set<String> uniqueSet = new HashSet<>(soredReportDataList.size());
        // The summary rows' combinations over the summary template's dimensions are rewritten with
        // every sub-organization and mapped currency to give the allowed set.
        Set<EvalDimensionCombination> evalDimensionCombinationSet = EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(sumReportDataList, sumReportTemplate);
        Set<EvalDimensionCombination> dimensionCombinations = updateSubOrgAndCurrency(evalDimensionCombinationSet, sumOrgIds, currencyIds);
        boolean enable = waitApprovedAmountAmtDTO.isEnable();
        Map<String, List<ReportData>> uniqueSubReportDataMap = new HashMap<>(16);
        Map<String, ReportTemplate> mainTemplateMap = new HashMap<>(16);
        LOGGER.info("开始筛选汇总额度信息：{} 的下级待核定的编制数据", reportDataIdStr);
        for (ReportData rd : soredReportDataList) {
            WaitApprovedAmountAmtInfoResultDTO resultDTO = new WaitApprovedAmountAmtInfoResultDTO();
            Report report = reportMap.get(rd.getReportId());
            resultDTO.setReport(report);
            resultDTO.setReportData(rd);
            resultDTO.setLevel(1);
            resultDTO.setParentSubjectId(0L);
            // 汇总模板维度下的维度组合
            EvalDimensionCombination combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd, sumReportTemplate);
            // For a summary that is not enabled, rows outside the allowed set are skipped; enabled
            // summaries are already limited by the id list used in the query.
            if (!enable && !dimensionCombinations.contains(combination)) {
                continue;
            }
            ReportTemplate template = report.getTemplate();
            // 跳过明细模板
            if (template.getTemplateType() == TemplateType.DETAIL) {
                continue;
            }
            Object subjectId = rd.getDimValByDimType(DimensionType.SUBJECTS, null);
            String orgSubjectKey = rd.getDimValByDimType(DimensionType.ORG, null).toString() + "_" + subjectId;

            // The matching key uses only subject, period and currency, so a main-table row and a
            // sub-table row with the same subject, period and currency collide even when their
            // organizations differ.
            combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd, t -> t.getDimType() == DimensionType.SUBJECTS || t.getDimType() == DimensionType.PERIOD || t.getDimType() == DimensionType.CURRENCY);
            // 区分主表和子表唯一值,模板编制可能会出现部分主表不进行填报,并且存在部分编制数据存在主表的编制数据
            String key = combination.getUniqueKey();
            // Main-table rows register their key; a sub-table row that meets a registered key is
            // held back in uniqueSubReportDataMap for dealMainMapMoreChild instead of becoming an
            // entry.
            if (rd.isMainTable()) {
                uniqueSet.add(key);
                mainTemplateMap.putIfAbsent(orgSubjectKey, report.getTemplate());
            } else {
                if (uniqueSet.contains(key)) {
                    LOGGER.info("当前编制数据:{}，在主表中存在编报主体:{},科目:{},币种：{}一样的数据，忽略子表数据", rd.getId());
                    List<ReportData> subReportDataList = uniqueSubReportDataMap.computeIfAbsent(key, k -> new ArrayList<>(4));
                    subReportDataList.add(rd);
                    continue;
                }
            }
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            // 找到分录
            Optional<TemplateAccountSetting> first = accountSettings.stream()
                    .filter(as -> Objects.equals(subjectId, as.getAccountMemId()))
                    .findFirst();
            if (!first.isPresent()) {
                LOGGER.warn("科目id：{}，不在主表模板：{}，配置的科目属性配置中", subjectId, template.getNumber());
                continue;
            }
            // 匹配上录入方式
            TemplateAccountSetting templateAccountSetting = first.get();

            ReportInputType inputType = templateAccountSetting.getInputType();
            resultDTO.setFillWay(inputType == null ? "" : inputType.getNumber());
            // For a main template the child template comes from the subject's setting; for a sub
            // template the row's own template id is used, so fixed sub-table rows are looked up in
            // their own template.
            Long childTemplateId = templateAccountSetting.getChildTemplateId();
            if (!template.isMainTable()) {
                childTemplateId = template.getId();
            }
            resultDTO.setChildTemplateId(childTemplateId);
            // Child template ids are gathered with possible repeats; an empty list means no entry
            // needs expanding.
            if (EmptyUtil.isNoEmpty(childTemplateId)) {
                childTemplateIds.add(childTemplateId);
            }
            // The evaluate amount is the row's original plan amount, still in the row's own
            // currency and unit.
            resultDTO.setEvaluateAmt(rd.getOriginalPlanAmt());
            list.add(resultDTO);
        }
        // With no child templates there is nothing to expand, so the direct entries are returned
        // as they are.
        if (EmptyUtil.isEmpty(childTemplateIds)) {
            LOGGER.info("所有待核定记录中不包含明细填报，直接返回");
            return list;
        }
        // 处理主表下级存在明细编制数据的情况
        list = dealMainMapMoreChild(list, sumReportTemplate, uniqueSubReportDataMap);
        // For an enabled summary, every known report data id becomes the id filter for the child
        // query; without it getAllChildReportData returns nothing for enabled summaries.
        if (enable) {
            waitApprovedAmountAmtDTO.setAllChildReportDataIds(new HashSet<>(waitApprovedAmountAmtDTO.getAllReportDataIds()));
        }
        // 处理固定子表中的数据
        dealFixedDetailSubjectChildren(list, childTemplateIds, reportMap, waitApprovedAmountAmtDTO);
        return list;
    }

    /**
     * Removes main-table rows whose subject has no account setting in their report's template;
     * sub-table rows always stay, and every row's report must be in reportMap.
     */
    private void removeMainReportChildReportDataIfNeed(Map<Long, Report> reportMap, List<ReportData> soredReportDataList) {

        Iterator<ReportData> iterator = soredReportDataList.iterator();
        while (iterator.hasNext()) {
            ReportData next = iterator.next();
            if (!next.isMainTable()) {
                continue;
            }
            Long subjectId = (Long) next.getDimValByDimType(DimensionType.SUBJECTS);
            Report report = reportMap.get(next.getReportId());
            List<TemplateAccountSetting> accountSettings = report.getTemplate().getAccountSettings();
            Optional<TemplateAccountSetting> first = accountSettings.stream()
                    .filter(as -> Objects.equals(subjectId, as.getAccountMemId()))
                    .findFirst();
            if (first.isPresent()) {
                continue;
            }
            iterator.remove();
        }
    }

    @Override
    public List<ApprovedAmountAmtDetailInfo> queryDirectionDownLevel(Long sumRecordId, List<Long> downReportDataIdList) {
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(sumRecordId);
        Long systemId = sumPlanRecord.getSystemId();
        Long sumOrgId = sumPlanRecord.getOrgId();
        Long reportType = sumPlanRecord.getReportPeriodTypeId();
        // The configuration entry of the summary organization must exist; findFirst().get() throws
        // NoSuchElementException when it does not.
        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton(reportType), false).get(0);
        SumPlanParamConfigInfo configInfo = sumPlanParamConfig.getConfigInfoList().stream().filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId())).findFirst().get();
        List<Long> subSumOrgIdList = new ArrayList<>(4);
        // Collects the nearest audit nodes below the summary organization, descending through
        // non-audit nodes and stopping at each audit node; for children A(non-audit)→[B(audit)],
        // D(audit) the result is [B, D].
        getDirectorDownLevelSumOrg(configInfo.getChildren(), subSumOrgIdList);
        if (EmptyUtil.isEmpty(subSumOrgIdList)) {
            return Collections.emptyList();
        }
        // Summary records of those organizations for the same period, whose detail approvals are
        // then read for the requested plan ids.
        List<SumPlanRecord> sumPlanRecords = sumPlanRepository.loadSumPlanRecord(subSumOrgIdList, sumPlanRecord.getReportPeriodId());
        List<Long> sumPlanRecordIdList = sumPlanRecords.stream().map(SumPlanRecord::getId).collect(Collectors.toList());
        List<ApprovedAmountAmtDetailInfo> downDetailInfoList = sumPlanRepository.loadDownOrgApprovedAmt(sumPlanRecordIdList, downReportDataIdList);
        LOGGER.info("开始查询直接下级核定记录，下级汇总编制记录ids：{}，末级计划编制数据ids:{}", subSumOrgIdList, downReportDataIdList);
        if (EmptyUtil.isEmpty(downDetailInfoList)) {
            return Collections.emptyList();
        }
        // Approvals for the same plan row from several lower summaries are combined into one entry
        // with the summed amount.
        return mergeApprovalDetailInfo(downDetailInfoList);
    }

    @Override
    public List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountDetailInfo(List<EvalDetailParamDTO> evalDetailParamDTO, boolean enable) {
        if (EmptyUtil.isEmpty(evalDetailParamDTO)) {
            return Collections.emptyList();
        }
        // Groups the requesting main rows by the child template they want expanded, for example
        // template 7 → {101, 102}.
        Map<Long, Set<Long>> childTemplateIdReportDataIdSetMap = evalDetailParamDTO.stream().collect(Collectors.groupingBy(EvalDetailParamDTO::getChildTemplateId, Collectors.mapping(EvalDetailParamDTO::getReportDataId, Collectors.toSet())));
        List<Long> reportDataIdList = evalDetailParamDTO.stream().map(EvalDetailParamDTO::getReportDataId).collect(Collectors.toList());
        List<ReportData> reportDataList = listReportDataQueryResult(reportDataIdList, reportDataQueryObject -> reportDataQueryObject.setNeedDimIfValueIsNotEmpty(true));
        Map<Long, ReportData> mainReportDataMap = reportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity()));

        Set<Long> reportIds = reportDataList.stream().map(ReportData::getReportId).collect(Collectors.toSet());
        Map<Long, Report> mainReportMap = getReport(reportIds, t -> t.setNeedTemplate(true))
                .stream().collect(Collectors.toMap(Report::getId, Function.identity()));

        // The first non-detail TemplateDim seen for each dimension id, kept as a fallback when
        // later building query dimensions.
        Map<Long, TemplateDim> templateDimMap = reportDataList.stream()
                .map(ReportData::getDimList)
                .flatMap(Collection::stream)
                .filter(td -> !td.isDetailDim())
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));

        Map<Long, Dimension> dimensionMap = new HashMap<>(4);
        Map<Long, Set<Object>> dimensionValueMap = new HashMap<>(4);
        // 1.先根据主表的维度组合，进行编制数据的查询，将所有明细的维度信息收集汇总
        // 2.再根据主表的维度信息进行过滤
        // 3.判断科目，确定匹配的编制数据
        Set<EvalDimensionCombination> evalDimensionCombinations = EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(reportDataList);
        for (ReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            // dimensionIdSet is a snapshot of the dimensions collected from earlier rows; the
            // first row therefore adds no extra values.
            Set<Long> dimensionIdSet = new HashSet<>(dimensionMap.keySet());
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Long dimensionId = templateDim.getDimensionId();
                Dimension dimension = getDimension(templateDim);
                dimensionMap.put(dimensionId, dimension);
                Set<Object> valSet = dimensionValueMap.computeIfAbsent(dimensionId, key -> new HashSet<>(4));
                valSet.add(dimValList.get(i));
            }
            if (EmptyUtil.isEmpty(dimensionIdSet)) {
                continue;
            }
            // 当前编制数据不存在，有些维度，则新增上一个主表维度数据信息的维度信息
            for (Long dimensionId : dimensionIdSet) {
                dimensionMap.putIfAbsent(dimensionId, getDimension(templateDimMap.get(dimensionId)));
                Set<Object> objects = dimensionValueMap.computeIfAbsent(dimensionId, key -> new HashSet<>(8));
                objects.add(0L);
            }
        }
        // Each dimension is queried with all values collected across rows; only sub tables are
        // searched, with ENABLE or REPORTING status from the flag and the first row's report
        // period.
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        List<Dimension> dimensionList = new ArrayList<>(dimensionMap.values());
        queryObject.setDimIdList(dimensionList);
        List<List<Object>> dimValList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            Long key = dimension.getId();
            List<Object> valList = new ArrayList<>(dimensionValueMap.get(key));
            dimValList.add(valList);
        }
        queryObject.setDimValList(dimValList);
        queryObject.setMainTable(Boolean.FALSE);
        queryObject.setReportStatus(enable ? ReportStatus.ENABLE : ReportStatus.REPORTING);
        queryObject.setReportPeriodId(reportDataList.get(0).getReportPeriodId());
        List<ReportDataQueryResult> queryResults = reportDataQueryService.queryReportData(queryObject);
        List<ReportData> dataList = ReportHelper.convert(queryResults);
        // The query is broad, so the loop below keeps only rows from a requested child template
        // whose dimensions match one of the main rows that asked for it.
        List<WaitApprovedAmountAmtInfoResultDTO> waitApprovedAmountAmtInfoResultDTOList = new ArrayList<>(dataList.size());
        Set<Long> reportIdSet = dataList.stream().map(ReportData::getReportId).collect(Collectors.toSet());
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedTemplate(true);
        List<Report> reports = reportRepository.loadSimpleReport(reportIdSet, reportNeedPropDTO);
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        Set<Long> childTemplateIdSet = evalDetailParamDTO.stream().map(EvalDetailParamDTO::getChildTemplateId).collect(Collectors.toSet());
        LOGGER.info("主表明细汇总数据维度组合：{}", evalDimensionCombinations);
        for (ReportData reportData : dataList) {
            Report report = reportMap.get(reportData.getReportId());
            ReportTemplate template = report.getTemplate();
            // Rows from child templates that nobody requested are ignored.
            if (!childTemplateIdSet.contains(template.getId())) {
                continue;
            }
            Set<Long> mainReportDataIdSet = childTemplateIdReportDataIdSetMap.get(template.getId());
            Set<ReportData> mainReportDataSet = mainReportDataMap.entrySet().stream().filter(entry -> mainReportDataIdSet.contains(entry.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
            // A row is kept when its combination over a requesting main template's dimensions
            // equals that main row's combination; dimensions only the child template has do not
            // take part.
            if (!matches(mainReportDataSet, reportData, mainReportMap)) {
                continue;
            }
            WaitApprovedAmountAmtInfoResultDTO resultDTO = new WaitApprovedAmountAmtInfoResultDTO();
            resultDTO.setEvaluateAmt(reportData.getOriginalPlanAmt());
            resultDTO.setReportData(reportData);
            resultDTO.setReport(report);
            waitApprovedAmountAmtInfoResultDTOList.add(resultDTO);
        }
        return waitApprovedAmountAmtInfoResultDTOList;
    }

    /**
     * Returns true on the first main row whose combination, built over that main row's template
     * dimensions, equals the candidate's combination over the same dimensions.
     */
    private boolean matches(Set<ReportData> mainReportDataSet, ReportData reportData, Map<Long, Report> mainReportMap) {
        for (ReportData mainReportData : mainReportDataSet) {
            ReportTemplate mainReportTemplate = mainReportMap.get(mainReportData.getReportId()).getTemplate();
            EvalDimensionCombination dimensionCombination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, mainReportTemplate);
            EvalDimensionCombination mainDimensionCombination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(mainReportData, mainReportTemplate);
            if (Objects.equals(dimensionCombination, mainDimensionCombination)) {
                return true;
            }
        }
        LOGGER.info("编制数据：{}，维度组合不在主表维度组合中", reportData.getId());
        return false;
    }

    /**
     * Loads a single report; get(0) throws when the id is not found.
     */
    private Report getReport(Long reportId, Consumer<ReportNeedPropDTO> consumer) {
        return getReport(Collections.singleton(reportId), consumer).get(0);
    }

    /**
     * The consumer chooses which parts of the report are loaded, such as the template; a null
     * consumer loads the defaults of ReportNeedPropDTO.
     */
    private List<Report> getReport(Set<Long> reportIds, Consumer<ReportNeedPropDTO> consumer) {
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        if (EmptyUtil.isNoEmpty(consumer)) {
            consumer.accept(reportNeedPropDTO);
        }
        return reportRepository.loadSimpleReport(reportIds, reportNeedPropDTO);
    }

    /**
     * 主表科目属性为固定填报，但是其下级科目存在明细编制数据的情况
     *
     * @param list                       编制数据
     * @param childTemplateIds           明细子表模板ids
     * @param waitApprovedAmountAmtDTO   入参对象
     */
    private void dealFixedDetailSubjectChildren(List<WaitApprovedAmountAmtInfoResultDTO> list, List<Long> childTemplateIds, Map<Long, Report> reportMap, WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO) {
        LOGGER.info("开始处理所有固定子表下的待核定记录，子模板id:{}", childTemplateIds);
        // 所有子表编制模板
        List<ReportTemplate> reportTemplates = templateRepository.loadTemplateBak(childTemplateIds);
        Map<Long, ReportTemplate> fixedTemMap = reportTemplates.stream()
                .filter(reportTemplate -> reportTemplate.getTemplateType() == TemplateType.FIXED)
                .collect(Collectors.toMap(ReportTemplate::getId, Function.identity()));
        if (CollectionUtils.isEmpty(fixedTemMap)) {
            // 如果全部是明细填报，则不需要进行子类编制数据处理
            LOGGER.info("所有子表都为明细表，不处理，直接返回");
            return;
        }
        LOGGER.info("待处理固定子表模板id：{}", fixedTemMap.keySet());
        // 固定子表的明细填报记录
        List<WaitApprovedAmountAmtInfoResultDTO> fixedDetailInoutList = list.stream().filter(rs -> fixedTemMap.containsKey(rs.getChildTemplateId())).collect(Collectors.toList());
        // 查询明细待核定的编制数据
        List<ReportData> reportDataChildList = getAllChildReportData(fixedTemMap, fixedDetailInoutList, waitApprovedAmountAmtDTO);
        if (EmptyUtil.isEmpty(reportDataChildList)) {
            LOGGER.info("所有明细填报固定子表没有填报编制数据，直接返回");
            return;
        }
        // Reports of child rows not yet known are loaded and added to the caller's map, so every
        // later reportMap lookup for a child row succeeds.
        Set<Long> childReportIds = reportDataChildList.stream()
                .filter(rd -> !reportMap.containsKey(rd.getReportId())).map(ReportData::getReportId).collect(Collectors.toSet());
        List<Report> reports = getReport(childReportIds, t -> t.setNeedTemplate(true));
        reportMap.putAll(reports.stream().collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> a)));
        Map<Long, Set<Long>> reportFormulaMap = new HashMap<>(16);
        // 将编制数据按照维度组合（排除科目维度）进行分组
        Map<EvalDimensionCombination, List<ReportData>> groupByOrg = reportDataChildList.stream()
                .filter(rd -> fixedTemMap.containsKey(reportMap.get(rd.getReportId()).getTemplate().getId()))
                .collect(Collectors.groupingBy(rd -> EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd, t -> t.getDimType() != DimensionType.SUBJECTS)));
        for (Map.Entry<EvalDimensionCombination, List<ReportData>> entry : groupByOrg.entrySet()) {
            // 相同的组织期间编制数据
            List<ReportData> dataList = entry.getValue();
            if (EmptyUtil.isEmpty(dataList)) {
                continue;
            }
            Map<Long, WaitApprovedAmountAmtInfoResultDTO> map = new HashMap<>(2);
            // Within a group, the first fixed-template row whose dimension values contain all
            // dimension values of some fixed entry is the root; the map records which entry it
            // matched. containsAll ignores order, so [org, period, subj] contains [subj, org].
            Optional<ReportData> dataOptional = dataList.stream()
                    .filter(rd -> fixedTemMap.containsKey(reportMap.get(rd.getReportId()).getTemplate().getId()))
                    .filter(rd -> {
                        // 找到需要展开下级的编制数据
                        Optional<WaitApprovedAmountAmtInfoResultDTO> first = fixedDetailInoutList
                                .stream()
                                .filter(fixedDetail -> rd.getDimValList().containsAll(fixedDetail.getReportData().getDimValList()))
                                .findFirst();
                        if (first.isPresent()) {
                            map.put(rd.getId(), first.get());
                            return true;
                        }
                        return false;
                    })
                    .findFirst();
            if (!dataOptional.isPresent()) {
                continue;
            }
            ReportData subMainReportData = dataOptional.get();
            // The matched entry is changed in place: its report data becomes the child-table row,
            // its fill way comes from that row's subject setting, and children are attached.
            WaitApprovedAmountAmtInfoResultDTO infoResultDTO = map.get(subMainReportData.getId());

            Object rootSubject = subMainReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            ReportTemplate template = reportMap.get(subMainReportData.getReportId()).getTemplate();
            // The root subject must have a setting in the child template; get() throws otherwise.
            TemplateAccountSetting rootAccountSetting = template.getAccountSettings().stream()
                    .filter(as -> Objects.equals(rootSubject, as.getAccountMemId()))
                    .findFirst().get();
            // Formula subject ids are gathered once per report and shared by every group that
            // belongs to that report.
            Set<Long> formulaMemberSet = reportFormulaMap.computeIfAbsent(subMainReportData.getReportId(), key -> new HashSet<>(8));
            getAllFormulaMemberSet(formulaMemberSet, rootAccountSetting);
            // The root is flagged when a formula somewhere in its own setting subtree refers to
            // the root subject.
            if (formulaMemberSet.contains(rootAccountSetting.getAccountMemId())) {
                infoResultDTO.setSubFormula(true);
            }

            infoResultDTO.setReportData(subMainReportData);
            infoResultDTO.setFillWay(rootAccountSetting.getInputType().getNumber());


            // Children start one level below the entry's level, so for a level-1 entry its direct
            // child subjects become level 2.
            populateChildren(infoResultDTO, rootAccountSetting, dataList, reportMap, formulaMemberSet, infoResultDTO.getLevel());
        }

    }


    private List<ReportData> getAllChildReportData(Map<Long, ReportTemplate> fixedTemMap, List<WaitApprovedAmountAmtInfoResultDTO> fixedDetailInoutList, WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO) {
        LOGGER.info("开始查询所有固定子表下符合条件的编制数据");
        Map<Long, Dimension> dimensionMap = new HashMap<>(8);
        Map<Long, Set<Object>> valSetMap = new HashMap<>(8);
        boolean enable = waitApprovedAmountAmtDTO.isEnable();

        // The first non-detail TemplateDim per dimension across all fixed entries, the full set of
        // dimensions the query may need.
        Map<Long, TemplateDim> templateDimMap = fixedDetailInoutList.stream().map(
                WaitApprovedAmountAmtInfoResultDTO::getReportData)
                .map(ReportData::getDimList)
                .flatMap(Collection::stream)
                .filter(td -> !td.isDetailDim())
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));
        for (WaitApprovedAmountAmtInfoResultDTO fixedDetailInout : fixedDetailInoutList) {
            ReportData reportData = fixedDetailInout.getReportData();
            Long childTemplateId = fixedDetailInout.getChildTemplateId();
            // Starts from every known dimension; the dimensions this row has are removed, and
            // those left over get 0L as their allowed value below.
            Set<Long> dimensionIdSet = new HashSet<>(templateDimMap.keySet());
            ReportTemplate childReportTemplate = fixedTemMap.get(childTemplateId);
            List<TemplateAccountSetting> accountSettings = childReportTemplate.getAccountSettings();
            Object subjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // The row's subject must have a setting in the child template; get() throws otherwise.
            TemplateAccountSetting templateAccountSetting = accountSettings.stream().filter(as -> Objects.equals(as.getAccountMemId(), subjectId)).findFirst().get();
            Set<Long> allChildSubjectIds = new HashSet<>(4);
            // The subject and all its descendants in the child template, collected for the subject
            // dimension's query values.
            getAllChildSubjects(allChildSubjectIds, templateAccountSetting);
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (!templateDim.isDetailDim()) {
                    dimensionIdSet.remove(templateDim.getDimensionId());
                    dimensionMap.putIfAbsent(templateDim.getDimensionId(), getDimension(templateDim));
                    Set<Object> objects = valSetMap.computeIfAbsent(templateDim.getDimensionId(), key -> new HashSet<>(8));
                    // For the subject dimension the whole subtree is queried rather than the row's
                    // own value; for example, root 100 with children 101 and 102 yields {100, 101,
                    // 102}.
                    if (templateDim.getDimType() == DimensionType.SUBJECTS) {
                        objects.addAll(allChildSubjectIds);
                    } else {
                        objects.add(dimValList.get(i));
                    }
                }
            }
            if (EmptyUtil.isEmpty(dimensionIdSet)) {
                continue;
            }
            // 当前编制数据不存在，有些维度，则新增上一个主表维度数据信息的维度信息
            for (Long dimensionId : dimensionIdSet) {
                dimensionMap.putIfAbsent(dimensionId, getDimension(templateDimMap.get(dimensionId)));
                Set<Object> objects = valSetMap.computeIfAbsent(dimensionId, key -> new HashSet<>(8));
                objects.add(0L);
            }
        }

        ReportDataQueryObject queryObj = new ReportDataQueryObject();
        List<Dimension> dimensionList = new ArrayList<>(dimensionMap.values());
        List<List<Object>> valList = new ArrayList<>(dimensionMap.size());

        for (Dimension dimension : dimensionList) {
            Set<Object> objectSet = valSetMap.get(dimension.getId());
            valList.add(new ArrayList<>(objectSet));
        }

        queryObj.setDimIdList(dimensionList);
        queryObj.setDimValList(valList);
        queryObj.setMainTable(Boolean.FALSE);
        queryObj.setReportStatus(enable ? ReportStatus.ENABLE : ReportStatus.REPORTING);
        // An enabled summary restricts the query to known ids, and returns empty instead of
        // running an unrestricted query when there are none.
        if (enable) {
            if (EmptyUtil.isEmpty(waitApprovedAmountAmtDTO.getAllChildReportDataIds())) {
                return Collections.emptyList();
            }
            queryObj.setIdList(new ArrayList<>(waitApprovedAmountAmtDTO.getAllChildReportDataIds()));
        }
        LOGGER.info("查询所有明细填报子表数据，维度组合：{},维度值：{}", dimensionList, valList);
        return ReportHelper.convert(reportDataQueryService.queryReportData(queryObj));
    }

    /**
     * Walks the setting tree depth-first and adds every subject id referenced by a FORMULA
     * setting's expression to formulaMemberSet.
     */
    private void getAllFormulaMemberSet(Set<Long> formulaMemberSet, TemplateAccountSetting rootAccountSetting) {
        if (EmptyUtil.isEmpty(rootAccountSetting)) {
            return;
        }
        if (rootAccountSetting.getInputType() == ReportInputType.FORMULA) {
            Set<Long> formulaSubjectMemberIds = getFormulaSubjectMemberIds(rootAccountSetting.getFormula());
            formulaMemberSet.addAll(formulaSubjectMemberIds);
        }
        List<TemplateAccountSetting> children = rootAccountSetting.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (TemplateAccountSetting child : children) {
            getAllFormulaMemberSet(formulaMemberSet, child);
        }
    }

    /**
     * For each child setting, finds the row whose full combination equals the parent's with the
     * subject replaced by the child subject, and appends it to the root entry's flat children
     * list. Level and parentSubjectId record the tree shape: root 100 at level 1, child 101 at
     * level 2 under 100, grandchild 1011 at level 3 under 101. A child with no row ends its
     * branch.
     */
    private void populateChildren(WaitApprovedAmountAmtInfoResultDTO infoResultDTO, TemplateAccountSetting accountSetting, List<ReportData> dataList, Map<Long, Report> reportMap, Set<Long> formulaMemberSet, int level) {
        List<TemplateAccountSetting> children = accountSetting.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            LOGGER.info("填充子表下级科目数据，科目：{}没有下级科目，直接返回", accountSetting.getAccountMemId());
            return;
        }
        ReportData parentReportData = infoResultDTO.getReportData();
        EvalDimensionCombination parentCombination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(parentReportData);
        for (TemplateAccountSetting as : children) {
            EvalDimensionCombination copy = parentCombination.copy(t -> {
                if (t.getDimensionType() == DimensionType.SUBJECTS) {
                    t.setValue(as.getAccountMemId());
                }
            });
            Optional<ReportData> first = dataList.stream()
                    .filter(rd -> {
                        EvalDimensionCombination combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd);
                        if (Objects.equals(combination, copy)) {
                            return true;
                        }
                        return false;
                    })
                    .findFirst();
            if (first.isPresent()) {
                ReportData reportData = first.get();
                WaitApprovedAmountAmtInfoResultDTO resultDTO = new WaitApprovedAmountAmtInfoResultDTO();
                resultDTO.setReport(reportMap.get(reportData.getReportId()));
                resultDTO.setReportData(reportData);
                resultDTO.setLevel(level + 1);
                resultDTO.setParentSubjectId(accountSetting.getAccountMemId());
                resultDTO.setEvaluateAmt(reportData.getOriginalPlanAmt());
                resultDTO.setFillWay(as.getInputType().getNumber());
                if (formulaMemberSet.contains(as.getAccountMemId())) {
                    resultDTO.setSubFormula(true);
                }
                infoResultDTO.getChildren().add(resultDTO);
                // The recursion passes the root entry again rather than the new child, which is
                // why every descendant lands in one flat list.
                populateChildren(infoResultDTO, as, dataList, reportMap, formulaMemberSet, level + 1);
            }
        }
    }

    /**
     * Pre-order collection of the setting's subject id and all descendant subject ids into the
     * passed set, which is also returned.
     */
    private Set<Long> getAllChildSubjects(Set<Long> allChildSubjectIds, TemplateAccountSetting templateAccountSetting) {
        if (EmptyUtil.isEmpty(templateAccountSetting)) {
            return allChildSubjectIds;
        }
        allChildSubjectIds.add(templateAccountSetting.getAccountMemId());
        List<TemplateAccountSetting> children = templateAccountSetting.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return allChildSubjectIds;
        }
        for (TemplateAccountSetting child : children) {
            // 递归获取全部子项
            getAllChildSubjects(allChildSubjectIds, child);
        }
        return allChildSubjectIds;
    }

    /**
     * 获取左侧上报数据的编制数据
     * 1.根据维度组合，查找当前汇总上报数据对应的各个组织，币种的数据
     */
    private List<ReportData> getDirectReportData(List<ReportData> sumReportDataList, ReportTemplate sumReportTemplate, WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO) {
        if (EmptyUtil.isEmpty(sumReportDataList)) {
            return Collections.emptyList();
        }
        boolean enable = waitApprovedAmountAmtDTO.isEnable();
        Set<EvalDimensionCombination> dimensionCombinations;
        if (enable) {
            // An enabled summary is queried only by the first summary row's subject, relying on
            // the id list below; otherwise combinations are rewritten for every sub-organization
            // and mapped currency.
            dimensionCombinations = Collections.singleton(EvalDimensionCombination.getEvalDimensionCombinationByReportData(sumReportDataList.get(0), t -> t.getDimType() == DimensionType.SUBJECTS));
        } else {
            Set<EvalDimensionCombination> combinationSetByReportDataSet = EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(sumReportDataList);
            dimensionCombinations = updateSubOrgAndCurrency(combinationSetByReportDataSet, waitApprovedAmountAmtDTO.getAllSubOrgId(), waitApprovedAmountAmtDTO.getCurrencyIds());
        }
        return queryReportDataByDimensionCombination(sumReportTemplate, dimensionCombinations, reportDataQueryObject -> {
            reportDataQueryObject.setReportStatus(enable ? ReportStatus.ENABLE : ReportStatus.REPORTING);
            if (enable) {
                LOGGER.info("联查，报表已生效，只查询数据库中存在的编制id数据");
                reportDataQueryObject.setIdList(new ArrayList<>(waitApprovedAmountAmtDTO.getAllReportDataIds()));
            }
            // Only plan rows of the summary's report period are searched; for enabled summaries
            // the known id list narrows the result further.
            reportDataQueryObject.setReportPlanType(ReportPlanType.REPORTPLAN);
            reportDataQueryObject.setReportPeriodId(sumReportDataList.get(0).getReportPeriodId());
            LOGGER.info("查询汇总额度编制数据：{} 的下级编制数据，查询的维度组合：{}，维度值:{}", sumReportDataList.stream().map(ReportData::getId).collect(Collectors.toList()), reportDataQueryObject.getDimIdList(), reportDataQueryObject.getDimIdList());
        });
    }

    /**
     * Sort score only: main-table rows sort before sub-table rows.
     */
    private int getScore(ReportData reportData) {
        return reportData.isMainTable() ? 1 : 10;
    }

    /**
     * Builds a Dimension with only type, detail type and id, which is what query objects need.
     */
    private Dimension getDimension(TemplateDim templateDim) {
        Dimension dimension = new Dimension();
        dimension.setDimType(templateDim.getDimType());
        dimension.setDetailDimType(templateDim.getDetailDimType());
        dimension.setId(templateDim.getDimensionId());
        return dimension;
    }

    /**
     * 当前核定记录单，再查询数据库中不存在的待核定金额更新
     * 不存在的保存在当前记录中
     */
    private void updateSameAndAddDiff(List<ApprovedAmountAmtInfo> dataBaseAmountAmtInfoList, List<ApprovedAmountAmtInfo> waitApprovedAmountAmtInfos) {
        LOGGER.info("开始处理已存在的金额核定项和新增的金额核定项");
        // With nothing stored yet, every incoming info is appended to the stored list, which
        // therefore must be modifiable.
        if (EmptyUtil.isEmpty(dataBaseAmountAmtInfoList)) {
            dataBaseAmountAmtInfoList.addAll(waitApprovedAmountAmtInfos);
            return;
        }
        // Both lookups are keyed by report data id through Collectors.toMap, so incoming infos,
        // and the details within one info, must have distinct report data ids or an
        // IllegalStateException is thrown.
        Map<Long, ApprovedAmountAmtInfo> amountAmtInfoMap = waitApprovedAmountAmtInfos.stream().collect(Collectors.toMap(ApprovedAmountAmtInfo::getReportDataId, Function.identity()));
        // reportDataId -> map<明细核定编制数据id,明细金额核定信息>
        Map<Long, Map<Long, ApprovedAmountAmtDetailInfo>> approvedDetailMap = waitApprovedAmountAmtInfos.stream().collect(Collectors.toMap(ApprovedAmountAmtInfo::getReportDataId, info -> EmptyUtil.isEmpty(info.getAmtDetailInfoList()) ? Collections.emptyMap() : info.getAmtDetailInfoList().stream().collect(Collectors.toMap(ApprovedAmountAmtDetailInfo::getReportDataId, Function.identity()))));
        for (ApprovedAmountAmtInfo dataBaseApprovedAmountAmtInfo : dataBaseAmountAmtInfoList) {
            Long dataBaseReportDataId = dataBaseApprovedAmountAmtInfo.getReportDataId();
            Map<Long, ApprovedAmountAmtDetailInfo> waitDetailInfoMap = approvedDetailMap.get(dataBaseReportDataId);
            // A stored info whose incoming counterpart has no details is left completely
            // unchanged, including its approved amount.
            if (CollectionUtils.isEmpty(waitDetailInfoMap)) {
                LOGGER.info("当前汇总额度信息计划编制id:{} 本次未核定,不更新", dataBaseApprovedAmountAmtInfo.getReportDataId());
                continue;
            }
            ApprovedAmountAmtInfo approvedAmountAmtInfo = amountAmtInfoMap.get(dataBaseReportDataId);
            // 如果业务传过来的是空，则默认使用数据库中的
            if (EmptyUtil.isNoEmpty(approvedAmountAmtInfo)) {
                dataBaseApprovedAmountAmtInfo.setApprovedAmt(approvedAmountAmtInfo.getApprovedAmt());
                // 更新上报编制数据id字符串
                dataBaseApprovedAmountAmtInfo.setReportDataIdStr(approvedAmountAmtInfo.getReportDataIdStr());
            }
            // Only details present both in storage and in the incoming data are updated in place;
            // the rest are appended.
            List<ApprovedAmountAmtDetailInfo> dataBaseAmtDetailInfoList = dataBaseApprovedAmountAmtInfo.getAmtDetailInfoList();
            Set<Long> detailReportDataIdSet = dataBaseAmtDetailInfoList.stream().map(ApprovedAmountAmtDetailInfo::getReportDataId).collect(Collectors.toSet());
            Set<Long> waitDetailReportDataIdSet = new HashSet<>(waitDetailInfoMap.keySet());
            waitDetailReportDataIdSet.retainAll(detailReportDataIdSet);
            // 交集为空，说明数据库中没有存储本次待核定的记录，需全部新增
            if (CollectionUtils.isEmpty(waitDetailReportDataIdSet)) {
                LOGGER.info("当前汇总额度信息计划编制id:{} 为首次核定，在数据库中不存在核定过的待核定记录，直接全部添加所有的待核定的记录信息：{}", waitDetailInfoMap.values());
                dataBaseAmtDetailInfoList.addAll(waitDetailInfoMap.values());
            } else {
                // Before a detail is overwritten, its stored approved amount is kept in
                // dataBaseApproveAmt; ReportCalculate later adds the difference, new minus stored,
                // to the plan data.
                dataBaseAmtDetailInfoList.stream().filter(detailInfo -> waitDetailReportDataIdSet.contains(detailInfo.getReportDataId())).forEach(detail -> {
                    ApprovedAmountAmtDetailInfo waitApprovedAmountAmtDetailInfo = waitDetailInfoMap.get(detail.getReportDataId());
                    detail.setDataBaseApproveAmt(detail.getApprovedAmt());
                    detail.setApprovedAmt(waitApprovedAmountAmtDetailInfo.getApprovedAmt());
                    detail.setOriginalApprovedAmt(waitApprovedAmountAmtDetailInfo.getOriginalApprovedAmt());
                    detail.setAmountUnit(waitApprovedAmountAmtDetailInfo.getAmountUnit());
                    detail.setEvalAdjustReason(waitApprovedAmountAmtDetailInfo.getEvalAdjustReason());
                    detail.setApproved(true);
                    Long fillUser = waitApprovedAmountAmtDetailInfo.getFillUser();
                    // The fill user falls back from the incoming value to the stored one, then to
                    // the current request user.
                    fillUser = EmptyUtil.isEmpty(fillUser) ? detail.getFillUser() : fillUser;
                    fillUser = EmptyUtil.isEmpty(fillUser) ? Long.valueOf(RequestContext.get().getCurrUserId()) : fillUser;
                    detail.setFillUser(fillUser);
                });
                dataBaseAmtDetailInfoList.addAll(waitDetailInfoMap.entrySet().stream()
                        .map(Map.Entry::getValue)
                        .filter(detailInfo -> !waitDetailReportDataIdSet.contains(detailInfo.getReportDataId()))
                        .collect(Collectors.toList()));
            }
            // Handled ids are removed, so what stays in the map are incoming infos with no stored
            // counterpart; for stored ids {1, 2} and incoming {2, 3}, info 2 is merged, 3 is
            // appended and 1 is untouched.
            approvedDetailMap.remove(dataBaseReportDataId);
        }
        if (CollectionUtils.isEmpty(approvedDetailMap)) {
            return;
        }
        // Incoming infos with no stored counterpart are appended only when they carry details.
        for (ApprovedAmountAmtInfo approvedAmountAmtInfo : waitApprovedAmountAmtInfos) {
            if (EmptyUtil.isEmpty(approvedAmountAmtInfo.getAmtDetailInfoList()) || !approvedDetailMap.containsKey(approvedAmountAmtInfo.getReportDataId())) {
                continue;
            }
            dataBaseAmountAmtInfoList.add(approvedAmountAmtInfo);
        }
    }

    /**
     * 保存核定记录前，将中已被删除的参与核定的编制数据的核定记录信息进行删除，同时重新计算核定额度
     */
    private void removeDeletedSumPlanApprovedRecord(ApprovedAmountRecord amountRecord) {
        if (amountRecord == null) {
            return;
        }
        // All plan ids referenced by the record's details are checked in one query; ids that no
        // longer come back count as deleted.
        List<Long> reportDataIdList = amountRecord.getAmountAmtInfoList().stream()
                .map(ApprovedAmountAmtInfo::getAmtDetailInfoList).flatMap(Collection::stream)
                .map(ApprovedAmountAmtDetailInfo::getReportDataId)
                .collect(Collectors.toList());
        List<ReportData> reportDataQueryResults = getReportDataQueryResults(reportDataIdList);
        List<Long> existReportDataIdList = reportDataQueryResults.stream().map(ReportData::getId).collect(Collectors.toList());
        reportDataIdList.removeAll(existReportDataIdList);
        if (EmptyUtil.isEmpty(reportDataIdList)) {
            return;
        }
        Set<Long> notExistReportDataIdSet = new HashSet<>(reportDataIdList);
        LOGGER.info("保存前对已删除的参与核定的带核定记录信息进行删除，已删除的计划编制数据id:{}", notExistReportDataIdSet);
        //遍历汇总编制集合 删除汇总编制的明细信息，同时重新计算核定额度
        List<ApprovedAmountAmtInfo> amountAmtInfoList = amountRecord.getAmountAmtInfoList();
        // Once any deleted id is found, every info's total is rebuilt as the plain sum of its
        // remaining detail amounts; for details 100 and 50 with the 50 deleted, the total becomes
        // 100.
        for (ApprovedAmountAmtInfo amountAmtInfo : amountAmtInfoList) {
            List<ApprovedAmountAmtDetailInfo> amtDetailInfoList = amountAmtInfo.getAmtDetailInfoList();
            if (EmptyUtil.isEmpty(amtDetailInfoList)) {
                continue;
            }
            Iterator<ApprovedAmountAmtDetailInfo> iterator = amtDetailInfoList.iterator();
            BigDecimal total = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                ApprovedAmountAmtDetailInfo next = iterator.next();
                if (notExistReportDataIdSet.contains(next.getReportDataId())) {
                    iterator.remove();
                    LOGGER.info("删除当前核定详情信息:{}", next);
                    continue;
                }
                total = total.add(next.getApprovedAmt());
            }
            LOGGER.info("重新计算后的核定金额：{}", total);
            amountAmtInfo.setApprovedAmt(total);
        }
    }

    /**
     * 保存核定记录前，将中已被删除的参与核定的编制数据的核定记录信息进行删除
     */
    private void removeDeletedSumPlanDetailInfo(List<ApprovedAmountAmtDetailInfo> detailInfoList) {
        // Works in place on the passed list, leaving it unchanged when it is empty or when every
        // referenced plan row still exists.
        if (EmptyUtil.isEmpty(detailInfoList)) {
            return;
        }
        List<Long> reportDataIdList = detailInfoList.stream()
                .map(ApprovedAmountAmtDetailInfo::getReportDataId)
                .collect(Collectors.toList());
        List<ReportData> reportDataQueryResults = getReportDataQueryResults(reportDataIdList);
        List<Long> existReportDataIdList = reportDataQueryResults.stream().map(ReportData::getId).collect(Collectors.toList());
        reportDataIdList.removeAll(existReportDataIdList);
        if (EmptyUtil.isEmpty(reportDataIdList)) {
            return;
        }
        LOGGER.info("存在已参与核定的编制数据删除的情况，需要对核定记录信息进行删除,已删除待核定编制数据id:{}", reportDataIdList);
        Iterator<ApprovedAmountAmtDetailInfo> iterator = detailInfoList.iterator();
        Set<Long> notExistReportDataIdSet = new HashSet<>(reportDataIdList);
        while (iterator.hasNext()) {
            ApprovedAmountAmtDetailInfo next = iterator.next();
            if (notExistReportDataIdSet.contains(next.getReportDataId())) {
                LOGGER.info("删除当前核定详情信息:{}", next);
                iterator.remove();
            }
        }
    }

    private List<ReportData> getReportDataQueryResults(List<Long> reportDataIdList) {
        return listReportDataQueryResult(reportDataIdList, null);
    }

    private List<ReportData> listReportDataQueryResult(List<Long> reportDataIdList, Consumer<ReportDataQueryObject> consumer) {
        // An empty id list returns a new modifiable empty list without running a query.
        if (EmptyUtil.isEmpty(reportDataIdList)) {
            return new ArrayList<>(0);
        }
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setIdList(reportDataIdList);
        if (consumer != null) {
            consumer.accept(reportDataQueryObject);
        }
        return ReportHelper.convert(reportDataQueryService.queryReportData(reportDataQueryObject));
    }

    /**
     * 解析公式，获取公式中引用的科目id
     */
    private Set<Long> getFormulaSubjectMemberIds(String formula) {
        // Parentheses are removed and the formula is split on '+', '-' and '|'; only pieces that
        // are exactly "[digits]" are kept. "([101]+[102])-[103]" gives {101, 102, 103}, while
        // "[101]*2" or "[101] " with a trailing space give nothing.
        String[] formulaItemArr = formula.replaceAll("\\(", "").replaceAll("\\)", "").split("[\\+|\\-]");
        Set<Long> subjectIdSet = new HashSet<>(formulaItemArr.length);
        for (String formulaItem : formulaItemArr) {
            if (formulaItem.matches("^(\\[)[0-9]+(\\])$")) {
                Long subjectId = Long.valueOf(formulaItem.replace("[", "").replace("]", ""));
                subjectIdSet.add(subjectId);
            }
        }
        return subjectIdSet;
    }

    /**
     * 基于维度组合集合和组织的集合组合成新的维度组合
     */
    private Set<EvalDimensionCombination> updateSubOrgAndCurrency(Set<EvalDimensionCombination> evalDimensionCombinationSet, Collection<Long> sumOrgIds, List<Long> currencyIds) {
        // With neither organizations nor currencies the result is an empty set, which makes
        // callers that test membership reject every combination.
        if (EmptyUtil.isEmpty(sumOrgIds) && EmptyUtil.isEmpty(currencyIds)) {
            return new HashSet<>(8);
        }
        Set<EvalDimensionCombination> evalDimensionCombinations = new HashSet<>(evalDimensionCombinationSet.size() * (sumOrgIds.size() + currencyIds.size()));
        for (EvalDimensionCombination evalDimensionCombination : evalDimensionCombinationSet) {
            // Only organizations given: each combination is copied once per organization with the
            // ORG value replaced.
            if (EmptyUtil.isEmpty(currencyIds) && EmptyUtil.isNoEmpty(sumOrgIds)) {
                for (Long sumOrgId : sumOrgIds) {
                    EvalDimensionCombination copy = evalDimensionCombination.copy(t -> {
                        DimensionType dimensionType = t.getDimensionType();
                        if (dimensionType == DimensionType.ORG) {
                            t.setValue(sumOrgId);
                        }
                    });
                    evalDimensionCombinations.add(copy);
                }
            } else if (EmptyUtil.isNoEmpty(currencyIds) && EmptyUtil.isEmpty(sumOrgIds)) {
                for (Long currencyId : currencyIds) {
                    EvalDimensionCombination copy = evalDimensionCombination.copy(t -> {
                        DimensionType dimensionType = t.getDimensionType();
                        if (dimensionType == DimensionType.CURRENCY) {
                            t.setValue(currencyId);
                        }
                    });
                    evalDimensionCombinations.add(copy);
                }
            } else {
                // Both given: a full cross product, so 2 combinations × 3 organizations × 2
                // currencies give up to 12 copies, fewer when copies are equal in the set.
                for (Long sumOrgId : sumOrgIds) {
                    for (Long currencyId : currencyIds) {
                        EvalDimensionCombination copy = evalDimensionCombination.copy(t -> {
                            DimensionType dimensionType = t.getDimensionType();
                            if (dimensionType == DimensionType.ORG) {
                                t.setValue(sumOrgId);
                            }
                            if (dimensionType == DimensionType.CURRENCY) {
                                t.setValue(currencyId);
                            }
                        });
                        evalDimensionCombinations.add(copy);
                    }
                }
            }
        }
        return evalDimensionCombinations;
    }

    private void fillApprovedAmountRecordMore(ApprovedAmountRecordMore approvedAmountRecordMore, EvalLoadParamDTO evalLoadParamDTO) {
        ApprovedAmountRecord approvedAmountRecord = approvedAmountRecordMore.getRecord();
        // 0.系统
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(approvedAmountRecord.getSystemId());
        approvedAmountRecordMore.setFundPlanSystem(fundPlanSystem);

        // 1.汇总组织及币种表
        fillCurrencyMap(approvedAmountRecordMore);
        // 2.待核定数据
        fillReportData(approvedAmountRecordMore, evalLoadParamDTO);
    }

    private void fillCurrencyMap(ApprovedAmountRecordMore approvedAmountRecordMore) {
        ApprovedAmountRecord record = approvedAmountRecordMore.getRecord();
        Long systemId = record.getSystemId();
        Long orgReportType = record.getOrgReportType();
        Long sumOrgId = record.getMember();
        // Same scope rules as loadAllSubOrgIds and same currency mapping as loadCurrencyMap, but
        // the header comes from the record and the results are stored on the holder.
        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton(orgReportType), false).get(0);
        approvedAmountRecordMore.setSumPlanParamConfig(sumPlanParamConfig);
        if (EmptyUtil.isEmpty(sumPlanParamConfig)) {
            return;
        }
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        if (EmptyUtil.isEmpty(configInfoList)) {
            return;
        }
        // 如果是未生效的，则获取所有汇总审核节点上并未填报的，此部分下级均不显示
        // 声明一个上报范围内全部未上报的部门，用来标识
        Set<Long> notReportingOrgIds = new HashSet<>(4);
        // For a summary that is not enabled, audit nodes under the summary organization without a
        // REPORTING summary record count as unreported; if none of them has any summary record,
        // the set stays empty and nothing is hidden.
        if (!approvedAmountRecordMore.isEnable()) {
            // 查找汇总审核的组织
            List<Long> subAuditOrgIds = configInfoList.stream()
                    .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                    .map(SumPlanParamConfigInfo::getAllChildren)
                    .flatMap(Collection::stream)
                    .filter(SumPlanParamConfigInfo::isSumAuditNode)
                    .map(SumPlanParamConfigInfo::getOrgMemberId)
                    .distinct()
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(subAuditOrgIds)) {
                List<SumPlanRecord> sumPlanRecords = sumPlanRepository.loadSumPlanRecord(subAuditOrgIds, record.getOrgReportPeriod());
                if (EmptyUtil.isNoEmpty(sumPlanRecords)) {
                    Set<Long> reportingOrgIds = sumPlanRecords.stream()
                            .filter(sr -> sr.getReportStatus() == ReportStatus.REPORTING)
                            .map(SumPlanRecord::getReportOrg)
                            .collect(Collectors.toSet());
                    // 将上报的组织移除
                    subAuditOrgIds.removeAll(reportingOrgIds);
                    // 剩下的就是未上报或是未提交的待启用组织，需要将下级过滤
                    notReportingOrgIds.addAll(subAuditOrgIds);
                }
            }
        }
        // 将未上报审核节点下所有子节点算入
        Set<Long> notReportingSubOrgIds = configInfoList.stream()
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .filter(info -> notReportingOrgIds.contains(info.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getAllChildren)
                .flatMap(Collection::stream)
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toSet());
        // 过滤掉所有的审核节点，剩下的均为末级节点
        List<Long> subAuditOrgIdList = configInfoList.stream()
                // 过滤需要显示的主节点
                .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                // 主节点的所有子节点
                .map(SumPlanParamConfigInfo::getAllChildren)
                .flatMap(Collection::stream)
                // 过滤掉审核节点
                .filter(info -> !info.isSumAuditNode())
                // 过滤掉待上报的审核节点
                // notReportingSubOrgIds.contains(id) 为true说明待上报，即包含在未生效范围内
                .filter(info -> !notReportingSubOrgIds.contains(info.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());
        approvedAmountRecordMore.setAllSubOrgIds(subAuditOrgIdList);
        // 获取所有需要参与计算的上报币种key->汇总汇率中币种,value->下级上报时可参与计算的的币种
        Map<Long, List<Long>> currencyMap = configInfoList.stream()
                .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getCurrencyMapCase)
                .filter(Objects::nonNull)
                .map(SumPlanParamConfigInfo.CurrencyMapCase::getCurrencyMapCaseInfoList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(info -> EmptyUtil.isNoEmpty(info.getSumCurrencyId()) && EmptyUtil.isNoEmpty(info.getSubOrgReportCurrencyId()))
                .collect(Collectors.toMap(SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSumCurrencyId, SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSubOrgReportCurrencyId));
        // 补充汇总币种的上报范围
        for (Map.Entry<Long, List<Long>> entry : currencyMap.entrySet()) {
            Long sumCurrencyId = entry.getKey();
            List<Long> mapCurrencyIds = entry.getValue();
            if (!mapCurrencyIds.contains(sumCurrencyId)) {
                // 将上报币种映射汇总币种列表中添加汇总币种
                mapCurrencyIds.add(sumCurrencyId);
            }
        }
        approvedAmountRecordMore.setCurrencyListMap(currencyMap);
    }

    /**
     * 加载启动设置中的当前节点下的所有节点信息（筛选出当前节点下的编制数据）
     */
    private List<Long> loadAllSubOrgIds(SumPlanParamConfig sumPlanParamConfig, Long sumOrgId, Long reportPeriodId, boolean isEnable) {
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        if (EmptyUtil.isEmpty(configInfoList)) {
            return new ArrayList<>(0);
        }
        // 如果是未生效的，则获取所有汇总审核节点上并未填报的，此部分下级均不显示
        // 声明一个上报范围内全部未上报的部门，用来标识
        Set<Long> notReportingOrgIds = new HashSet<>(4);
        if (!isEnable) {
            // 查找汇总审核的组织
            List<Long> subAuditOrgIds = configInfoList.stream()
                    .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                    .map(SumPlanParamConfigInfo::getAllChildren)
                    .flatMap(Collection::stream)
                    .filter(SumPlanParamConfigInfo::isSumAuditNode)
                    .map(SumPlanParamConfigInfo::getOrgMemberId)
                    .distinct()
                    .collect(Collectors.toList());
            // Summary records of the audit nodes for this period; nodes whose records are not
            // REPORTING, or that have none while others do, count as unreported.
            if (EmptyUtil.isNoEmpty(subAuditOrgIds)) {
                List<SumPlanRecord> sumPlanRecords = sumPlanRepository.loadSumPlanRecord(subAuditOrgIds, reportPeriodId);
                if (EmptyUtil.isNoEmpty(sumPlanRecords)) {
                    Set<Long> reportingOrgIds = sumPlanRecords.stream()
                            .filter(sr -> sr.getReportStatus() == ReportStatus.REPORTING)
                            .map(SumPlanRecord::getReportOrg)
                            .collect(Collectors.toSet());
                    // 将上报的组织移除
                    subAuditOrgIds.removeAll(reportingOrgIds);
                    // 剩下的就是未上报或是未提交的待启用组织，需要将下级过滤
                    notReportingOrgIds.addAll(subAuditOrgIds);
                }
            }
        }
        // 将未上报审核节点下所有子节点算入
        Set<Long> notReportingSubOrgIds = configInfoList.stream()
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .filter(info -> notReportingOrgIds.contains(info.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getAllChildren)
                .flatMap(Collection::stream)
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toSet());
        return configInfoList.stream()
                // 过滤需要显示的主节点
                .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                // 主节点的所有子节点
                .map(SumPlanParamConfigInfo::getAllChildren)
                .flatMap(Collection::stream)
                // 过滤掉审核节点
                .filter(info -> !info.isSumAuditNode())
                // 过滤掉待上报的审核节点
                // notReportingSubOrgIds.contains(id) 为true说明待上报，即包含在未生效范围内
                .filter(info -> !notReportingSubOrgIds.contains(info.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toList());
    }

    /**
     * Returns summary currency → allowed sub-organization currencies for the summary organization,
     * or an empty map when the configuration has no entries.
     */
    private Map<Long, List<Long>> loadCurrencyMap(SumPlanParamConfig sumPlanParamConfig, Long sumOrgId) {
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        if (EmptyUtil.isEmpty(configInfoList)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // 获取所有需要参与计算的上报币种key->汇总汇率中币种,value->下级上报时可参与计算的的币种
        Map<Long, List<Long>> currencyMap = configInfoList.stream()
                .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getCurrencyMapCase)
                .filter(Objects::nonNull)
                .map(SumPlanParamConfigInfo.CurrencyMapCase::getCurrencyMapCaseInfoList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(info -> EmptyUtil.isNoEmpty(info.getSumCurrencyId()) && EmptyUtil.isNoEmpty(info.getSubOrgReportCurrencyId()))
                .collect(Collectors.toMap(SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSumCurrencyId, SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSubOrgReportCurrencyId));
        // 补充汇总币种的上报范围
        for (Map.Entry<Long, List<Long>> entry : currencyMap.entrySet()) {
            Long sumCurrencyId = entry.getKey();
            List<Long> mapCurrencyIds = entry.getValue();
            if (!mapCurrencyIds.contains(sumCurrencyId)) {
                // 将上报币种映射汇总币种列表中添加汇总币种
                mapCurrencyIds.add(sumCurrencyId);
            }
        }
        return currencyMap;
    }

    /**
     * 获取上报数据需要换向的金额，换算为当前参与汇总计算的汇总额度的真实核定金额
     * 1.币种：核定的当前明细数据的币种向当前的汇总额度中的币种转换
     * 2.金额单位转换：核定的当前明细数据的金额单位向当前汇总额度核定的金额单位转换
     */
    private BigDecimal getAddSumReportDataEvaluateAmt(ReportData reportData, ReportData sumReportData,
                                                      Dimension currencyDim, Map<Long, DimMember> currencyMemberMap,
                                                      Long exRateTableId, Date exRateDate, BigDecimal evaluateAmt) {

        // 1.获取源币种与目标币种的汇率，如果不同则转为目标币之后将编制数据的金额转化为目标币的计算结果
        DimMember sourceCurrency = currencyMemberMap.get(reportData.getDimValByDimensionId(currencyDim.getId()));
        DimMember targetCurrency = currencyMemberMap.get(sumReportData.getDimValByDimensionId(currencyDim.getId()));
        Long sourceCurrencyId = sourceCurrency.getSourceId();
        Long targetCurrencyId = targetCurrency.getSourceId();
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (!Objects.equals(sourceCurrencyId, targetCurrencyId)) {
            exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, sourceCurrencyId, targetCurrencyId, exRateDate);
        }
        // A missing rate in the exchange-rate table stops the whole operation with a message
        // naming both currencies.
        if (exchangeRate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("汇率表没有维护源币种“%1$s”到目标币种“%2$s”的汇率信息，请确认后再操作。", "EvaluateAmtBizServiceImpl_1", "tmc-fpm-business", new Object[0]), sourceCurrency.getName(), targetCurrency.getName()));
        }
        // 2.若核定单位不同，则根据金额单位换算汇总核定单位的金额
        AmountUnitEnum sourceAmtUnitEnum = AmountUnit.convert(reportData.getAmountUnit());
        AmountUnitEnum targetAmtUnitEnum = AmountUnit.convert(sumReportData.getAmountUnit());
        // The rate is applied first and the unit conversion second; for example, 1000 at rate 0.14
        // gives 140, which is then converted from the source row's unit to the summary row's unit.
        return AmountUtil.convert(sourceAmtUnitEnum, targetAmtUnitEnum, evaluateAmt.multiply(exchangeRate));
    }

    /**
     * 汇总数据按照映射币种重新编制，并将明细层维度组合中与目标数据中的维度组合信息进行比较，
     */
    private void fillReportData(ApprovedAmountRecordMore approvedAmountRecordMore, EvalLoadParamDTO evalLoadParamDTO) {
        List<String> reportDataIdList = evalLoadParamDTO.getReportDataIdList();
        ApprovedAmountRecord approvedAmountRecord = approvedAmountRecordMore.getRecord();
        // Without explicit ids, every stored info's id string is used, so the view covers the
        // whole approval record.
        if (EmptyUtil.isEmpty(reportDataIdList)) {
            // 如果是待核定记录，则全部编制数据id
            reportDataIdList = approvedAmountRecord.getAmountAmtInfoList().stream()
                    .map(ApprovedAmountAmtInfo::getReportDataIdStr)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
        }
        // Only the first id of each comma list stands for its summary cell, for example "11,12"
        // gives 11.
        List<Long> sumReportDataIdList = reportDataIdList.stream()
                .filter(StringUtils::isNotEmpty)
                .map(idStr -> idStr.split(","))
                .filter(arr -> arr.length > 0)
                .map(arr -> arr[0])
                .map(Long::valueOf)
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(sumReportDataIdList)) {
            throw new KDBizException(ResManager.loadKDString("选中的单元格没有对应的汇总编制数据，请确认", "EvaluateAmtBizServiceImpl_0",
                    "tmc-fpm-business", new Object[0]));
        }
        // 汇总的编制数据信息（多个组织币种的原编制数据）
        List<ReportData> sumReportDataList = getReportDataQueryResults(sumReportDataIdList);
        // All summary rows are expected to belong to the first row's report, whose template drives
        // the matching.
        Long reportId = sumReportDataList.get(0).getReportId();
        Report report = getReport(reportId, rp -> rp.setNeedTemplate(true));
        approvedAmountRecordMore.setSumPlanReport(report);
        ReportTemplate template = report.getTemplate();
        Map<Long, List<Long>> currencyListMap = approvedAmountRecordMore.getCurrencyListMap();

        Set<EvalDimensionCombination> evalDimensionCombinationSet = EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(sumReportDataList, template);
        LOGGER.info("当前汇总表：{}筛选数据的维度组合：{}", report.getNumber(), evalDimensionCombinationSet);
        // 根据需要向上汇总的组织业务集合判断当前的维度组合的情况，将不是当前组织币种的编制数据筛选出来，根据币种映射，获取本次重算需要重新编制的数据信息
        List<EvalDimensionCombinationCurrencyMap> currencyMapList = sourceCurrencyMap(evalDimensionCombinationSet, currencyListMap);
        // evalDimensionCombinationCurrencyMap  key:当前维度组合情况，value:当前维度组合情况，统一转换为员币之后的维度组合情况
        Map<EvalDimensionCombination, EvalDimensionCombinationCurrencyMap> currencyMapMap = currencyMapList.stream()
                .map(edcc -> edcc.currencyMapEntity(true))
                .map(Map::entrySet)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // 将覆盖到的币种信息，获取对应的维度组合信息
        List<Long> currencyIds = currencyMapList.stream().map(EvalDimensionCombinationCurrencyMap::getCurrencyIdList)
                .filter(org.apache.commons.collections.CollectionUtils::isNotEmpty)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
        // 维度组合，包括当前汇总表下所有相关币种，主要是编报主体
        Set<EvalDimensionCombination> dimensionCombinations = updateSubOrgAndCurrency(evalDimensionCombinationSet, Collections.emptyList(), currencyIds);
        dimensionCombinations.addAll(evalDimensionCombinationSet);
        // 查询编制数据，并封装
        List<ReportData> reportDataList = queryReportDataByDimensionCombination(template, dimensionCombinations, t -> {
            t.setReportPlanType(ReportPlanType.SUMPLAN);
            t.setReportIdS(Collections.singletonList(report.getId()));
            t.setReportPeriodId(sumReportDataList.get(0).getReportPeriodId());
        });
        Map<EvalDimensionCombinationCurrencyMap, List<ReportData>> reportDataGroupMap = new HashMap<>(reportDataIdList.size());
        for (ReportData reportData : reportDataList) {
            EvalDimensionCombination combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, template);
            LOGGER.info("当前编制数据:{},汇总模板定义内的维度组合：{}", reportData.getId(), combination);
            // Rows whose combination has no mapping are skipped as cross combinations of the
            // per-dimension query values.
            EvalDimensionCombinationCurrencyMap evalDimensionCombinationCurrencyMap = currencyMapMap.get(combination);
            if (EmptyUtil.isEmpty(evalDimensionCombinationCurrencyMap)) {
                LOGGER.info("编制数据：{}，的维度组合{}，没有对应的EvalDimensionCombinationCurrencyMap,为维度交叉数据", reportData.getId(), combination);
                continue;
            }
            EvalDimensionCombination sourceCombination = evalDimensionCombinationCurrencyMap.getCombination();
            EvalDimensionCombination dimensionCombination = evalDimensionCombinationCurrencyMap.getConvertEvalDimensionCombination(combination);
            // A row is kept only when its combination, after conversion to the mapping's currency,
            // equals the mapping's source combination.
            if (!Objects.equals(sourceCombination, dimensionCombination)) {
                LOGGER.info("汇总编制数据维度组合：{}，与编制数据：{}维度组合：{}转换成员币种后的维度组合：{}不一致", sourceCombination, reportData.getId(), combination, dimensionCombination);
                continue;
            }
            // 可能会存在多个平台上报编制部门
            List<ReportData> reportDataListGroup = reportDataGroupMap.computeIfAbsent(evalDimensionCombinationCurrencyMap, key -> new ArrayList<>(8));
            reportDataListGroup.add(reportData);
        }
        // 按照员币种筛选的编制数据，封装为EvalReportData
        mergeReportData(reportDataGroupMap, approvedAmountRecordMore);
    }

    private void mergeReportData(Map<EvalDimensionCombinationCurrencyMap, List<ReportData>> reportDataGroupMap, ApprovedAmountRecordMore approvedAmountRecordMore) {
        StringBuilder sb = new StringBuilder();
        FundPlanSystem fundPlanSystem = approvedAmountRecordMore.getFundPlanSystem();
        ApprovedAmountRecord record = approvedAmountRecordMore.getRecord();
        List<ApprovedAmountAmtInfo> amountAmtInfoList = record.getAmountAmtInfoList();
        // Stored infos keyed by report data id; a duplicate id makes Collectors.toMap throw.
        Map<Long, ApprovedAmountAmtInfo> amountAmtInfoMap = amountAmtInfoList.stream().collect(Collectors.toMap(ApprovedAmountAmtInfo::getReportDataId, Function.identity()));
        List<EvalReportData> evalReportDataList = new ArrayList<>(reportDataGroupMap.size());
        AmountUnit targetAmountUnit = record.getAmountUnit();
        for (Map.Entry<EvalDimensionCombinationCurrencyMap, List<ReportData>> entry : reportDataGroupMap.entrySet()) {
            EvalDimensionCombinationCurrencyMap key = entry.getKey();
            List<ReportData> value = entry.getValue();
            // 重新排序，按照主键id从小到大进行合并
            List<ReportData> reportDataList = value.stream().sorted(Comparator.comparing(ReportData::getId)).collect(Collectors.toList());
            // The approval id defaults to the lowest row id and is replaced by any row id that
            // already has a stored info; when several do, the last one in id order wins.
            Long initReportDataId = reportDataList.get(0).getId();
            EvalReportData evalReportData = null;
            for (ReportData reportData : reportDataList) {
                Long reportDataId = reportData.getId();
                sb.append(reportDataId).append(",");
                // Each row is changed in place: both plan amounts are converted to the mapping
                // currency and the record's unit before merging, and a missing exchange rate
                // throws.
                currencyReportData(reportData, fundPlanSystem, key.getCurrencyId(), targetAmountUnit, (sourceCurrencyMem, targetCurrencyMem) -> {
                    Date exRateDate = record.getExRateDate();
                    Long exRateTable = record.getExRateTable();
                    BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTable, sourceCurrencyMem.getSourceId(), targetCurrencyMem.getSourceId(), exRateDate);
                    if (Objects.isNull(exchangeRate)) {
                        throw new KDBizException(
                                String.format(
                                        ResManager.loadKDString("汇率表没有维护源币种“%1$s”到目标币种“%2$s”的汇率信息，请确认后再操作。", "EvaluateAmtBizServiceImpl_1", "tmc-fpm-business", new Object[0]),
                                        sourceCurrencyMem.getName(),
                                        targetCurrencyMem.getName()
                                )
                        );
                    }
                    return exchangeRate;
                });
                if (evalReportData == null) {
                    LOGGER.info("将汇总编制数据对象：{},上报额度：{}，核定额度：{}，转换为金额核定数据对象", reportDataId, reportData.getReportPlanAmt(), reportData.getOriginalPlanAmt());
                    evalReportData = new EvalReportData(reportData);
                    // The merged object shows the mapping's summary currency even when its base
                    // row was kept in a mapped currency.
                    updateCurrency(evalReportData, key.getCurrencyId());
                } else {
                    LOGGER.info("合并汇总编制数据，金额核定编制数据：{}，上报额度：{}，核定额度：{}，待合并的编制数据：{}，经过币种换算后的上报额度：{}，核定额度：{}", evalReportData.getId(), evalReportData.getReportPlanAmt(), evalReportData.getOriginalPlanAmt(), reportDataId, reportData.getReportPlanAmt(), reportData.getOriginalPlanAmt());
                    evalReportData.addReportData(reportData);
                }
                if (amountAmtInfoMap.containsKey(reportDataId)) {
                    initReportDataId = reportDataId;
                }
            }
            if (evalReportData == null) {
                continue;
            }
            // The builder holds "id,id,"; the trailing comma is removed, so ids 7 and 3 give
            // "3,7", and it is cleared for the next group.
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
                evalReportData.setReportDataIdStr(sb.toString());
            }
            evalReportData.setApprovalReportDataId(initReportDataId);
            sb.delete(0, sb.length());
            evalReportDataList.add(evalReportData);
        }
        approvedAmountRecordMore.setReportDataList(evalReportDataList);
    }

    /**
     * 币种修改为和当前表头展示币种一致
     */
    private void updateCurrency(EvalReportData evalReportData, Long currencyId) {
        List<TemplateDim> dimList = evalReportData.getDimList();
        List<Object> dimValList = evalReportData.getDimValList();
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (templateDim.getDimType() == DimensionType.CURRENCY) {
                if (Objects.equals(dimValList.get(i), currencyId)) {
                    return;
                }
                LOGGER.info("金额核定数据对象：{},存在币种映射，更新显示币种：{}", evalReportData.getId(), currencyId);
                dimValList.set(i, currencyId);
                return;
            }
        }
    }

    /**
     * 如果编制数据币种、金额单位存在不一致，则进行修改
     */
    private void currencyReportData(ReportData reportData, FundPlanSystem fundPlanSystem, Long targetCurrencyMemberId, AmountUnit targetAmountUnit, BiFunction<DimMember, DimMember, BigDecimal> rateFunction) {
        AmountUnit sourceAmountUnit = reportData.getAmountUnit();
        Object sourceCurrencyMemberId = reportData.getDimValByDimType(DimensionType.CURRENCY, null);
        // 同一个币种并且相同金额单位的情况不进行转换
        if (Objects.equals(sourceCurrencyMemberId, targetCurrencyMemberId) && sourceAmountUnit == targetAmountUnit) {
            return;
        }
        Dimension currencyDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        List<DimMember> allDimMemberList = currencyDimension.getAllDimMemberList();
        // Only the source and target currency members are needed, looked up by member id.
        Map<Long, DimMember> memberMap = allDimMemberList.stream().filter(dm -> Objects.equals(dm.getId(), sourceCurrencyMemberId) || Objects.equals(dm.getId(), targetCurrencyMemberId)).collect(Collectors.toMap(DimMember::getId, Function.identity()));
        BigDecimal reportPlanAmt = reportData.getReportPlanAmt();
        reportPlanAmt = convertAmt(reportPlanAmt, memberMap.get(sourceCurrencyMemberId), sourceAmountUnit, memberMap.get(targetCurrencyMemberId), targetAmountUnit, rateFunction);
        reportData.setReportPlanAmt(reportPlanAmt);

        BigDecimal originalPlanAmt = reportData.getOriginalPlanAmt();
        originalPlanAmt = convertAmt(originalPlanAmt, memberMap.get(sourceCurrencyMemberId), sourceAmountUnit, memberMap.get(targetCurrencyMemberId), targetAmountUnit, rateFunction);
        reportData.setOriginalPlanAmt(originalPlanAmt);
        // The unit is set after both amounts are converted, because convertAmt reads the row's old
        // unit from sourceAmountUnit.
        reportData.setAmountUnit(targetAmountUnit);
    }

    private BigDecimal convertAmt(BigDecimal sourceAmt, DimMember sourceCurrencyMem, AmountUnit sourceAmountUnit, DimMember targetCurrencyMem, AmountUnit targetAmountUnit, BiFunction<DimMember, DimMember, BigDecimal> rateFunction) {
        // An amount that EmptyUtil treats as empty becomes zero rather than null.
        if (EmptyUtil.isEmpty(sourceAmt)) {
            return BigDecimal.ZERO;
        }
        // Units are converted through ONE: source unit to ONE, then ONE to target unit, so any
        // pair of units works through AmountUtil.convert.
        if (sourceAmountUnit != targetAmountUnit) {
            // 如果单位不同，先将源单位转为个转换
            BigDecimal convertAmt = AmountUtil.convert(AmountUnitEnum.get(sourceAmountUnit.getNumber()), AmountUnitEnum.ONE, sourceAmt);
            // 再从个转到目标金额单位
            sourceAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.get(targetAmountUnit.getNumber()), convertAmt);
        }
        // Currencies here are compared by member id, and the rate callback runs only when they
        // differ, after any unit conversion.
        if (Objects.equals(sourceCurrencyMem.getId(), targetCurrencyMem.getId())) {
            return sourceAmt;
        } else {
            return sourceAmt.multiply(rateFunction.apply(sourceCurrencyMem, targetCurrencyMem));
        }
    }

    /**
     * 根据当前的汇总额度下的表头的组织币种向当前编制数据的编制币种集合进行映射
     */
    private List<EvalDimensionCombinationCurrencyMap> sourceCurrencyMap(Set<EvalDimensionCombination> evalDimensionCombinationSet, Map<Long, List<Long>> currencyListMap) {
        List<EvalDimensionCombinationCurrencyMap> currencyMapList = new ArrayList<>(evalDimensionCombinationSet.size());
        // Without any currency mapping, each combination maps only to its own currency with an
        // empty list; combinations lacking a currency value are skipped.
        if (CollectionUtils.isEmpty(currencyListMap)) {
            for (EvalDimensionCombination evalDimensionCombination : evalDimensionCombinationSet) {
                Long currencyValue = (Long) evalDimensionCombination.getValueByDimType(DimensionType.CURRENCY);
                if (EmptyUtil.isEmpty(currencyValue)) {
                    continue;
                }
                currencyMapList.add(new EvalDimensionCombinationCurrencyMap(evalDimensionCombination, currencyValue, Collections.emptyList()));
            }
            return currencyMapList;
        }
        for (EvalDimensionCombination combination : evalDimensionCombinationSet) {
            List<EvalDimensionVal> evalDimensionValList = combination.getEvalDimensionValList();
            // Every combination is expected to contain a currency dimension; get() throws
            // otherwise.
            EvalDimensionVal currencyDimensionVal = evalDimensionValList.stream()
                    .filter(evalDimensionVal -> evalDimensionVal.getDimensionType() == DimensionType.CURRENCY)
                    .findFirst()
                    .get();
            Long value = (Long) currencyDimensionVal.getValue();
            // A combination already in a summary currency maps to that currency's list, with the
            // currency itself added if it is missing.
            if (currencyListMap.containsKey(value)) {
                List<Long> mapCurrency = currencyListMap.get(value);
                if (!mapCurrency.contains(value)) {
                    mapCurrency.add(value);
                }
                currencyMapList.add(new EvalDimensionCombinationCurrencyMap(combination, value, mapCurrency));
                continue;
            }
            // Otherwise the combination is copied with the summary currency of each entry whose
            // list contains its currency; with 10→[20, 10], a combination in 20 becomes one in 10.
            // A currency found in no list produces no mapping.
            for (Map.Entry<Long, List<Long>> entry : currencyListMap.entrySet()) {
                if (entry.getValue().contains(value)) {
                    combination = combination.copy(t -> {
                        if (t.getDimensionType() == DimensionType.CURRENCY) {
                            t.setValue(entry.getKey());
                        }
                    });
                    currencyMapList.add(new EvalDimensionCombinationCurrencyMap(combination, entry.getKey(), entry.getValue()));
                }
            }
        }
        return currencyMapList;
    }

    private List<ReportData> queryReportDataByDimensionCombination(ReportTemplate template, Set<EvalDimensionCombination> dimensionCombinations, Consumer<ReportDataQueryObject> consumer) {
        // Values are collected per dimension across all combinations rather than per combination,
        // so rows mixing values that never appeared together in one combination can also match;
        // callers filter again by combination.
        Map<Long, List<EvalDimensionVal>> listMap = dimensionCombinations.stream()
                .map(EvalDimensionCombination::getEvalDimensionValList)
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(EvalDimensionVal::getDimensionId));
        List<TemplateDim> dimList = template.getAllTemplateDim();
        List<Dimension> dimensionList = new ArrayList<>(dimList.size());
        List<List<Object>> dimensionValList = new ArrayList<>(dimList.size());
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            // Only non-detail template dimensions that have at least one value constrain the
            // query; the rest stay open.
            if (!templateDim.isDetailDim()) {
                Long dimensionId = templateDim.getDimensionId();
                List<EvalDimensionVal> evalDimensionValList = listMap.getOrDefault(dimensionId, Collections.emptyList());
                Set<Object> dimValSet = evalDimensionValList.stream()
                        .map(EvalDimensionVal::getValue)
                        .collect(Collectors.toSet());
                if (!EmptyUtil.isEmpty(dimValSet)) {
                    dimensionList.add(getDimension(templateDim));
                    dimensionValList.add(new ArrayList<>(dimValSet));
                }
            }
        }
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setDimIdList(dimensionList);
        reportDataQueryObject.setDimValList(dimensionValList);
        // The consumer runs last, so it can add status, period, report ids or an id list on top of
        // the dimension filter.
        reportDataQueryObject.setNeedDimIfValueIsNotEmpty(true);
        if (consumer != null) {
            consumer.accept(reportDataQueryObject);
        }
        List<ReportDataQueryResult> subReportDataQueryResults = reportDataQueryService.queryReportData(reportDataQueryObject);
        return ReportHelper.convert(subReportDataQueryResults);
    }

    /**
     * 明确核定的明细填报记录可能存在多个编报主体的情况（面板显示经过过滤），需要将相同的计划编制数据合并到一起
     */
    private List<ApprovedAmountAmtDetailInfo> mergeApprovalDetailInfo(List<ApprovedAmountAmtDetailInfo> downDetailInfoList) {
        // The first detail seen for a plan row is itself changed to carry the running sum; two
        // details of 30 and 20 for row 5 become one detail of 50. The result's order follows the
        // HashMap.
        Map<Long, ApprovedAmountAmtDetailInfo> downDetailInfoMap = new HashMap<>(16);
        LOGGER.info("开始合并直接下级核定记录");
        for (ApprovedAmountAmtDetailInfo detailInfo : downDetailInfoList) {
            Long reportDataId = detailInfo.getReportDataId();
            ApprovedAmountAmtDetailInfo mergedDetailInfo = downDetailInfoMap.get(reportDataId);
            if (EmptyUtil.isEmpty(mergedDetailInfo)) {
                // 数据不存在，则替换
                mergedDetailInfo = detailInfo;
                downDetailInfoMap.put(reportDataId, mergedDetailInfo);
                LOGGER.info("计划编制数据id:{}，首次合并，核定记录id:{},当前核定额度：{}", reportDataId, detailInfo.getId(), mergedDetailInfo.getApprovedAmt());
            } else {
                BigDecimal beforeApprovedAmt = mergedDetailInfo.getApprovedAmt();
                BigDecimal approvedAmt = detailInfo.getApprovedAmt();
                mergedDetailInfo.setApprovedAmt(beforeApprovedAmt.add(approvedAmt));
                LOGGER.info("计划编制数据id:{}，与其他汇总编制记录的核定记录合并,核定记录id：{}，合并后的核定额度：{}=核定前的核定额度：{}+当前待合并的核定额度:{}", reportDataId, detailInfo.getId(), mergedDetailInfo.getApprovedAmt(), beforeApprovedAmt, approvedAmt);
            }
        }
        return new ArrayList<>(downDetailInfoMap.values());
    }

    /**
     * Depth-first walk that records each audit node and descends only through non-audit nodes,
     * appending to and returning the passed list.
     */
    private List<Long> getDirectorDownLevelSumOrg(List<SumPlanParamConfigInfo> children, List<Long> subSumOrgIdList) {
        if (EmptyUtil.isEmpty(children)) {
            return subSumOrgIdList;
        }
        for (SumPlanParamConfigInfo info : children) {
            if (info.isSumAuditNode()) {
                subSumOrgIdList.add(info.getOrgMemberId());
                continue;
            }
            List<SumPlanParamConfigInfo> subChildren = info.getChildren();
            getDirectorDownLevelSumOrg(subChildren, subSumOrgIdList);
        }
        return subSumOrgIdList;
    }

    private List<WaitApprovedAmountAmtInfoResultDTO> dealMainMapMoreChild(List<WaitApprovedAmountAmtInfoResultDTO> list, ReportTemplate sumReportTemplate, Map<String, List<ReportData>> uniqueSubReportDataMap) {

        // The result starts as a new list; the incoming list is not changed.
        List<WaitApprovedAmountAmtInfoResultDTO> finalList = new ArrayList<>(list.size() + 10);
        for (WaitApprovedAmountAmtInfoResultDTO resultDTO : list) {
            ReportData reportData = resultDTO.getReportData();
            EvalDimensionCombination evalDimensionCombinationByReportData = EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, sumReportTemplate);
            String uniqueKey = evalDimensionCombinationByReportData.getUniqueKey();
            List<ReportData> subReportDataList = uniqueSubReportDataMap.get(uniqueKey);

            // With zero or one held-back sub-table rows for its key the entry stays as is; with
            // two or more it is replaced by one copy per row, carrying that row's data and
            // original plan amount, so rows 8 and 9 turn one entry into two.
            if (EmptyUtil.isEmpty(subReportDataList) || subReportDataList.size() == 1) {
                finalList.add(resultDTO);
                continue;
            }
            for (ReportData subRd : subReportDataList) {
                WaitApprovedAmountAmtInfoResultDTO copy = resultDTO.copy();
                copy.setReportData(subRd);
                copy.setEvaluateAmt(subRd.getOriginalPlanAmt());
                finalList.add(copy);
            }
        }
        return finalList;
    }

    /**
     * 保存记录传递过来的明细操作金额进行更新明细层数据
     */
    private void updateUnderlyingReportDataNew(ApprovedAmountRecord approvedAmountRecord) {
        // Construction loads every plan row with a changed approval; calculateAndSave then writes
        // nothing when no detail was flagged as updated.
        ReportCalculate reportCalculate = new ReportCalculate(approvedAmountRecord);
        reportCalculate.calculateAndSave();
    }

    /**
     * 将明细核定金额从个转换为所在报表的金额单位
     */
    private void convertApprovalAmt(ApprovedAmountRecord approvedAmountRecord) {
        List<ApprovedAmountAmtInfo> amountAmtInfoList = approvedAmountRecord.getAmountAmtInfoList();
        if (EmptyUtil.isEmpty(amountAmtInfoList)) {
            return;
        }
        // Every report referenced by a detail must have a known unit, otherwise a KDBizException
        // naming the report id is thrown.
        Map<Long, AmountUnit> reportAmountMap = getReportAmountMap(amountAmtInfoList);
        for (ApprovedAmountAmtInfo approvedAmountAmtInfo : amountAmtInfoList) {
            List<ApprovedAmountAmtDetailInfo> amtDetailInfoList = approvedAmountAmtInfo.getAmtDetailInfoList();
            for (ApprovedAmountAmtDetailInfo amtDetailInfo : amtDetailInfoList) {
                Long reportId = amtDetailInfo.getReportId();
                AmountUnit amountUnit = reportAmountMap.get(reportId);
                if (amountUnit == null) {
                    throw new KDBizException("reportId :" + reportId + " amountUnit is null");
                }
                BigDecimal approvedAmt = amtDetailInfo.getApprovedAmt();
                // Detail approved and original amounts are converted from ONE to the report's
                // unit; summary-level amounts are handled separately by
                // transferApprovedAmtUnitBeforeSave.
                approvedAmt = AmountUtil.convert(AmountUnit.convert(AmountUnit.ONE), AmountUnit.convert(amountUnit), approvedAmt);
                amtDetailInfo.setApprovedAmt(approvedAmt);
                amtDetailInfo.setOriginalApprovedAmt(AmountUtil.convert(AmountUnit.convert(AmountUnit.ONE), AmountUnit.convert(amountUnit), amtDetailInfo.getOriginalApprovedAmt()));
            }
        }
    }

    /**
     * 每个报表取一条编制数据，查询报表id对应的金额单位
     */
    private Map<Long, AmountUnit> getReportAmountMap(List<ApprovedAmountAmtInfo> amountAmtInfoList) {
        // Details are grouped by report, and one plan id per report is enough because all rows of
        // a report share the report's unit.
        Set<Long> reportDataIds = amountAmtInfoList.stream().map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(ApprovedAmountAmtDetailInfo::getReportId)).values().stream()
                .filter(EmptyUtil::isNoEmpty)
                .map(list -> list.get(0).getReportDataId())
                .collect(Collectors.toSet());
        if (reportDataIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // One bound "?" per id keeps the ids out of the SQL text; three ids give "?,?,?".
        String placeHolder = reportDataIds.stream().map(id -> "?").collect(Collectors.joining(","));
        Object[] params = reportDataIds.toArray();
        // Each matching row maps fid, the report id, to its unit; the map is keyed by report id,
        // which is how convertApprovalAmt looks it up.
        return DB.query(DBRouteConst.TMC, "select fid,famountunit from t_fpm_reportdatamain where fentryid in ( " + placeHolder + ")", params, (ResultSet resultSet) -> {
            Map<Long, AmountUnit> reportAmountUnitMap = new HashMap<>(16);
            while (resultSet.next()) {
                long reportId = resultSet.getLong("fid");
                String amountUnitStr = resultSet.getString("famountunit");
                reportAmountUnitMap.put(reportId, AmountUnit.getByNumber(amountUnitStr));
            }
            return reportAmountUnitMap;
        });
    }

    /**
     * Works out how approved-amount changes flow into plan data and writes them; all loading
     * happens in the constructor and all writing in calculateAndSave. It creates its own service
     * instance to reuse private query helpers and repositories.
     */
    static class ReportCalculate {

        private final EvaluateAmtBizServiceImpl evaluateAmtBizService;

        private final IDimensionRepository dimensionRepository = new DimensionRepository();

        private final ReportDataQueryService reportDataQueryService = new ReportDataQueryService();

        private final IDataSaveService dataSaveService = new SyncShrekReportDataSaveServiceImpl(new DataSaveServiceImpl());

        private final ApprovedAmountRecord approvedAmountRecord;

        private final FundPlanSystem fundPlanSystem;

        /**
         * True only when init found at least one detail flagged as updated; calculateAndSave does
         * nothing otherwise.
         */
        private boolean calculate;

        public ReportCalculate(ApprovedAmountRecord approvedAmountRecord) {
            this.evaluateAmtBizService = new EvaluateAmtBizServiceImpl();
            this.approvedAmountRecord = approvedAmountRecord;
            this.fundPlanSystem = dimensionRepository.loadSystem(approvedAmountRecord.getSystemId());
            // The collections are created before init() because init fills them; they are final
            // fields declared further down in the class.
            this.detailInfoMap = new HashMap<>(16);
            this.reportDataList = new ArrayList<>(16);
            this.reportMap = new HashMap<>(16);
            this.period2ParentPeriodMemberMap = new HashMap<>(16);
            init();
        }

        public void calculateAndSave() {
            if (!calculate) {
                return;
            }
            // Changed rows are split into main and sub tables, then grouped by report id.
            Map<Boolean, Map<Long, List<ReportData>>> mainChildGroupReportMap = reportDataList.stream().collect(Collectors.groupingBy(ReportData::isMainTable, Collectors.mapping(Function.identity(), Collectors.groupingBy(ReportData::getReportId))));
            List<ReportData> allChildReportDataList = reportDataList.stream().filter(rd -> !rd.isMainTable()).collect(Collectors.toList());
            Map<Long, List<ReportData>> childReportMap = mainChildGroupReportMap.get(Boolean.FALSE);
            // Maps each loaded child report to the main report it belongs to, using
            // groupMainSubReport.
            Map<Long, Report> childMainReportMap = getChildMainReportMap(new ArrayList<>(reportMap.values()));
            // 等待更新的明细主表信息
            Map<Long, Report> waitUpdateMainReportMap = new HashMap<>(16);
            if (MapUtils.isNotEmpty(childReportMap)) {
                RelateReportDataManager relateReportDataManager = new RelateReportDataManager();
                // 表明属于重算
                relateReportDataManager.setCalculateRollData(true);
                relateReportDataManager.buildManager(allChildReportDataList, null);
                for (Map.Entry<Long, List<ReportData>> entry : childReportMap.entrySet()) {
                    Long childReportId = entry.getKey();
                    List<ReportData> childReportDataList = entry.getValue();
                    Report currentChildReport = reportMap.get(childReportId);
                    List<ReportData> updateReportDataList = new ArrayList<>(childReportDataList);
                    // For fixed child tables the relation manager recomputes rows linked to the
                    // changed ones; the result plus the changed rows is deduplicated by id. Detail
                    // child tables save only their changed rows.
                    if (!currentChildReport.getTemplate().getTemplateType().isDetail()) {
                        List<ReportData> relateReportDataListBySource = relateReportDataManager.getRelateReportDataListBySource(childReportDataList);
                        relateReportDataListBySource.addAll(childReportDataList);
                        updateReportDataList = relateReportDataManager.reCalculateRelateDataByDAGAndCompletionIndex(relateReportDataListBySource);
                        updateReportDataList.addAll(childReportDataList);
                        updateReportDataList = CommonUtils.getDistinctList(updateReportDataList, ReportData::getId);
                    }
                    // An out-of-range amount throws, which save catches and turns into a rollback
                    // and an error result.
                    checkApprovedDetailAmtRoundBeforeSave(updateReportDataList, fundPlanSystem);
                    // Only the original plan amount column is written, matched by entry id.
                    dataSaveService.updateBySqlInfo(() -> "update t_fpm_reportdatamain set forgplanamt=? where fentryid=?", updateReportDataList, (t, d) -> {
                        d.add(t.getOriginalPlanAmt());
                        d.add(t.getId());
                    });
                    // The child report is loaded again after its amounts are written, then summed
                    // into its main report.
                    Report childReport = evaluateAmtBizService.reportRepository.loadReport(childReportId);
                    Report mainReport = childMainReportMap.get(childReportId);
                    // 将明细子表的金额汇总到明细填报上
                    evaluateAmtBizService.reportService.sumToParent(mainReport, childReport, fundPlanSystem);
                    // 将数据库外的明细填报的数据过滤掉
                    cleanMainReportData(mainReport);
                    waitUpdateMainReportMap.put(mainReport.getId(), mainReport);
                }
            }
            Map<Long, List<ReportData>> allMainReportMap = mainChildGroupReportMap.get(Boolean.TRUE);
            if (MapUtils.isNotEmpty(allMainReportMap)) {
                for (Map.Entry<Long, List<ReportData>> entry : allMainReportMap.entrySet()) {
                    Long mainReportId = entry.getKey();
                    List<ReportData> mainReportDataList = entry.getValue();
                    // Changed main-table rows join their report's data list; computeIfAbsent
                    // reuses a report already queued by the child pass, so summed rows and direct
                    // changes are recomputed together.
                    Report mainReport = waitUpdateMainReportMap.computeIfAbsent(mainReportId, k -> reportMap.get(mainReportId));
                    List<ReportData> reportDataList = mainReport.getReportDataList();
                    if (reportDataList == null) {
                        reportDataList = new ArrayList<>(16);
                        mainReport.setReportDataList(reportDataList);
                    }
                    reportDataList.addAll(mainReportDataList);
                }
            }
            // Rows from all queued main reports feed one relation manager, so links across those
            // reports are seen.
            List<ReportData> reportDataList = waitUpdateMainReportMap.values().stream().map(Report::getReportDataList).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(reportDataList)) {
                return;
            }
            RelateReportDataManager mainTableReportRelateManager = new RelateReportDataManager();
            mainTableReportRelateManager.setCalculateRollData(true);
            mainTableReportRelateManager.buildManager(reportDataList, null);
            for (Report mainReport : waitUpdateMainReportMap.values()) {
                List<ReportData> mainReportDataList = mainReport.getReportDataList();
                if (EmptyUtil.isEmpty(mainReportDataList)) {
                    continue;
                }
                // Copies of every collected row, keeping their ids, are appended after the
                // recomputed rows, and the list is deduplicated by id before saving.
                List<ReportData> currentMainReportDataList = reportDataList.stream().map(rd -> {
                    ReportData reportData = new ReportData(rd);
                    reportData.setId(rd.getId());
                    return reportData;
                }).collect(Collectors.toList());
                List<ReportData> relateReportDataListBySource = mainTableReportRelateManager.getRelateReportDataListBySource(mainReportDataList);
                relateReportDataListBySource.addAll(mainReportDataList);
                List<ReportData> updateReportDataList = mainTableReportRelateManager.reCalculateRelateDataByDAGAndCompletionIndex(relateReportDataListBySource);
                updateReportDataList.addAll(currentMainReportDataList);
                updateReportDataList = CommonUtils.getDistinctList(updateReportDataList, ReportData::getId);
                checkApprovedDetailAmtRoundBeforeSave(updateReportDataList, fundPlanSystem);
                dataSaveService.updateBySqlInfo(() -> "update t_fpm_reportdatamain set forgplanamt=? where fentryid=?", updateReportDataList, (t, d) -> {
                    d.add(t.getOriginalPlanAmt());
                    d.add(t.getId());
                });
            }
        }

        /**
         * 将主表中录入方式不是明细填报的数据，以及不在当前参与核定数据中的数据过滤掉
         */
        private void cleanMainReportData(Report mainReport) {
            List<ReportData> mainReportDataList = mainReport.getReportDataList();
            if (EmptyUtil.isEmpty(mainReportDataList)) {
                return;
            }
            ReportTemplate template = mainReport.getTemplate();
            Set<Long> mainNotDetailInputSubjects = template.getAccountSettings().stream()
                    .filter(templateAccountSetting -> templateAccountSetting.getInputType() != ReportInputType.DETAIL_INPUT)
                    .map(TemplateAccountSetting::getAccountMemId)
                    .collect(Collectors.toSet());
            mainReportDataList.removeIf(rd -> mainNotDetailInputSubjects.contains(rd.getDimValByDimType(DimensionType.SUBJECTS)));
            QueryIndexInfo<Object, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, fundPlanSystem);
            mainReportDataList.removeIf(rd -> queryIndexInfo.findOne(DimensionInfoHelper.getDimensionInfoBean(rd)) == null);
        }

        /**
         * Returns child report id → main report; child reports without a resolved main report are
         * not in the map.
         */
        private Map<Long, Report> getChildMainReportMap(List<Report> reportList) {
            List<MainSubReport> mainSubReports = evaluateAmtBizService.groupMainSubReport(reportList, approvedAmountRecord);
            Map<Long, Report> childMainReportMap = new HashMap<>(16);
            for (MainSubReport mainSubReport : mainSubReports) {
                List<Report> childReports = mainSubReport.getChildReports();
                if (EmptyUtil.isEmpty(childReports)) {
                    continue;
                }
                for (Report childReport : childReports) {
                    childMainReportMap.put(childReport.getId(), mainSubReport.getMainReport());
                }
            }
            return childMainReportMap;
        }

        /**
         * 金额核定记录
         */
        private final Map<Long, ApprovedAmountAmtDetailInfo> detailInfoMap;
        /**
         * 当前核定记录参与汇总的编制数据信息
         */
        private final List<ReportData> reportDataList;

        /**
         * 当前已经参与核定的计划编制数据关联的报表
         */
        private final Map<Long, Report> reportMap;

        /**
         * 当前参与核定的明细数据的期间维度需要关联其上级期间维度，这样可以对当前明细数据进行查询，进行联动变更
         */
        private final Map<Long, PeriodMember> period2ParentPeriodMemberMap;

        /**
         * Only details flagged as updated are kept, keyed by plan row id, so a later detail for
         * the same row replaces an earlier one.
         */
        private void init() {
            List<ApprovedAmountAmtInfo> amountAmtInfoList = approvedAmountRecord.getAmountAmtInfoList();
            if (EmptyUtil.isEmpty(amountAmtInfoList)) {
                return;
            }
            amountAmtInfoList.stream()
                    .map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                    .filter(t -> !CollectionUtils.isEmpty(t))
                    .flatMap(Collection::stream)
                    .filter(ApprovedAmountAmtDetailInfo::isUpdate)
                    .forEach(t -> detailInfoMap.put(t.getReportDataId(), t));
            if (MapUtils.isEmpty(detailInfoMap)) {
                return;
            }
            calculate = true;
            List<ReportData> reportDataQueryResults = evaluateAmtBizService.getReportDataQueryResults(new ArrayList<>(detailInfoMap.keySet()));
            reportDataList.addAll(reportDataQueryResults);
            Set<Long> reportIds = reportDataList.stream().map(ReportData::getReportId).collect(Collectors.toSet());
            // Reports are loaded with template, period type, period members and company members,
            // which the parent-period map and main/sub grouping need.
            List<Report> reportList = evaluateAmtBizService.getReport(reportIds, r -> {
                r.setNeedTemplate(true);
                r.setNeedReportPeriodType(true);
                r.setNeedPeriodMember(true);
                r.setNeedCompanyMember(true);
            });
            reportList.forEach(report -> reportMap.put(report.getId(), report));
            // The period map from every report is merged into one; a later report overwrites an
            // earlier one's entry for the same period id.
            reportList.stream().map(ReportUtils::getPeriodMemberIdReportPeriodMap).forEach(period2ParentPeriodMemberMap::putAll);
            // The parent-period lookup must run last because it reads the rows, reports and period
            // map filled above.
            queryParentReportData();

        }

        /**
         * 查找当前已经核定的编制数据期间对应的上期间的编制数据
         */
        private void queryParentReportData() {
            DimValueListInfo dimValueListInfo = new DimValueListInfo();
            Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
            Map<Long, Dimension> dimensionMap = fundPlanSystem.getMainDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
            for (ReportData reportData : reportDataList) {
                // Rows whose period has no entry, or whose entry is the period itself, have no
                // parent period to update.
                Long periodMemberId = (Long) reportData.getDimValByDimType(DimensionType.PERIOD);
                PeriodMember periodMember = period2ParentPeriodMemberMap.get(periodMemberId);
                if (Objects.isNull(periodMember)) {
                    LOGGER.warn("期间id：{}的维度成员已删除，或者它的上级期间成员已删除。", periodMemberId);
                    continue;
                }
                Long parentPeriodId = periodMember.getId();
                if (Objects.equals(parentPeriodId, periodMemberId)) {
                    continue;
                }
                List<TemplateDim> dimList = reportData.getDimList();
                List<Object> dataDimValList = reportData.getDimValList();
                for (int i = 0; i < dimList.size(); i++) {
                    TemplateDim templateDim = dimList.get(i);
                    DimensionType dimType = templateDim.getDimType();
                    // Detail dimensions are left out; period dimensions use the parent period, and
                    // system dimensions use the row's own value.
                    if (dimType.isDetailDim()) {
                        continue;
                    }
                    Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
                    if (dimension == null) {
                        throw new KDBizException(ResManager.loadKDString("维度信息异常，体系中找不到对应的维度", "ReportDataQueryService_2",
                                "tmc-fpm-business", new Object[0]));
                    }
                    if (dimType.isPeriodDim()) {
                        dimValueListInfo.addDimensionValue(periodDim, parentPeriodId);
                    } else if (dimType.isSystemDim()) {
                        // 仅添加系统维度值信息
                        dimValueListInfo.addDimensionValue(dimension, dataDimValList.get(i));
                    } else {
                        // For a dimension that is neither detail, period nor system, the data's own
                        // value and the empty value 0 are both added as query values.
                        dimValueListInfo.addDimensionValue(dimension, dataDimValList.get(i));
                        dimValueListInfo.addDimensionValue(dimension, 0L);
                    }
                }
            }
            List<ReportData> reportDataListForParentPeriod;
            // With nothing to query, the differences are still applied to the changed rows
            // themselves, with no parent rows.
            if (dimValueListInfo.isEmpty()) {
                updateApprovalReportData(periodDim, Collections.emptyList());
                return;
            }
            // Parent-period rows are searched only within the reports already loaded, using saved
            // plan data.
            reportDataListForParentPeriod = reportDataQueryService.queryReportDataForAllSystem(t -> {
                t.setDimIdList(dimValueListInfo.getDimensionList());
                t.setDimValList(dimValueListInfo.getDimValueList());
                t.setNeedDimIfValueIsNotEmpty(true);
                t.setReportIdS(new ArrayList<>(reportMap.keySet()));
                // 数据库中当前数据
                t.setReportPlanType(ReportPlanType.REPORTPLAN);
            });
            updateApprovalReportData(periodDim, reportDataListForParentPeriod);
        }

        /**
         * 将核定差异金额累加到当前编制数据及其上级期间的编制数据上
         *
         * @param periodDim                    期间维度信息
         * @param reportDataListForParentPeriod 上级期间的编制数据信息
         */
        private void updateApprovalReportData(Dimension periodDim, List<ReportData> reportDataListForParentPeriod) {
            // An empty index is used when there are no parent rows, so every lookup below simply
            // finds nothing.
            QueryIndexInfo<Long, ReportData> queryIndexInfo = EmptyUtil.isEmpty(reportDataListForParentPeriod) ? QueryIndexInfo.buildEmptyIndexInfo(16) : QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataListForParentPeriod, fundPlanSystem);
            // 比对差异金额，如果为无差异则不更新
            Map<Long, ReportData> parentReportDataMap = new HashMap<>(16);
            for (ReportData reportData : reportDataList) {
                ApprovedAmountAmtDetailInfo detailInfo = detailInfoMap.get(reportData.getId());
                if (detailInfo == null) {
                    // 说明不是本次需要处理的编制数据
                    continue;
                }
                // The difference is the new approved amount minus the stored one; a zero
                // difference leaves the row unchanged.
                BigDecimal diffAmt = CommonUtils.getBigDecimalValue(detailInfo.getApprovedAmt()).subtract(detailInfo.getDataBaseApproveAmt());
                if (NumberUtils.equalsZero(diffAmt)) {
                    continue;
                }
                // For stored 100 and new 130 the difference is 30: the row goes from 500 to 530,
                // and its parent-period row in the same report from 2000 to 2030.
                reportData.addOriginalPlanAmt(diffAmt);
                Long periodMemberId = (Long) reportData.getDimValByDimensionId(periodDim.getId());
                PeriodMember parentPeriodMember = period2ParentPeriodMemberMap.get(periodMemberId);
                if (Objects.isNull(parentPeriodMember)) {
                    LOGGER.warn("期间id：{}的维度成员已删除，或者它的上级期间成员已删除。", periodMemberId);
                    continue;
                }
                Long parentPeriodMemberId = parentPeriodMember.getId();
                DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
                // If the period value already equals the parent, the row is itself at the parent
                // level and is not counted twice.
                Object oldValue = dimensionInfoBean.replaceValueIfContains(periodDim.getId(), parentPeriodMemberId);
                if (Objects.equals(oldValue, parentPeriodMemberId)) {
                    continue;
                }
                ReportData reportDataForDimInfo = getReportDataForDimInfo(queryIndexInfo, dimensionInfoBean, reportData.getReportId());
                if (reportDataForDimInfo == null) {
                    LOGGER.warn("编制数据id:{}，维度组合：{}，上级期间id:{}，对应的编制数据为空。", reportData.getId(), dimensionInfoBean, parentPeriodMemberId);
                    continue;
                }
                reportDataForDimInfo.addOriginalPlanAmt(diffAmt);
                // A parent row reached from several changed rows receives each difference but is
                // listed only once, and is then saved with the others.
                parentReportDataMap.putIfAbsent(reportDataForDimInfo.getId(), reportDataForDimInfo);
            }
            if (MapUtils.isEmpty(parentReportDataMap)) {
                return;
            }
            reportDataList.addAll(parentReportDataMap.values());

        }

        /**
         * Looks up rows by dimension values, keeps those in the given report, and returns the
         * first when several match, logging a warning.
         */
        private ReportData getReportDataForDimInfo(QueryIndexInfo<Long, ReportData> queryIndexInfo, DimensionInfoBean dimensionInfoBean, Long reportId) {
            List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);
            if (EmptyUtil.isEmpty(list)) {
                return null;
            }
            // 只保留同一报表下的编制数据
            list = list.stream().filter(rd -> Objects.equals(rd.getReportId(), reportId)).collect(Collectors.toList());
            if (list.isEmpty()) {
                return null;
            }
            if (list.size() > 1) {
                LOGGER.warn("维度组合：{}有多条数据", dimensionInfoBean);
            }
            return list.get(0);
        }
    }

    @Override
    public List<MainSubReport> groupMainSubReport(List<Report> reportList, ApprovedAmountRecord approvedAmountRecord) {
        // Reports are split by whether their template is a main table.
        Map<Boolean, List<Report>> groupMainSubReportMap = reportList.stream().collect(Collectors.groupingBy(r -> r.getTemplate().isMainTable()));
        List<Report> subReportList = groupMainSubReportMap.getOrDefault(Boolean.FALSE, Collections.emptyList());
        List<Report> mainReportList = groupMainSubReportMap.getOrDefault(Boolean.TRUE, Collections.emptyList());
        Map<Long, List<Report>> groupBySubTemReportMap = subReportList.stream().collect(Collectors.groupingBy(r -> r.getTemplate().getId()));
        List<MainSubReport> mainSubReportList = new ArrayList<>(8);
        // 先处理主报表，再使用主编报主体和期间去找对应的上报
        for (Report mainReport : mainReportList) {
            ReportTemplate mainTemplate = mainReport.getTemplate();
            List<OrgMember> mainReportOrgList = mainReport.getCompanyMemberList();
            List<TemplateAccountSetting> accountSettings = mainTemplate.getAccountSettings();
            // 所有明细填报的子模板id
            Set<Long> childTemplateIds = accountSettings.stream()
                    // 因为存在部分配置为明细，但是模板却为空
                    .filter(as -> as.getInputType() == ReportInputType.DETAIL_INPUT && EmptyUtil.isNoEmpty(as.getChildTemplateId()))
                    .map(TemplateAccountSetting::getChildTemplateId)
                    .collect(Collectors.toSet());
            MainSubReport mainSubReport = new MainSubReport(mainReport);
            for (Long childTemplateId : childTemplateIds) {
                if (!groupBySubTemReportMap.containsKey(childTemplateId)) {
                    continue;
                }
                List<Report> subReports = groupBySubTemReportMap.get(childTemplateId);
                // A sub report joins the main report when their first company members match, and
                // is removed from both the template group and the leftover list so it is not
                // grouped twice.
                for (Iterator<Report> iterator = subReports.iterator(); iterator.hasNext(); ) {
                    Report next = iterator.next();
                    List<OrgMember> subReportOrgList = next.getCompanyMemberList();
                    if (EmptyUtil.isNoEmpty(mainReportOrgList) && EmptyUtil.isNoEmpty(subReportOrgList) &&
                            Objects.equals(mainReportOrgList.get(0).getId(), subReportOrgList.get(0).getId())) {
                        mainSubReport.addChildReport(next);
                        iterator.remove();
                        subReportList.remove(next);
                    }
                }
                if (EmptyUtil.isEmpty(subReports)) {
                    // 全部分组完毕后删除key
                    groupBySubTemReportMap.remove(childTemplateId);
                }
            }
            // A main report is listed even when no child report joined it.
            mainSubReportList.add(mainSubReport);
        }
        // 剩余子报表没有对应的主报表，根据子报表的编报主体，期间，上级模板查找主报表进行封装
        if (EmptyUtil.isEmpty(subReportList)) {
            return mainSubReportList;
        }
        Map<ReportKey, MainSubReport> mainSubReportMap = new HashMap<>(16);
        for (Report subReport : subReportList) {
            List<OrgMember> companyMemberList = subReport.getCompanyMemberList();
            if (EmptyUtil.isEmpty(companyMemberList)) {
                continue;
            }
            Long orgId = companyMemberList.get(0).getId();
            ReportKey reportKey = new ReportKey(orgId, approvedAmountRecord.getOrgReportPeriod(), subReport.getParentTemplateId());
            MainSubReport mainSubReport = mainSubReportMap.computeIfAbsent(reportKey, k -> new MainSubReport(reportRepository.queryParentReport(reportKey.getOrgId(), reportKey.getPeriodId(), reportKey.getTemplateId())));
            if (Objects.isNull(mainSubReport.getMainReport())) {
                // 父主表报表不存在，属于错误数据
                mainSubReportMap.remove(reportKey);
                continue;
            }
            mainSubReport.addChildReport(subReport);
        }
        mainSubReportList.addAll(mainSubReportMap.values());
        return mainSubReportList;
    }

    /**
     * 将传递过来的数据转换成保存时的金额单位
     */
    private void transferApprovedAmtUnitBeforeSave(ApprovedAmountRecord approvedAmountRecord, AmountUnit saveAmtUnit) {
        List<ApprovedAmountAmtInfo> amountAmtInfoList = approvedAmountRecord.getAmountAmtInfoList();
        if (EmptyUtil.isEmpty(amountAmtInfoList)) {
            return;
        }
        // Only summary-level approved amounts are converted, and the record's unit is then
        // updated, so a second call with the same unit changes nothing.
        if (!Objects.equals(approvedAmountRecord.getAmountUnit(), saveAmtUnit)) {
            AmountUnitEnum sourceAmtUnit = AmountUnit.convert(approvedAmountRecord.getAmountUnit());
            AmountUnitEnum targetAmtUnit = AmountUnit.convert(saveAmtUnit);
            amountAmtInfoList.forEach(amountAmtInfo -> {
                BigDecimal approvedAmt = amountAmtInfo.getApprovedAmt();
                approvedAmt = AmountUtil.convert(sourceAmtUnit, targetAmtUnit, approvedAmt);
                amountAmtInfo.setApprovedAmt(approvedAmt);
            });
            approvedAmountRecord.setAmountUnit(saveAmtUnit);
        }
    }

    /**
     * Static so the nested ReportCalculate can call it; it throws on the first row whose original
     * plan amount fails ReportHelper.checkAmtRound, naming the id, dimensions, amount and unit.
     */
    private static void checkApprovedDetailAmtRoundBeforeSave(List<ReportData> reportDataList, FundPlanSystem fundPlanSystem) {

        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        String errorMsg = ResManager.loadKDString("编制数据id：【%1$s】，维度组合【%2$s】填报的核定额度【%3$s %4$s】超出最大数值范围，请确认。\n", "EvaluateAmtBizServiceImpl_3", "tmc-fpm-business", new Object[0]);
        for (ReportData data : reportDataList) {
            if (!ReportHelper.checkAmtRound(data.getOriginalPlanAmt())) {
                throw new KDBizException(String.format(errorMsg, data.getId(), LogFormatUtil.formatReportData(data, fundPlanSystem), data.getOriginalPlanAmt(), data.getAmountUnit().name()));
            }
        }

    }

    /**
     * 检查核定记录中填报的核定额度是否超出最大的有效数值
     */
    private FpmOperateResult checkApprovedRecordAmtRoundBeforeSave(ApprovedAmountRecord approvedAmountRecord) {
        // Collects a message for every out-of-range summary amount and returns them as one error
        // result instead of throwing.
        List<ApprovedAmountAmtInfo> amountAmtInfoList = approvedAmountRecord.getAmountAmtInfoList();
        if (!EmptyUtil.isEmpty(amountAmtInfoList)) {
            AmountUnit saveAmtUnit = approvedAmountRecord.getAmountUnit();
            List<String> errorMsgList = amountAmtInfoList.stream().map(
                            amountAmtInfo -> checkAmtRoundBeforeSave(amountAmtInfo.getApprovedAmt(), saveAmtUnit))
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(errorMsgList)) {
                return FpmOperateResult.error(errorMsgList);
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * An empty string means the amount passed; a null amount always passes, and the unit name is
     * left blank when no unit is set.
     */
    private String checkAmtRoundBeforeSave(BigDecimal amt, AmountUnit amountUnit) {
        if (amt != null) {
            String errorMsg = ResManager.loadKDString("填报的核定额度【%1$s %2$s】超出最大数值范围，请确认。\n", "EvaluateAmtBizServiceImpl_2", "tmc-fpm-business", new Object[0]);
            return !ReportHelper.checkAmtRound(amt) ? String.format(errorMsg, amt, amountUnit != null ? amountUnit.getName() : "") : "";
        }
        return "";
    }
}
