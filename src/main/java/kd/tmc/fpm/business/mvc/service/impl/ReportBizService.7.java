package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.helper.FpmAsyncCalculateHelper;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
    private IInoutCollectRepository inoutCollectRep = FpmServiceFactory.getBizService(IInoutCollectRepository.class);

    private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);
    private ISyncShrekReportDataService shrekReportDataService;
    private SumPlanDataService sumPlanDataService;

    @Override
    public FpmOperateResult<Void> auditReport(Long reportId, List<Long> subReportIdList, Long sumOrgId, boolean mainTable) {
        return CommonUtils.traceInTracer("auditReport", span -> {
            FpmContext fpmContext = FpmContext.get();
            Map<Long, DimMember> dimMemberMap = (Map<Long, DimMember>) fpmContext.get("dimMemberMap");
            FundPlanSystem fundPlanSystem = (FundPlanSystem) fpmContext.get("fundSystem");
            Long periodId = (Long)fpmContext.get("periodId");
            span.addTag("start audit report");
            if (mainTable) {
                OrgMember sumOrgMember = sumOrgId != null ? (OrgMember) dimMemberMap.get(sumOrgId) : null;
                // With no summary org above, the reports go straight to ENABLE. Otherwise they
                // stay REPORTING until the summary level takes them, and feffectflag is written as
                // "0".
                ReportStatus tempFinalStatus = sumOrgMember == null ? ReportStatus.ENABLE :
                        ReportStatus.REPORTING;
                // The batch copies fplanamt into both forgplanamt and freportplanamt, so the
                // audited plan amount becomes the reported and original amount in one statement.
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set forgplanamt=fplanamt,freportplanamt=fplanamt, feffectflag =? where fid=?";
                String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                List<Object[]> dataExeParams = new LinkedList<>();
                // feffectflag and fplanstatus get one row each for the main report and one for
                // each sub report. Both batches therefore hold subReportIdList.size() + 1 entries,
                // for example 3 subs give 4 rows.
                mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", reportId});
                dataExeParams.add(new Object[]{tempFinalStatus.getVal(), reportId});
                for (Long subReportId : subReportIdList) {
                    mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", subReportId});
                    dataExeParams.add(new Object[]{tempFinalStatus.getVal(), subReportId});
                }
                logger.info("主表审核-汇总编报，更新计划编制表，{}", reportId);
                // The data rows are updated before the summary roll-up. The report status update
                // waits until after the summary and inout steps, so a summary failure returns
                // before fplanstatus changes.
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
                span.addTag("executeBatch reportMainDataUpdateSql");
                if (sumOrgMember != null) {
                    ReportQDTO reportQDTO = new ReportQDTO();
                    reportQDTO.setReportOrgId(sumOrgMember.getId());
                    reportQDTO.setReportPeriodId(periodId);
                    reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                    List<Report> sumPlanReportList = reportRepo.loadReport(reportQDTO);
                    span.addTag("load sumplan Report");
                    if (!CollectionUtils.isEmpty(sumPlanReportList)) {
                        List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
                        Set<Long> reportIdSet = new HashSet<>();
                        reportIdSet.add(reportId);
                        // Only the main report is loaded with all dimensions for the roll-up into
                        // the summary plan. The sub reports are not part of reportIdSet.
                        List<Report> reportList = reportRepo.loadReportWithAllDimension(reportIdSet);
                        span.addTag("load sumplan sub Report ");
                        logger.info("主表审核-汇总编报，数据汇总，{}", finalSumPlanReportList.get(0).getId());
                        FundPlanSystem system = (FundPlanSystem) fpmContext.get("fundSystem");
                        // When the query returns several summary plan reports, only the first one
                        // is rolled up into.
                        SumPlanReport sumPlanReport = finalSumPlanReportList.get(0);
                        FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.sumPlanReportUpper(reportList,
                                sumPlanReport, system);
                        span.addTag("sumPlanReportSum");
                        if (!sumPlanResult.isSuccess()) {
                            // Returning here skips the fplanstatus update and the inout save. The
                            // data row updates already executed stay in place unless the caller's
                            // transaction rolls them back.
                            return FpmOperateResult.error(sumPlanResult.getMessageList());
                        }
                        // 汇总表更新
                        logger.info("主表审核-汇总编报，更新汇总表-before，{}", sumPlanReport.getId());
                        sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                        span.addTag("update sumPlanReportSum result");
                        logger.info("主表审核-汇总编报，更新汇总表-after，{}", sumPlanReport.getId());

                        // 刷新异步的调整表
                        asyncUpdateUnCompleteApprovedRecordIfNeed(sumOrgMember.getId(), periodId, sumPlanReport);
                    }
                }
                // 处理收支封闭池
                Set<Long> reportIdS = new HashSet<>();
                reportIdS.add(reportId);
                reportIdS.addAll(subReportIdList);
                // Inout records of the main report and all of its sub reports are marked APPLIED
                // and AUDITED together.
                List<InoutCollect> inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
                if (!CollectionUtils.isEmpty(inoutCollectList)) {
                    inoutCollectList.forEach(item -> {
                        item.setApplyStatus(ApplyStatus.APPLIED);
                        // 将单据状态设为已审核
                        item.setBillStatus(BillStatus.AUDITED);
                    });
                    inoutCollectRep.save(inoutCollectList);
                }
                span.addTag("save inoutCollect");

                logger.info("主表审核-汇总编报，更新计划编制表reportUpdateSql，{}", reportId);
                DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);
                // 启用状态，审核填充实际发生数
                if (tempFinalStatus == ReportStatus.ENABLE) {
                    // 事务提交后异步填充实际发生数
                    TX.addCommitListener(new CommitListener() {
                        @Override
                        public void onCommitted() {
                            try (TXHandle tx = TX.requiresNew()) {
                                Set reportIds = new HashSet<>(subReportIdList);
                                reportIds.add(reportId);
                                Map param = new HashMap<>(4);
                                param.put("reportIds", reportIds);
                                param.put("system", fundPlanSystem);
                                FpmAsyncCalculateHelper.asyncCalculate(String.valueOf(reportId), "updateBeginEndSubjectRealAmount", param);
                            }
                        }
                    });
                }
                // Reports without a parent summary org are synced directly, because nothing above
                // them aggregates their data.
                if (sumOrgMember == null) {
                    shrekReportDataService.syncReport(reportId);
                }
            } else {
                // A non-main table only copies fplanamt into freportplanamt. Its status, effect
                // flag, summary plan and inout records are left unchanged.
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set freportplanamt=fplanamt where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                mainDataExeParams.add(new Object[]{reportId});
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            }
            span.addTag("audit report end");
            return FpmOperateResult.success();
        });
    }

    @Override
    public FpmOperateResult unAuditReport(Report report, ReportOpType opType) {
        try (IFpmTraceSpan unAuditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s", ReportBizService.class.getSimpleName(), "unAuditReport"))) {
            logger.info(String.format("报表反审核，%s", report.getId()));
            unAuditSpan.addTag("unAuditReport-loadSystem");
            FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
            unAuditSpan.addTag("unAuditReport-checkReport");

            try (TXHandle h = TX.required()) {
                try {
                    ReportTemplate template = report.getTemplate();
                    if (template.isMainTable()) {
                        FpmOperateResult<Void> mainReportUnAudit = mainReportUnAudit(report, fundPlanSystem);
                        if (!mainReportUnAudit.isSuccess()) {
                            // A failed reversal marks the transaction for rollback, so the batch
                            // updates already made in mainReportUnAudit are undone.
                            h.markRollback();
                            return mainReportUnAudit;
                        }
                    }
                } catch (Exception e) {
                    h.markRollback();
                    logger.error("报表反审核异常", e);
                    return FpmOperateResult.error(e.toString());
                }
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Resets the report and all of its sub reports to DISABLE with effect flags off. It also
     * subtracts them from the parent summary plan if one exists and reopens their inout records.
     */
    private FpmOperateResult<Void> mainReportUnAudit(Report report, FundPlanSystem fundPlanSystem) {
        try (IFpmTraceSpan auditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s", ReportBizService.class.getSimpleName(), "mainReportUnAudit"))) {
            auditSpan.addTag("mainReportUnAudit-querySubReport");
            List<Long> subReportIdS = reportRepo.querySubReportId(report.getId());
            List<Report> subReports = new ArrayList<>(16);
            if (!CollectionUtils.isEmpty(subReportIdS)) {
                subReports = reportRepo.loadReport(new HashSet<>(subReportIdS));
            }

            auditSpan.addTag("mainReportAudit-bizHandle");
            // The first company member is taken as the reporting org, so the report needs at least
            // one company member.
            OrgMember reportOrg = (OrgMember) report.getCompanyMemberList().get(0);
            SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(report.getSystemId(),
                    report.getReportPeriodType().getReportPeriodId());
            // The parent summary org is resolved from the summary config for this system and
            // period type. If it is null, the report is treated as top level and is synced
            // directly instead.
            OrgMember sumOrgMember = SumPlanRelationHelper.getParentSumOrg(reportOrg, sumPlanParamConfig, fundPlanSystem);

            ReportStatus finalStatus = ReportStatus.DISABLE;
            String reportMainDataUpdateSql = "update t_fpm_reportdatamain set feffectflag =? where fid=?";
            String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
            List<Object[]> mainDataExeParams = new LinkedList<>();
            List<Object[]> dataExeParams = new LinkedList<>();
            mainDataExeParams.add(new Object[]{"0", report.getId()});
            dataExeParams.add(new Object[]{finalStatus.getVal(), report.getId()});
            report.setReportStatus(finalStatus);
            report.getReportDataList().forEach(item -> item.setEffectFlag(false));
            for (Report subReport : subReports) {
                mainDataExeParams.add(new Object[]{"0", subReport.getId()});
                dataExeParams.add(new Object[]{finalStatus.getVal(), subReport.getId()});
                subReport.setReportStatus(finalStatus);
                subReport.getReportDataList().forEach(item -> item.setEffectFlag(false));
            }
            auditSpan.addTag("mainReportUAudit-loadInoutColl");
            Set<Long> reportIdS = new HashSet<>();
            reportIdS.add(report.getId());
            reportIdS.addAll(subReports.stream().map(Report::getId).collect(Collectors.toList()));
            if (sumOrgMember != null) {
                List<Report> reportList = new ArrayList<>(reportIdS.size());
                reportList.add(report);
                reportList.addAll(subReports);
                auditSpan.addTag("mainReportAudit-sumOrgSum");
                ReportQDTO reportQDTO = new ReportQDTO();
                reportQDTO.setReportOrgId(sumOrgMember.getId());
                reportQDTO.setReportPeriodId(((PeriodMember) report.getPeriodMemberList().get(0)).getId());
                reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                auditSpan.addTag("mainReportAudit-loadSumOrgData");
                List<Report> sumPlanReportList = reportRepo.loadReportWithAllDimensionByParam(reportQDTO);
                if (!CollectionUtils.isEmpty(sumPlanReportList)) {
                    List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
                    auditSpan.addTag("mainReportAudit-sumPlanReportSum");
                    // The main report and its sub reports are removed from the first matching
                    // summary plan of the summary org for the report's first period.
                    FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.cancelSumPlanReportUpper(reportList, finalSumPlanReportList.get(0), fundPlanSystem);
                    if (!sumPlanResult.isSuccess()) {
                        // Returning here leaves the DB status updates unexecuted. The in-memory
                        // report objects have already been set to DISABLE.
                        return FpmOperateResult.error(sumPlanResult.getMessageList());
                    }
                    sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                }
            }
            auditSpan.addTag("mainReportAudit-db");
            DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);
            if (sumOrgMember == null) {
                shrekReportDataService.syncReport(report.getId());
            }

            List<InoutCollect> inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
            auditSpan.addTag("mainReportUAudit-handleInoutColl");
            // A failure result here makes unAuditReport roll back the whole transaction, including
            // the status updates above.
            FpmOperateResult<Void> inOutHandel = reportUnAuditInOutHandel(inoutCollectList, reportIdS);
            if (!inOutHandel.isSuccess()) {
                return inOutHandel;
            }
            if (!CollectionUtils.isEmpty(inoutCollectList)) {
                inoutCollectRep.save(inoutCollectList);
            }
        }
        return FpmOperateResult.success();
    }

    private FpmOperateResult<Void> reportUnAuditInOutHandel(List<InoutCollect> inoutCollectList, Set<Long> reportIdS) {
        // 获取当前组合外是否已审核报表，若有则不更新
        List<InoutCollect> otherInOutList = inoutCollectList.stream().filter(item -> {
            List<InoutCollect.InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
            return inoutReportRelationList.stream().anyMatch(o -> !reportIdS.contains(o.getPlanReportId()));
        }).collect(Collectors.toList());
        List<Long> otherEnableReportIdS = null;
        if (!CollectionUtils.isEmpty(otherInOutList)) {
            Set<Long> reportIdSet = otherInOutList.stream().map(InoutCollect::getInoutReportRelationList)
                    .flatMap(Collection::stream).map(InoutCollect.InoutReportRelation::getPlanReportId).collect(Collectors.toSet());
            ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
            reportNeedPropDTO.setNeedReportStatus(true);
            List<Report> reports = reportRepo.loadSimpleReport(reportIdSet, reportNeedPropDTO);
            // Only reports outside the group that are still ENABLE block the reset. If such a
            // report is found, any record that references it keeps its applied status.
            otherEnableReportIdS = reports.stream().filter(item -> item.getReportStatus() == ReportStatus.ENABLE).map(Report::getId).collect(Collectors.toList());
        }
        List<Long> finalOtherEnableReportIdS = otherEnableReportIdS;
        // Rule: an inout record goes back to APPLYING unless one of its relations points at an
        // ENABLE report outside reportIdS. If no such report was found, every record is reset.
        inoutCollectList.stream().filter(item -> {
            if (CollectionUtils.isEmpty(finalOtherEnableReportIdS)) {
                return true;
            }
            List<InoutCollect.InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
            return inoutReportRelationList.stream().noneMatch(o -> finalOtherEnableReportIdS.contains(o.getPlanReportId()));
        }).forEach(item -> item.setApplyStatus(ApplyStatus.APPLYING));
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult unSubmitReport(Report report, ReportOpType opType) {
        // Only service-type operations clear the submission here. Other operation types succeed
        // without touching the repository.
        if (ReportOpType.SERVICE.getNumber().equals(opType.getNumber())) {
            reportRepo.unSubmit(report.getId());
        }
        return FpmOperateResult.success();
    }

}
