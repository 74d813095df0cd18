/*
 * Declares summary plan control: loading a plan by id, message id and load type, saving,
 * releasing, running internal offset and counting for a plan id, updating cell data, and getting
 * the report data manager held in cache.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.spread.widget.core.Cell;

public interface ISumPlanManageController {

    void load(Long planId, Long msgId,SumPlanLoadType sumPlanLoadType);

    void save();

    void release();

    void interiorOffset(Long planId);

    void countSumPlan(Long planId);

    // 从缓存取出
    IReportDataManagerV2 getManagerFromCache();

    void updateReportData(List<Cell> cells);


}
