/*
 * Describes how bills of one entity are matched for a system: identity, target entity, the entry
 * that the mappings read from, a list of field mappings, extra and apply conditions and an enable
 * flag. Apart from getters and setters it offers two helpers: one tells whether the mappings read
 * the bill header, and one looks up a mapping for an entry-qualified property. The class is
 * serializable and is otherwise a plain holder.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class BillMatchRule implements Serializable {

    /*
     * 主键id
     * */
    private Long id;

    /*
     * 系统id
     * */
    private Long systemId;

    /*
     * 规则名称
     * */
    private String name;

    /*
     * 规则编码
     * */
    private String number;

    /*
     * 单据实体
     * */
    private String entityType;

    /*
     * 取值用途
     * */
    private String fetchPurpose;

    /*
     * 额外条件
     * */
    private String extraCondition;

    /*
     * 单据部分
     * */
    private String  mappingEntryNumber;

    /*
     * 匹配映射关系
     * */
    private List<MatchMapping> mappings;

    /*
     * 应用场景
     * */
    private String applyCondition;


    /*
     * 是否启用
     * */
    private boolean enable;

    /**
     * The rule reads the bill header when the mapping entry number equals the entity type itself;
     * Objects.equals also treats two nulls as equal, and any other entry name means the rule maps
     * a bill entry.
     */
    public boolean isBillHead() {
        return Objects.equals(getEntityType(), getMappingEntryNumber());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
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

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getExtraCondition() {
        return extraCondition;
    }

    public void setExtraCondition(String extraCondition) {
        this.extraCondition = extraCondition;
    }

    public List<MatchMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MatchMapping> mappings) {
        this.mappings = mappings;
    }

    public String getMappingEntryNumber() {
        return mappingEntryNumber;
    }

    public void setMappingEntryNumber(String mappingEntryNumber) {
        this.mappingEntryNumber = mappingEntryNumber;
    }

    public String getFetchPurpose() {
        return fetchPurpose;
    }

    public void setFetchPurpose(String fetchPurpose) {
        this.fetchPurpose = fetchPurpose;
    }

    public String getApplyCondition() {
        return applyCondition;
    }

    public void setApplyCondition(String applyCondition) {
        this.applyCondition = applyCondition;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Builds the key entryNumber.nonEntrySignProp, e.g. entry "entryentity" and prop "amount" give
     * "entryentity.amount", and returns the bizProp of the first non-null mapping equal to it, so
     * the result equals the built key. It needs mappings to be non-null, and throws
     * NoSuchElementException when no mapping matches.
     */
    public String getTureMatchProp(String nonEntrySignProp, String entryNumber) {
        return mappings.stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getBizProp().equals(String.format("%s.%s", entryNumber, nonEntrySignProp)))
                .findFirst()
                .get().getBizProp();
    }

    /**
     * Prints only systemId, name and number; id, entity, conditions and the mapping list are left
     * out.
     */
    @Override
    public String toString() {
        return "BillMatchRule{" +
                "systemId=" + systemId +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                '}';
    }
}
