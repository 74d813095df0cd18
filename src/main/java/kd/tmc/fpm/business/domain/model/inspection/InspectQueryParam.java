/*
 * Keeps named query parameters in a hash map; a later value for the same name replaces the earlier
 * one.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Named parameters of an inspection data query.
 */
public class InspectQueryParam implements Serializable {
    private final Map<String, Object> paramMap = new HashMap<>();

    public InspectQueryParam addParam(String key, Object value) {
        paramMap.put(key, value);
        return this;
    }

    public Object getValue(String key) {
        return paramMap.get(key);
    }

    /**
     * Goes through toString, so an Integer 5 and the string "5" both give 5L; text that is not a
     * whole number throws NumberFormatException.
     */
    public Long getLongValue(String key) {
        Object value = paramMap.get(key);
        return value == null ? null : Long.valueOf(value.toString());
    }

    public Date getDateValue(String key) {
        return (Date) paramMap.get(key);
    }
}
