package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @description: view of the plan change page
 */
public interface IPlanChangeManageView extends IFpmFormView, IViewPageCache {

    /**
     * @return the header of the change
     */
    PlanChangeHeader getReferIndex();

    /**
     * Refreshes the page dimension values
     */
    void refreshPageDim(List<ReportCalcVal> calcValList, boolean isPlan, ReportTemplate model);

    void refreshBook(Book book);

    void updateCell(List<Cell> flashList);
}
