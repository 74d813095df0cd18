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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Registrations;

/**
 * The table of an entity or entry ("entity.entry") registered in "tables" of the registrations:
 * {"table", "columns": {property: column}}, a column "table.column" lying in an extension table
 * keyed by the same id; an entry's rows carry their entity's id in "fid". The entity's rows are the
 * table's rows: a save writes the registered columns (merged by id), and reads take those columns
 * from the table, on the connection of the current transaction.
 */
final class EntityTable {

    private static final DBRoute ROUTE = DBRoute.of("tmc");

    /** The column of an entry's rows that holds the id of their entity's row. */
    private static final String PARENT = "fid";

    private final String main;
    private final Map<String, String> columns;
    private final boolean entry;

    private EntityTable(String main, Map<String, String> columns, boolean entry) {
        this.main = main;
        this.columns = columns;
        this.entry = entry;
    }

    /**
     * @return the table of the entity or entry, or null when it has none registered
     */
    static EntityTable of(String entity) {
        JSONObject table = Registrations.table(entity);
        return table == null ? null : new EntityTable(table.getString("table"),
                table.getObject("columns", new TypeReference<Map<String, String>>() { }), entity.contains("."));
    }

    private String qualified(String column) {
        return column.contains(".") ? column : main + "." + column;
    }

    private String idColumn() {
        return columns.get("id");
    }

    /**
     * Writes the registered properties that the object holds, a null, or a value as the object was
     * read with (read, when it was), leaving its column as it is, into the main table and each
     * extension table.
     */
    void write(DynamicObject object, DynamicObject read) {
        write(object, read, null);
    }

