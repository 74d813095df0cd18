package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

public class BillBizInfo implements Serializable {
    private Long billId;
    private String billNo;
    private List<BizProps> bizProps;
    private String entityType;
    private Long entryId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<BizProps> getBizProps() {
        return bizProps;
    }

    public void setBizProps(List<BizProps> bizProps) {
        this.bizProps = bizProps;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }
}
