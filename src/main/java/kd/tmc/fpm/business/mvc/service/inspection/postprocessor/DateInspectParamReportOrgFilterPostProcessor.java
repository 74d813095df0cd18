/*
 * When the inspection has a report-org scope, reads the execute-plan records for the batch's bills
 * in the current system. It removes bills whose records all sit in orgs outside that scope. Bills
 * with no record at all are kept.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 巡检范围限定了编报主体时，去掉执行记录全部落在范围外的单据；没有执行记录的单据保留
 */
public class DateInspectParamReportOrgFilterPostProcessor implements IDataInspectParamPostProcessor {

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam inspectParam) {
        // With no scope there is nothing to limit, and an empty batch would produce an "in" filter
        // with no ids.
        if (EmptyUtil.isEmpty(inspectContext.getInspectReportOrgScope()) || inspectParam.isEmpty()) {
            return;
        }
        Set<Long> billIds = inspectParam.getBillBizInfoList().stream().map(b -> b.getBillId()).collect(Collectors.toSet());
        // Records are matched on bill id, on the batch's entity type and on the current system, so
        // records from other systems do not count.
        QFilter qFilter = new QFilter("bizbillid", "in", billIds)
                .and("billbizetype", "=", inspectParam.getEntityType())
                .and("bodysys", "=", inspectContext.getSystem().getId());
        Set<Long> billsWithRecord = new java.util.HashSet<>(billIds.size());
        Set<Long> billsInScope = new java.util.HashSet<>(billIds.size());
        // A bill enters billsWithRecord for any record, and enters billsInScope only for a record
        // whose report org is in scope.
        for (DynamicObject row : QueryServiceHelper.query("fpm_executeplan", "bizbillid,reportorg.id", new QFilter[]{qFilter})) {
            long billId = row.getLong("bizbillid");
            billsWithRecord.add(billId);
            if (inspectContext.getInspectReportOrgScope().contains(row.getLong("reportorg.id"))) {
                billsInScope.add(billId);
            }
        }
        // Example with scope {20}: bill 1 with records in orgs 10 and 20 is kept; bill 2 with a
        // record only in org 30 is removed; bill 3 with no record is kept.
        inspectParam.getBillBizInfoList().removeIf(billBizInfo -> billsWithRecord.contains(billBizInfo.getBillId())
                && !billsInScope.contains(billBizInfo.getBillId()));
    }
}
