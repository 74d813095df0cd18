/*
 * Builds planning reports for the requests left after the inner chain runs, skipping summary
 * templates. For each request it takes the child templates and the main template, finds their
 * backup copies in the result returned by the inner chain, and clones each backup. It creates a
 * report from each clone and narrows the clone's org and period dimensions to that report's
 * members. All reports built are saved in one call without data, and their ids are recorded as
 * successes.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.generator.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.report.generate.creator.ReportCreator;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateResult;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportOrgTemplateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.generator.IReportGenerator;

/**
 * 计划编制表
 */
public class ReportPlanGeneratorImpl extends AbstractReportGenerator {

    private final static Log logger = LogFactory.getLog(ReportPlanGeneratorImpl.class);
    /**
     * Used only for the final batch save.
     */
    private final IReportRepository reportRepo = new ReportRepository();

    public ReportPlanGeneratorImpl(FundPlanSystem fundPlanSystem, IReportGenerator reportGenerator) {
        super(fundPlanSystem, reportGenerator);
    }

    public ReportPlanGeneratorImpl(FundPlanSystem fundPlanSystem) {
        // Passes a ReportTemplateBakReportGeneratorImpl as the inner step and takes its fund plan
        // system. This step relies on the result of that step holding template backups.
        super(new ReportTemplateBakReportGeneratorImpl(fundPlanSystem));
    }

    /**
     * 1. 生成计划编制表
     * 1.1 复制备份模板生成报表模型
     */
    @Override
    public ReportGenerateResult generateReport(List<ReportGenerateInfo> reportGenerateInfoList) {
        // The inner chain may shrink the list, so emptiness is checked only after it runs.
        ReportGenerateResult reportGenerateResult = super.generateReport(reportGenerateInfoList);

        if (EmptyUtil.isEmpty(reportGenerateInfoList)) {
            return reportGenerateResult;
        }
        logger.info("体系：{}，编报类型：{}，开始生成计划编制表", fundPlanSystem.getName(), reportGenerateInfoList.get(0).getReportGeneratePeriod().getPeriodMember().getPeriodTypeId());
        // The period type of the first request is used for every report, so all requests in one
        // call must share it.
        ReportCreator reportCreator = new ReportCreator(fundPlanSystem, reportGenerateInfoList.get(0).getReportGeneratePeriod().getPeriodMember().getPeriodTypeId());
        List<Report> reportResultList = new ArrayList<>(16);
        for (ReportGenerateInfo reportGenerateInfo : reportGenerateInfoList) {
            ReportOrgTemplateInfo reportOrgTemplateInfo = reportGenerateInfo.getReportOrgTemplateInfo();
            ReportTemplate reportTemplate = reportOrgTemplateInfo.getReportTemplate();
            // Summary templates produce no planning report here.
            if (reportTemplate.getTemplateUse().isSummary()) {
                continue;
            }
            List<Report> reportList = doGenerateReport(reportGenerateResult, reportGenerateInfo, reportCreator);
            reportResultList.addAll(reportList);
        }
        // The save runs only when at least one report was built.
        if (EmptyUtil.isNoEmpty(reportResultList)) {
            logger.info("共生成计划编制表：{}", reportResultList.size());
            List<Long> reportIdList = reportRepo.saveReportWithoutData(reportResultList);
            reportGenerateResult.addSuccessReportId(reportIdList);
        }

        return reportGenerateResult;
    }

    private List<Report> doGenerateReport(ReportGenerateResult reportGenerateResult, ReportGenerateInfo reportGenerateInfo
            , ReportCreator reportCreator) {
        ReportOrgTemplateInfo reportOrgTemplateInfo = reportGenerateInfo.getReportOrgTemplateInfo();
        // Copied so that adding the main template does not change the request's child list. The
        // main template is handled last.
        List<ReportTemplate> templateList = new ArrayList<>(reportOrgTemplateInfo.getChildTemplateList());
        templateList.add(reportOrgTemplateInfo.getReportTemplate());
        List<Report> reportList = new ArrayList<>(templateList.size());
        for (ReportTemplate template : templateList) {
            ReportTemplate backUpTemplate = reportGenerateResult.getBackUpTemplate(template.getId());
            // A missing backup for any template ends this request with an empty list, so none of
            // its reports reach the save, and the caller moves on to the next request.
            if (backUpTemplate == null) {
                logger.error("模板：{}未备份.", template.getName());
                return Collections.emptyList();
            }
            // 避免克隆的多个报表操作同一个模板
            backUpTemplate = backUpTemplate.serializeClone();
            Report report = reportCreator.createReport(reportGenerateInfo, backUpTemplate);
            fillBackTemplate(report, backUpTemplate);
            // The report is also recorded in the result, apart from the list returned for saving.
            reportGenerateResult.addReport(report);
            reportList.add(report);
        }
        return reportList;
    }

    /**
     * 备份模板填充报表中的成员
     * @param report  报表
     * @param backUpTemplate 备份模板
     */
    private void fillBackTemplate(Report report, ReportTemplate backUpTemplate) {
        // Org dimensions get the report's company member ids and period dimensions get its period
        // member ids. Other dimensions keep their scope.
        List<TemplateDim> allTemplateDim = backUpTemplate.getAllTemplateDim();
        for (TemplateDim templateDim : allTemplateDim) {
            DimensionType dimType = templateDim.getDimType();
            if (dimType.isOrgDim()) {
                templateDim.setMemberScope(report.getCompanyMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
            } else if (dimType.isPeriodDim()) {
                templateDim.setMemberScope(report.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
            }
        }
    }

}
