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
 * 控制本地事务消息管理器：执行记录挂起时，其所在业务库留有本地事务消息，
 * 存在消息说明业务事务尚未结束，记录不能按挂起失败处理；事务提交后删除消息。
 */
public class ControlLocalMessageManager {

    private static final Log logger = LogFactory.getLog(ControlLocalMessageManager.class);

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
        if (EmptyUtil.isEmpty(recordIds)) {
            return Collections.emptyMap();
        }
        String sql = "select frecordid from t_fpm_controllocalmsg where frecordid in (" + placeholders(recordIds.size()) + ")";
        Set<Long> existIds = DB.query(DBRoute.of(dbRouteKey), sql, recordIds.toArray(), resultSet -> {
            Set<Long> ids = new HashSet<>(recordIds.size());
            while (resultSet.next()) {
                ids.add(resultSet.getLong(1));
            }
            return ids;
        });
        Map<Long, Boolean> existMap = new HashMap<>(recordIds.size());
        for (Long recordId : recordIds) {
            existMap.put(recordId, existIds.contains(recordId));
        }
        return existMap;
    }

    /**
     * Removes the local messages of the records from the business database of the route.
     */
    public void deleteLocalTxRecord(String dbRouteKey, List<Long> recordIds) {
        if (EmptyUtil.isEmpty(recordIds)) {
            return;
        }
        String sql = "delete from t_fpm_controllocalmsg where frecordid in (" + placeholders(recordIds.size()) + ")";
        int count = DB.update(DBRoute.of(dbRouteKey), sql, recordIds.toArray());
        logger.info("删除本地事务消息，路由：{}，记录：{}，删除数量：{}", dbRouteKey, recordIds, count);
    }

    private String placeholders(int size) {
        return String.join(",", Collections.nCopies(size, "?"));
    }
}
