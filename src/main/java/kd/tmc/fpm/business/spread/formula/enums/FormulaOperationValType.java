package kd.tmc.fpm.business.spread.formula.enums;

/**
 * 公式运算值类型: a cell position or a constant.
 */
public enum FormulaOperationValType {

    //单元格
    POSITION,

    //常量
    CONSTANT
}
