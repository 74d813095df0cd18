// Stand-in for the host platform: the grouping of a data set, being built.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups rows by fields: one row per distinct combination, in order of first sight.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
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
            groups.putIfAbsent(key, out);
        }
        return new DataSet(Arrays.asList(groupFields), new ArrayList<>(groups.values()));
    }
}
