package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @description: 计划变更管理视图接口
 */
public interface IPlanChangeManageView extends IFpmFormView, IViewPageCache {

    /**
     * 获取变更关联字段
     * @return 变更表头
     */
    PlanChangeHeader getReferIndex();

    /**
     * 刷新浮动单元格维度值
     */
    void refreshPageDim(List<ReportCalcVal> calcValList, boolean isPlan, ReportTemplate model);

    void refreshBook(Book book);

    void updateCell(List<Cell> flashList);
}
