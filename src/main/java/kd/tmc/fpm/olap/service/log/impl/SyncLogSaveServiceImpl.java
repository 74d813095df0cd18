/*
 * Saves a batch of sync records as one batched insert. It draws one global id per record, stamps
 * every row with the same creation time and stores each enum by its constant name.
 */
package kd.tmc.fpm.olap.service.log.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.olap.model.ShrekSyncLog;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;

/**
 * Writes the sync records to t_fpm_shreksynclog, one row each.
 */
public class SyncLogSaveServiceImpl implements SyncLogSaveService {

    /**
     * The column order here must match the order of the values built for each record below.
     */
    private static final String INSERT_SQL = "insert into t_fpm_shreksynclog "
            + "(fid, fsystemid, fentityid, fentityname, flogtype, fsyncstatus, fcreatetime) values (?, ?, ?, ?, ?, ?, ?)";

    @Override
    public void saveSyncLogs(List<ShrekSyncLog> logList) {
        // Returning early means no ids are drawn and no insert runs for an empty batch.
        if (logList == null || logList.isEmpty()) {
            return;
        }
        // ids[i] pairs with logList.get(i), so three logs draw three ids.
        long[] ids = DB.genGlobalLongIds(logList.size());
        Date now = new Date();
        List<Object[]> params = new ArrayList<>(logList.size());
        for (int i = 0; i < logList.size(); i++) {
            ShrekSyncLog log = logList.get(i);
            // A null type or status is stored as null; renaming an enum constant changes what is
            // written.
            params.add(new Object[]{ids[i], log.getSystemId(), log.getEntityId(), log.getEntityName(),
                    log.getLogType() == null ? null : log.getLogType().name(),
                    log.getSyncStatus() == null ? null : log.getSyncStatus().name(), now});
        }
        DB.executeBatch(DBRouteConst.TMC, INSERT_SQL, params);
    }
}
