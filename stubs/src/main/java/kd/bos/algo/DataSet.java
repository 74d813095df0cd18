// Stand-in for the host platform: a set of rows read once, in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.orm.query.QFilter;

/**
 * Rows with named fields. It is read once through hasNext/next (or iterator); copy gives a fresh
 * one. The operations give new data sets.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<String> fields;
    private final List<Map<String, Object>> rows;
    private int position;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    List<Map<String, Object>> rows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    /**
     * @return whether no row is left to read
     */
    public boolean isEmpty() {
        return !hasNext();
    }

    public Row next() {
        return new MapRow(rows.get(position++));
    }

    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * @return a data set of the same rows, read from the start
     */
    public DataSet copy() {
        return new DataSet(fields, rows);
    }

    public void close() {
        position = rows.size();
    }

    /**
     * @return the rows that hold "field = value" (the one form the module uses)
     */
    public DataSet filter(String expression) {
        String[] parts = expression.split("=", 2);
        String field = parts[0].trim();
        String value = parts[1].trim().replaceAll("^'(.*)'$", "$1");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (QFilter.same(new MapRow(row).get(field), value)
                    || Objects.equals(String.valueOf(new MapRow(row).get(field)), value)) {
                out.add(row);
            }
        }
        return new DataSet(fields, out);
    }

    public DataSet orderBy(String[] orderFields) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        for (int i = orderFields.length - 1; i >= 0; i--) {
            String[] parts = orderFields[i].trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            out.sort((a, b) -> (desc ? -1 : 1) * QFilter.order(new MapRow(a).get(parts[0]), new MapRow(b).get(parts[0])));
        }
        return new DataSet(fields, out);
    }

    public DataSet top(int count) {
        return new DataSet(fields, new ArrayList<>(rows.subList(0, Math.min(count, rows.size()))));
    }

    /**
     * @return the rows with only these fields ("field" or "field alias")
     */
    public DataSet select(String[] selectFields) {
        List<String> names = new ArrayList<>();
        for (String f : selectFields) {
            String[] parts = f.trim().split("\\s+");
            names.add(parts[parts.length - 1]);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> selected = new LinkedHashMap<>();
            for (int i = 0; i < selectFields.length; i++) {
                selected.put(names.get(i), new MapRow(row).get(selectFields[i].trim().split("\\s+")[0]));
            }
            out.add(selected);
        }
        return new DataSet(names, out);
    }

    /**
     * @return the rows with only these comma-separated fields
     */
    public DataSet select(String selectFields) {
        return select(selectFields.split(","));
    }

    public DataSet distinct() {
        return new DataSet(fields, new ArrayList<>(new LinkedHashSet<>(rows)));
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    public List<String> fields() {
        return fields;
    }
}
