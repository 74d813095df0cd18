/*
 * When the global "startmutilsync" switch is on, collects the primary key of every fpm_report row
 * and passes them to ISyncShrekReportDataService in slices of BATCH_SIZE, then logs how many ids
 * were found. With the switch off it returns before any query. The slices run one after another in
 * a single pass with no shared state besides the id list.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

/**
 * Multidimensional sync upgrade: with multidimensional sync on, syncs the data of every existing
 * report to the multidimensional store, in batches.
 */
public class ShrekReportDataSyncUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ShrekReportDataSyncUpgradeServiceImpl.class);

    /**
     * Slice size for syncReport: 450 reports give slices [0,200), [200,400) and [400,450).
     */
    private static final int BATCH_SIZE = 200;

    @Override
    public void updateData() {
        // Without the multidimensional sync switch there is no store to sync to.
        if (!FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
            logger.info("[ShrekReportDataSyncUpgradeServiceImpl] >>>> 未开启多维同步参数，不同步");
            return;
        }
        // No filter is given, so every report id is read; each key goes through toString and
        // Long.valueOf, so a key whose text is not a number throws NumberFormatException.
        List<Long> reportIds = QueryServiceHelper.queryPrimaryKeys("fpm_report", new QFilter[0], null, -1).stream()
                .map(id -> Long.valueOf(id.toString()))
                .collect(Collectors.toList());
        ISyncShrekReportDataService syncShrekReportDataService = FpmServiceFactory.getBizService(ISyncShrekReportDataService.class);
        for (int from = 0; from < reportIds.size(); from += BATCH_SIZE) {
            // The last slice is cut at the list size, so it may be shorter than BATCH_SIZE; an
            // empty id list runs no slice at all.
            List<Long> batch = reportIds.subList(from, Math.min(from + BATCH_SIZE, reportIds.size()));
            syncShrekReportDataService.syncReport(batch);
        }
        // The count is the number of ids queried, not a count confirmed by the sync service.
        logger.info("[ShrekReportDataSyncUpgradeServiceImpl] >>>> 多维数据同步结束，共计同步报表：{}张", reportIds.size());
    }
}