    /**
     * Writes the rows of an entry of the entity's row of that id: each row merged by its id under
     * that row (what a row was read with, among the rows read, left as it is); the rows read and no
     * longer held (those read with no id among them), or, when the rows were not read, the table's
     * other rows of that entity, are removed.
     */
    void writeEntries(Object parentId, List<DynamicObject> rows, Object readRows) {
        Map<Object, DynamicObject> read = new LinkedHashMap<>();
        if (readRows instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) readRows).stream().filter(row -> row.getPkValue() != null)
                    .forEach(row -> read.put(EntityStore.key(row.getPkValue()), row));
        }
        List<Object> kept = new ArrayList<>();
        rows.forEach(row -> kept.add(EntityStore.key(row.getPkValue())));
        if (readRows instanceof DynamicObjectCollection) {
            read.keySet().stream().filter(id -> !kept.contains(id)).forEach(id ->
                    DB.update(ROUTE, "delete from " + main + " where " + PARENT + " = ? and " + idColumn() + " = ?",
                            new Object[]{parentId, id}));
            if (((DynamicObjectCollection) readRows).stream().anyMatch(row -> row.getPkValue() == null)) {
                // rows read with no id of their own (written so by SQL) are held now under the ids the save gave them
                DB.update(ROUTE, "delete from " + main + " where " + PARENT + " = ? and " + idColumn() + " is null",
                        new Object[]{parentId});
            }
        } else {
            List<Object> params = new ArrayList<>(List.of(parentId));
            params.addAll(kept);
            DB.update(ROUTE, "delete from " + main + " where " + PARENT + " = ? and (" + idColumn() + " is null"
                    + (rows.isEmpty() ? "" : " or " + idColumn() + " not in ("
                    + String.join(",", Collections.nCopies(rows.size(), "?")) + ")") + ")", params.toArray());
        }
        rows.forEach(row -> write(row, read.get(EntityStore.key(row.getPkValue())), parentId));
    }

    private void write(DynamicObject object, DynamicObject read, Object parentId) {
        Map<String, Map<String, Object>> byTable = new LinkedHashMap<>();
        byTable.put(main, new LinkedHashMap<>());
        if (parentId != null) {
            byTable.get(main).put(PARENT, parentId);
        }
        for (Map.Entry<String, String> c : columns.entrySet()) {
            String[] tableColumn = qualified(c.getValue()).split("\\.");
            Map<String, Object> values = byTable.computeIfAbsent(tableColumn[0], k -> new LinkedHashMap<>());
            Object value = object.getValues().get(c.getKey());
            if (value != null && !"id".equals(c.getKey())
                    && (read == null || !unchanged(value, read.getValues().get(c.getKey())))) {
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
            // an entry row is merged by its id under its entity's row
            String key = parentId != null && table.equals(main) ? PARENT + "," + idColumn() : idColumn();
            DB.update(ROUTE, "merge into " + table + " (" + String.join(",", names) + ") key(" + key
                    + ") values (" + String.join(",", Collections.nCopies(names.size(), "?")) + ")", params.toArray());
        });
    }

    void delete(Object id) {
        if (entry) {
            DB.update(ROUTE, "delete from " + main + " where " + PARENT + " = ?", new Object[]{id});
            return;
        }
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
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        readRows(false).forEach(row -> rows.put(EntityStore.key(row.get("id")), row));
        return rows;
    }

    /**
     * @return the registered columns of an entry's rows, keyed by property, by the id of their entity's row
     */
    Map<Object, List<Map<String, Object>>> readEntries() {
        Map<Object, List<Map<String, Object>>> rows = new LinkedHashMap<>();
        readRows(true).forEach(row -> rows.computeIfAbsent(EntityStore.key(row.remove(PARENT)),
                k -> new ArrayList<>()).add(row));
        return rows;
    }

    private List<Map<String, Object>> readRows(boolean entry) {
        StringBuilder sql = new StringBuilder("select ");
        sql.append(String.join(",", columns.values().stream().map(this::qualified).toArray(String[]::new)));
        if (entry) {
            sql.append(',').append(qualified(PARENT));
        }
        sql.append(" from ").append(main);
        for (String table : tables().subList(1, tables().size())) {
            sql.append(" left join ").append(table).append(" on ").append(table).append('.').append(idColumn())
                    .append(" = ").append(main).append('.').append(idColumn());
        }
        return DB.query(ROUTE, sql.toString(), rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            List<String> properties = new ArrayList<>(columns.keySet());
            if (entry) {
                properties.add(PARENT);
            }
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < properties.size(); i++) {
                    row.put(properties.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * Gives the object's entry the rows that the table has for it: its stored rows that the table
     * still has, with the table's values, then the table's rows it does not hold.
     */
    static void overlayEntries(DynamicObject object, String entry, List<Map<String, Object>> tableRows) {
        if (!(object.getValues().get(entry) instanceof DynamicObjectCollection) && tableRows.isEmpty()) {
            return;
        }
        DynamicObjectCollection stored = object.getDynamicObjectCollection(entry);
        Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
        List<Map<String, Object>> added = new ArrayList<>();
        tableRows.forEach(row -> {
            if (row.get("id") == null || byId.put(EntityStore.key(row.get("id")), row) != null) {
                added.add(row);
            }
        });
        DynamicObjectCollection rows = new DynamicObjectCollection(stored.getDynamicObjectType(), object);
        for (DynamicObject row : stored) {
            Map<String, Object> tableRow = row.getPkValue() == null ? null : byId.remove(EntityStore.key(row.getPkValue()));
            if (tableRow != null) {
                rows.add(overlay(row, tableRow));
            }
        }
        byId.values().forEach(added::add);
        for (Map<String, Object> tableRow : added) {
            DynamicObject row = new DynamicObject(stored.getDynamicObjectType());
            if (tableRow.get("id") != null) {
                row.getValues().put("id", tableRow.get("id"));
            }
            rows.add(overlay(row, tableRow));
        }
        object.getValues().put(entry, rows);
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

    private static boolean unchanged(Object value, Object read) {
        Object column = toColumn(value, null);
        Object readColumn = toColumn(read, null);
        return column instanceof BigDecimal && readColumn instanceof BigDecimal
                ? ((BigDecimal) column).compareTo((BigDecimal) readColumn) == 0 : Objects.equals(column, readColumn);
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
        if (stored instanceof Number && column instanceof String) {
            // a number kept in a text column, e.g. a template's level
            return String.valueOf(stored).equals(column);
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
