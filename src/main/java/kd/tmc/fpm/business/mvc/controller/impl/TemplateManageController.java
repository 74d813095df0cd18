/*
 * Connects a template-editing view to a template service. Each public action wraps its work in an
 * anonymous AbstractFpmFormOperate and hands it to doFormOperate. That method runs doOperate, then
 * calls onOperateSuccess or onOperateError depending on the result. Success handlers push base
 * info, page, column and row dimensions, layout and account settings back into the view, and
 * several then draw the report for the first report type. The single view and service held in
 * fields are shared by every operation, and each operate object is given the same view.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.ITemplateManageController;
import kd.tmc.fpm.business.mvc.service.ITemplateManageService;
import kd.tmc.fpm.business.mvc.service.impl.TemplateManageService;
import kd.tmc.fpm.business.mvc.view.ITemplateManageView;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 报告模板设置控制器
 */
public class TemplateManageController implements ITemplateManageController {

    /**
     * Target of every UI update, and the view handed to each operate object.
     */
    private ITemplateManageView view;
    /**
     * Does the loading, creating, saving, releasing and report building; this controller only
     * sequences calls and view updates.
     */
    private ITemplateManageService service;

    private static final String KEY_CACHE_REPORTMANAGER = "KEY_CACHE_REPORTMANAGER";

    /**
     * 创建模板管理控制器
     * @param view 控制器关联的界面
     */
    public TemplateManageController(ITemplateManageView view) {
        this.view = view;
        // Always a fresh TemplateManageService; nothing lets a caller supply another service.
        this.service = new TemplateManageService();
    }

