/*
 * Deletes the fpm_collectlog rows whose id is in the given list, with a single call to the
 * platform delete helper.
 */
package kd.tmc.fpm.business.mvc.service.smartcollect.impl;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fpm.business.mvc.service.smartcollect.CollectLogService;

/**
 * Maintains the smart collect logs.
 */
public class CollectLogServiceImpl implements CollectLogService {

    @Override
    public void batchDeleteCollectLogs(List<Long> collectLogIds) {
        DeleteServiceHelper.delete("fpm_collectlog", new QFilter[]{new QFilter("id", "in", collectLogIds)});
    }
}
