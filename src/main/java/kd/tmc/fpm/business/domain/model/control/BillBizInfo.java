/*
 * Serializable holder of a business bill's identity and business property values, with value
 * equality built on the bill id, entity type and entry id only, so instances can serve as hash map
 * keys or set members.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A business bill that a control run works for: its type, id, number, entry and business values.
 */
public class BillBizInfo implements Serializable {
    private Long billId;
    private String billNo;
    private List<BizProps> bizProps;
    private String entityType;
    private Long entryId;

    /**
     * The bill number and business properties are left out, so two instances for the same bill
     * entry compare equal even when their numbers or property lists differ; null ids or types
     * match each other through Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BillBizInfo)) {
            return false;
        }
        BillBizInfo that = (BillBizInfo) o;
        return Objects.equals(billId, that.billId) && Objects.equals(entityType, that.entityType)
                && Objects.equals(entryId, that.entryId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps equal instances in the
        // same hash bucket.
        return Objects.hash(billId, entityType, entryId);
    }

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
