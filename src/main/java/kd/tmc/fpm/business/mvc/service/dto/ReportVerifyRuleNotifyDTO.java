/*
 * Describes one report verify rule that a report breaks, for a notice. It holds the rule's id,
 * number, name, expression and check effect, the report's id and number, the orgName and
 * reportPeriodName strings, and the two values compared. It is a flat mutable holder; every field
 * is null until set.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A notice of a report verify rule check: one rule the report breaks, with the two values compared.
 */
public class ReportVerifyRuleNotifyDTO implements Serializable {
    private Long ruleId;
    private String ruleNumber;
    private String ruleName;
    /**
     * Kept as text; this class neither parses nor evaluates it.
     */
    private String expression;
    /**
     * A string rather than an enum, so no set of values is enforced here.
     */
    private String checkEffect;
    private Long reportId;
    private String reportNumber;
    private String orgName;
    private String reportPeriodName;
    /**
     * checkValue and checkedValue are the two sides of the check. As BigDecimal, equals also
     * compares scale, so 2.0 and 2.00 differ under equals while compareTo gives 0.
     */
    private BigDecimal checkValue;
    private BigDecimal checkedValue;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getCheckEffect() {
        return checkEffect;
    }

    public void setCheckEffect(String checkEffect) {
        this.checkEffect = checkEffect;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getReportPeriodName() {
        return reportPeriodName;
    }

    public void setReportPeriodName(String reportPeriodName) {
        this.reportPeriodName = reportPeriodName;
    }

    public BigDecimal getCheckValue() {
        return checkValue;
    }

    public void setCheckValue(BigDecimal checkValue) {
        this.checkValue = checkValue;
    }

    public BigDecimal getCheckedValue() {
        return checkedValue;
    }

    public void setCheckedValue(BigDecimal checkedValue) {
        this.checkedValue = checkedValue;
    }
}
