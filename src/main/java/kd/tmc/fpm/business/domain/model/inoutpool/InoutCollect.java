/*
 * Holds one income/expense list record as plain mutable state. Each field is read and written only
 * through its paired getter and setter, with no validation, defaults or derived values beyond
 * Java's own. The record carries identity, status enums, source-bill references, fund
 * organisation, direction, amounts and dates. It also holds a list of nested InoutReportRelation
 * entries that link it to plan reports. Both the outer and the nested type implement Serializable,
 * so an instance serializes only if every value it references, including the list implementation
 * passed to the setter, is serializable too.
 */
package kd.tmc.fpm.business.domain.model.inoutpool;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.ApprovalStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.BusinessType;
import kd.tmc.fpm.business.domain.enums.DataSourceType;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.business.domain.enums.OpUserType;

/**
 * 收支清单
 */
public class InoutCollect implements Serializable {
    /**
     * Ids and amounts use object wrapper types, so each such field is null until a setter runs;
     * code reading them must handle null before unboxing or doing arithmetic.
     */
    private Long id;
    private String number;//单据编号
    /**
     * The enum-typed fields also hold null until set, so a switch on any of them throws
     * NullPointerException for a record whose value was never filled.
     */
    private BusinessType businessType;//收支属性
    private Long applyOrgId;//申请单位
    private Long applyUserId;//申请人
    /**
     * createDate and createTime are separate fields with no link kept between them; setting one
     * leaves the other unchanged.
     */
    private Date createDate;//申请日期
    private BillStatus billStatus;//单据状态
    private ApprovalStatus approvalStatus;//审批状态
    private ApplyStatus applyStatus;//申请事项
    private String remark;//备注
    private Long createId;//创建人
    private Date createTime;//创建时间
    private DataSourceType dataSourceType;//单据来源
    private String sourceBill;//来源单据
    private String sourceBillNumber;//来源单据号
    private Long sourceBillId;//来源单据id
    private Long sourceBillEntryId;//来源单据行id
    /**
     * Unlike the wrapper fields, this primitive defaults to false, so a record whose status was
     * never set reads as not abandoned rather than unknown.
     */
    private boolean abandonStatus;//是否作废
    private String abandonReason;//作废原因
    /**
     * Each InoutReportRelation has its own batchNo; nothing in this class copies one to the other,
     * so callers that need the two to agree must set both.
     */
    private String batchNo;//收支单号
    private Long fundOrgId;//资金组织
    private InoutDirectionType inoutDirectionType;//收支方向
    private Long fundPurposeId;//资金用途
    private Long feeProjectId;//费用项目
    private Long settleTypeId;//结算方式
    private OpUserType opUserType;//操作人类型
    private Long OpUserName;//操作人姓名
    private Long currencyId;//币别
    /**
     * Date fields are mutable objects kept by reference: the getters return the stored instance
     * itself, so changing a returned Date changes this record.
     */
    private Date expectDate;//期望日期
    private Date currentPlanDate;//当前计划日期
    /**
     * The four amount fields are independent BigDecimal values; no method here computes
     * coreBillRemainCashAmt from the others or fixes a scale, so any relation between them depends
     * on the code that sets them.
     */
    private BigDecimal expectCashAmount;//期望现金额
    private BigDecimal currentPlanAmount;//当前计划金额
    private BigDecimal coreBillSumAmount;//单据勾稽金额
    private BigDecimal coreBillRemainCashAmt;//单据勾稽后剩余现金计划
    private String contractNo;//合同号
    private String contractName;//合同名称
    private Long projectId;//项目id
    /**
     * Starts as null rather than as an empty list, so callers must check for null before
     * iterating.
     */
    private List<InoutReportRelation> inoutReportRelationList;