    /**
     * Builds a template from base info through the service and fills the view with it. Unlike load
     * and copy, it sets no account settings and draws no report.
     */
    public void newTemplate(TemplateBaseInfo baseInfo) {
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.createTemplate(baseInfo);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                // The base success handling runs before the view is filled, in every handler of
                // this controller.
                super.onOperateSuccess(result);
                ReportTemplate template = result.getData();
                view.updateBaseInfo(template);
                // Each dimension area gets the layout entry for its axis together with the
                // template's dimension list for that axis; the overall layout is updated last.
                view.updatePageDim(template.getDimLayout().getPageLayout(), template.getPageDimList());
                view.updateColDim(template.getDimLayout().getColLayout(), template.getColDimList());
                view.updateRowDim(template.getDimLayout().getRowLayout(), template.getRowDimList());
                view.updateDimLayout(template.getDimLayout().getDimLayoutInfoList(), template);
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    public void loadTemplate(long templateId) {
        // Opens a saved template by id. The operate gets a localized title and a third argument of
        // Boolean.FALSE, which the other titled operations do not pass.
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view, ResManager.loadKDString("打开模板", "TemplateManageController_0", "tmc-fpm-business"), Boolean.FALSE) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.loadTemplate(templateId);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                super.onOperateSuccess(result);
                ReportTemplate reportTemplate = result.getData();
                view.updateBaseInfo(reportTemplate);
                view.updateColDim(reportTemplate.getDimLayout().getColLayout(), reportTemplate.getColDimList());
                view.updatePageDim(reportTemplate.getDimLayout().getPageLayout(), reportTemplate.getPageDimList());
                view.updateDimLayout(reportTemplate.getDimLayout().getDimLayoutInfoList(), reportTemplate);
                view.updateRowDim(reportTemplate.getDimLayout().getRowLayout(), reportTemplate.getRowDimList());
                // Loading also restores account member settings, which newTemplate does not touch.
                view.updateAccountSetting(reportTemplate);
                List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
                // 获取第一个报告类型
                if (reportTypeList != null && reportTypeList.size() > 0) {
                    view.refreshReport(reportTemplate, reportTypeList.get(0).getReportTypeId());
                }
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    /**
     * Copying reuses the same service load as loadTemplate; the loaded object is then turned into
     * an unsaved copy before it reaches the view.
     */
    public void copyTemplate(long templateId) {
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view, ResManager.loadKDString("复制模板", "TemplateManageController_1", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.loadTemplate(templateId);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                super.onOperateSuccess(result);
                ReportTemplate reportTemplate = result.getData();
                // 清空模板id及发布信息
                reportTemplate.setId(0L);
                reportTemplate.setRelease(false);
                // 生成编号
                DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("fpm_template");
                // The template type's number is looked up in TemplateTypeEnum, and its value is
                // what is stored in the templatetype field.
                newObj.set("templatetype", TemplateTypeEnum.get(reportTemplate.getTemplateType().getNumber()).getValue());
                String number = CodeRuleHelper.generateNumber("fpm_template", newObj, null, null);
                reportTemplate.setNumber(number);
                // 清空使用对象
                reportTemplate.setUserIdList(null);

                // The view is refreshed only after the id, release flag, number and user list have
                // been reset, so it never shows the source's values.
                view.updateBaseInfo(reportTemplate);
                view.updateColDim(reportTemplate.getDimLayout().getColLayout(), reportTemplate.getColDimList());
                view.updatePageDim(reportTemplate.getDimLayout().getPageLayout(), reportTemplate.getPageDimList());
                view.updateRowDim(reportTemplate.getDimLayout().getRowLayout(), reportTemplate.getRowDimList());
                view.updateDimLayout(reportTemplate.getDimLayout().getDimLayoutInfoList(), reportTemplate);
                view.updateAccountSetting(reportTemplate);
                if (reportTemplate.getReportTypeList() != null && reportTemplate.getReportTypeList().size() > 0) {
                    view.refreshReport(reportTemplate, reportTemplate.getReportTypeList().get(0).getReportTypeId());
                }
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    /**
     * Saves through the service. On success, only base info and the report are refreshed from the
     * returned template, because dimensions were already shown while editing.
     */
    public void saveTemplate(ReportTemplate template) {
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view, ResManager.loadKDString("保存模板", "TemplateManageController_2", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.saveTemplate(template);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                super.onOperateSuccess(result);
                ReportTemplate reportTemplate = result.getData();
                view.updateBaseInfo(reportTemplate);
                // The same first-report-type rule as load and copy: no types, no report.
                if (reportTemplate.getReportTypeList() != null && reportTemplate.getReportTypeList().size() > 0) {
                    view.refreshReport(reportTemplate, reportTemplate.getReportTypeList().get(0).getReportTypeId());
                }
            }
        });
    }

    /**
     * Draws the report without a summary organization; it passes null as sumOrgId.
     */
    public void refreshReport(ReportTemplate template, Long periodTypeId) {
        refreshReport(template, periodTypeId, null);
    }

    /**
     * Asks the service for a report model, turns its template model into a spreadsheet Book, and
     * shows it with the flagged rows hidden.
     */
    public void refreshReport(ReportTemplate template, Long periodTypeId, Long sumOrgId) {
        doFormOperate(new AbstractFpmFormOperate<ReportModel>(view) {
            @Override
            public FpmOperateResult<ReportModel> doOperate() {
                return service.refreshReport(template, periodTypeId, sumOrgId);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportModel> result) {
                super.onOperateSuccess(result);
                ReportModel reportModel = result.getData();
                ReportCalcModel templateModel = reportModel.getTemplateModel();
                // A new generator is created on every refresh; none is kept between calls.
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(templateModel);
                // The book is put in place before rows are hidden, so hideRows acts on the report
                // just drawn.
                view.updateReport(book);
                // Collects the row index of every row dimension value marked hidden. For values on
                // rows 3 (hidden), 4 and 5 (hidden) this gives {3, 5}. The set also drops repeats
                // when two values share a row.
                Set<Integer> hideRowSet = templateModel.getRowDimValList().stream().filter(ReportCalcVal::isHide)
                        .map(ReportCalcVal::getRow).collect(Collectors.toSet());
                view.hideRows(hideRowSet);
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    /**
     * Applies a new dimension layout through the service. The success handler reads the dimension
     * lists from the template argument and the axis layouts from the layout argument, not from the
     * result data.
     */
    public void updateDimLayout(ReportTemplate template, TemplateLayout layout) {
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view, ResManager.loadKDString("维度布局设置", "TemplateManageController_3", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.updateDimLayout(template, layout);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                super.onOperateSuccess(result);
                view.updateDimLayout(template.getDimLayout().getDimLayoutInfoList(), template);
                view.updatePageDim(layout.getPageLayout(), template.getPageDimList());
                view.updateColDim(layout.getColLayout(), template.getColDimList());
                view.updateRowDim(layout.getRowLayout(), template.getRowDimList());
            }
        });
    }

    /**
     * Does no service work, and doOperate always reports success. It only runs the titled operate
     * so the view redraws the account member settings of the given template.
     */
    public void updateAccountSetting(ReportTemplate template) {
        doFormOperate(new AbstractFpmFormOperate<Void>(view, ResManager.loadKDString("科目成员属性设置", "TemplateManageController_4", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<Void> doOperate() {
                return FpmOperateResult.success();
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<Void> result) {
                super.onOperateSuccess(result);
                view.updateAccountSetting(template);
            }
        });
    }

    /**
     * Copies the base info into the given template object inside doOperate itself, then shows it.
     * The result is always success, so onOperateError is never reached here.
     */
    public void updateBaseInfo(ReportTemplate template, TemplateBaseInfo templateBaseInfo) {
        doFormOperate(new AbstractFpmFormOperate<Void>(view, ResManager.loadKDString("基本信息设置", "TemplateManageController_5", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<Void> doOperate() {
                template.fillBaseInfo(templateBaseInfo);
                return FpmOperateResult.success();
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<Void> result) {
                super.onOperateSuccess(result);
                view.updateBaseInfo(template);
            }
        });
    }

    /**
     * Releases the template through the service. On success the view's base info is refreshed from
     * the template argument, not from the returned data.
     */
    public void releaseTemplate(ReportTemplate template) {
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view, ResManager.loadKDString("模板发布", "TemplateManageController_6", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.releaseTemplate(template);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                super.onOperateSuccess(result);
                view.updateBaseInfo(template);
            }
        });
    }

    /**
     * Runs one operation and routes the result. doOperate must return a non-null result.
     * Exceptions thrown by doOperate or by the handlers are not caught here and reach the public
     * caller.
     */
    private <T> void doFormOperate(AbstractFpmFormOperate<T> formOperate){
        FpmOperateResult<T> result = formOperate.doOperate();
        if (result.isSuccess()) {
            formOperate.onOperateSuccess(result);
        } else {
            formOperate.onOperateError(result);
        }
    }
}
