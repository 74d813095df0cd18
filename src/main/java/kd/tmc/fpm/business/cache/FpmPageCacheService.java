/*
 * Keeps one page's key/value strings in a local map backed by a shared distributed cache region,
 * and defers writes and deletes until batchCommit. Reads check the local map first, then the keys
 * marked removed, and only then the remote region, keeping what they fetch. put, addList and
 * remove only edit the local map and two pending sets: changeSet holds keys to write and
 * removedKeys holds keys to delete. A key leaves one set when it enters the other. batchCommit
 * pushes both sets to the region and clears them, while removeAll and putDistValue reach the
 * region at once.
 */
package kd.tmc.fpm.business.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.util.StringUtils;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Serializable, but only pageId is written out; the maps, sets and regionKey are transient.
 */
public class FpmPageCacheService implements IFpmPageCacheService, Serializable {
    private String pageId;
    private transient Map<String, String> cacheMap = new HashMap<>(16);
    private transient Set<String> changeSet = new HashSet<>();
    private transient Set<String> removedKeys = new HashSet<>();

    private transient String regionKey;

    /**
     * 采用全局缓存，单独配置key的缓存策略：key过期时间
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("fpm-pageCache");

    /**
     * The region key joins the account id, a fixed segment and pageId, which keeps each account's
     * and page's entries apart inside the one shared cache.
     */
    public FpmPageCacheService(String pageId){
        this.pageId = pageId;
        this.regionKey = CacheKeyUtil.getAcctId() + ".fpmPageCache." + this.pageId;
    }

    @Override
    public String getPageId() {
        return this.pageId;
    }

    @Override
    public void put(String key, String value) {
        putToLocalMap(key, value);
    }

    @Override
    public String get(String key) {
        // A local entry wins, even one stored from an earlier remote read. A pending delete
        // returns an empty string instead of the remote value, which still exists until commit.
        if(this.cacheMap.containsKey(key)){
            return this.cacheMap.get(key);
        }
        if(this.removedKeys.contains(key)){
            return "";
        }
        String value = cache.get(regionKey, key);
        // Whatever the remote read returned is kept locally, so the next get for this key skips
        // the remote call.
        this.cacheMap.put(key, value);
        return value;
    }

    @Override
    public void addList(String key, String[] value) {
        putToLocalMap(key, FpmSerializeUtil.serialize(value));
    }

    @Override
    public String[] getList(String key) {
        if(this.cacheMap.containsKey(key)){
            return FpmSerializeUtil.deserializeList(this.cacheMap.get(key), String.class).toArray(new String[0]);
        }
        // A key removed locally but not yet committed still exists remotely; an empty list keeps
        // the pending delete from being undone by a remote read.
        if(this.removedKeys.contains(key)){
            return new String[0];
        }
        String valueStr = cache.get(regionKey, key);
        // An empty or missing remote value is not kept locally, so a later call reads the region
        // again.
        if (StringUtils.isEmpty(valueStr)) {
            return new String[0];
        }
        this.cacheMap.put(key, valueStr);

        List<String> valueArr = FpmSerializeUtil.deserializeList(valueStr, String.class);
        return valueArr.toArray(new String[0]);
    }

    @Override
    public List<String[]> getList(List<String> keyS) {
        List<String[]> result = new ArrayList<>(keyS.size());
        List<String> needLoadKeyS = new ArrayList<>(keyS);
        for (String key : keyS) {
            if(this.cacheMap.containsKey(key)){
                needLoadKeyS.remove(key);
            }
        }

        List<String> valueArr = cache.get(regionKey, needLoadKeyS.toArray(new String[0]));
        // Results follow the order of keyS. Remote values are paired with needLoadKeyS by index.
        for (int i = 0; i < valueArr.size(); i++) {
            this.cacheMap.put(needLoadKeyS.get(i), valueArr.get(i));
        }
        // A key with no local entry after loading is skipped, so the result can be shorter than
        // keyS.
        for (String key : keyS) {
            if(this.cacheMap.containsKey(key)){
                result.add(FpmSerializeUtil.deserializeList(this.cacheMap.get(key), String.class).toArray(new String[0]));
            }
        }
        return result;
    }

    @Override
    public void remove(String key) {
        removeLocalMap(key);
    }

    @Override
    public void remove(String[] keyS) {
        // Null or empty input does nothing; otherwise each key is queued for deletion in turn.
        if (keyS == null || keyS.length == 0) {
            return;
        }
        for (String key : keyS) {
            remove(key);
        }
    }

    @Override
    public void batchCommit() {
        // 删除缓存
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(getClass().getSimpleName())) {
            span.addTag("Delete redisKey, size = " + removedKeys.size());
            if(CollectionUtils.isNotEmpty(removedKeys)){
                cache.remove(regionKey, removedKeys.toArray(new String[0]));
            }
            // 写缓存
            if(CollectionUtils.isNotEmpty(changeSet)){
                Map<String, String> changeMap = new HashMap<>(16);
                for (String cacheKey : changeSet) {
                    // Every key in changeSet has a non-null local value, because putToLocalMap
                    // sends null to removeLocalMap, which drops the key from changeSet.
                    changeMap.put(cacheKey, this.cacheMap.get(cacheKey));
                }
                // Sums character lengths with Math.addExact, which throws on long overflow; the
                // tag uses whole kilobytes, so 3000 characters shows as put2kb.
                Long totalLen = changeMap.values().stream().map(o -> (long) o.length()).reduce(Math::addExact).orElse(0L);
                span.addTag("put" + totalLen/1024 + "kb");
                cache.put(regionKey, changeMap, CacheKeyUtil.getPageCacheKeyTimeout(), TimeUnit.SECONDS);
            }
            // The sets are cleared only after both remote calls return; if one throws, the keys
            // stay pending for the next commit.
            this.removedKeys.clear();
            this.changeSet.clear();
        }

    }

    @Override
    public void removeAll() {
        // Drops the whole remote region immediately rather than at commit, and resets all local
        // state so nothing pending is written later.
        cache.remove(regionKey);
        this.changeSet.clear();
        this.cacheMap.clear();
        this.removedKeys.clear();
    }

    @Override
    public void putDistValue(String key, String value) {
        // Writes straight to the region without a timeout argument and without touching the local
        // map or pending sets, so a value already read locally keeps its old copy.
        cache.put(regionKey, key, value);
    }

    private <T> void putToLocalMap(String key, String value) {
        // A null value counts as a delete. A value equal to the local one is ignored, so repeated
        // puts do not mark the key dirty. A key never read locally is always marked for writing.
        if(value == null) {
            removeLocalMap(key);
        } else if(!value.equals(this.cacheMap.get(key))){
            this.cacheMap.put(key, value);
            this.changeSet.add(key);
            this.removedKeys.remove(key);
        }
    }

    public void removeLocalMap(String keyName) {
        // After this, get returns an empty string and getList an empty array until the key is put
        // again. After commit, reads go back to the region.
        this.cacheMap.remove(keyName);
        this.changeSet.remove(keyName);
        this.removedKeys.add(keyName);
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
        // Rebuilds regionKey the same way as the constructor; local entries and pending sets are
        // kept and go to the new region on the next commit.
        this.regionKey = CacheKeyUtil.getAcctId() + ".fpmPageCache." + this.pageId;
    }
}
