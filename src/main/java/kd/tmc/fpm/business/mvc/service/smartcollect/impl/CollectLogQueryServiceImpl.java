/*
 * Queries fpm_collectlog with one filter, creation time at or before the end time, either counting
 * the matching rows or reading their ids oldest first.
 */
package kd.tmc.fpm.business.mvc.service.smartcollect.impl;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.model.smartcollect.CollectLog;
import kd.tmc.fpm.business.mvc.service.smartcollect.CollectLogQueryService;

/**
 * Reads the smart collect logs of fpm_collectlog by creation time.
 */
public class CollectLogQueryServiceImpl implements CollectLogQueryService {

    private static final String ENTITY_NAME = "fpm_collectlog";

    @Override
    public int countCollectLogsByEndTime(Date endTime) {
        // Loads every matching primary key with no row limit (-1) only to count them.
        return QueryServiceHelper.queryPrimaryKeys(ENTITY_NAME, getEndTimeFilter(endTime), null, -1).size();
    }

    @Override
    public List<CollectLog> queryCollectLogsByEndTime(Date endTime, int maxLimit) {
        // Orders by createtime ascending and stops at maxLimit rows; only the id is read, so each
        // CollectLog carries nothing but its id.
        DynamicObjectCollection collectLogs = QueryServiceHelper.query(ENTITY_NAME, "id",
                getEndTimeFilter(endTime), "createtime", maxLimit);
        return collectLogs.stream().map(dy -> {
            CollectLog collectLog = new CollectLog();
            collectLog.setId(dy.getLong("id"));
            return collectLog;
        }).collect(Collectors.toList());
    }

    private QFilter[] getEndTimeFilter(Date endTime) {
        // The bound is inclusive: a log created exactly at the end time is counted and returned.
        return new QFilter[]{new QFilter("createtime", "<=", endTime)};
    }
}
