// Stand-in for the host platform: a calculation formula of a conversion rule.
package kd.bos.entity.botp;

/**
 * A calculation formula over fields, e.g. {@code amount * rate}.
 */
public class CRFormula {

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
