// Stand-in for the host platform: the join of two data sets, being built.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Joins the rows of two data sets on equal fields; a left join keeps left rows without a match.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /**
     * Keeps these fields, each found on the left first, then on the right.
     */
    public JoinDataSet select(String[] fields) {
        this.leftFields = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<String> names = new ArrayList<>();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> l : left.rows()) {
            boolean matched = false;
            for (Map<String, Object> r : right.rows()) {
                if (matches(l, r)) {
                    matched = true;
                    out.add(combine(l, r, names));
                }
            }
            if (!matched && keepLeft) {
                out.add(combine(l, null, names));
            }
        }
        if (out.isEmpty()) {
            combine(new LinkedHashMap<>(), null, names);
        }
        return new DataSet(names, out);
    }

    private boolean matches(Map<String, Object> l, Map<String, Object> r) {
        for (String[] key : keys) {
            if (!QFilter.same(new MapRow(l).get(key[0]), new MapRow(r).get(key[1]))) {
                return false;
            }
        }
        return true;
    }

    private Map<String, Object> combine(Map<String, Object> l, Map<String, Object> r, List<String> names) {
        Map<String, Object> row = new LinkedHashMap<>();
        if (rightFields == null) {
            for (String f : leftFields) {
                String name = f.trim();
                Object v = l.containsKey(name) ? l.get(name) : r != null ? r.get(name) : null;
                row.put(name, v);
            }
        } else {
            for (String f : leftFields) {
                row.put(f.trim(), l.get(f.trim()));
            }
            for (String f : rightFields) {
                row.putIfAbsent(f.trim(), r == null ? null : r.get(f.trim()));
            }
        }
        if (names.isEmpty()) {
            names.addAll(row.keySet());
        }
        return row;
    }
}
