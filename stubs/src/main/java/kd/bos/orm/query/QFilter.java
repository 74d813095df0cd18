// Stand-in for the host platform: a filter on entity rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A condition "property operator value", chained with and/or (and binds tighter than or). The
 * property is a dotted path that walks references and entries; on an entry it holds when any row
 * holds.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Groups joined by or; the filters of a group are joined by and. */
    private final List<List<QFilter>> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        nests.add(new ArrayList<>());
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.get(nests.size() - 1).add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        List<QFilter> group = new ArrayList<>();
        group.add(filter);
        nests.add(group);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * @return the property of this filter and those of the filters chained to it
     */
    public List<String> properties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        nests.forEach(group -> group.forEach(filter -> properties.addAll(filter.properties())));
        return properties;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.nests.clear();
        for (List<QFilter> group : nests) {
            List<QFilter> groupCopy = new ArrayList<>();
            for (QFilter filter : group) {
                groupCopy.add(filter.copy());
            }
            copy.nests.add(groupCopy);
        }
        return copy;
    }

    /**
     * @return whether every filter holds on the row (null filters are skipped)
     */
    public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return whether this filter, with its and/or chain, holds on the row
     */
    public boolean matches(DynamicObject row) {
        boolean own = test(row);
        for (int i = 0; i < nests.size(); i++) {
            boolean group = i == 0 ? own : true;
            for (QFilter filter : nests.get(i)) {
                group = group && filter.matches(row);
            }
            if (group) {
                return true;
            }
        }
        return false;
    }

    private boolean test(DynamicObject row) {
        List<Object> values = values(row, property);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp);
        for (Object v : values) {
            if (compare(v)) {
                return !negative;
            }
        }
        return negative;
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(v, value);
            case ">":
                return order(v, value) > 0;
            case ">=":
                return order(v, value) >= 0;
            case "<":
                return order(v, value) < 0;
            case "<=":
                return order(v, value) <= 0;
            case "in":
            case "not in":
                for (Object item : items(value)) {
                    if (same(v, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
            case "ftlike":
                String pattern = String.valueOf(value);
                if ("ftlike".equals(cp) && !pattern.contains("%")) {
                    pattern = "%" + pattern + "%";
                }
                String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                // the database compares text without case
                return v != null && Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE)
                        .matcher(String.valueOf(v)).matches();
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /**
     * @return the values at the end of the path: references give their id, entries every row's value
     */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        String[] names = path.split("\\.");
        if (!row.getValues().containsKey(names[0]) && !"id".equals(names[0])) {
            for (Object v : row.getValues().values()) {
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                        if (entryRow.getValues().containsKey(names[0])) {
                            walk(entryRow, names, 0, out);
                        }
                    }
                }
            }
            if (!out.isEmpty()) {
                return out;
            }
        }
        walk(row, names, 0, out);
        return out;
    }

    private static void walk(DynamicObject row, String[] names, int at, List<Object> out) {
        Object v = row.getValues().get(names[at]);
        if (v == null && names[at].endsWith("_id")) {
            v = row.getValues().get(names[at].substring(0, names[at].length() - 3));
        }
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                if (at + 1 < names.length) {
                    walk(entryRow, names, at + 1, out);
                } else {
                    out.add(entryRow.getPkValue());
                }
            }
        } else if (v instanceof DynamicObject) {
            if (at + 1 < names.length) {
                walk((DynamicObject) v, names, at + 1, out);
            } else {
                out.add(((DynamicObject) v).getPkValue());
            }
        } else if (at + 1 == names.length) {
            out.add(v);
        } else if (v != null && at + 2 == names.length && "id".equals(names[at + 1])) {
            out.add(v);
        }
    }

    /**
     * @return whether two values are equal, numbers by value, booleans also as "1"/"0"
     */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /**
     * @return the order of two values: numbers by value (a number against text holding a number
     * too, as the database converts it), dates by time, else by text
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a, b);
        BigDecimal y = number(b, a);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v));
    }

    /**
     * @return the value as a number; text as the number it holds when the other value is a number
     */
    private static BigDecimal number(Object v, Object other) {
        if (v instanceof String && other instanceof Number && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return number(v);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            // a date against a time stored as its milliseconds
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + (value != null && value.getClass().isArray() ? items(value) : value)
                + (nests.size() > 1 || !nests.get(0).isEmpty() ? " " + nests : "");
    }
}
