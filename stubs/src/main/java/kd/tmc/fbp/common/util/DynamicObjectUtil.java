// Replacement of the maker's framework: data entity helpers.
package kd.tmc.fbp.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Data entity helpers.
 */
public class DynamicObjectUtil {

    /**
     * Copies every property of source onto target except the ignored ones. Entry rows are copied
     * as new rows (no id); references are shared.
     */
    public static void copy(DynamicObject source, DynamicObject target, String[] ignoreProps) {
        List<String> ignored = Arrays.asList(ignoreProps);
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            if (ignored.contains(e.getKey())) {
                continue;
            }
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = rows.addNew();
                    copy(row, newRow, new String[]{"id"});
                }
            } else {
                target.set(e.getKey(), value);
            }
        }
    }
}
