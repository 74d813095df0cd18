package kd.tmc.fpm.business.cache.data;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * A sheet cell as kept in the page cache: the cell's properties named in the cache property list,
 * and the report data's source documents.
 */
public class CacheCell extends Cell {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed reports also cache formula, which the detail list lacks; both lists are unmodifiable,
     * so callers cannot add properties.
     */
    private static final List<String> FIX_REPORT_CACHE_PROPS = Collections.unmodifiableList(Arrays.asList(
            "value", "displayValue", "widgetValue", "cellType", "cellDimType", "cellStyleMark", "styleInfo",
            "formula", "dataId", "lock", "summary", "sourceIdList"));

    private static final List<String> DETAIL_REPORT_CACHE_PROPS = Collections.unmodifiableList(Arrays.asList(
            "value", "displayValue", "widgetValue", "cellType", "cellDimType", "cellStyleMark", "styleInfo",
            "dataId", "lock", "summary", "sourceIdList"));

    private List<Long> sourceIdList;

    /**
     * The properties cached of the cells of a fixed (or summary) report.
     */
    public static List<String> getFixReportCachePropList() {
        return FIX_REPORT_CACHE_PROPS;
    }

    /**
     * The properties cached of the cells of a detail report.
     */
    public static List<String> getDetailReportCachePropList() {
        return DETAIL_REPORT_CACHE_PROPS;
    }

    /**
     * The value of the property of the cell; null when the cell's class has no such property.
     */
    public static Object getCellValue(Cell cell, String prop) throws ReflectiveOperationException {
        // The lookup uses the cell's runtime class, so properties a subclass of Cell adds are
        // found too.
        PropertyDescriptor descriptor = findProperty(cell.getClass(), prop);
        // A property with no getter reads as null, just like a missing one.
        if (descriptor == null || descriptor.getReadMethod() == null) {
            return null;
        }
        return descriptor.getReadMethod().invoke(cell);
    }

    /**
     * Sets the property of the cache cell, converting the value (e.g. as read back from JSON) to
     * the property's type.
     */
    public static void setCellValue(CacheCell cell, String prop, Object value) throws ReflectiveOperationException {
        // Writes go by the properties of CacheCell itself, whatever subclass the cell is.
        PropertyDescriptor descriptor = findProperty(CacheCell.class, prop);
        if (descriptor == null || descriptor.getWriteMethod() == null) {
            // Unlike reading, an unknown or read-only property is an error here.
            throw new NoSuchFieldException(prop);
        }
        Method writer = descriptor.getWriteMethod();
        // Null cannot be passed to a primitive setter, so the property keeps its current value.
        if (value == null && writer.getParameterTypes()[0].isPrimitive()) {
            return;
        }
        Object converted;
        // A dataId number is passed as a long, e.g. the Integer 7 read back from JSON becomes 7L;
        // a decimal loses its fraction.
        if ("dataId".equals(prop) && value instanceof Number) {
            converted = ((Number) value).longValue();
        } else {
            // Casting to the generic parameter type also gives collection properties such as
            // sourceIdList their declared element type.
            converted = TypeUtils.cast(value, writer.getGenericParameterTypes()[0], ParserConfig.getGlobalInstance());
        }
        writer.invoke(cell, converted);
    }

    public Object getPropValue(String prop) {
        try {
            return getCellValue(this, prop);
        } catch (ReflectiveOperationException e) {
            // Reflective failures become unchecked, so callers need no throws clause.
            throw new IllegalArgumentException("Property not readable: " + prop, e);
        }
    }

    public void setPropValue(String prop, Object value) {
        try {
            setCellValue(this, prop, value);
        } catch (InvocationTargetException e) {
            // The setter's own exception is passed on as the cause, not its reflective wrapper.
            throw new IllegalArgumentException("Property not writable: " + prop, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Property not writable: " + prop, e);
        }
    }

    private static PropertyDescriptor findProperty(Class<?> clazz, String prop) {
        try {
            // Introspector caches bean info per class; the search is still linear in the number of
            // properties.
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(clazz).getPropertyDescriptors()) {
                if (descriptor.getName().equals(prop)) {
                    return descriptor;
                }
            }
            return null;
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }
}
