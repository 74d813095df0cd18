package kd.tmc.fpm.business.service.interior.offset.model;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Where an optional dimension's value goes on an offset detail: the setter that takes it, the
 * column of the value in the current row, and whether the current row has that dimension.
 */
public class OptionalDimSetValInfo {

    private final String methodName;

    private int index;

    private Boolean update = Boolean.FALSE;

    /**
     * The setter name is fixed; index and update change from row to row.
     */
    public OptionalDimSetValInfo(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Marks every mapping as not updated, before a new row is mapped.
     */
    public static void clearUpdateMark(Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap) {
        // Only the info side of each pair is reset; the integer key is left as it is.
        relationMap.values().forEach(pair -> pair.getValue().setUpdate(Boolean.FALSE));
    }

    public String getMethodName() {
        return methodName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }
}
