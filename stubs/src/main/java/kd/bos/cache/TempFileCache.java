// Stand-in for the host platform: the cache of temporary files.
package kd.bos.cache;

import java.io.InputStream;

/**
 * Keeps temporary files for a while and gives a URL to fetch each.
 */
public interface TempFileCache {

    /**
     * @return the URL of the kept file; its query holds configKey and id
     */
    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);
}
