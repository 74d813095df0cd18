/*
 * Builds summary-plan reports for each generate info whose template is not a plan template, then
 * saves those reports without data and runs a summary over each of them. It relies on the result
 * from the inherited generation already holding a backed-up copy of each template; an info whose
 * template has no backup is logged and skipped. Each report is created from a clone of its backup,
 * whose period and organisation dimension scopes are narrowed to that report. A SumPlanRecord is
 * built per report and saved, then every saved record is summed; the first failed summary throws
 * KDBizException, and success ids are added only after all summaries pass.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.generator.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.report.generate.creator.ReportCreator;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateResult;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportOrgTemplateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.generator.IReportGenerator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 * 生成资金汇总表
 * </p>
 */
public class SumPlanReportGeneratorImpl extends AbstractReportGenerator {

    private static final Log logger = LogFactory.getLog(SumPlanReportGeneratorImpl.class);

    private final ISumPlanRepository sumPlanRepository = new SumPlanRepository();

    private final IReportRepository reportRepository = new ReportRepository();

    private final ISumPlanBizService iSumPlanBizService = new SumPlanBizServiceImpl();

    public SumPlanReportGeneratorImpl(FundPlanSystem fundPlanSystem, IReportGenerator reportGenerator) {
        super(fundPlanSystem, reportGenerator);
    }

    public SumPlanReportGeneratorImpl(AbstractReportGenerator abstractReportGenerator) {
        super(abstractReportGenerator);
    }

    public SumPlanReportGeneratorImpl(FundPlanSystem fundPlanSystem) {
        // Passes a new ReportPlanGeneratorImpl for the same system to the constructor that takes
        // an existing generator.
        super(new ReportPlanGeneratorImpl(fundPlanSystem));
    }

    @Override
    public ReportGenerateResult generateReport(List<ReportGenerateInfo> reportGenerateInfoList) {
        ReportGenerateResult reportGenerateResult = super.generateReport(reportGenerateInfoList);
        if (EmptyUtil.isEmpty(reportGenerateInfoList)) {
            return reportGenerateResult;
        }

        // The period type comes from the first info only, so one ReportCreator is shared and every
        // info in the call is expected to use the same period type.
        ReportCreator reportCreator = new ReportCreator(fundPlanSystem, reportGenerateInfoList.get(0).getReportGeneratePeriod().getPeriodMember().getPeriodTypeId());

        List<Report> sumPlanReportList = new ArrayList<>(16);
        for (ReportGenerateInfo reportGenerateInfo : reportGenerateInfoList) {
            ReportTemplate reportTemplate = reportGenerateInfo.getReportOrgTemplateInfo().getReportTemplate();
            // Plan-use templates are left untouched here; only the remaining templates become
            // summary-plan reports.
            if (reportTemplate.getTemplateUse().isPlan()) {
                continue;
            }
            SumPlanReport sumPlanReport = doGenerateReport(reportGenerateResult, reportGenerateInfo, reportCreator);
            if (sumPlanReport == null) {
                continue;
            }
            sumPlanReportList.add(sumPlanReport);
        }

        if (EmptyUtil.isEmpty(sumPlanReportList)) {
            return reportGenerateResult;
        }
        logger.info("生成汇总编制：{}个", sumPlanReportList.size());

        List<SumPlanRecord> sumPlanRecordList = sumPlanReportList.stream().map(i -> createSumPlanRecord(i, reportGenerateResult)).collect(Collectors.toList());

        // Reports are saved first and records second, and each returned record id is then summed
        // one by one.
        List<Long> successReportIds = this.reportRepository.saveReportWithoutData(sumPlanReportList);
        List<Long> sumPlanRecordIdList = this.sumPlanRepository.saveSumPlanRecord(sumPlanRecordList);
        if (CollectionUtils.isNotEmpty(sumPlanRecordIdList)) {
            for (Long sumRecordId : sumPlanRecordIdList) {
                // The loop stops at the first failed summary: the messages are thrown as JSON,
                // records after it are not summed and no success ids reach the result.
                FpmOperateResult<Void> voidFpmOperateResult = this.iSumPlanBizService.sumReportSumAllData(sumRecordId);
                if (!voidFpmOperateResult.isSuccess()) {
                    throw new KDBizException(JSON.toJSONString(voidFpmOperateResult.getMessageList()));
                }
            }
        }
        reportGenerateResult.addSuccessReportId(successReportIds);
        return reportGenerateResult;
    }

