package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;

/**
 * The kind of business bill field a preset dimension of a match rule is matched against, by the
 * dimension's number (see DimsionEnums).
 */
public enum MatchRuleDimensionDataTypeEnum {

    /**
     * These constants are built from DimsionEnums, so their numbers follow that enum. PERIOD
     * matches a date field, METRIC a text field, and the rest basedata fields.
     */
    ORG(DimsionEnums.ORG, BasedataProp.class),
    PERIOD(DimsionEnums.PERIOD, DateProp.class),
    CURRENCY(DimsionEnums.CURRENCY, BasedataProp.class),
    SUBJECT(DimsionEnums.SUBJECT, BasedataProp.class),
    SETLTMENT(DimsionEnums.SETLTMENT, BasedataProp.class),
    COMPANY(DimsionEnums.COMPANY, BasedataProp.class),
    METRIC(DimsionEnums.METRIC, TextProp.class);

    private final String dimensionNumber;

    private final Class<? extends IDataEntityProperty> dataPropertyClass;

    MatchRuleDimensionDataTypeEnum(DimsionEnums dimsion, Class<? extends IDataEntityProperty> dataPropertyClass) {
        // Only the number is kept, not the DimsionEnums constant.
        this.dimensionNumber = dimsion.getNumber();
        this.dataPropertyClass = dataPropertyClass;
    }

    public Class<? extends IDataEntityProperty> getDataPropertyClass() {
        return dataPropertyClass;
    }

    /**
     * The entry for the dimension with the given number, ignoring case; null when none has it.
     */
    public static MatchRuleDimensionDataTypeEnum getMatchRuleDimensionDataTypeEnum(String dimensionNumber) {
        for (MatchRuleDimensionDataTypeEnum type : values()) {
            // This ignores case like DimsionEnums.getDimsionByNumber, so both lookups accept the
            // same spellings.
            if (type.dimensionNumber.equalsIgnoreCase(dimensionNumber)) {
                return type;
            }
        }
        return null;
    }
}
