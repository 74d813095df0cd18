// Stand-in for the host platform: reflection helpers of the data layer.
package kd.bos.orm.util;

import java.lang.reflect.Field;

/**
 * Reflection helpers.
 */
public class ReflectionUtils {

    /**
     * Lets the field be read and written though it is not public.
     */
    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
