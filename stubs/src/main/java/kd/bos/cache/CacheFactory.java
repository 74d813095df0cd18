// Stand-in for the host platform: gives the caches, all in memory.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

/**
 * Gives the shared caches of the process.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final String CONFIG_KEY = "memory";

    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();
    private final MemoryTempFileCache tempFileCache = new MemoryTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String name) {
        return caches.computeIfAbsent(name, k -> new DistributeSessionlessCache());
    }

    /**
     * Empties the shared caches, as a new start of the host does.
     */
    public void clear() {
        caches.clear();
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /**
     * Temporary files kept in memory until their timeout passes.
     */
    private static final class MemoryTempFileCache implements TempFileCacheDownloadable {

        private final Map<String, Content> files = new ConcurrentHashMap<>();
        private final Map<String, Long> expiries = new ConcurrentHashMap<>();

        public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
            try {
                String id = UUID.randomUUID().toString();
                files.put(id, new Content(fileName, in.readAllBytes()));
                expiries.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
                return "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public Content get(String configKey, String id) {
            Long expiry = expiries.get(id);
            if (expiry != null && expiry < System.currentTimeMillis()) {
                files.remove(id);
                expiries.remove(id);
            }
            return files.get(id);
        }
    }
}
