/*
 * Rolls one audited planning report's data up through its chain of summary organizations, one
 * level at a time. The constructor loads the summary configuration and indexes it by org member
 * id. upperSum then climbs from the report's org through parent ids. At each eligible level it
 * runs the sum-plan service under a distributed lock and then persists the returned updates.
 * Persisting goes in order: update existing planning rows, save source-id entries, then main and
 * detail entry rows, stopping at the first failure.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 编制表数据保存 向上汇总单个逻辑
 */
public class ReportDataBatchUpperSumService {

    private static final Log logger = LogFactory.getLog(ReportDataBatchUpperSumService.class);
    protected IDataSaveService iDataSaveService;
    protected ISumPlanService iSumPlanService;
    protected IReportRepository iReportRepository;
    private ISummaryConfigService iSummaryConfigService;

    protected Report report;
    protected FundPlanSystem fundPlanSystem;
    /**
     * 汇总组织配置
     */
    protected SumPlanParamConfig sumPlanParamConfig;
    /**
     * 按组织成员id索引的汇总组织配置
     */
    private Map<Long, SumPlanParamConfigInfo> sumOrgConfigMap;
    /**
     * 需要更新的指标
     */
    private List<MetricMember> updateMetricMembers;


    public ReportDataBatchUpperSumService(Report report, FundPlanSystem fundPlanSystem, List<MetricMember> metricMembers) {
        iReportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        iDataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
        iSumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);
        iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);

        this.report = report;
        this.fundPlanSystem = fundPlanSystem;
        sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(report);
        // Duplicate org member ids keep the later config entry. Without any config the map is
        // empty, so upperSum's loop never runs.
        this.sumOrgConfigMap = Objects.nonNull(sumPlanParamConfig)
                ? sumPlanParamConfig.getConfigInfoList().stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> b))
                : new HashMap<>(1);
        // The same metric member list is handed to the sum-plan service at every level.
        this.updateMetricMembers = metricMembers;
    }

    /**
     * Returns false only when the pre-checks reject the report. Once climbing has started it
     * returns true however many levels were summed, including when a level fails.
     */
    public boolean upperSum() {

        // try-with-resources closes the trace span on every exit path, including the early return.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportDataBatchUpperSumService.class.getSimpleName() + "process")) {
            // 逐级向上汇总，每级在汇总组织的锁内汇总并保存汇总结果
            logger.info("报表数据批量向上汇总-开始-报表[{}]", report.getId());
            span.addTag("validate before report upperSum");
            if (!validateBeforeReportUpperSum()) return false;
            span.addTag("planning report upperSum");
            // 根据归属汇总组织逐级向上汇总
            Long currReportOrgId;
            int successSize = 0;
            // 取任一非辅助信息数据的汇报单位作为起点
            ReportData reportData = report.getReportDataList().stream().filter(rd -> (!rd.isAuxiliaryInfo())).findAny().get();
            currReportOrgId = (Long) reportData.getDimValByDimType(DimensionType.ORG);
            boolean allowSumFlag = true;
            // Climbing ends when the current org has no config entry, or after a summed level
            // whose summary report is not audited.
            while (sumOrgConfigMap.containsKey(currReportOrgId) && allowSumFlag) {
                // 逐级向上汇总: 上级汇总组织是否存在 -> 上级汇总组织是否配置 -> 上级汇总组织是否参与审核
                // -> 汇总组织存在报表 -> 汇总 -> 继续上一级
                Long parentOrgId = sumOrgConfigMap.get(currReportOrgId).getParentId();
                // A parent that is null, unconfigured or not a sum-audit node is passed over.
                // Climbing continues from that parent, so its own parent can still be summed.
                if (Objects.isNull(parentOrgId)
                        || !sumOrgConfigMap.containsKey(parentOrgId) || !sumOrgConfigMap.get(parentOrgId).isSumAuditNode()) {
                    currReportOrgId = parentOrgId;
                    continue;
                }

                // 查询本次报告期对应的汇总报表 --只更新
                SumPlanReport parentSumPlanReport = getSumPlanSimpleReport(parentOrgId, report.getCurrentReportPeriod().getId());
                // This path only updates existing summary reports. If the parent has none for this
                // period, the level is skipped and no report is created.
                if (Objects.isNull(parentSumPlanReport)) {
                    currReportOrgId = parentOrgId;
                    continue;
                }

                // A failed level stops the climb, leaving all higher summary reports untouched.
                if (!sumAtEachLevel(parentOrgId, report, parentSumPlanReport)) {
                    break;
                }

                currReportOrgId = parentOrgId;
                // For example, if the parent summary report is in AUDIT, the loop goes on to the
                // grandparent. Any other status stops it after this level.
                allowSumFlag = parentSumPlanReport.getProcessStatus() == ReportProcessStatus.AUDIT;
                successSize ++;
            }
            logger.info("报表数据批量向上汇总-结束-报表[{}]-共向[{}]个汇总表成功汇总", report.getId(), successSize);
        }

        return true;
    }

    private boolean validateBeforeReportUpperSum() {
        // Only audited planning reports on a main-table template that hold data are summed.
        if (!report.getTemplate().isMainTable()
                || report.getProcessStatus() != ReportProcessStatus.AUDIT
                ||  report.getTemplate().getTemplateUse() != TemplateUseType.PLANING
                ||  CollectionUtils.isEmpty(report.getReportDataList())) {
            logger.info("报表数据批量向上汇总-报表[{}]状态[{}][{}][{}]不符合要求-不汇总", report.getId(), report.getProcessStatus(),
                    report.getReportStatus(), report.getTemplate().getTemplateUse());
            return false;
        }
        // 不存在非辅助信息的有效数据时不汇总
        Optional<ReportData> reportDataOpt = report.getReportDataList().stream().filter(rd -> (!rd.isAuxiliaryInfo())).findAny();
        if (!reportDataOpt.isPresent()) {
            logger.info("报表数据批量向上汇总-报表[{}]不存在有效数据", report.getId());
            return false;
        }
        return true;
    }

    /**
     * 向上汇总接口直调
     */
    private boolean sumAtEachLevel(Long sumOrgId, Report report, SumPlanReport upperSumReport) {
        // The service takes a list of reports, so the single report is wrapped in one.
        List<Report> reportList = new ArrayList<>(1);
        reportList.add(report);
        // 获取当前汇总表的锁
        final String dLockName = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "planingReportUpperSum", sumOrgId);
        FpmOperateResult<SumPlanUpdateInfo> upperSumResult = CommonUtils.processInDLock(dLockName, () -> iSumPlanService.sdkReportPlanReportUpperSum(reportList, upperSumReport, fundPlanSystem, updateMetricMembers));
        if (!upperSumResult.isSuccess()) {
            logger.info("编制表[{}]向汇总表[{}]汇总-失败", report.getId(), upperSumReport.getId());
            return false;
        }

        return batchSaveOrUpdate(upperSumResult.getData());
    }

    private SumPlanReport getSumPlanSimpleReport(Long sumOrgId, Long reportPeriodId) {
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgId(sumOrgId);
        reportQDTO.setReportPeriodId(reportPeriodId);
        reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
        // 查询汇总组织在该报告期的汇总表
        List<Report> sumPlanReportList = iReportRepository.loadSimpleReport(reportQDTO, propDTO -> {
            propDTO.setNeedTemplate(true);
            propDTO.setNeedCompanyMember(true);
            propDTO.setNeedPeriodMember(true);
        });
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(sumPlanReportList)) {
            // Each loaded report is cast to SumPlanReport, and only the first one is used.
            List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
            return finalSumPlanReportList.get(0);
        }
        return null;
    }

    /**
     * 保存或更新汇总表内容及更新编制表和更新编制数据
     */
    private boolean batchSaveOrUpdate(SumPlanUpdateInfo sumPlanUpdateInfo) {
        // A null update result means there is nothing to persist and counts as success.
        if (Objects.isNull(sumPlanUpdateInfo)) {
            return true;
        }

        // 更新编制表
        List<ReportData> updateReportDataList = sumPlanUpdateInfo.getUpdateReportDataList();
        logger.info("开始更新需要更新的编制数据：{}条", updateReportDataList.size());
        // The binder appends the parameters in the order the update statement under this constant
        // expects: six amounts, then the row id last as the key.
        FpmOperateResult<UpdateResult> updateResult = iDataSaveService.update(IDataSaveService.Constants.SUM_REPORT_REPORT_DATA_UPDATE_BY_SDK, updateReportDataList, (t, d) -> {
            // 顺序必须匹配
            d.add(t.getPlanAmt());
            d.add(t.getReportPlanAmt());
            d.add(t.getOriginalPlanAmt());
            d.add(t.getPlanReferenceAmt());
            d.add(t.getLockAmt());
            d.add(t.getActAmt());
            d.add(t.getId());
        });

        if (!updateResult.isSuccess()) {
            return false;
        }

        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.nonNull(sumPlanReport)) {
            // 保存汇总表的来源分录数据
            FpmOperateResult<Void> saveResult = iDataSaveService.saveEntryDataThrow(new ArrayList<>(sumPlanUpdateInfo.getSaveSourceIdEntryDataSet()), sumPlanReport.getId());
            if (!saveResult.isSuccess()) {
                return false;
            }
            // 保存编制数据
            return saveReportData(sumPlanUpdateInfo, sumPlanReport);
        }
        return true;
    }

    /**
     * Each saved row becomes both a main entry and a detail entry sharing the row's id; only the
     * main entry gets the summary report's system id. Main entries are saved first, and detail
     * entries are saved only if that succeeded.
     */
    private boolean saveReportData(SumPlanUpdateInfo sumPlanUpdateInfo, SumPlanReport sumPlanReport) {
        List<ReportData> saveReportDataList = sumPlanUpdateInfo.getSaveReportDataList();
        logger.info("汇总编制表：{} 开始保存编制数据:{}条", sumPlanReport.getId(), saveReportDataList.size());
        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        for (ReportData reportData : saveReportDataList) {
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData);
            mainEntryReportData.setId(reportData.getId());
            mainEntryReportData.setSystemId(sumPlanReport.getSystemId());
            mainEntryReportDataList.add(mainEntryReportData);
            DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
            detailEntryReportData.setId(reportData.getId());
            detailEntryReportDataList.add(detailEntryReportData);
        }
        FpmOperateResult<Void> saveResult = iDataSaveService.saveEntryDataThrow(mainEntryReportDataList, sumPlanReport.getId());
        if (!saveResult.isSuccess()) {
            return false;
        }

        saveResult = iDataSaveService.saveEntryDataThrow(detailEntryReportDataList, sumPlanReport.getId());
        return saveResult.isSuccess();
    }

}
