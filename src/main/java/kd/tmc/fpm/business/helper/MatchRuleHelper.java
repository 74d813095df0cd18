package kd.tmc.fpm.business.helper;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * Helpers of match rules (mappings of business bill fields to plan dimensions).
 */
public class MatchRuleHelper {

    /**
     * Dimension types that every system has; a match rule maps a bill field to each of them.
     */
    public static final Set<DimensionType> SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET = DimensionType.getSystemDimensionTypeList();

    /**
     * Dimension types that a system adds as it needs; a match rule maps a bill field to each of
     * them too.
     */
    public static final Set<DimensionType> CUSTOMER_DEFINE_DIMENSION_DIMENSION_TYPE_SET = Collections.unmodifiableSet(
            EnumSet.of(DimensionType.SETTLEMENT_TYPE, DimensionType.COMPANY, DimensionType.CUSTOM));

    /**
     * The property of the bill entity that the field names, as "field" on the bill head or
     * "entry.field" on an entry; null when there is none.
     */
    public IDataEntityProperty getFieldType(String field, String entityType) {
        Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(entityType).getAllEntities();
        // For "a.b.c" only the first and last parts are used: the entry "a" and the field "c".
        String[] split = field.split("\\.");
        // A dotted name whose first part is not an entry falls back to the head, looked up by that
        // first part.
        if (split.length > 1 && allEntities.containsKey(split[0])) {
            return allEntities.get(split[0]).getProperties().get(split[split.length - 1]);
        }
        return EntityMetadataCache.getDataEntityType(entityType).getProperties().get(split[0]);
    }
}
