package kd.tmc.fpm.business.utils;

import kd.bos.entity.EntityMetadataCache;

/**
 * Database routes of entities.
 */
public class DbRouteUtil {

    private DbRouteUtil() {
    }

    /**
     * The key of the database route that the entity's data lives in.
     */
    public static String getDbRouteKey(String entityName) {
        // The route comes from the entity's metadata, not from any stored row.
        return EntityMetadataCache.getDataEntityType(entityName).getDBRouteKey();
    }
}
