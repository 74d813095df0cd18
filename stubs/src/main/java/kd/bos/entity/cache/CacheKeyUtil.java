// Stand-in for the host platform: parts of cache keys.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * Gives the parts that cache and lock keys are made of.
 */
public class CacheKeyUtil {

    /** Seconds a page cache entry lives. */
    private static final int PAGE_CACHE_TIMEOUT = 3600;

    /**
     * @return the account (data centre) of the current request
     */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }

    public static int getPageCacheKeyTimeout() {
        return PAGE_CACHE_TIMEOUT;
    }
}
