/*
 * Runs the inherited generation first, then backs up every template the requested reports depend
 * on and records each backup in the same result. For each generate info it collects the
 * organisation template's id, the ids of its child templates and the ids of any
 * statistical-analysis templates attached to it. All collected ids go to the template repository
 * in one backup call. Each template returned is added to the result with addTemplate, so later
 * steps can read the backups from the result.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.generator.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateResult;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportOrgTemplateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.generator.IReportGenerator;

public class ReportTemplateBakReportGeneratorImpl extends AbstractReportGenerator{

    private static final Log logger = LogFactory.getLog(ReportTemplateBakReportGeneratorImpl.class);

    private final ITemplateRepository templateRepository = new TemplateRepository();

    public ReportTemplateBakReportGeneratorImpl(FundPlanSystem fundPlanSystem, IReportGenerator reportGenerator) {
        super(fundPlanSystem, reportGenerator);
    }

    public ReportTemplateBakReportGeneratorImpl(FundPlanSystem fundPlanSystem) {
        // Without an explicit next generator, this generator is chained to a
        // ReportEffectedFilterGeneratorImpl built for the same fund plan system.
        this(fundPlanSystem, new ReportEffectedFilterGeneratorImpl(fundPlanSystem));
    }

    public ReportTemplateBakReportGeneratorImpl(AbstractReportGenerator abstractReportGenerator) {
        super(abstractReportGenerator);
    }

    @Override
    public ReportGenerateResult generateReport(List<ReportGenerateInfo> reportGenerateInfoList) {
        ReportGenerateResult reportGenerateResult = super.generateReport(reportGenerateInfoList);
        // 快照所有需要快照的模板
        List<Long> needBackupTemplateIdList = new ArrayList<>(16);
        for (ReportGenerateInfo reportGenerateInfo : reportGenerateInfoList) {
            ReportOrgTemplateInfo reportOrgTemplateInfo = reportGenerateInfo.getReportOrgTemplateInfo();
            // Ids go into a plain list, so a template shared by several infos is listed once per
            // info.
            needBackupTemplateIdList.add(reportOrgTemplateInfo.getReportTemplate().getId());
            reportOrgTemplateInfo.getChildTemplateList().stream().map(ReportTemplate::getId).forEach(needBackupTemplateIdList::add);

            List<ReportTemplate> statAnalysisTemplateList = reportOrgTemplateInfo.getReportTemplate().getStatAnalysisTemplateList();
            if (EmptyUtil.isNoEmpty(statAnalysisTemplateList)) {
                statAnalysisTemplateList.forEach(statAnalysisTemplate -> needBackupTemplateIdList.add(statAnalysisTemplate.getId()));
            }
        }

        // Every info adds at least its main template id, so this list is empty only when the input
        // list is empty.
        if (EmptyUtil.isEmpty(needBackupTemplateIdList)) {
            return reportGenerateResult;
        }
        logger.info("共备份模板：{}，模板ids:{}", needBackupTemplateIdList.size(), needBackupTemplateIdList);
        List<ReportTemplate> backupTemplateList = templateRepository.backupTemplateList(needBackupTemplateIdList);
        for (ReportTemplate backupTemplate : backupTemplateList) {
            reportGenerateResult.addTemplate(backupTemplate);
        }
        return reportGenerateResult;
    }
}
