/*
 * A serializable request payload for a batch save of report data. It names one data position by
 * its dimension codes: currency, plan subject, company, settlement type, entry period and up to
 * three custom dimension values. It then lists the metric values to write at that position, each
 * as a metric type, an amount and an optional amount unit. The class only carries data and holds
 * no logic; the `ApiParam` annotations mark which fields the open API treats as required.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;

/**
 * Every dimension is given by its code, not by an internal id, so whatever consumes this object
 * must resolve the codes itself. Only currency, subject and entry period are flagged as required.
 */
public class ReportDataBatchSaveObject implements Serializable {

    @ApiParam(value = "币种code", required = true)
    private String currencyCode;
    @ApiParam(value = "计划科目code", required = true)
    private String subjectCode;
    @ApiParam("公司code")
    private String companyCode;
    @ApiParam("结算方式code")
    private String settleTypeCode;
    @ApiParam(value = "主维度数据分录期间code", required = true)
    private String entryPeriodCode;
    @ApiParam("自定义维度1值code")
    private String custom1Code;
    @ApiParam("自定义维度2值code")
    private String custom2Code;
    @ApiParam("自定义维度3值code")
    private String custom3Code;
    /**
     * One position can carry several metric values, so a single object can write more than one
     * figure for the same dimension combination.
     */
    @ApiParam(value = "度量值列表", required = true)
    private List<MetricMember> metricMembers;

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getSettleTypeCode() {
        return settleTypeCode;
    }

    public void setSettleTypeCode(String settleTypeCode) {
        this.settleTypeCode = settleTypeCode;
    }

    public String getEntryPeriodCode() {
        return entryPeriodCode;
    }

    public void setEntryPeriodCode(String entryPeriodCode) {
        this.entryPeriodCode = entryPeriodCode;
    }

    public String getCustom1Code() {
        return custom1Code;
    }

    public void setCustom1Code(String custom1Code) {
        this.custom1Code = custom1Code;
    }

    public String getCustom2Code() {
        return custom2Code;
    }

    public void setCustom2Code(String custom2Code) {
        this.custom2Code = custom2Code;
    }

    public String getCustom3Code() {
        return custom3Code;
    }

    public void setCustom3Code(String custom3Code) {
        this.custom3Code = custom3Code;
    }

    public List<MetricMember> getMetricMembers() {
        return metricMembers;
    }

    public void setMetricMembers(List<MetricMember> metricMembers) {
        this.metricMembers = metricMembers;
    }

    /**
     * One value to write, keyed by the preset metric type rather than by a metric code. The amount
     * is required and the unit is optional; this class does not say how an absent unit is treated.
     */
    @ApiModel

    public static class MetricMember implements Serializable {

        @ApiParam(value = "度量值预置类型", required = true)
        private TemplateMetricType templateMetricType;
        @ApiParam(value = "写入金额", required = true)
        private BigDecimal amount;
        @ApiParam("金额单位")
        private AmountUnit amountUnit;

        public TemplateMetricType getTemplateMetricType() {
            return templateMetricType;
        }

        public void setTemplateMetricType(TemplateMetricType templateMetricType) {
            this.templateMetricType = templateMetricType;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public AmountUnit getAmountUnit() {
            return amountUnit;
        }

        public void setAmountUnit(AmountUnit amountUnit) {
            this.amountUnit = amountUnit;
        }
    }

}
