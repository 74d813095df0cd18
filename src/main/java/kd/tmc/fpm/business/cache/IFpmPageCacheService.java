/*
 * Contract for a per-page string cache with single and list values, a deferred batch commit and
 * full removal; putDistValue does nothing unless an implementation overrides it.
 */
package kd.tmc.fpm.business.cache;

import java.util.List;

public interface IFpmPageCacheService {

    void put(String key, String value);

    String get(String key);

    void addList(String key, String[] value);

    String[] getList(String key);

    List<String[]> getList(List<String> keyS);

    void remove(String key);

    void remove(String[] keyS);

    void batchCommit();

    void removeAll();

    String getPageId();

    default void putDistValue(String key, String value) {}
}