    private SumPlanRecord createSumPlanRecord(Report sumPlanReport, ReportGenerateResult reportGenerateResult) {
        // The first company member is taken as the summarising organisation and the first period
        // member as the report period, so both lists must be non-empty.
        Long sumOrgId = sumPlanReport.getCompanyMemberList().get(0).getId();
        List<PeriodMember> periodMemberList = sumPlanReport.getPeriodMemberList();
        Long reportPeriodId = periodMemberList.get(0).getId();

        ReportTemplate template = sumPlanReport.getTemplate();
        // Currency ids are gathered from every currency dimension's member scope, skipping null
        // scopes and dropping duplicates; for scopes [1, 2] and [2, 3] the list is [1, 2, 3].
        List<Long> currencyIds = template.getAllTemplateDim().stream()
                .filter(item -> item.getDimType() == DimensionType.CURRENCY)
                .map(TemplateDim::getMemberScope)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        // Counts the summary report itself plus one per attached statistical-analysis template.
        int count = 1;

        List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
        List<Long> statAnalysisTemplateIdList = new ArrayList<>(8);
        if (EmptyUtil.isNoEmpty(statAnalysisTemplateList)) {
            // The count includes every attached template, even one without a backup; with two
            // attached templates of which one has a backup, the count is 3 and only one id is
            // recorded.
            count += statAnalysisTemplateList.size();
            statAnalysisTemplateList.forEach(ast -> {
                // The record refers to the backed-up copy's id, not the original template id.
                ReportTemplate backUpTemplate = reportGenerateResult.getBackUpTemplate(ast.getId());
                if (backUpTemplate == null) {
                    return;
                }
                statAnalysisTemplateIdList.add(backUpTemplate.getId());
            });
        }

        SumPlanRecord sumPlanRecord = new SumPlanRecord();
        sumPlanRecord.setSumPlanReportIdList(periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
        sumPlanRecord.setSystemId(sumPlanReport.getSystemId());
        sumPlanRecord.setName(sumPlanReport.getName());
        // 汇总编制，暂停状态
        sumPlanRecord.setReportStatus(ReportStatus.DISABLE);
        sumPlanRecord.setReportOrg(sumOrgId);
        sumPlanRecord.setReportType(periodMemberList.get(0).getPeriodTypeId());
        sumPlanRecord.setReportPeriod(reportPeriodId);
        sumPlanRecord.setOriginalReportIdList(Collections.singletonList(sumPlanReport.getId()));
        sumPlanRecord.setSumPlanSumType(SumPlanSumType.REPORTPLAN);
        sumPlanRecord.setOrgId(sumOrgId);
        sumPlanRecord.setReportPeriodTypeId(sumPlanReport.getReportPeriodType().getReportPeriodId());
        sumPlanRecord.setReportPeriodId(reportPeriodId);
        sumPlanRecord.setCurrencyIdList(currencyIds);
        sumPlanRecord.setReportCount(count);
        sumPlanRecord.setExchangeRateTableId(sumPlanReport.getExchangeRateTableId());
        sumPlanRecord.setRateDate(sumPlanReport.getExchangeRateDate());
        sumPlanRecord.setAmountUnit(template.getAmountUnit());
        // This final setting leaves the list holding only this report's id, replacing the period
        // ids set earlier in this method.
        sumPlanRecord.setSumPlanReportIdList(Collections.singletonList(sumPlanReport.getId()));
        sumPlanRecord.setAttachtplIdList(statAnalysisTemplateIdList);
        sumPlanRecord.setDeclareStartDate(sumPlanReport.getStartDate());
        sumPlanRecord.setDeclareEndDate(sumPlanReport.getCloseDate());
        sumPlanRecord.setPeriodMemberIdList(periodMemberList.stream().map(PeriodMember::getId).collect(Collectors.toList()));
        return sumPlanRecord;
    }


    /**
     * Returns null when the template has no backup in the result; the caller skips such infos.
     */
    private SumPlanReport doGenerateReport(ReportGenerateResult reportGenerateResult, ReportGenerateInfo reportGenerateInfo, ReportCreator reportCreator) {
        ReportOrgTemplateInfo reportOrgTemplateInfo = reportGenerateInfo.getReportOrgTemplateInfo();
        ReportTemplate reportTemplate = reportOrgTemplateInfo.getReportTemplate();
        ReportTemplate backUpTemplate = reportGenerateResult.getBackUpTemplate(reportTemplate.getId());
        if (backUpTemplate == null) {
            logger.error("模板：{}未备份.", reportTemplate.getName());
            return null;
        }

        // Scope edits made below go to this clone and not to the instance returned by the result.
        backUpTemplate = backUpTemplate.serializeClone();
        // The cast assumes the creator returns a SumPlanReport for a non-plan template; any other
        // report type raises ClassCastException.
        SumPlanReport report = (SumPlanReport) reportCreator.createReport(reportGenerateInfo, backUpTemplate);
        // The report is created before the scopes are rewritten, and the rewritten clone is what
        // the added report carries.
        fillBackTemplate(report, backUpTemplate);
        reportGenerateResult.addReport(report);
        return report;
    }

    /**
     * Rewrites the backup clone's dimension scopes in place: period dimensions get the report's
     * period member ids, organisation dimensions get a scope derived from the summarising
     * organisation, and all other dimensions keep their scope.
     */
    private void fillBackTemplate(SumPlanReport sumPlanReport, ReportTemplate backUpTemplate) {
        List<TemplateDim> allTemplateDim = backUpTemplate.getAllTemplateDim();
        OrgMember sumOrgMember = sumPlanReport.getCompanyMemberList().get(0);
        for (TemplateDim templateDim : allTemplateDim) {
            DimensionType dimType = templateDim.getDimType();
            if (dimType.isPeriodDim()) {
                templateDim.setMemberScope(sumPlanReport.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
            } else if (!dimType.isOrgDim()) {
                continue;
            } else {
                List<Long> memberScope = new ArrayList<>(16);
                // The scope rule is read from the first dimension whose type is exactly ORG, even
                // when the dimension being filled is a different organisation dimension; without
                // such a dimension the organisation scopes are left unchanged.
                Optional<TemplateDim> first = backUpTemplate.getAllTemplateDim().stream()
                        .filter(item -> item.getDimType() == DimensionType.ORG)
                        .findFirst();
                if (!first.isPresent()) {
                    continue;
                }
                TemplateDim orgTplDim = first.get();
                TemplateDimMemScopeType scopeType = orgTplDim.getScopeType();
                // For summarising organisation 100 with children 101 and 102, DIRECT_SUB_LEVEL
                // gives [100, 101, 102], while SUM_NODE_THIS_LEVEL gives [100].
                if (TemplateDimMemScopeType.DIRECT_SUB_LEVEL == scopeType) {
                    List<DimMember> childrenS = sumOrgMember.getChildren();
                    memberScope.add(sumOrgMember.getId());
                    memberScope.addAll(childrenS.stream().map(DimMember::getId).collect(Collectors.toList()));
                } else if (TemplateDimMemScopeType.SUM_NODE_THIS_LEVEL == scopeType) {
                    memberScope.add(sumOrgMember.getId());
                } else {
                    // Other scope types reuse the ORG dimension's own scope list object rather
                    // than a copy.
                    memberScope = orgTplDim.getMemberScope();
                }
                templateDim.setMemberScope(memberScope);
            }
        }
    }
}
