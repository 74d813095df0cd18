package kd.tmc.fpm.business.mvc.service.upgrade.manage;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.upgrade.DataResetConfig;

/**
 * Report data reset: clears the occupied amounts of report data before they are summed again from
 * the execute records, and logs the amounts each row had and gets before they are written.
 */
public class DataResetManager {

    private static final Log logger = LogFactory.getLog(DataResetManager.class);

    private static final String QUERY_AMT_SQL = "select fentryid, flockamt, frealamt from t_fpm_reportdatamain where fentryid in (";

    private final DataResetConfig dataResetConfig;

    /**
     * Ids cleared so far by this manager. Using one manager for a whole run keeps a later batch
     * from zeroing what earlier batches summed.
     */
    private final Set<Long> clearedIdSet = new HashSet<>();

    public DataResetManager(DataResetConfig dataResetConfig) {
        this.dataResetConfig = dataResetConfig;
    }

    /**
     * Sets the lock and actual amounts of the report data to zero before they are summed again,
     * once a row in a run: a row met again in a later batch keeps what the earlier batches summed.
     */
    public void clearAmt(List<ReportData> reportDataList) {
        for (ReportData reportData : reportDataList) {
            // Set.add returns false for an id seen before, so an id that comes twice in one list
            // is also cleared only once.
            if (!clearedIdSet.add(reportData.getId())) {
                continue;
            }
            reportData.setLockAmt(BigDecimal.ZERO);
            reportData.setActAmt(BigDecimal.ZERO);
        }
    }

    /**
     * Logs, for each report data about to be written, the stored amounts it replaces and the new
     * ones; with the detail log of the config every row is logged, otherwise only the changed ones.
     */
    public void resetData(List<ReportData> reportDataList) {
        // An empty list makes no query, since "in ()" is not valid SQL.
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        List<Long> ids = reportDataList.stream().map(ReportData::getId).collect(Collectors.toList());
        // One placeholder per id, e.g. three ids give "in (?,?,?)".
        String sql = QUERY_AMT_SQL + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        Map<Long, BigDecimal[]> storedAmtMap = DB.query(DBRouteConst.TMC, sql, ids.toArray(), resultSet -> {
            Map<Long, BigDecimal[]> amtMap = new HashMap<>(ids.size());
            while (resultSet.next()) {
                amtMap.put(resultSet.getLong(1), new BigDecimal[]{resultSet.getBigDecimal(2), resultSet.getBigDecimal(3)});
            }
            return amtMap;
        });
        for (ReportData reportData : reportDataList) {
            // A row not found in the table counts as having null stored amounts, so any non-null
            // new amount is logged as a change.
            BigDecimal[] storedAmt = storedAmtMap.getOrDefault(reportData.getId(), new BigDecimal[]{null, null});
            // The lock amount is compared with flockamt and the actual amount with frealamt, in
            // the column order of QUERY_AMT_SQL.
            boolean changed = !equalsAmt(storedAmt[0], reportData.getLockAmt()) || !equalsAmt(storedAmt[1], reportData.getActAmt());
            if (changed || dataResetConfig.isDetailLog()) {
                logger.info("重置编制数据：{}，占用金额：{} -> {}，实占金额：{} -> {}", reportData.getId(),
                        storedAmt[0], reportData.getLockAmt(), storedAmt[1], reportData.getActAmt());
            }
        }
    }

    /**
     * compareTo ignores scale, so 1.0 and 1.00 count as equal. Two nulls are equal; a null and a
     * number are not.
     */
    private boolean equalsAmt(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.compareTo(b) == 0;
    }
}
