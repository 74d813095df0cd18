/*
 * Holds two display flags, combineShowLast and summaryShow, both false on a new instance until
 * their setters are called.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

/**
 * How a template shows its summary rows.
 */
public class TemplateShowConfig implements Serializable {
    /**
     * The two flags are independent; setting one does not affect the other.
     */
    private boolean combineShowLast;
    private boolean summaryShow;

    public boolean isCombineShowLast() {
        return combineShowLast;
    }

    public void setCombineShowLast(boolean combineShowLast) {
        this.combineShowLast = combineShowLast;
    }

    public boolean isSummaryShow() {
        return summaryShow;
    }

    public void setSummaryShow(boolean summaryShow) {
        this.summaryShow = summaryShow;
    }
}
