package kd.tmc.fpm.business.mvc.enums;

/**
 * 真正解析可以使用的公式类型枚举
 *
 */
public enum BizFormulaTypeEnum {

    //科目金额汇总
    SUBJECT_SUM,
    //科目金额自定义汇总
    SUBJECT_CUSTOM,
    //期初期末汇总
    SUBJECT_BEGIN_END,
    //期间累计汇总
    PERIOD_AGG,
    //期间累计期初期末值汇总
    PERIOD_AGG_SUBJECT_BEGIN_END,
    //维度值汇总
    DIMENSION_COMBINATION;

}
