// Stand-in for the host platform: the grouping of a data set, being built.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Groups rows by fields: one row per distinct combination, in order of first sight.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String> maxFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    /**
     * Adds the largest value of a field in each group, under the field's name.
     */
    public GroupbyDataSet max(String field) {
        maxFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : source.rows()) {
            List<Object> key = new ArrayList<>();
            Map<String, Object> out = new LinkedHashMap<>();
            for (String f : groupFields) {
                Object v = new MapRow(row).get(f);
                key.add(v);
                out.put(f, v);
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> out);
            for (String f : maxFields) {
                Object v = new MapRow(row).get(f);
                if (!group.containsKey(f) || QFilter.order(v, group.get(f)) > 0) {
                    group.put(f, v);
                }
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        fields.addAll(maxFields);
        return new DataSet(fields, new ArrayList<>(groups.values()));
    }
}
