// Stand-in for the host platform: the fields of a DataSet.
package kd.bos.algo;

import java.util.List;

/**
 * The names of the fields of a DataSet, in order.
 */
public class RowMeta {

    private final List<String> fields;

    public RowMeta(List<String> fields) {
        this.fields = fields;
    }

    public String[] getFieldNames() {
        return fields.toArray(new String[0]);
    }
}
