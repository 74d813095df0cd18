package kd.tmc.fpm.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON serialization of the module's objects. {@link #serialize(Object)} writes the class names so
 * that fields of interface type read back as their implementation.
 */
public class FpmSerializeUtil {

    private FpmSerializeUtil() {
    }

    /**
     * JSON text with the class names of the objects and the values of their fields (not what a
     * getter works out); an object met again (a member's parent) is written as a reference.
     */
    public static String serialize(Object object) {
        if (object instanceof StackTraceElement[]) {
            // an error's stack: each element with its class, method, file and line
            return JSON.toJSONString(object);
        }
        // WriteClassName adds @type so that deserialize restores the implementation class;
        // IgnoreNonFieldGetter skips getters that have no backing field.
        return JSON.toJSONString(object, SerializerFeature.WriteClassName, SerializerFeature.IgnoreNonFieldGetter);
    }

    /**
     * Reads the text written by {@link #serialize(Object)}; with a null class the type written in
     * the text is used.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(String text, Class<T> clazz) {
        // Null text gives null before fastjson is called.
        if (text == null) {
            return null;
        }
        if (clazz == null) {
            // SupportAutoType lets the @type written in the text choose the class that is created.
            return (T) JSON.parse(text, Feature.SupportAutoType);
        }
        return JSON.parseObject(text, clazz, Feature.SupportAutoType);
    }

    /**
     * Plain JSON text.
     */
    public static String serializeJson(Object object) {
        // No $ref references: an object met twice is written out in full each time, and a cycle
        // recurses without end.
        return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * Reads JSON text, plain or written with class names.
     */
    public static <T> T deserializeJson(String text, Class<T> clazz) {
        // This takes the same path as deserialize, so an @type in plain text is honoured too.
        return deserialize(text, clazz);
    }

    public static <T> List<T> deserializeList(String text, Class<T> clazz) {
        return JSON.parseArray(text, clazz);
    }

    /**
     * A copy made by a JSON round trip.
     */
    public static <T> T deepCopy(Object object, Class<T> clazz) {
        // The copy carries field values only; anything reachable only through a getter is lost.
        return deserialize(serialize(object), clazz);
    }
}
