// Stand-in for the host platform: a condition of a conversion rule.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * A condition: filter rows, and a formula expression (e.g. {@code amount > 100}) with its description.
 */
public class CRCondition {

    private FilterCondition filterCondition = new FilterCondition();
    private String expression;
    private String exprDesc;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    /**
     * @return the whole condition as one formula: the filter rows (values quoted, joined by their
     * logic), and the expression; empty when there is neither
     */
    public String buildFullFormula(MainEntityType entityType) {
        StringBuilder formula = new StringBuilder();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            if (formula.length() > 0) {
                formula.append("or".equalsIgnoreCase(row.getLogic()) ? " or " : " and ");
            }
            String cp = row.getCompareType().trim();
            formula.append(row.getFieldName()).append(' ').append("!=".equals(cp) ? "<>" : cp);
            if (!cp.toLowerCase().startsWith("is")) {
                formula.append(" '").append(row.getValue().replace("'", "''")).append('\'');
            }
        }
        if (expression != null && !expression.trim().isEmpty()) {
            if (formula.length() > 0) {
                formula.insert(0, '(').append(") and (").append(expression).append(')');
            } else {
                formula.append(expression);
            }
        }
        return formula.toString();
    }
}
