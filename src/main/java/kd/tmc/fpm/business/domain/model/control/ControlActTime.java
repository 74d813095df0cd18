/*
 * Describes, for one business bill in one application, when plan control acts on that bill: lists
 * of string keys for executing, cancelling, releasing and updating, the amount fields written back
 * or updated, and the upstream bills that apply when the header executes. It is a serializable
 * holder with no logic.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

/**
 * 控制 执行 时机
 */
public class ControlActTime implements Serializable {

    private Long id;

    /**
     * Identifies the business bill these timings belong to; appName below names its application.
     */
    private String bizBill;

    private String appName;

    /**
     * Lists are stored and returned as given, not copied, so changes a caller makes to them show
     * up in this object.
     */
    private List<String> actTime;

    private List<String> cancelActTime;

    private List<String> releaseActTime;

    /**
     * Timing keys for updating an already recorded execution, as distinct from first execution,
     * cancelling and releasing above.
     */
    private List<String> actUpdateTime;

    /*
     * 回写的金额字段
     * */
    private String factBackAmtField;

    /*
     * ACL更新的占用金额字段
     * */
    private String aclUpdateAmtField;

    /*
     * 表头单据执行时的上游单据
     * */
    private List<String> reactPreBizBills;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<String> getActTime() {
        return actTime;
    }

    public void setActTime(List<String> actTime) {
        this.actTime = actTime;
    }

    public List<String> getCancelActTime() {
        return cancelActTime;
    }

    public void setCancelActTime(List<String> cancelActTime) {
        this.cancelActTime = cancelActTime;
    }

    public List<String> getReactPreBizBills() {
        return reactPreBizBills;
    }

    public void setReactPreBizBills(List<String> reactPreBizBills) {
        this.reactPreBizBills = reactPreBizBills;
    }


    public List<String> getReleaseActTime() {
        return releaseActTime;
    }

    public void setReleaseActTime(List<String> releaseActTime) {
        this.releaseActTime = releaseActTime;
    }

    public String getFactBackAmtField() {
        return factBackAmtField;
    }

    public void setFactBackAmtField(String factBackAmtField) {
        this.factBackAmtField = factBackAmtField;
    }

    public List<String> getActUpdateTime() {
        return actUpdateTime;
    }

    public void setActUpdateTime(List<String> actUpdateTime) {
        this.actUpdateTime = actUpdateTime;
    }

    public String getAclUpdateAmtField() {
        return aclUpdateAmtField;
    }

    public void setAclUpdateAmtField(String aclUpdateAmtField) {
        this.aclUpdateAmtField = aclUpdateAmtField;
    }
}
