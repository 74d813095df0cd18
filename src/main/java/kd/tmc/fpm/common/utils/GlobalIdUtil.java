package kd.tmc.fpm.common.utils;

import kd.bos.db.DB;

/**
 * Globally unique ids from the host's id sequence.
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        // Takes count ids in one call instead of count separate calls.
        return DB.genGlobalLongIds(count);
    }
}
