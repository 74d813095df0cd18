// Stand-in for the host platform.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * A page cache: every PageCache made for the same page id reads and writes the same entries, so a
 * task that runs outside the page sees what the page put there.
 */
public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    /**
     * Empties the caches of every page, as a new start of the host does.
     */
    public static void clearAll() {
        PAGES.clear();
    }

    private Map<String, String> entries() {
        return PAGES.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return entries().get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            entries().remove(key);
        } else {
            entries().put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        entries().remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(entries());
    }
}
