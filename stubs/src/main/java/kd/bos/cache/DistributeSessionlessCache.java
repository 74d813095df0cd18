// Stand-in for the host platform: a shared cache of text values by region and key, in memory.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Text values by region and key. A region put with a timeout is dropped once it has passed.
 */
public class DistributeSessionlessCache {

    private final Map<String, Map<String, String>> regions = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    private Map<String, String> region(String region) {
        Long expiry = expiries.get(region);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            regions.remove(region);
            expiries.remove(region);
        }
        return regions.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
    }

    public String get(String region, String key) {
        return region(region).get(key);
    }

    /**
     * @return the values of the keys, in their order (null where missing)
     */
    public List<String> get(String region, String[] keys) {
        Map<String, String> values = region(region);
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            out.add(values.get(key));
        }
        return out;
    }

    public void put(String region, String key, String value) {
        region(region).put(key, value);
    }

    public void put(String region, Map<String, String> values, int timeout, TimeUnit unit) {
        region(region).putAll(values);
        expiries.put(region, System.currentTimeMillis() + unit.toMillis(timeout));
    }

    public void remove(String region, String[] keys) {
        Map<String, String> values = region(region);
        for (String key : keys) {
            values.remove(key);
        }
    }

    public void remove(String region) {
        regions.remove(region);
        expiries.remove(region);
    }
}
