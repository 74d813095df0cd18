// Stand-in for the host platform: one row of a filter condition.
package kd.bos.entity.filter;

/**
 * "fieldName compareType value", joined to the row before by logic ("and" or "or").
 * compareType is a QFilter operator (=, !=, >, >=, <, <=, in, not in, like, is null, is not null).
 */
public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private String value;
    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
