/*
 * Returns every bill id of the entity type named in the query parameter, as a batched data set for
 * paging through bills.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query.impl;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;

/**
 * 分批查询匹配规则所属业务实体的单据id
 */
public class BusinessBillInspectDataQueryService implements IInspectDataQueryService<Long> {

    @Override
    public BatchDataSet<Long> query(InspectContext inspectContext, InspectQueryParam inspectQueryParam) {
        // The entity type is read from the "entityType" value; a missing value would leave it
        // null.
        String entityType = (String) inspectQueryParam.getValue("entityType");
        // No filter is applied, so every row of the entity is returned, ordered by id for stable
        // batch order.
        DataSet dataSet = QueryServiceHelper.queryDataSet("BusinessBillInspectDataQueryService.query", entityType,
                "id", new QFilter[0], "id");
        return new BatchDataSet<>(Long.class, dataSet);
    }
}
