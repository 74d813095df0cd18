// Stand-in for the host platform: the network mutex on data, here within the process.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * Locks on data (id, group, entity), each held by a user; getLockInfo tells who holds one.
 */
public class DataMutex implements Closeable {

    private static final Map<String, Map<String, String>> HELD = new ConcurrentHashMap<>();

    private boolean closed;

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataId, String group, String entityKey) {
        return entityKey + "/" + group + "/" + dataId;
    }

    /**
     * Takes the lock for the current user.
     *
     * @return whether the lock was free or already the current user's (never once closed)
     */
    public boolean require(String dataId, String group, String entityKey) {
        if (closed) {
            return false;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", RequestContext.get().getUserId());
        info.put("dataid", dataId);
        info.put("groupid", group);
        info.put("entitykey", entityKey);
        Map<String, String> held = HELD.putIfAbsent(key(dataId, group, entityKey), info);
        return held == null || held.get("userid").equals(info.get("userid"));
    }

    public void release(String dataId, String group, String entityKey) {
        HELD.remove(key(dataId, group, entityKey));
    }

    /**
     * @return the holder of the lock (userid, dataid, groupid, entitykey), or null when free
     */
    public Map<String, String> getLockInfo(String dataId, String group, String entityKey) {
        return HELD.get(key(dataId, group, entityKey));
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }
}
