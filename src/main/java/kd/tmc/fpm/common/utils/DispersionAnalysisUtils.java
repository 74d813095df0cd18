/*
 * Compares two objects field by field through reflection to report whether any value differs.
 */
package kd.tmc.fpm.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * Difference analysis of two objects of one class.
 */
public class DispersionAnalysisUtils {

    private DispersionAnalysisUtils() {
    }

    /**
     * Whether the two objects differ in the value of any of their (non-static) fields.
     */
    public static boolean isChange(Object newObj, Object oldObj) {
        // Two nulls count as unchanged; one null against an object counts as changed.
        if (newObj == null || oldObj == null) {
            return newObj != oldObj;
        }
        if (newObj.getClass() != oldObj.getClass()) {
            return true;
        }
        // Walks from the runtime class up to but not including Object, so inherited fields are
        // compared too.
        for (Class<?> clazz = newObj.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // Values are compared with equals, so nested objects are judged by their own
                    // equals rather than field by field. The first difference found ends the walk.
                    if (!Objects.equals(field.get(newObj), field.get(oldObj))) {
                        return true;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return false;
    }
}
