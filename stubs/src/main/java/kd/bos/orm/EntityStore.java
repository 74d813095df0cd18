// Stand-in for the host platform: the in-memory store of the entities' rows.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Registrations;
import kd.bos.orm.query.QFilter;

/**
 * Keeps the rows of each entity by id. Reads give copies whose references are filled from the
 * rows they point at, so that a change not saved stays out of the store. An entity or entry
 * registered with a table is kept in that table too (see EntityTable), as the host's one database
 * keeps it.
 */
public final class EntityStore {

    private static final Map<String, Map<Object, DynamicObject>> ROWS = new LinkedHashMap<>();
    /** Reads kept by the "FromCache" loads, per entity; a save or delete of the entity drops them. */
    private static final Map<String, Map<Object, DynamicObject>> CACHED = new LinkedHashMap<>();
    /** The rows as handed out by a read, by the object handed out; a save writes what changed since. */
    private static final Map<DynamicObject, DynamicObject> READ = new WeakHashMap<>();

    private EntityStore() {
    }

    /**
     * @return the id as the store keys it: a number as a Long, else the text
     */
    public static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof DynamicObject) {
            return key(((DynamicObject) id).getPkValue());
        }
        String text = String.valueOf(id).trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /**
     * @return the rows of the entity; for an entity kept in a registered table, the stored rows that
     * the table has, with the values of its registered columns; an entry kept in a registered table
     * has the rows that the table has for the row
     */
    private static Map<Object, DynamicObject> rows(String entity) {
        EntityTable entityTable = EntityTable.of(entity);
        List<String> entries = Registrations.entries(entity);
        if (entityTable == null && entries.isEmpty() || table(entity).isEmpty()) {
            return table(entity);
        }
        Map<Object, Map<String, Object>> tableRows = entityTable == null ? null : entityTable.read();
        Map<String, Map<Object, List<Map<String, Object>>>> entryRows = new LinkedHashMap<>();
        entries.forEach(entry -> entryRows.put(entry, EntityTable.of(entity + "." + entry).readEntries()));
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        table(entity).forEach((id, row) -> {
            if (tableRows == null || tableRows.containsKey(id)) {
                DynamicObject copy = tableRows == null ? row.copy() : EntityTable.overlay(row, tableRows.get(id));
                entryRows.forEach((entry, byRow) -> EntityTable.overlayEntries(copy, entry, byRow.getOrDefault(id, List.of())));
                rows.put(id, copy);
            }
        });
        return rows;
    }

    /**
     * Empties the store, as a new start of the host does.
     */
    public static synchronized void clear() {
        ROWS.clear();
        CACHED.clear();
    }

    /**
     * @return the names of the entities that have rows
     */
    public static synchronized List<String> entities() {
        return new ArrayList<>(ROWS.keySet());
    }

    /**
     * @return a copy of the row of that id, or null
     */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject row = id == null ? null : rows(entity).get(key(id));
        return row == null ? null : handOut(read(row, 0));
    }

    /**
     * @return a copy of the row of that id as last read through the cache, or null
     */
    public static synchronized DynamicObject getCached(String entity, Object id) {
        if (id == null) {
            return null;
        }
        Map<Object, DynamicObject> cached = CACHED.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        DynamicObject row = cached.get(key(id));
        if (row == null) {
            row = get(entity, id);
            if (row == null) {
                return null;
            }
            cached.put(key(id), row);
        }
        return row.copy();
    }

    /**
     * Drops the cached reads of the entity.
     */
    public static synchronized void removeCache(String entity) {
        CACHED.remove(entity);
    }

    /**
     * @return copies of the rows that pass every filter (null filters pass), in store order; the
     * conditions on one entry hold on one of its rows together, as the host's join gives
     */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<String[]> paths = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.properties().forEach(p -> paths.add(new String[]{p, p}));
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rows(entity).values()) {
            DynamicObject copy = read(row, 0);
            if (narrow(copy, paths).stream().anyMatch(one -> QFilter.matchesAll(filters, one))) {
                out.add(handOut(copy));
            }
        }
        return out;
    }

    private static DynamicObject handOut(DynamicObject row) {
        READ.put(row, row.copy());
        return row;
    }

    /**
     * @return whether two values are equal, nested objects and entry rows by their values
     */
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return same(((DynamicObject) a).getValues(), ((DynamicObject) b).getValues());
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> x = (Map<?, ?>) a;
            Map<?, ?> y = (Map<?, ?>) b;
            return x.keySet().equals(y.keySet()) && x.keySet().stream().allMatch(k -> same(x.get(k), y.get(k)));
        }
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            return x.size() == y.size() && IntStream.range(0, x.size()).allMatch(i -> same(x.get(i), y.get(i)));
        }
        return Objects.equals(a, b);
    }

    /**
     * @return copies of the rows of these ids, in the order of the ids, missing ones left out
     */
    public static synchronized List<DynamicObject> get(String entity, Collection<?> ids) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = get(entity, id);
            if (row != null) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Stores a copy of the object under its id; an id of 0 or none, on the object or its entry rows,
     * is given a new one first (set on the object passed in too). An object that a read handed out
     * writes only the properties that changed since that read: the rest of the stored row stays as
     * it is, as another save may have left it.
     */
    public static synchronized void save(DynamicObject object) {
        giveIds(object);
        DynamicObject read = READ.get(object);
        DynamicObject stored = read == null ? null : rows(object.getDataEntityType().getName()).get(key(object.getPkValue()));
        DynamicObject copy = object.copy();
        if (stored != null) {
            DynamicObject changed = copy;
            copy = stored.copy();
            for (Map.Entry<String, Object> e : changed.getValues().entrySet()) {
                if (!same(e.getValue(), read.getValues().get(e.getKey()))) {
                    copy.set(e.getKey(), e.getValue());
                }
            }
        }
        copy.setParent(null);
        copy.getDataEntityState().setFromDatabase(true);
        object.getDataEntityState().setFromDatabase(true);
        table(object.getDataEntityType().getName()).put(key(object.getPkValue()), copy);
        CACHED.remove(object.getDataEntityType().getName());
        EntityTable entityTable = EntityTable.of(object.getDataEntityType().getName());
        if (entityTable != null) {
            entityTable.write(copy, read);
        }
        for (String entry : Registrations.entries(object.getDataEntityType().getName())) {
            if (copy.getValues().get(entry) instanceof DynamicObjectCollection) {
                EntityTable.of(object.getDataEntityType().getName() + "." + entry).writeEntries(copy.getPkValue(),
                        (DynamicObjectCollection) copy.getValues().get(entry), read == null ? null : read.getValues().get(entry));
            }
        }
    }

    private static void giveIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            object.set("id", DB.genLongId(object.getDataEntityType().getName()));
        }
        for (Object value : new ArrayList<>(object.getValues().values())) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                    if (row.getValues().get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /**
     * Removes the row of that id.
     *
     * @return whether there was one
     */
    public static synchronized boolean delete(String entity, Object id) {
        CACHED.remove(entity);
        EntityTable entityTable = EntityTable.of(entity);
        if (entityTable != null) {
            entityTable.delete(key(id));
        }
        Registrations.entries(entity).forEach(entry -> EntityTable.of(entity + "." + entry).delete(key(id)));
        return table(entity).remove(key(id)) != null;
    }

    /**
     * @return a new object of the entity, its type the entity's type
     */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * @return a copy of a stored row with its references replaced by copies of the rows they point at
     */
    private static DynamicObject read(DynamicObject row, int depth) {
        DynamicObject copy = row.copy();
        if (depth < 3) {
            fill(copy, depth);
        }
        return copy;
    }

    private static void fill(DynamicObject object, int depth) {
        for (Map.Entry<String, Object> e : object.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                Map<Object, DynamicObject> rows = ROWS.get(ref.getDataEntityType().getName());
                DynamicObject stored = rows == null || ref.getPkValue() == null ? null : rows.get(key(ref.getPkValue()));
                if (stored != null) {
                    e.setValue(read(stored, depth + 1));
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    fill(entryRow, depth);
                }
            }
        }
    }

    /**
     * Flattens rows into query rows: one per combination of the rows of the entries that the paths
     * name, each keyed by the path (or its alias) and holding plain values (a reference gives its id).
     *
     * @param fields the selected paths, each "path" or "path alias" or "path as alias"
     * @param orderBy "path [asc|desc], ..." or null
     * @param top the most rows to give, all when not positive
     */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
                                                              String orderBy, int top) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> selects = new ArrayList<>();
        for (String field : fields == null ? new String[0] : fields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                selects.add(new String[]{parts[0], parts[parts.length - 1]});
                // the row type names each selected column, as the host's query rows do
                if (rowType.getProperty(parts[parts.length - 1]) == null) {
                    rowType.addProperty(new DynamicSimpleProperty(parts[parts.length - 1], Object.class, null));
                }
            }
        }
        List<DynamicObject[]> pairs = new ArrayList<>();
        for (DynamicObject row : rows(entity).values()) {
            DynamicObject copy = read(row, 0);
            for (DynamicObject narrowed : narrow(copy, selects)) {
                if (QFilter.matchesAll(filters, narrowed)) {
                    DynamicObject flat = new DynamicObject(rowType);
                    for (String[] select : selects) {
                        flat.getValues().put(select[1], plain(first(narrowed, select[0])));
                    }
                    pairs.add(new DynamicObject[]{flat, narrowed});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            pairs.sort(order(orderBy));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] pair : pairs) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(pair[0]);
        }
        return out;
    }

    private static Comparator<DynamicObject[]> order(String orderBy) {
        Comparator<DynamicObject[]> all = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String path = parts[0];
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject[]> one = (a, b) -> QFilter.order(sortValue(a, path), sortValue(b, path));
            one = desc ? one.reversed() : one;
            all = all == null ? one : all.thenComparing(one);
        }
        return all;
    }

    private static Object sortValue(DynamicObject[] pair, String path) {
        return pair[0].getValues().containsKey(path) ? pair[0].getValues().get(path) : plain(first(pair[1], path));
    }

    private static Object first(DynamicObject row, String path) {
        List<Object> values = QFilter.values(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static Object plain(Object value) {
        if (value instanceof kd.bos.dataentity.entity.ILocaleString) {
            return ((kd.bos.dataentity.entity.ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    /**
     * @return shallow copies of the row, one per combination of the rows of the entries the paths
     * name, each such entry narrowed to the one row (or none when the entry is empty)
     */
    private static List<DynamicObject> narrow(DynamicObject row, List<String[]> selects) {
        List<String> entries = new ArrayList<>();
        for (String[] select : selects) {
            String entry = entryOf(row, select[0]);
            if (entry != null && !entries.contains(entry)) {
                entries.add(entry);
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        out.add(row);
        for (String entry : entries) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject base : out) {
                DynamicObjectCollection rows = (DynamicObjectCollection) base.getValues().get(entry);
                List<DynamicObject> choices = new ArrayList<>(rows);
                if (choices.isEmpty()) {
                    choices.add(null);
                }
                for (DynamicObject choice : choices) {
                    DynamicObject one = new DynamicObject(base.getDataEntityType());
                    one.getValues().putAll(base.getValues());
                    DynamicObjectCollection single = new DynamicObjectCollection(rows.getDynamicObjectType(), one);
                    if (choice != null) {
                        single.add(choice);
                    }
                    one.getValues().put(entry, single);
                    next.add(one);
                }
            }
            out = next;
        }
        return out;
    }

    /**
     * @return the name of the entry that a path reaches into, or null
     */
    private static String entryOf(DynamicObject row, String path) {
        String head = path.split("\\.")[0];
        Object value = row.getValues().get(head);
        if (value instanceof DynamicObjectCollection) {
            return head;
        }
        if (value == null && !"id".equals(head)) {
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                    if (rows.getDynamicObjectType().getProperty(head) != null
                            || rows.stream().anyMatch(r -> r.getValues().containsKey(head))) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }
}
