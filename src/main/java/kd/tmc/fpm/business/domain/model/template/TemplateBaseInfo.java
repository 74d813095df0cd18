/*
 * Carries the header settings of a report template: name, number, type, main-table or sub-table
 * role with the sub-table's position, line limit, amount unit, enablement, report types,
 * value-fetch setting, use, a list of ReportTemplate objects and an effective date. Every method
 * reads or writes one field and nothing else, so each value is stored and returned exactly as
 * passed.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * Implements Serializable without declaring serialVersionUID, so the serialization runtime derives
 * one from the class structure and adding or changing members changes that value.
 */
public class TemplateBaseInfo implements Serializable {

    /**
     * 模板名称
     */
    private Object name;
    /**
     * 模板编码
     */
    private String number;
    /**
     * 系统标识
     */
    private Long systemId;

    /**
     * 模板类型
     */
    private TemplateType templateType;

    /**
     * true 主表  false 子表
     */
    private boolean mainTable ;

    /**
     * 报表子表所占用的位置
     */
    private String startLocation;

    /**
     * 允许的最大行数
     */
    private Integer maxLineCount;
    /**
     * 报表期间
     */
    @Deprecated
    private List<Long> reportPeriods;
    /**
     * 金额单位
     */
    private AmountUnit amountUnit ;
    /**
     * 描述
     */
    private String description;

    /**
     * 启用
     */
    private boolean enable;

    /**
     * Like every boolean field here, it is false until its setter is called.
     */
    private boolean detailIncludeSum;

    /**
     * 报表类型
     */
    private List<TemplateReportType> reportTypeList;

    /**
     * 智能取数设置类型
     */
    private TemplateSmartGetValSetType smartGetValSetType;

    /**
     * 模板用途
     */
    private TemplateUseType templateUses;



    /**
     * Stored and returned as the same list reference, so a caller that edits the list changes this
     * object's contents.
     */
    private List<ReportTemplate> statAnalysisTemplateList;

    /**
     * java.util.Date is mutable and the reference is kept as given, so changing the passed object
     * changes this value too.
     */
    private Date effectiveDate;

    public boolean isDetailIncludeSum() {
        return detailIncludeSum;
    }

    public void setDetailIncludeSum(boolean detailIncludeSum) {
        this.detailIncludeSum = detailIncludeSum;
    }

    /**
     * The name is typed Object, so callers must cast it to whatever type they stored.
     */
    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    /**
     * Integer rather than int, so it can be null when never set, unlike the primitive fields.
     */
    public Integer getMaxLineCount() {
        return maxLineCount;
    }

    public void setMaxLineCount(Integer maxLineCount) {
        this.maxLineCount = maxLineCount;
    }

    public List<Long> getReportPeriods() {
        return reportPeriods;
    }

    public void setReportPeriods(List<Long> reportPeriods) {
        this.reportPeriods = reportPeriods;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }


    /**
     * Returns the stored list itself, so edits by the caller change this template's report types.
     */
    public List<TemplateReportType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<TemplateReportType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public TemplateSmartGetValSetType getSmartGetValSetType() {
        return smartGetValSetType;
    }

    public void setSmartGetValSetType(TemplateSmartGetValSetType smartGetValSetType) {
        this.smartGetValSetType = smartGetValSetType;
    }

    public TemplateUseType getTemplateUses() {
        return templateUses;
    }

    public void setTemplateUses(TemplateUseType templateUses) {
        this.templateUses = templateUses;
    }

    public List<ReportTemplate> getStatAnalysisTemplateList() {
        return statAnalysisTemplateList;
    }

    public void setStatAnalysisTemplateList(List<ReportTemplate> statAnalysisTemplateList) {
        this.statAnalysisTemplateList = statAnalysisTemplateList;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

}
