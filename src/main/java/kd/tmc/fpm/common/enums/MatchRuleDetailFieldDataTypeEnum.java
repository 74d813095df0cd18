package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * The kind of business bill field a detail plan field of a match rule is matched against, by the
 * field's datatype (the numbers of DetailDataType).
 */
public enum MatchRuleDetailFieldDataTypeEnum {

    /**
     * Each datatype is paired with the property class a bill field must have to be matched against
     * it.
     */
    TEXT("text", TextProp.class),
    AMOUNT("amount", AmountProp.class),
    DATE("date", DateProp.class),
    BASEDATA("basedata", BasedataProp.class),
    MUTIBASEDATA("mutibasedata", MulBasedataProp.class),
    /**
     * ENUM uses TextProp just as TEXT does, so the property class alone cannot tell the two apart.
     * Use the datatype instead.
     */
    ENUM("enum", TextProp.class);

    private final String dataType;

    private final Class<? extends IDataEntityProperty> dataEntityPropertyClass;

    MatchRuleDetailFieldDataTypeEnum(String dataType, Class<? extends IDataEntityProperty> dataEntityPropertyClass) {
        this.dataType = dataType;
        this.dataEntityPropertyClass = dataEntityPropertyClass;
    }

    public Class<? extends IDataEntityProperty> getDataEntityPropertyClass() {
        return dataEntityPropertyClass;
    }

    /**
     * The entry for the given datatype; null when the datatype is null or unknown.
     */
    public static MatchRuleDetailFieldDataTypeEnum getMatchRuleDetailFieldDataTypeEnum(String dataType) {
        for (MatchRuleDetailFieldDataTypeEnum type : values()) {
            // This match keeps case, unlike the dimension lookup. Calling equals on the constant
            // means a null datatype gives null.
            if (type.dataType.equals(dataType)) {
                return type;
            }
        }
        return null;
    }
}
