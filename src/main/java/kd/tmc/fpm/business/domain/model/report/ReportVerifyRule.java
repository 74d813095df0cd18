package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * A rule a report is verified against before it is submitted.
 * <p>The check side and the checked side each pick the cells of a report (of their report type)
 * by dimension members, and evaluate a value formula over them; the two values are then compared
 * by the data relation within the tolerance.</p>
 */
public class ReportVerifyRule implements Serializable {
    /**
     * Every list and the map are stored and returned by reference, so the caller and this rule
     * share the same instances.
     */
    private Long id;
    private String number;
    private String name;
    private String status;
    /** bodysysmanage */
    private Long systemId;
    /** reporttype: the report types the rule applies to */
    private List<Long> reportTypeIds;
    /** checktype, see ReportVerifyCheckTypeEnum */
    private String checkType;
    /** templatecheck: whether the rule applies only to the templates of templateRange */
    private boolean templateCheck;
    /** templaterange */
    private List<Long> templateRange;
    /** checkeffect: what a broken rule means to the caller */
    private String checkEffect;
    /** tolerance: the difference allowed between the two values */
    private BigDecimal tolerance;

    /** checkreporttype */
    private Long checkReportTypeId;
    /** checkdimensionvalue_tag: the members that pick the cells of the check side */
    private List<ReportVerifyRuleDimension> checkDimensions;
    /** valueformula, over the placeholders of ReportValueFormulaTypeEnum */
    private String valueFormula;

    /** checkedreporttype */
    private Long checkedReportTypeId;
    /** checkeddimensionvalue_tag: the members that pick the cells of the checked side */
    private List<ReportVerifyRuleDimension> checkedDimensions;
    /** valuedformula, over the placeholders of ReportValueFormulaTypeEnum */
    private String valuedFormula;

    /** dataverifyrel: the relation the check value must hold to the checked value (=, !=, >, >=, <, <=) */
    private String dataVerifyRel;
    /** expression: the rule as text */
    private String expression;

    /** entryentity: dimension id to the ids of the members (mulmembers) the rule applies to */
    private Map<Long, List<Long>> memberScope;
    /** entryentity: the members of the org dimension row */
    private List<Long> orgScope;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getReportTypeIds() {
        return reportTypeIds;
    }

    public void setReportTypeIds(List<Long> reportTypeIds) {
        this.reportTypeIds = reportTypeIds;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    /**
     * The field is primitive, so templateCheck is false when never set.
     */
    public boolean isTemplateCheck() {
        return templateCheck;
    }

    public void setTemplateCheck(boolean templateCheck) {
        this.templateCheck = templateCheck;
    }

    public List<Long> getTemplateRange() {
        return templateRange;
    }

    public void setTemplateRange(List<Long> templateRange) {
        this.templateRange = templateRange;
    }

    public String getCheckEffect() {
        return checkEffect;
    }

    public void setCheckEffect(String checkEffect) {
        this.checkEffect = checkEffect;
    }

    /**
     * The tolerance is stored as given; nothing here checks its sign or scale.
     */
    public BigDecimal getTolerance() {
        return tolerance;
    }

    public void setTolerance(BigDecimal tolerance) {
        this.tolerance = tolerance;
    }

    public Long getCheckReportTypeId() {
        return checkReportTypeId;
    }

    public void setCheckReportTypeId(Long checkReportTypeId) {
        this.checkReportTypeId = checkReportTypeId;
    }

    /**
     * The check side and the checked side each keep their own report type, dimensions and formula.
     * Keep them apart, because dataVerifyRel reads from check to checked. With ">=", a check value
     * of 100 against a checked value of 90 holds, but swapping the sides would fail it.
     */
    public List<ReportVerifyRuleDimension> getCheckDimensions() {
        return checkDimensions;
    }

    public void setCheckDimensions(List<ReportVerifyRuleDimension> checkDimensions) {
        this.checkDimensions = checkDimensions;
    }

    public String getValueFormula() {
        return valueFormula;
    }

    public void setValueFormula(String valueFormula) {
        this.valueFormula = valueFormula;
    }

    public Long getCheckedReportTypeId() {
        return checkedReportTypeId;
    }

    public void setCheckedReportTypeId(Long checkedReportTypeId) {
        this.checkedReportTypeId = checkedReportTypeId;
    }

    public List<ReportVerifyRuleDimension> getCheckedDimensions() {
        return checkedDimensions;
    }

    public void setCheckedDimensions(List<ReportVerifyRuleDimension> checkedDimensions) {
        this.checkedDimensions = checkedDimensions;
    }

    public String getValuedFormula() {
        return valuedFormula;
    }

    public void setValuedFormula(String valuedFormula) {
        this.valuedFormula = valuedFormula;
    }

    public String getDataVerifyRel() {
        return dataVerifyRel;
    }

    public void setDataVerifyRel(String dataVerifyRel) {
        this.dataVerifyRel = dataVerifyRel;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Keyed by dimension id. A dimension absent from the map has no member list here.
     */
    public Map<Long, List<Long>> getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(Map<Long, List<Long>> memberScope) {
        this.memberScope = memberScope;
    }

    public List<Long> getOrgScope() {
        return orgScope;
    }

    public void setOrgScope(List<Long> orgScope) {
        this.orgScope = orgScope;
    }
}
