/*
 * Models one budget adjustment bill: its number, body system, budget organisation, type and
 * period, the original report ids and main report it adjusts, and the adjustment type, date and
 * reason. It also holds the page dimension types, amount unit, creator and status, plus the
 * changed reports and adjusted amount data. The class only stores values. changeReportList starts
 * as an empty list and adjustRollPeriod as false, while every other field starts null until its
 * setter runs.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;

/**
 * @Description : 预算调整单记录表
 */
public class PlanChangeRecord implements Serializable {

    /**
     * Record id; null until set, since it is a Long with no initialiser.
     */
    private Long id;
    /**
     * 单据编号
     */
    private String number;
    /**
     * 主体系统ID
     */
    private Long systemId;
    /**
     * 预算组织
     */
    private Long reportOrg;
    /**
     * 预算类型
     */
    private Long reportType;

    /**
     * A single period id, while originalReportIdList may hold several report ids.
     */
    private Long reportPeriod;
    /**
     * 关联原预算底稿
     */
    private List<Long> originalReportIdList;

    /**
     * 原预算主方案ID
     */
    private Long mainReportId;
    /**
     * 是否按期间滚动调整
     */
    private boolean adjustRollPeriod;
    /**
     * 调整类型
     */
    private AdjustType adjustType;
    /**
     * 申请日期
     */
    private Date applyDate;
    /**
     * 调整理由
     */
    private String adjustReason;
    /**
     * 维度1类型
     */
    private String  pageDimensionType1;
    /**
     * 维度2类型
     */
    private String  pageDimensionType2;

    /**
     * Amount unit enum; null until set.
     */
    private AmountUnit amountUnit;
    /**
     * 创建人
     */
    private String creatorId;

    /**
     * Bill status enum, null until set; this class does not check any status transition.
     */
    private BillStatus status;

    /**
     * Created empty with capacity 4, so getChangeReportList is never null unless null is passed to
     * the setter. The getter returns this live list, so adding to it changes the record.
     */
    private List<PlanChangeReport> changeReportList=new ArrayList<>(4);
    /**
     * 调整后的金额数据
     */
    private List<AdjustAmtInfo> adjustAmtInfoList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<PlanChangeReport> getChangeReportList() {
        return changeReportList;
    }

    public void setChangeReportList(List<PlanChangeReport> changeReportList) {
        this.changeReportList = changeReportList;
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

    public Long getReportOrg() {
        return reportOrg;
    }

    public void setReportOrg(Long reportOrg) {
        this.reportOrg = reportOrg;
    }

    public Long getReportType() {
        return reportType;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }

    public Long getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(Long reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    public List<Long> getOriginalReportIdList() {
        return originalReportIdList;
    }

    public void setOriginalReportIdList(List<Long> originalReportIdList) {
        this.originalReportIdList = originalReportIdList;
    }

    public AdjustType getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(AdjustType adjustType) {
        this.adjustType = adjustType;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public String getCreatorId() {
        return creatorId;
    }

    /**
     * The creator id is a String, unlike the Long ids used for the other references.
     */
    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public BillStatus getStatus() {
        return status;
    }

    public void setStatus(BillStatus status) {
        this.status = status;
    }


    /**
     * Unlike changeReportList, this list has no initialiser and reads null until set.
     */
    public List<AdjustAmtInfo> getAdjustAmtInfoList() {
        return adjustAmtInfoList;
    }

    public void setAdjustAmtInfoList(List<AdjustAmtInfo> adjustAmtInfoList) {
        this.adjustAmtInfoList = adjustAmtInfoList;
    }

    public String getPageDimensionType1() {
        return pageDimensionType1;
    }

    public void setPageDimensionType1(String pageDimensionType1) {
        this.pageDimensionType1 = pageDimensionType1;
    }

    public String getPageDimensionType2() {
        return pageDimensionType2;
    }

    public void setPageDimensionType2(String pageDimensionType2) {
        this.pageDimensionType2 = pageDimensionType2;
    }

    public Long getMainReportId() {
        return mainReportId;
    }

    public void setMainReportId(Long mainReportId) {
        this.mainReportId = mainReportId;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    /**
     * Backed by a primitive boolean, so it reads false before any set and can never be null.
     */
    public boolean getAdjustRollPeriod() {
        return adjustRollPeriod;
    }

    public void setAdjustRollPeriod(boolean adjustRollPeriod) {
        this.adjustRollPeriod = adjustRollPeriod;
    }
}
