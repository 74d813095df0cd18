// Stand-in for the host platform.
package kd.bos.ext.tmc.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Reads treasury objects from their text: JSON, or the Base64 of their Java serialization (how a
 * page hands a serializable object, e.g. one with fields of interface type, to a schedule task).
 */
public class SerializeUtil {

    public static Object deserialize(String text, Class<?> type) {
        if (text == null || text.trim().startsWith("{")) {
            return JSON.parseObject(text, type);
        }
        return type.cast(SerializationUtils.deSerializeFromBase64(text));
    }
}
