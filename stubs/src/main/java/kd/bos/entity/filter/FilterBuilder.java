// Stand-in for the host platform: turns a filter condition into a QFilter.
package kd.bos.entity.filter;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Builds the QFilter of a filter condition on an entity: its rows chained by their logic.
 */
public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalid) {
        this.condition = condition;
    }

    /**
     * Builds the filter; with no rows there is none.
     */
    public void buildFilter(boolean ignoreInvalid) {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType().trim().toLowerCase();
            Object value = cp.endsWith("in") ? Arrays.asList(row.getValue().split(",")) : row.getValue();
            QFilter filter = new QFilter(row.getFieldName(), cp, value);
            if (qFilter == null) {
                qFilter = filter;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(filter);
            } else {
                qFilter.and(filter);
            }
        }
    }

    /**
     * @return the filter built, or null when the condition has no rows
     */
    public QFilter getQFilter() {
        return qFilter;
    }
}
