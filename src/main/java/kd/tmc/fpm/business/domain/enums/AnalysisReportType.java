/*
 * Enumerates the analysis report kinds, each keyed by a code equal to its constant name, with
 * predicates that group them into the three fixed reports and the two kinds whose templates are
 * saved.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 分析类型
 */
public enum AnalysisReportType {

    //多维报表
    MULTI("MULTI"),
    //定岗分析
    POSITION("POSITION"),
    //数据分析（执行分析）
    PLANEXECANALYS("PLANEXECANALYS"),
    //指标分析（指标合成）
    SYNTHESIS("SYNTHESIS"),
    //透视分析（联查）
    LINK_SEARCH_ANALYSE("LINK_SEARCH_ANALYSE");
    private String number;

    AnalysisReportType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Compares ignoring case, so "multi" finds MULTI; an unknown code gives null, and a null
     * argument throws NullPointerException because the method is called on it.
     */
    public static AnalysisReportType getByNumber(String number) {
        for (AnalysisReportType mt : values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }

    public boolean isMulti() {
        return this == MULTI;
    }

    public boolean isPosition() {
        return this == POSITION;
    }

    public boolean isExecuteAnalysis() {
        return this == PLANEXECANALYS;
    }


    public boolean isSynthesisAnalysis() {
        return this == SYNTHESIS;
    }

    public boolean isLinkSearchAnalyse() {
        return this == LINK_SEARCH_ANALYSE;
    }

    /**
     * 是否是固定分析报表（固定为三个报表中的一个）
     *
     * @return
     */
    public boolean isFixedAnalysis() {
        // SYNTHESIS and LINK_SEARCH_ANALYSE are the only kinds outside this set.
        return this == MULTI || this == POSITION || this == PLANEXECANALYS;
    }

    /**
     * 是否需要保存模板（执行分析、指标分析（指标合成）需要）
     *
     * @return
     */
    public boolean needSaveTemplate() {
        return isExecuteAnalysis() || isSynthesisAnalysis();
    }
}
