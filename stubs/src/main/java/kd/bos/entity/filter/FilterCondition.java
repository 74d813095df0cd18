// Stand-in for the host platform: a filter condition of rows.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a filter condition, in order.
 */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
