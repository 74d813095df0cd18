package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * @description: 模板编制管理视图接口
 */
public interface ITemplateManageView extends IFpmFormView {

    /**
     * 刷新页维度区
     * @param pageInfoList
     * @param templateDimList
     */
    void updatePageDim(List<TemplateLayout.LayoutInfo> pageInfoList, List<TemplateDim> templateDimList);

    /**
     * 刷新行维度区
     * @param rowInfoList
     * @param templateDims
     */
    void updateRowDim(List<TemplateLayout.LayoutInfo> rowInfoList, List<TemplateDim> templateDims);
    /**
     * 刷新列维度区
     * @param colInfoList
     * @param templateDims
     */
    void updateColDim(List<TemplateLayout.LayoutInfo> colInfoList, List<TemplateDim> templateDims);

    /**
     * 刷新维度布局（行列次元设置）
     * @param dimLayout
     * @param model
     */
    void updateDimLayout(List<TemplateLayout.LayoutInfo> dimLayout, ReportTemplate model);

    /**
     * 刷新报表区域
     * @param book
     */
    void updateReport(Book book);

    /**
     * 隐藏行
     * @param objects
     */
    void hideRows(Set<Integer> objects);

    /**
     * 刷新模板科目设置
     * @param template
     */
    void updateAccountSetting(ReportTemplate template);

    /**
     * 刷新资金计划表基本信息
     * @param template
     */
    void updateBaseInfo(ReportTemplate template);

    /**
     * 获取缓存
     * @return
     */
    IPageCache getCache();

    /**
     * 保存后刷新服务器缓存，前端不需要信息
     * @param model 计划模板
     * @param pageId 页标识
     */
    void refreshReport(ReportTemplate model, Long pageId);
}
