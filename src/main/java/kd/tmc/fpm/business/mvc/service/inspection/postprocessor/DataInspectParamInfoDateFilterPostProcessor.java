/*
 * Keeps only bills whose creation time falls inside the inspection date range, by querying the
 * bill entity for the batch's ids limited to that range. When no range is set, or the batch is
 * already empty, the list is left unchanged. Every bill is looked up under the batch's single
 * entity type.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.inspection.DateRange;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 只保留创建时间在巡检日期范围内的单据；巡检范围没有日期时不过滤
 */
public class DataInspectParamInfoDateFilterPostProcessor implements IDataInspectParamPostProcessor {

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam inspectParam) {
        DateRange dateRange = inspectContext.getInspectDateRange().getDateRange();
        // The empty-batch check also avoids building an "in" filter with no ids.
        if (EmptyUtil.isEmpty(dateRange) || inspectParam.isEmpty()) {
            return;
        }
        Set<Long> billIds = inspectParam.getBillBizInfoList().stream().map(b -> b.getBillId()).collect(Collectors.toSet());
        // Both bounds are inclusive, so a bill created exactly at the start or end date is kept.
        QFilter qFilter = new QFilter("id", "in", billIds)
                .and("createtime", ">=", dateRange.getStartDate())
                .and("createtime", "<=", dateRange.getEndDate());
        // Queries under the entity type captured when the batch was built, so every bill in the
        // batch is expected to share that type.
        Set<Long> inRangeBillIds = QueryServiceHelper.query(inspectParam.getEntityType(), "id", new QFilter[]{qFilter})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        // Any id that the query did not return is dropped, including ids with no matching row.
        inspectParam.getBillBizInfoList().removeIf(billBizInfo -> !inRangeBillIds.contains(billBizInfo.getBillId()));
    }
}
