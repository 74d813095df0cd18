package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * An intelligent gather scheme (fpm_smartcollect): which source bills are gathered into which target
 * bill, under which condition and organizations, and how each target field gets its value.
 */
public class IntelligentGatherScheme implements Serializable {

    private Long id;

    private String name;

    private String number;

    /**
     * The entity key of the source bill.
     */
    private String sourceBill;

    /**
     * The entity key of the target bill.
     */
    private String targetBill;

    /**
     * The entity the gathered rows come from: the source bill itself, or one of its entries.
     */
    private String linkEntity;

    /**
     * How many source bills are read per page; 0 means the default.
     */
    private int batchSize;

    /**
     * The serialized apply condition of the source bills.
     */
    private String applyCondi;

    /**
     * Holds only the rows that carry an organization.
     */
    private List<ApplyOrg> applyOrgs;

    /**
     * Kept in row order, and may hold several mappings with the same target field; only the first
     * of these is used for uniqueness.
     */
    private List<FieldMapRelation> fieldMapRelats;

    /**
     * The mappings that tell whether a target bill already exists for a source row, by target field.
     */
    private Map<String, FieldMapRelation> judgeUniqeFieldMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    /**
     * The referenced entity's number, or the value's string form when it is not a loaded
     * reference.
     */
    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public String getLinkEntity() {
        return linkEntity;
    }

    /**
     * After convert it is never empty: it falls back to sourceBill, and MetadateDealHelper treats
     * equality with sourceBill as gathering without an entry.
     */
    public void setLinkEntity(String linkEntity) {
        this.linkEntity = linkEntity;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Taken as loaded; an unset field gives 0.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getApplyCondi() {
        return applyCondi;
    }

    public void setApplyCondi(String applyCondi) {
        this.applyCondi = applyCondi;
    }

    public List<ApplyOrg> getApplyOrgs() {
        return applyOrgs;
    }

    public void setApplyOrgs(List<ApplyOrg> applyOrgs) {
        this.applyOrgs = applyOrgs;
    }

    public List<FieldMapRelation> getFieldMapRelats() {
        return fieldMapRelats;
    }

    public void setFieldMapRelats(List<FieldMapRelation> fieldMapRelats) {
        this.fieldMapRelats = fieldMapRelats;
    }

    /**
     * Keys follow the order of the unique rows, with each judge field once. A field without a
     * mapping gets a SOURCE_FIELD relation and no source field path.
     */
    public Map<String, FieldMapRelation> getJudgeUniqeFieldMap() {
        return judgeUniqeFieldMap;
    }

    public void setJudgeUniqeFieldMap(Map<String, FieldMapRelation> judgeUniqeFieldMap) {
        this.judgeUniqeFieldMap = judgeUniqeFieldMap;
    }
}
