/*
 * Manages report templates for a fund plan system: creating, loading, saving, previewing,
 * releasing and changing their layout. Saving and releasing both gather the child templates that a
 * main table's account settings point to and run the template service's completeness check before
 * writing through the template repository. Release also passes the system's summary-plan configs
 * and the templates linked upstream and downstream, and it marks the template released only after
 * the check passes. Preview first requires a summary organisation for summary templates whose org
 * dimension sits on a row or column. It then builds a preview report and refuses fixed templates
 * whose leaf rows times leaf columns exceed 100000.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.service.ITemplateManageService;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;

public class TemplateManageService implements ITemplateManageService {

    private static Log logger = LogFactory.getLog(TemplateManageService.class);

    private ITemplateRepository tempRepo = FpmServiceFactory.getBizService(ITemplateRepository.class);

    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);

    private ITemplateService templateService = FpmServiceFactory.getBizService(ITemplateService.class);

    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);

    /**
     * Set in the constructor from the service factory and read only by releaseTemplate for the
     * system's summary-plan configs.
     */
    private ISumPlanRepository sumPlanRepository;

    public TemplateManageService(){
        this.reportService = FpmServiceFactory.getBizService(IReportService.class);
        sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    }

    /**
     * Looks up the system by the base info's system id and passes both to the template service to
     * build the new template.
     */
    @Override
    public FpmOperateResult<ReportTemplate> createTemplate(TemplateBaseInfo baseInfo) {
        // 加载方案
        FundPlanSystem system = dimRepo.loadSystem(baseInfo.getSystemId());
        // A failed newTemplate result is returned as it is, with its messages; otherwise its data
        // is wrapped as a success.
        FpmOperateResult<ReportTemplate> reportTemplateOperateResult = templateService.newTemplate(system, baseInfo);
        if (!reportTemplateOperateResult.isSuccess()) {
            return reportTemplateOperateResult;
        }

        ReportTemplate data = reportTemplateOperateResult.getData();
        return FpmOperateResult.success(data);
    }

    @Override
    public FpmOperateResult<ReportTemplate> loadTemplate(long templateId) {
        // The result is a success whatever the repository returns, a null template included.
        ReportTemplate template = tempRepo.loadTemplate(templateId);
        return FpmOperateResult.success(template);
    }


    @Override
    public FpmOperateResult<ReportTemplate> saveTemplate(ReportTemplate template) {
        FundPlanSystem system = dimRepo.loadSystem(template.getSystemId());
        // A template that is not a main table is checked with this empty child list.
        List<ReportTemplate> subTemplateList = new ArrayList<>(16);
        //主表中有不为0的填制区域模板id，说明有明细表，需要一并检查
        if (template.isMainTable()) {
            // Child ids that are null or 0 are dropped; settings with child ids null, 0, 42 and 57
            // give [42, 57], and duplicate ids are kept.
            List<Long> childTPLIdList =
                    template.getAccountSettings().stream().filter(item -> item.getChildTemplateId() != null && item.getChildTemplateId() != 0l).map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toList());

            // 查询子表
            subTemplateList = tempRepo.loadTemplate(childTPLIdList);
        }
        //模板保存的时候进行模板完整性检查
        FpmOperateResult re = templateService.checkTemplate(TemplateParamDTO.builder().system(system).template(template).subTemplateList(subTemplateList).opKey("saveandview").build());
        // The template is stored only when the check under the saveandview key passes; otherwise
        // the check result itself is returned.
        if (re.isSuccess()) {
            ReportTemplate result = tempRepo.saveTemplate(template);
            return FpmOperateResult.success(result);
        }
        return re;
    }

    @Override
    public FpmOperateResult<ReportModel> refreshReport(ReportTemplate template, Long periodTypeId) {
        // The summary organisation is passed as null, so a non-detail summary template with an org
        // dimension on its rows or columns fails the check below.
        return refreshReport(template, periodTypeId, null);
    }

    @Override
    public FpmOperateResult<ReportModel> refreshReport(ReportTemplate template, Long periodTypeId, Long sumOrgId) {
        if (periodTypeId == null) {
            return FpmOperateResult.error(ResManager.loadKDString("编报类型不能为空。", "TemplateManageService_0", "tmc-fpm-business"));
        }
        Long systemId = template.getSystemId();
        FundPlanSystem system = dimRepo.loadSystem(systemId);
        List<TemplateDim> rowDimList = template.getRowDimList();
        List<TemplateDim> colDimList = template.getColDimList();
        // 汇总编制模板的编报主体在行维或列维时，需要指定汇总编报主体
        if (template.getTemplateUse() == TemplateUseType.SUMMARY) {
            // Each Optional only records whether some row or column dimension is of the ORG type.
            Optional<TemplateDim> hasRowOrgDim = rowDimList.stream().filter(templateDim -> templateDim.getDimType() == DimensionType.ORG).findFirst();
            Optional<TemplateDim> hasColOrgDim = colDimList.stream().filter(templateDim -> templateDim.getDimType() == DimensionType.ORG).findFirst();
            // The error needs all four conditions: summary use, a type other than DETAIL, an org
            // dimension on rows or columns, and an empty sumOrgId; a detail summary template
            // passes with no organisation.
            if (template.getTemplateType() != TemplateType.DETAIL
                    && (hasColOrgDim.isPresent() || hasRowOrgDim.isPresent())
                    && EmptyUtil.isEmpty(sumOrgId)) {
                return FpmOperateResult.error(ResManager.loadKDString("汇总编制编报主体在行维或列维时，汇总编报主体成员范围不能为空。", "TemplateManageService_1", "tmc-fpm-business"));
            }
        }
        // The preview report is generated for the given period type and summary organisation, and
        // on failure only its messages are returned.
        FpmOperateResult<Report> reportGenResult = reportService.generateTemplatePreviewReport(system, template, periodTypeId, sumOrgId);
        if (!reportGenResult.isSuccess()) {
            return FpmOperateResult.error(reportGenResult.getMessageList());
        }
        Report report = reportGenResult.getData();
        ReportModel reportModel = ReportDataManagerFactory.createReportModelForTemplatePreview(system, report);
        // 保存预览，模板行维度*列维度不可大于查询数量限制（十万）
        checkMaxCellSize(100000, reportModel, report);
        return FpmOperateResult.success(reportModel);
    }

    /**
     * 判断模板行列维度总数是否大于阈值
     * @param maxSize 阈值
     * @param reportModel 编报模型
     * @param report 编报
     */
    private void checkMaxCellSize(int maxSize, ReportModel reportModel, Report report) {
        TemplateType templateType = report.getTemplate().getTemplateType();
        // 目前只有固定模板需要校验
        if (TemplateType.FIXED != templateType) {
            return;
        }
        ReportCalcModel templateModel = reportModel.getTemplateModel();
        int colLeafDimValSize = templateModel.getColTree().getLeafList().size();
        int rowLeafDimValSize = templateModel.getRowTree().getLeafList().size();
        // The product of leaf counts must not exceed maxSize; 400 columns by 250 rows gives
        // exactly 100000 and passes, while 400 by 300 gives 120000 and throws.
        if (colLeafDimValSize * rowLeafDimValSize > maxSize) {
            throw new KDBizException(ResManager.loadKDString("保存预览失败，所需查询数据量的行数*列数不可大于100000，请确认成员范围。", "TemplateManageService_2", "tmc-fpm-business"));
        }
    }


    @Override
    public FpmOperateResult<ReportTemplate> releaseTemplate(ReportTemplate reportTemplate) {
        // A fresh result is built here, and only its data is set after a successful save.
        FpmOperateResult<ReportTemplate> result = new FpmOperateResult<>();
        FundPlanSystem system = dimRepo.loadSystem(reportTemplate.getSystemId());

        List<ReportTemplate> subTemplateList = new ArrayList<>(16);
        //主表中有不为0的填制区域模板id，说明有明细表，需要一并检查
        if (reportTemplate.isMainTable()) {
            List<Long> childTPLIdList =
                    reportTemplate.getAccountSettings().stream().filter(item -> item.getChildTemplateId() != null && item.getChildTemplateId() != 0l).map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toList());
            // 查询子表
            subTemplateList = tempRepo.loadTemplate(childTPLIdList);
        }

        // 取出下游关联的模板，进行参数校验
        List<TemplateParamDTO.RelationTemplate> downRelationTemplate = SumPlanRelationHelper.getRelationTemplate(reportTemplate, system, false);
        // 取出上游关联的模板，进行参数校验
        List<TemplateParamDTO.RelationTemplate> upperRelationTemplate = SumPlanRelationHelper.getRelationTemplate(reportTemplate, system, true);


        // Release runs the check under the releaseop key, and only here are the system's
        // summary-plan configs and the upstream and downstream related templates included.
        FpmOperateResult fpmOperateResult = templateService.checkTemplate(TemplateParamDTO.builder().system(system).template(reportTemplate).subTemplateList(subTemplateList).opKey("releaseop")
        //只有发布的时候才检查汇总编制
        .sumPlanParamConfigList(sumPlanRepository.loadSumConfigBySystem(system.getId()))
        .upperRelationTemplates(upperRelationTemplate).downRelationTemplates(downRelationTemplate)
        .build());
        // A failed check is returned as it is, and the template is neither marked released nor
        // saved.
        if (!fpmOperateResult.isSuccess()) {
            return fpmOperateResult;
        }
        logger.info(String.format("模板发布：%s", reportTemplate.getId()));
        // The release flag is set on the given template before the repository save, so the saved
        // template is stored as released.
        reportTemplate.setRelease(true);
        ReportTemplate resultData = tempRepo.saveTemplate(reportTemplate);
        result.setData(resultData);
        return result;
    }

    @Override
    public FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout layout) {
        // Layout changes go straight to the template service, with no system load or check here.
        return templateService.updateDimLayout(template, layout);
    }
}
