// Stand-in for the host platform.
package kd.bos.ext.tmc.utils;

import com.alibaba.fastjson.JSON;

/**
 * Reads treasury objects from JSON text.
 */
public class SerializeUtil {

    public static Object deserialize(String text, Class<?> type) {
        return JSON.parseObject(text, type);
    }
}
