/*
 * Declares the report controller contract: loading a report by id or by query parameters, then
 * saving, submitting, auditing and reversing those steps. It also covers refreshing, updating cell
 * data and total rows, copying data, deleting rows, smart value fetching and releasing held state.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 报表相关操作，都要实现该接口，实现了加载、保存和删除报表单据的方法
 */
public interface IReportManageController {

    /**
     * 加载账簿信息，如果已经加载过数据区信息，直接从缓存中取
     * @param reportId  报表id
     */
    void loadReport(long reportId, Long templateId, boolean isOpenReport);


    /**
     * An alternative to loadReport that takes all its inputs as one query parameter object.
     */
    void loadReportByParam(BizReportQueryParam queryParam);
    /**
     * 保存账簿信息
     */
    void saveReport();

    void submitReport();

    void refreshReport(BizReportRefreshParam refreshParam);

    void updateReportData(List<Cell> cells);

    void updateTotalRows(List<Cell> cells);

    void clearTotalRows();
   void audit();
    void unAudit();
    void unSubmit();

    void copyDataHandle(List<Cell> cells);

    void release();

    void deleteRows(AskExecuteEvent event);

    void smartGetVal(boolean fromReport);
}
