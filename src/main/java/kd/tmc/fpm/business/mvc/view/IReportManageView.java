/*
 * Defines what a fund plan report page must offer its presenter: refreshing the whole spreadsheet
 * book, updating or clearing listed cells, refreshing page dimension values and page controls, and
 * exposing the page cache. Cell data is reached through the page id, so implementors supply
 * getPageId and the default methods do the rest.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @description: 资金计划表管理视图接口
 */
public interface IReportManageView extends IFpmFormView {

    /**
     * 刷新reportView的spread组件
     *
     * @param book spread组件
     */
    void refreshBook(Book book);


    /**
     * 刷新指定单元格
     * @param flashList
     */
    void updateCell(List<Cell> flashList);


    /**
     * 刷新指定单元格
     * @param flashList
     */
    void cleanCell(List<Cell> flashList);

    /**
     * 获取缓存
     * @return
     */
    IPageCache getCache();

    /**
     * 刷新Page上维度值
     * @param calcValList Page上维度
     * @param isPlan 是否是预算表
     * @param model 模板信息
     */
    void refreshPageDim(List<ReportCalcVal> calcValList, boolean isPlan, ReportTemplate model);

    /**
     * 刷新Page上打开模式、关闭时保存参数
     */
    void refreshPageControl();


    /**
     * Builds a new CellDataSource on each call, backed by a cache service keyed by this view's
     * page id.
     */
    default CellDataSource getCellDataSource(){
        return new CellDataSource(new FpmPageCacheService(this.getPageId()));
    }

    default void refreshFields(Map<String, Object> result){
        return;
    }
}
