/*
 * Holds one auxiliary-input value of a change bill: the bill and processing entry it belongs to,
 * the report data item it annotates, the auxiliary field and the text entered for it. It carries
 * no logic beyond getters and setters and is Serializable so it can travel with the bill.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;

/**
 * All fields start null, and nothing here checks that reportDataId matches an existing report data
 * item.
 */
public class PlanChangeReportAuxEntry implements Serializable {

    /**
     * 变更单id
     */
    private Long billId;

    /**
     * 处理分录id
     */
    private Long entryId;

    /**
     * 处理分录中的报表数据id
     */
    private Long reportDataId;

    /**
     * 处理分录中的辅助录入项
     */
    private AuxiliaryField auxiliaryField;

    /**
     * 处理分录中的辅助内容
     */
    private String content;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public AuxiliaryField getAuxiliaryField() {
        return auxiliaryField;
    }

    public void setAuxiliaryField(AuxiliaryField auxiliaryField) {
        this.auxiliaryField = auxiliaryField;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

}
