/*
 * Queries for the plan execute records a bill left: a trace per bill and system, optionally
 * filtered record by record, the latest trace of one bill, and the ids for a batch of bills.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.function.Predicate;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceDetailInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

/**
 * Reads the control trace of bills: the plan execute records a bill left.
 */
public interface IControlTraceService {

    List<ControlTraceInfo> getControlTraceInfo(BillBizInfo billBizInfo, Long systemId);

    /**
     * The predicate is tested on each plan execute record, which narrows the records that make up
     * the trace.
     */
    List<ControlTraceInfo> getControlTraceInfo(BillBizInfo billBizInfo, Long systemId, Predicate<PlanExecuteRecord> predicate);

    ControlTraceInfo getLastBillControlTraceInfo(BillBizInfo billBizInfo);

    ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo, Long systemId);

    ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo, Long systemId, Predicate<PlanExecuteRecord> predicate);

    /**
     * Batch form: one call covers many bills and returns a single id holder.
     */
    ControlTraceIdInfo getControlTraceIds(List<BillBizInfo> billBizInfoList);
}
