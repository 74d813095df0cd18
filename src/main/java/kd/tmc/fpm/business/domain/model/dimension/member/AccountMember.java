/*
 * Adds account attributes to a dimension member: flow type, period direction, a linked account,
 * report input type, a formula and the planAmtAuto flag. Overriding create makes DimMember.copy
 * return an AccountMember, but that copy fills only the base member fields, so these attributes
 * keep their defaults.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportInputType;

public class AccountMember extends DimMember {
    private static final long serialVersionUID = 1L;

    /**
     *  流量属性
     */
    private FlowType flowType;
    /**
     *  期间方向
     */
    private PeriodDirection periodDirection;
    /**
     *  关联科目
     */
    private AccountMember associateAccount;
    /**
     *  报告单元录入类型
     */
    private ReportInputType inputType;
    /**
     * 公式
     */
    private String formula;

    private boolean planAmtAuto;

    public FlowType getFlowType() {
        return flowType;
    }

    public void setFlowType(FlowType flowType) {
        this.flowType = flowType;
    }

    public PeriodDirection getPeriodDirection() {
        return periodDirection;
    }

    public AccountMember getAssociateAccount() {
        return associateAccount;
    }

    public void setAssociateAccount(AccountMember associateAccount) {
        this.associateAccount = associateAccount;
    }

    public void setPeriodDirection(PeriodDirection periodDirection) {
        this.periodDirection = periodDirection;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * A member counts as a period account exactly when periodDirection is set; no other field is
     * checked.
     */
    public boolean isPeriodAccount() {
        return Objects.nonNull(periodDirection);
    }

    public boolean isPlanAmtAuto() {
        return planAmtAuto;
    }

    public void setPlanAmtAuto(boolean planAmtAuto) {
        this.planAmtAuto = planAmtAuto;
    }

    /**
     * Lets copy build an AccountMember rather than a plain DimMember.
     */
    @Override
    protected DimMember create(){
        return new AccountMember();
    }
}
