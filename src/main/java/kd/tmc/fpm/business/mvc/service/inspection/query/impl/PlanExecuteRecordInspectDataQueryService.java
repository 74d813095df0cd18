/*
 * Streams the current system's execute-plan records that are not deleted and whose execution
 * succeeded, as a batched data set of BillNotExistExecRecord. Period and report-org limits are
 * added only when the inspection defines them.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query.impl;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.BillNotExistExecRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;
import kd.tmc.fpm.common.enums.ExecuteStatusEnum;

/**
 * 分批查询体系内未删除、执行成功的执行记录，限定在巡检的期间与编报主体范围内
 */
public class PlanExecuteRecordInspectDataQueryService implements IInspectDataQueryService<BillNotExistExecRecord> {

    @Override
    public BatchDataSet<BillNotExistExecRecord> query(InspectContext inspectContext, InspectQueryParam inspectQueryParam) {
        // These columns are what BillNotExistExecRecord is built from; changing this list changes
        // what each batch element can carry.
        String selectFields = String.join(",", "id", "bizbillid", "billbizetype", "bizbillcode", "entryid",
                "entrytypenumber", "realamt", "releasedamt", "planexecuteop");
        // The delete flag is compared as the string "0".
        QFilter qFilter = new QFilter("bodysys", "=", inspectContext.getSystem().getId())
                .and("deleteflag", "=", "0")
                .and("executeoperatorstatus", "=", ExecuteStatusEnum.SUCCESSFUL.getValue());
        // An empty period list adds no period condition, so records from every period are
        // included.
        if (EmptyUtil.isNoEmpty(inspectContext.getInspectDateRange().getAllPeriodMemberIdList())) {
            qFilter.and("reportperiod", "in", inspectContext.getInspectDateRange().getAllPeriodMemberIdList());
        }
        // Likewise, an empty org scope includes records for all report orgs.
        if (EmptyUtil.isNoEmpty(inspectContext.getInspectReportOrgScope())) {
            qFilter.and("reportorg", "in", inspectContext.getInspectReportOrgScope());
        }
        // Ordered by creation time, so batches come oldest record first.
        DataSet dataSet = QueryServiceHelper.queryDataSet("PlanExecuteRecordInspectDataQueryService.query", "fpm_executeplan",
                selectFields, new QFilter[]{qFilter}, "createtime");
        return new BatchDataSet<>(BillNotExistExecRecord.class, dataSet);
    }
}
