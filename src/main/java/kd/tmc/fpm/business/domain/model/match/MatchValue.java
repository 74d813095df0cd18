/*
 * Holds one dimension's value to match against, the raw input text it came from, and two flags:
 * whether an empty value should be skipped and whether the value counts as matched. The matched
 * flag starts as whether the value is non-empty and can be changed later through setMatched.
 */
package kd.tmc.fpm.business.domain.model.match;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * 匹配值
 *
 */
public class MatchValue {
    /**
     * 匹配的维度
     */
    private Dimension dimension;
    /**
     * 若匹配的值为空是否跳过
     */
    private boolean skipIfEmpty;
    /**
     * 匹配的值
     */
    private Object matchValue;
    /**
     * 该维度传入的原始值，若转换为成员时，该原始值可以用来作为成员名称
     */
    private String originalValue;
    /**
     * 是否匹配成功
     */
    private boolean matched;

    /**
     * Shorthand that leaves skipIfEmpty false.
     */
    public MatchValue(Dimension dimension, Object matchValue) {
        this(dimension, matchValue, "");
    }

    public MatchValue(Dimension dimension, Object matchValue, String originalValue) {
        this(dimension, matchValue, originalValue, false);
    }

    /**
     * 指定值为空时是否跳过匹配
     *
     * @param dimension
     * @param matchValue
     * @param skipIfEmpty
     */
    public MatchValue(Dimension dimension, Object matchValue, boolean skipIfEmpty) {
        this(dimension, matchValue, "", skipIfEmpty);
    }

    /**
     * matched is derived from the value here only, and setMatchValue does not recompute it. A
     * value replaced by an empty one later keeps the earlier flag until setMatched is called.
     */
    public MatchValue(Dimension dimension, Object matchValue, String originalValue, boolean skipIfEmpty) {
        this.dimension = dimension;
        this.matchValue = matchValue;
        this.skipIfEmpty = skipIfEmpty;
        this.matched = EmptyUtil.isNoEmpty(matchValue);
        this.originalValue = originalValue;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Object getMatchValue() {
        return matchValue;
    }

    public void setMatchValue(Object matchValue) {
        this.matchValue = matchValue;
    }

    public boolean isSkipIfEmpty() {
        return skipIfEmpty;
    }

    public void setSkipIfEmpty(boolean skipIfEmpty) {
        this.skipIfEmpty = skipIfEmpty;
    }

    /**
     * Negated form of isSkipIfEmpty, usable as a method reference, for example in a stream filter.
     */
    public boolean isNotSkipIfEmpty() {
        return !skipIfEmpty;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }
}
