// Stand-in for the host platform: queries flat rows from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Queries give flat rows keyed by the selected paths (or their aliases), one per row of the entries
 * that the paths reach into.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entityName, selectFields, filters, orderBy, -1);
    }

    /**
     * @return the first row, or null
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return EntityStore.get(entityName, pk) != null;
    }

    /**
     * @return the distinct ids of the rows that pass the filters, ordered, at most top
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        Map<Object, Boolean> ids = new LinkedHashMap<>();
        for (DynamicObject row : EntityStore.query(entityName, "id", filters, orderBy, -1)) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.put(row.get("id"), Boolean.TRUE);
        }
        return new ArrayList<>(ids.keySet());
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return toDataSet(EntityStore.query(entityName, selectFields, filters, orderBy, top), selectFields);
    }

    /**
     * @return the query rows as a data set whose fields are the selected names
     */
    public static DataSet toDataSet(DynamicObjectCollection rows, String selectFields) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(parts[parts.length - 1]);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            out.add(new LinkedHashMap<>(row.getValues()));
        }
        return new DataSet(fields, out);
    }
}
