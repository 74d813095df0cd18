// Stand-in for the host platform: the database table that an entity's rows are kept in.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Registrations;

/**
 * The table of an entity registered in "tables" of the registrations: {"table", "columns":
 * {property: column}}, a column "table.column" lying in an extension table keyed by the same id.
 * The entity's rows are the table's rows: a save writes the registered columns (merged by id), and
 * reads take those columns from the table, on the connection of the current transaction.
 */
final class EntityTable {

    private static final DBRoute ROUTE = DBRoute.of("tmc");

    private final String main;
    private final Map<String, String> columns;

    private EntityTable(String main, Map<String, String> columns) {
        this.main = main;
        this.columns = columns;
    }

    /**
     * @return the table of the entity, or null when it has none registered
     */
    static EntityTable of(String entity) {
        JSONObject table = Registrations.table(entity);
        return table == null ? null : new EntityTable(table.getString("table"),
                table.getObject("columns", new TypeReference<Map<String, String>>() { }));
    }

    private String qualified(String column) {
        return column.contains(".") ? column : main + "." + column;
    }

    private String idColumn() {
        return columns.get("id");
    }

    /**
     * Writes the registered properties that the object holds, a null leaving its column as it is,
     * into the main table and each extension table.
     */
    void write(DynamicObject object) {
        Map<String, Map<String, Object>> byTable = new LinkedHashMap<>();
        byTable.put(main, new LinkedHashMap<>());
        for (Map.Entry<String, String> c : columns.entrySet()) {
            String[] tableColumn = qualified(c.getValue()).split("\\.");
            Map<String, Object> values = byTable.computeIfAbsent(tableColumn[0], k -> new LinkedHashMap<>());
            Object value = object.getValues().get(c.getKey());
            if (value != null && !"id".equals(c.getKey())) {
                values.put(tableColumn[1], value);
            }
        }
        byTable.forEach((table, values) -> {
            Map<String, Integer> types = types(table);
            List<String> names = new ArrayList<>(values.keySet());
            List<Object> params = new ArrayList<>();
            params.add(object.getPkValue());
            names.forEach(name -> params.add(toColumn(values.get(name), types.get(name))));
            names.add(0, idColumn());
            DB.update(ROUTE, "merge into " + table + " (" + String.join(",", names) + ") key(" + idColumn()
                    + ") values (" + String.join(",", Collections.nCopies(names.size(), "?")) + ")", params.toArray());
        });
    }

    void delete(Object id) {
        for (String table : tables()) {
            DB.update(ROUTE, "delete from " + table + " where " + idColumn() + " = ?", new Object[]{id});
        }
    }

    private List<String> tables() {
        List<String> tables = new ArrayList<>(List.of(main));
        columns.values().stream().map(c -> qualified(c).split("\\.")[0]).distinct()
                .filter(t -> !tables.contains(t)).forEach(tables::add);
        return tables;
    }

    /**
     * @return the registered columns of the table's rows by id, keyed by property
     */
    Map<Object, Map<String, Object>> read() {
        StringBuilder sql = new StringBuilder("select ");
        sql.append(String.join(",", columns.values().stream().map(this::qualified).toArray(String[]::new)));
        sql.append(" from ").append(main);
        for (String table : tables().subList(1, tables().size())) {
            sql.append(" left join ").append(table).append(" on ").append(table).append('.').append(idColumn())
                    .append(" = ").append(main).append('.').append(idColumn());
        }
        return DB.query(ROUTE, sql.toString(), rs -> {
            Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
            List<String> properties = new ArrayList<>(columns.keySet());
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < properties.size(); i++) {
                    row.put(properties.get(i), rs.getObject(i + 1));
                }
                rows.put(EntityStore.key(row.get("id")), row);
            }
            return rows;
        });
    }

    /**
     * @return a copy of the stored row with the table's values of its registered columns; a value
     * equal to the stored one keeps the stored form
     */
    static DynamicObject overlay(DynamicObject stored, Map<String, Object> row) {
        DynamicObject copy = stored.copy();
        row.forEach((property, value) -> {
            Object old = stored.getValues().get(property);
            if (!"id".equals(property) && (value != null || old != null) && !same(old, value)) {
                copy.set(property, old instanceof Boolean ? (Object) "1".equals(String.valueOf(value))
                        : value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
            }
        });
        return copy;
    }

    private static boolean same(Object stored, Object column) {
        if (stored instanceof Boolean) {
            return Objects.equals(toColumn(stored, null), column);
        }
        if (stored instanceof DynamicObject || stored instanceof ILocaleString) {
            return Objects.equals(String.valueOf(toColumn(stored, null)), String.valueOf(column));
        }
        if (stored instanceof BigDecimal && column instanceof BigDecimal) {
            return ((BigDecimal) stored).compareTo((BigDecimal) column) == 0;
        }
        if (stored instanceof Number && column instanceof Number) {
            return ((Number) stored).longValue() == ((Number) column).longValue();
        }
        if ((stored instanceof Number || stored instanceof Date) && column instanceof Date) {
            long time = stored instanceof Date ? ((Date) stored).getTime() : ((Number) stored).longValue();
            return time == ((Date) column).getTime();
        }
        return Objects.equals(stored, column);
    }

    /**
     * @return the value as the column holds it: a reference its id, a check box "1"/"0", a time
     * given in milliseconds a timestamp
     */
    private static Object toColumn(Object value, Integer sqlType) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number && sqlType != null && sqlType == Types.TIMESTAMP) {
            return new Timestamp(((Number) value).longValue());
        }
        return value;
    }

    /**
     * @return the SQL types of the table's columns, by lower-case name
     */
    private static Map<String, Integer> types(String table) {
        return DB.query(ROUTE, "select * from " + table + " where 1 = 0", rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            Map<String, Integer> types = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                types.put(meta.getColumnLabel(i).toLowerCase(), meta.getColumnType(i));
            }
            return types;
        });
    }
}
