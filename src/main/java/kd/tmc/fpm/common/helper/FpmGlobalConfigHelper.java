package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The module's global settings, kept as number/value rows of the global configuration entity
 * (fpm_globalconfig).
 */
public class FpmGlobalConfigHelper {

    private static final String ENTITY = "fpm_globalconfig";

    private FpmGlobalConfigHelper() {
    }

    /**
     * The value set for the key; null when the key is not set.
     */
    public static Object loadConfig(String key) {
        DynamicObject config = QueryServiceHelper.queryOne(ENTITY, "number,value",
                new QFilter[]{new QFilter("number", "=", key)});
        // A missing row and a row with no value both read as null.
        return config == null ? null : config.get("value");
    }

    /**
     * Whether the key is set to true ("true" or "1"); false when it is not set.
     */
    public static boolean getBooleanConfigByKey(String key) {
        Object value = loadConfig(key);
        if (value == null) {
            return false;
        }
        // Surrounding spaces are ignored; "true" matches in any case, but "1" only exactly, so
        // "yes" or "2" read as false.
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
