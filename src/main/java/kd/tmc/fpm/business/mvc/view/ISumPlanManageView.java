/*
 * Sets the view contract for the summary plan page. Beyond the report page operations it adds a
 * summary header lookup, a record count refresh, an approved amount callback and a load callback.
 * Several hooks do nothing by default, so implementors override only what their page needs. Cell
 * data again comes from the page cache for getPageId.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @description: 汇总计划管理视图接口
 */
public interface ISumPlanManageView extends IFpmFormView, IViewPageCache {

    /**
     * 刷新视图
     * @param book
     */
    void refreshBook(Book book);

    /**
     * 刷新试图
     * @param flashList
     */
    void updateCell(List<Cell> flashList);

    /**
     * 刷新浮动单元格维度值
     * @param calcValList 维度值
     * @param isPlan 是否是预算表
     * @param model 模板信息
     */
    void refreshPageDim(List<ReportCalcVal> calcValList, boolean isPlan, ReportTemplate model);

    /**
     * 获取汇总关联字段
     * @param isPlan
     * @return
     */
    SumPlanHeader getReferIndex(boolean isPlan);

    /**
     * 获取数据缓存
     * @return
     */
    IPageCache getCache();

    /**
     * 审批金额修改回调
     * @param sumPlanReportId
     * @param cell
     */
    default void approvedAmount(Set<String> sumPlanReportId, String cell){
        // Does nothing by default; pages that react to approved amount edits override it.
        return;
    };

    void refreshCnt(SumPlanRecordCount sumPlanRecordCount);

    default void refreshFields(Map<String, Object> result){
        return;
    }

    /**
     * Each call wraps a fresh cache service for the current page id.
     */
    default CellDataSource getCellDataSource(){
        return new CellDataSource(new FpmPageCacheService(this.getPageId()));
    };

    void loadCallback(boolean statu, List<String> updatedChangeDimRowValue);
}
