/*
 * Wraps a platform DynamicObject with the settings used when converting it: a
 * ReportChangeConvertParam, a flag for converting entry rows, and auxiliary metric entry data held
 * either in a legacy DynamicObjectCollection or in a typed list. The convenience constructors
 * chain down to the four-argument one, filling in null for the parameter and the collection and
 * true for the flag.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectData {

    private DynamicObject dynamicObject;
    private ReportChangeConvertParam reportChangeConvertParam;
    //是否需要转换分录数据
    private boolean needConvertEntry;
    /**
     * 辅助录入指标数据
     */
    @Deprecated
    private DynamicObjectCollection auxEntry;

    /**
     * 辅助录入指标数据
     */
    private List<PlanChangeReportAuxEntry> reportAuxEntry;


    public DynamicObjectCollection getAuxEntry() {
        return auxEntry;
    }

    public void setAuxEntry(DynamicObjectCollection auxEntry) {
        this.auxEntry = auxEntry;
    }

    /**
     * Leaves needConvertEntry at the primitive default false, whereas the one- and two-argument
     * constructors set it to true. For example, new DynamicObjectData(obj) ends with a null
     * convert param, needConvertEntry true and a null auxEntry.
     */
    public DynamicObjectData() {
    }

    public DynamicObjectData(DynamicObject dynamicObject) {
        this(dynamicObject, null);
    }

    public DynamicObjectData(DynamicObject dynamicObject, ReportChangeConvertParam reportChangeConvertParam) {
        this(dynamicObject, reportChangeConvertParam, true);
    }

    public DynamicObjectData(DynamicObject dynamicObject, ReportChangeConvertParam reportChangeConvertParam, boolean needConvertEntry) {
        this(dynamicObject, reportChangeConvertParam, needConvertEntry, null);
    }

    /**
     * No constructor sets reportAuxEntry; it stays null until setReportAuxEntry is called.
     */
    public DynamicObjectData(DynamicObject dynamicObject, ReportChangeConvertParam reportChangeConvertParam,
                             boolean needConvertEntry, DynamicObjectCollection auxEntry) {
        this.dynamicObject = dynamicObject;
        this.reportChangeConvertParam = reportChangeConvertParam;
        this.needConvertEntry = needConvertEntry;
        this.auxEntry = auxEntry;
    }

    public ReportChangeConvertParam getReportChangeConvertParam() {
        return reportChangeConvertParam;
    }

    public void setReportChangeConvertParam(ReportChangeConvertParam reportChangeConvertParam) {
        this.reportChangeConvertParam = reportChangeConvertParam;
    }

    /**
     * Stores into the same field as setReportChangeConvertParam, so calling either one replaces
     * the value set by the other.
     */
    public void setReportChangeQueryParam(ReportChangeConvertParam reportChangeConvertParam) {
        this.reportChangeConvertParam = reportChangeConvertParam;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public boolean isNeedConvertEntry() {
        return needConvertEntry;
    }

    public void setNeedConvertEntry(boolean needConvertEntry) {
        this.needConvertEntry = needConvertEntry;
    }

    public List<PlanChangeReportAuxEntry> getReportAuxEntry() {
        return reportAuxEntry;
    }

    public void setReportAuxEntry(List<PlanChangeReportAuxEntry> reportAuxEntry) {
        this.reportAuxEntry = reportAuxEntry;
    }
}
