/*
 * Holds the header choices of a plan change view: the reference indexes to show, the detail period
 * ids, and a deprecated flag for showing adjusted subjects that starts as false. The two lists
 * start null and are stored by reference.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;

public class PlanChangeHeader implements Serializable {
    /**
     * 参考指标
     */
    private List<PlanChangeReferIndex> referIndexS;
    /**
     * 明细期间
     */
    private List<Long> detailPeriods;
    /**
     * 显示调整后科目，已废弃
     */
    @Deprecated
    private boolean showAdjustSubjects=false;

    public List<PlanChangeReferIndex> getReferIndexS() {
        return referIndexS;
    }

    public void setReferIndexS(List<PlanChangeReferIndex> referIndexS) {
        this.referIndexS = referIndexS;
    }

    public List<Long> getDetailPeriods() {
        return detailPeriods;
    }

    public void setDetailPeriods(List<Long> detailPeriods) {
        this.detailPeriods = detailPeriods;
    }

    /**
     * The boolean getter uses the get prefix, which JavaBeans introspection still reads as the
     * property showAdjustSubjects.
     */
    public boolean getShowAdjustSubjects() {
        return showAdjustSubjects;
    }

    public void setShowAdjustSubjects(boolean showAdjustSubjects) {
        this.showAdjustSubjects = showAdjustSubjects;
    }
}
