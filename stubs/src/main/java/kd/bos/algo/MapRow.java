// Stand-in for the host platform: a row kept as a map.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * A row whose values are kept by field name; a name is found ignoring case. A field the row lacks
 * reads as null, as a field of the host's metadata without a stored value does.
 */
public class MapRow implements Row {

    private final Map<String, Object> values;

    public MapRow(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String field) {
        if (values.containsKey(field)) {
            return values.get(field);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }

    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            // a check box without a stored value holds its default, false
            return Boolean.FALSE;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String field) {
        Object v = get(field);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
