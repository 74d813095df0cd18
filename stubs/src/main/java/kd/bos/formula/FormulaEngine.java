// Stand-in for the host platform.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

/**
 * Parses and evaluates formulas: numbers, quoted strings, variables (dotted names allowed),
 * + - * / with parentheses, comparisons (= == != <> < <= > >=) and and / or / not (also && || !).
 * Numbers are BigDecimal; dividing by zero throws ArithmeticException; an unknown variable
 * throws FormulaException.
 */
public class FormulaEngine {

    public static Expr parseFormula(String formula) {
        Parser parser = new Parser(formula);
        Expr expr = parser.or();
        parser.skipSpaces();
        if (parser.pos < formula.length()) {
            throw new FormulaException("Unexpected '" + formula.charAt(parser.pos) + "' in formula: " + formula);
        }
        return expr;
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
        return expr.eval(variables);
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(String token) {
            skipSpaces();
            boolean word = Character.isLetter(token.charAt(0));
            if (text.regionMatches(word, pos, token, 0, token.length())
                    && !(word && pos + token.length() < text.length() && isNamePart(text.charAt(pos + token.length())))) {
                pos += token.length();
                return true;
            }
            return false;
        }

        Expr or() {
            Expr left = and();
            while (eat("||") || eat("or")) {
                left = new Op("or", left, and());
            }
            return left;
        }

        Expr and() {
            Expr left = not();
            while (eat("&&") || eat("and")) {
                left = new Op("and", left, not());
            }
            return left;
        }

        Expr not() {
            if (eat("not") || (peekNot() && eat("!"))) {
                return new Op("not", not(), null);
            }
            return comparison();
        }

        private boolean peekNot() {
            skipSpaces();
            return text.startsWith("!", pos) && !text.startsWith("!=", pos);
        }

        Expr comparison() {
            Expr left = sum();
            for (String op : new String[]{"==", "!=", "<>", "<=", ">=", "=", "<", ">"}) {
                if (eat(op)) {
                    return new Op(op, left, sum());
                }
            }
            return left;
        }

        Expr sum() {
            Expr left = product();
            while (true) {
                if (eat("+")) {
                    left = new Op("+", left, product());
                } else if (eat("-")) {
                    left = new Op("-", left, product());
                } else {
                    return left;
                }
            }
        }

        Expr product() {
            Expr left = unary();
            while (true) {
                if (eat("*")) {
                    left = new Op("*", left, unary());
                } else if (eat("/")) {
                    left = new Op("/", left, unary());
                } else {
                    return left;
                }
            }
        }

        Expr unary() {
            if (eat("-")) {
                return new Op("neg", unary(), null);
            }
            eat("+");
            return primary();
        }

        Expr primary() {
            skipSpaces();
            if (pos >= text.length()) {
                throw new FormulaException("Unexpected end of formula: " + text);
            }
            char c = text.charAt(pos);
            if (eat("(")) {
                Expr inner = or();
                if (!eat(")")) {
                    throw new FormulaException("Missing ')' in formula: " + text);
                }
                return inner;
            }
            if (c == '\'' || c == '"') {
                int end = text.indexOf(c, pos + 1);
                if (end < 0) {
                    throw new FormulaException("Unclosed string in formula: " + text);
                }
                String value = text.substring(pos + 1, end);
                pos = end + 1;
                return new Value(value);
            }
            int start = pos;
            if (Character.isDigit(c) || c == '.') {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new Value(new BigDecimal(text.substring(start, pos)));
            }
            while (pos < text.length() && isNamePart(text.charAt(pos))) {
                pos++;
            }
            if (start == pos) {
                throw new FormulaException("Unexpected '" + c + "' in formula: " + text);
            }
            String name = text.substring(start, pos);
            if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
                return new Value(Boolean.valueOf(name.toLowerCase()));
            }
            return new Variable(name);
        }

        private static boolean isNamePart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
        }
    }

    private static final class Value extends Expr {
        private final Object value;

        Value(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Map<String, Object> variables) {
            return value;
        }

        @Override
        protected List<Expr> operands() {
            return List.of();
        }
    }

    private static final class Variable extends Expr {
        private final String name;

        Variable(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Map<String, Object> variables) {
            if (!variables.containsKey(name)) {
                throw new FormulaException("Unknown variable: " + name);
            }
            Object value = variables.get(name);
            return value instanceof Number ? new BigDecimal(value.toString()) : value;
        }

        @Override
        protected List<Expr> operands() {
            return List.of();
        }

        @Override
        public void collectVariables(List<String> names) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
    }

    private static final class Op extends Expr {
        private final String op;
        private final Expr left;
        private final Expr right;

        Op(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public Object eval(Map<String, Object> variables) {
            switch (op) {
                case "and":
                    return truth(left.eval(variables)) && truth(right.eval(variables));
                case "or":
                    return truth(left.eval(variables)) || truth(right.eval(variables));
                case "not":
                    return !truth(left.eval(variables));
                case "neg":
                    return number(left.eval(variables)).negate();
                default:
                    break;
            }
            Object a = left.eval(variables);
            Object b = right.eval(variables);
            switch (op) {
                case "+":
                    return number(a).add(number(b));
                case "-":
                    return number(a).subtract(number(b));
                case "*":
                    return number(a).multiply(number(b));
                case "/":
                    return number(a).divide(number(b), MathContext.DECIMAL128);
                case "=":
                case "==":
                    return compare(a, b) == 0;
                case "!=":
                case "<>":
                    return compare(a, b) != 0;
                case "<":
                    return compare(a, b) < 0;
                case "<=":
                    return compare(a, b) <= 0;
                case ">":
                    return compare(a, b) > 0;
                default:
                    return compare(a, b) >= 0;
            }
        }

        @Override
        protected List<Expr> operands() {
            return right == null ? List.of(left) : List.of(left, right);
        }

        private static boolean truth(Object value) {
            return value instanceof Boolean ? (Boolean) value : value != null && !"0".equals(value.toString()) && !value.toString().isEmpty();
        }

        private static BigDecimal number(Object value) {
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value == null || value.toString().isEmpty()) {
                return BigDecimal.ZERO;
            }
            try {
                return new BigDecimal(value.toString());
            } catch (NumberFormatException e) {
                throw new FormulaException("Not a number: " + value);
            }
        }

        private static int compare(Object a, Object b) {
            if (a instanceof BigDecimal || b instanceof BigDecimal) {
                try {
                    return number(a).compareTo(number(b));
                } catch (FormulaException e) {
                    return String.valueOf(a).compareTo(String.valueOf(b));
                }
            }
            if (a == null || b == null) {
                return Objects.equals(a, b) ? 0 : (a == null ? -1 : 1);
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