    /**
     * Returns the stored list itself, not a copy; adding or removing entries through it changes
     * this record.
     */
    public List<InoutReportRelation> getInoutReportRelationList() {
        return inoutReportRelationList;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * here.
     */
    public void setInoutReportRelationList(List<InoutReportRelation> inoutReportRelationList) {
        this.inoutReportRelationList = inoutReportRelationList;
    }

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

    public BusinessType getBusinessType() {
        return businessType;
    }

    public void setBusinessType(BusinessType businessType) {
        this.businessType = businessType;
    }

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public Long getApplyUserId() {
        return applyUserId;
    }

    public void setApplyUserId(Long applyUserId) {
        this.applyUserId = applyUserId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public BillStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillStatus billStatus) {
        this.billStatus = billStatus;
    }

    public ApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(ApprovalStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public ApplyStatus getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(ApplyStatus applyStatus) {
        this.applyStatus = applyStatus;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getSourceBillNumber() {
        return sourceBillNumber;
    }

    public void setSourceBillNumber(String sourceBillNumber) {
        this.sourceBillNumber = sourceBillNumber;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    /**
     * Boolean getter uses the is prefix, following the JavaBeans convention for primitive
     * booleans.
     */
    public boolean isAbandonStatus() {
        return abandonStatus;
    }

    public void setAbandonStatus(boolean abandonStatus) {
        this.abandonStatus = abandonStatus;
    }

    public String getAbandonReason() {
        return abandonReason;
    }

    public void setAbandonReason(String abandonReason) {
        this.abandonReason = abandonReason;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getFundOrgId() {
        return fundOrgId;
    }

    public void setFundOrgId(Long fundOrgId) {
        this.fundOrgId = fundOrgId;
    }

    public InoutDirectionType getInoutDirectionType() {
        return inoutDirectionType;
    }

    public void setInoutDirectionType(InoutDirectionType inoutDirectionType) {
        this.inoutDirectionType = inoutDirectionType;
    }

    public Long getFundPurposeId() {
        return fundPurposeId;
    }

    public void setFundPurposeId(Long fundPurposeId) {
        this.fundPurposeId = fundPurposeId;
    }

    public Long getFeeProjectId() {
        return feeProjectId;
    }

    public void setFeeProjectId(Long feeProjectId) {
        this.feeProjectId = feeProjectId;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public OpUserType getOpUserType() {
        return opUserType;
    }

    public void setOpUserType(OpUserType opUserType) {
        this.opUserType = opUserType;
    }

    public Long getOpUserName() {
        return OpUserName;
    }

    public void setOpUserName(Long OpUserName) {
        this.OpUserName = OpUserName;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getExpectDate() {
        return expectDate;
    }

    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public Date getCurrentPlanDate() {
        return currentPlanDate;
    }

    public void setCurrentPlanDate(Date currentPlanDate) {
        this.currentPlanDate = currentPlanDate;
    }

    /**
     * BigDecimal is immutable, so returning the stored reference cannot let callers alter the
     * amount; only the setter can.
     */
    public BigDecimal getExpectCashAmount() {
        return expectCashAmount;
    }

    public void setExpectCashAmount(BigDecimal expectCashAmount) {
        this.expectCashAmount = expectCashAmount;
    }

    public BigDecimal getCurrentPlanAmount() {
        return currentPlanAmount;
    }

    public void setCurrentPlanAmount(BigDecimal currentPlanAmount) {
        this.currentPlanAmount = currentPlanAmount;
    }

    public BigDecimal getCoreBillSumAmount() {
        return coreBillSumAmount;
    }

    public void setCoreBillSumAmount(BigDecimal coreBillSumAmount) {
        this.coreBillSumAmount = coreBillSumAmount;
    }

    public BigDecimal getCoreBillRemainCashAmt() {
        return coreBillRemainCashAmt;
    }

    public void setCoreBillRemainCashAmt(BigDecimal coreBillRemainCashAmt) {
        this.coreBillRemainCashAmt = coreBillRemainCashAmt;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    /**
     * Static nested type, so it can be created without an enclosing InoutCollect; it records one
     * link from the record to a plan report, together with a reference plan date and amount.
     */
    public static class InoutReportRelation implements Serializable {
        /**
         * Like the outer type, every field here is a reference that defaults to null. The class
         * has no equals or hashCode, so two relations with the same values are still different
         * entries in a list or set.
         */
        private Long id;
        private String batchNo;
        private String planReport;//计划填报号
        private Long planReportId;
        private Long bodySysId;//填报体系
        private Long reportTypeId;//填报方案
        private Long reportOrgId;//填报单位
        private Long reportPeriodId;//填报期间
        private Date referPlanDate;//参考计划日期
        /**
         * Has no link back to its owning InoutCollect other than the batchNo text and whatever
         * list holds it.
         */
        private BigDecimal referPlanAmount;//参考计划金额

        public String getBatchNo() {
            return batchNo;
        }

        public void setBatchNo(String batchNo) {
            this.batchNo = batchNo;
        }

        public String getPlanReport() {
            return planReport;
        }

        public void setPlanReport(String planReport) {
            this.planReport = planReport;
        }

        public Long getPlanReportId() {
            return planReportId;
        }

        public void setPlanReportId(Long planReportId) {
            this.planReportId = planReportId;
        }

        public Long getBodySysId() {
            return bodySysId;
        }

        public void setBodySysId(Long bodySysId) {
            this.bodySysId = bodySysId;
        }

        public Long getReportTypeId() {
            return reportTypeId;
        }

        public void setReportTypeId(Long reportTypeId) {
            this.reportTypeId = reportTypeId;
        }

        public Long getReportOrgId() {
            return reportOrgId;
        }

        public void setReportOrgId(Long reportOrgId) {
            this.reportOrgId = reportOrgId;
        }

        public Long getReportPeriodId() {
            return reportPeriodId;
        }

        public void setReportPeriodId(Long reportPeriodId) {
            this.reportPeriodId = reportPeriodId;
        }

        /**
         * Returns the stored Date instance, so mutating it alters this relation's reference plan
         * date.
         */
        public Date getReferPlanDate() {
            return referPlanDate;
        }

        public void setReferPlanDate(Date referPlanDate) {
            this.referPlanDate = referPlanDate;
        }

        /**
         * Returns the stored BigDecimal; because BigDecimal is immutable, sharing it cannot change
         * this relation, unlike the Date returned by getReferPlanDate.
         */
        public BigDecimal getReferPlanAmount() {
            return referPlanAmount;
        }

        public void setReferPlanAmount(BigDecimal referPlanAmount) {
            this.referPlanAmount = referPlanAmount;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
    }
}
