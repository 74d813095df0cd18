package kd.tmc.fpm.business.spread.formula.enums;

/**
 * 公式运算符号: the arithmetic operators and brackets a formula is built from.
 */
public enum FormulaSymbolEnum {

    PLUS("+"),
    MINUS("-"),
    MULTI("*"),
    DIVI("/"),
    BRACKET_LEFT("("),
    BRACKET_RIGHT(")");

    private final String symbol;

    FormulaSymbolEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * The operator written as the given symbol; null when the symbol is none of them.
     */
    public static FormulaSymbolEnum getBySymbol(String symbol) {
        // Needs an exact, case-sensitive match; a null symbol gives null.
        for (FormulaSymbolEnum symbolEnum : values()) {
            if (symbolEnum.symbol.equals(symbol)) {
                return symbolEnum;
            }
        }
        return null;
    }
}
