/*
 * Holds one row of a balance query result returned through the open API: code and name pairs for
 * the system, reporting organisation, period, subject, currency and report type, four amounts, and
 * two lists of dimension entries. Nothing is computed, checked or defaulted here, so each field
 * stays null until its setter is called, and each getter returns exactly what was stored. The
 * OptionDim and DetailFieldDim lists carry the further dimension values that qualify the row.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 余额查询结果明细
 */
@ApiModel
public class BalanceQueryResultDetail  implements Serializable {

    /**
     * Each code field is stored apart from its name field, and the class never checks that a code
     * and a name belong together.
     */
    @ApiParam(value = "体系编码")
    private String bodySysNum;

    @ApiParam(value = "体系名称")
    private String bodySysName;

    @ApiParam(value = "编报主体编码")
    private String reportOrgNum;

    @ApiParam(value = "编报主体名称")
    private String reportOrgName;

    @ApiParam(value = "期间编码")
    private String periodNum;

    @ApiParam(value = "期间名称")
    private String periodName;

    @ApiParam(value = "科目编码")
    private String subjectNum;

    @ApiParam(value = "科目名称")
    private String subjectName;

    @ApiParam(value = "币别编码")
    private String currencyNum;

    @ApiParam(value = "币别名称")
    private String currencyName;

    /**
     * Unlike the other code fields, this one ends in Number rather than Num, and its accessors
     * follow that spelling.
     */
    @ApiParam(value = "编报类型编码")
    private String reportTypeNumber;

    @ApiParam(value = "编报类型名称")
    private String reportTypeName;

    /**
     * The four amounts are kept exactly as set, scale included. availableAmt is not derived from
     * the other three here, so any relation among them depends on the code that fills this object.
     * Compare them with compareTo, because BigDecimal.equals treats 1.0 and 1.00 as different.
     */
    @ApiParam(value = "计划额度")
    private BigDecimal planAmt;

    @ApiParam(value = "预占额度")
    private BigDecimal lockAmt;

    @ApiParam(value = "实占额度")
    private BigDecimal actAmt;

    @ApiParam(value = "可用额度")
    private BigDecimal availableAmt;

    /**
     * May be null or empty, since no list is created here; each entry pairs one optional dimension
     * with the member chosen for it.
     */
    @ApiParam(value = "可选维度")
    private List<OptionDim> optionDimList;

    /**
     * Each entry names one detail plan field and the value matched for it; this list is also null
     * until set.
     */
    @ApiParam(value = "明细维度")
    private List<DetailFieldDim> detailFieldDimList;


    public String getBodySysNum() {
        return bodySysNum;
    }

    public void setBodySysNum(String bodySysNum) {
        this.bodySysNum = bodySysNum;
    }

    public String getBodySysName() {
        return bodySysName;
    }

    public void setBodySysName(String bodySysName) {
        this.bodySysName = bodySysName;
    }

    public String getReportOrgNum() {
        return reportOrgNum;
    }

    public void setReportOrgNum(String reportOrgNum) {
        this.reportOrgNum = reportOrgNum;
    }

    public String getReportOrgName() {
        return reportOrgName;
    }

    public void setReportOrgName(String reportOrgName) {
        this.reportOrgName = reportOrgName;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getSubjectNum() {
        return subjectNum;
    }

    public void setSubjectNum(String subjectNum) {
        this.subjectNum = subjectNum;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public void setCurrencyNum(String currencyNum) {
        this.currencyNum = currencyNum;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getAvailableAmt() {
        return availableAmt;
    }

    public void setAvailableAmt(BigDecimal availableAmt) {
        this.availableAmt = availableAmt;
    }

    /**
     * Returns the very list held by this object, so adding to it or removing from it changes this
     * result.
     */
    public List<OptionDim> getOptionDimList() {
        return optionDimList;
    }

    /**
     * Stores the caller's list reference, not a copy, so later changes the caller makes to that
     * list show through here.
     */
    public void setOptionDimList(List<OptionDim> optionDimList) {
        this.optionDimList = optionDimList;
    }

    public List<DetailFieldDim> getDetailFieldDimList() {
        return detailFieldDimList;
    }

    public void setDetailFieldDimList(List<DetailFieldDim> detailFieldDimList) {
        this.detailFieldDimList = detailFieldDimList;
    }

    public String getReportTypeNumber() {
        return reportTypeNumber;
    }

    public void setReportTypeNumber(String reportTypeNumber) {
        this.reportTypeNumber = reportTypeNumber;
    }

    public String getReportTypeName() {
        return reportTypeName;
    }

    public void setReportTypeName(String reportTypeName) {
        this.reportTypeName = reportTypeName;
    }
}
