/*
 * Collects, per dimension, the distinct values to query by, in two parallel lists where the value
 * list at index i belongs to the dimension at index i. Values are added one at a time or from a
 * list, and a dimension gets its slot when its first value arrives.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * The values to query by, for each dimension.
 */
public class DimValueListInfo implements Serializable {
    private final List<Dimension> dimensionList = new ArrayList<>();
    private final List<List<Object>> dimValueList = new ArrayList<>();

    private List<Object> valuesOf(Dimension dimension) {
        // Finds the dimension by equals; a dimension not yet seen is appended with a new empty
        // value list, so both lists grow together and stay the same length.
        int index = dimensionList.indexOf(dimension);
        if (index < 0) {
            dimensionList.add(dimension);
            dimValueList.add(new ArrayList<>());
            index = dimensionList.size() - 1;
        }
        return dimValueList.get(index);
    }

    public void addDimensionValue(Dimension dimension, Object value) {
        List<Object> values = valuesOf(dimension);
        // Values are deduplicated by equals, so adding 5 twice to one dimension leaves a single 5.
        if (!values.contains(value)) {
            values.add(value);
        }
    }

    public void addDimensionListValue(Dimension dimension, List<?> valueList) {
        valueList.forEach(value -> addDimensionValue(dimension, value));
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    /**
     * The values of each dimension, at the position of the dimension in the dimension list.
     */
    public List<List<Object>> getDimValueList() {
        return dimValueList;
    }

    public boolean isEmpty() {
        return dimensionList.isEmpty();
    }
}
