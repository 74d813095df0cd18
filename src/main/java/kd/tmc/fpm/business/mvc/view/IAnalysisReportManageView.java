package kd.tmc.fpm.business.mvc.view;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * @description: 分析报表管理视图接口
 */
public interface IAnalysisReportManageView extends IFpmFormView {

    /**
     * 刷新视图
     * @param book
     */
    @Deprecated
    void refreshBook(Book book);

    /**
     * 刷新试图
     * @param analysisBook
     */
    void refreshAnalysisBook(Book analysisBook);

    /**
     * 获取数据缓存
     * @return
     */
    IPageCache getCache();

    /**
     * 初始化分析报表模板
     * @param model
     */
    void initAnalysisTpl(ReportTemplate model);

    /**
     * 重新加载表页数据
     * @param spreadJs
     */
    void rebuildSpreadJs(String spreadJs);
}
