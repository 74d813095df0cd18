package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.GetValueTypeEnum;

/**
 * One field mapping of an intelligent gather scheme: how the value of a target bill field is got from
 * the source bill, either from a source field or from a calculation formula.
 */
public class FieldMapRelation implements Serializable {

    /**
     * The field of the target bill that receives the value.
     */
    private String targetField;

    /**
     * Null when valtype matches no enum value. A unique field with no mapping gets SOURCE_FIELD
     * and no sourceFieldTag.
     */
    private GetValueTypeEnum getValueType;

    /**
     * The source field path, for a source field mapping.
     */
    private String sourceFieldTag;

    /**
     * The serialized calculation formula, for a formula mapping.
     */
    private String getValExpress;

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public GetValueTypeEnum getGetValueType() {
        return getValueType;
    }

    public void setGetValueType(GetValueTypeEnum getValueType) {
        this.getValueType = getValueType;
    }

    public String getSourceFieldTag() {
        return sourceFieldTag;
    }

    public void setSourceFieldTag(String sourceFieldTag) {
        this.sourceFieldTag = sourceFieldTag;
    }

    public String getGetValExpress() {
        return getValExpress;
    }

    public void setGetValExpress(String getValExpress) {
        this.getValExpress = getValExpress;
    }
}
