package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Local transaction messages of control: while an execute record is held, the business database of
 * its bill keeps a local message; a record with a message belongs to a transaction still running and
 * is not treated as a failed holding. The messages are deleted once the transaction commits.
 */
public class ControlLocalMessageManager {

    private static final Log logger = LogFactory.getLog(ControlLocalMessageManager.class);

    /**
     * Created eagerly; it holds no state, so one instance serves every route.
     */
    private static final ControlLocalMessageManager INSTANCE = new ControlLocalMessageManager();

    private ControlLocalMessageManager() {
    }

    public static ControlLocalMessageManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return for each record id, whether the business database of the route still holds its
     * local message
     */
    public Map<Long, Boolean> exists(String dbRouteKey, List<Long> recordIds) {
        // Returns before any query, which also keeps an empty "in ()" out of the SQL.
        if (EmptyUtil.isEmpty(recordIds)) {
            return Collections.emptyMap();
        }
        // One placeholder per id, with the ids bound as parameters: three ids give "in (?,?,?)".
        String sql = "select frecordid from t_fpm_controllocalmsg where frecordid in (" + placeholders(recordIds.size()) + ")";
        Set<Long> existIds = DB.query(DBRoute.of(dbRouteKey), sql, recordIds.toArray(), resultSet -> {
            Set<Long> ids = new HashSet<>(recordIds.size());
            while (resultSet.next()) {
                ids.add(resultSet.getLong(1));
            }
            return ids;
        });
        Map<Long, Boolean> existMap = new HashMap<>(recordIds.size());
        // Every requested id gets an entry, false when no row was found; duplicate ids end up as
        // one key.
        for (Long recordId : recordIds) {
            existMap.put(recordId, existIds.contains(recordId));
        }
        return existMap;
    }

    /**
     * Removes the local messages of the records from the business database of the route.
     */
    public void deleteLocalTxRecord(String dbRouteKey, List<Long> recordIds) {
        // An empty list runs no statement.
        if (EmptyUtil.isEmpty(recordIds)) {
            return;
        }
        String sql = "delete from t_fpm_controllocalmsg where frecordid in (" + placeholders(recordIds.size()) + ")";
        // The count can be below the number of ids when some messages are already gone.
        int count = DB.update(DBRoute.of(dbRouteKey), sql, recordIds.toArray());
        logger.info("删除本地事务消息，路由：{}，记录：{}，删除数量：{}", dbRouteKey, recordIds, count);
    }

    private String placeholders(int size) {
        return String.join(",", Collections.nCopies(size, "?"));
    }
}
