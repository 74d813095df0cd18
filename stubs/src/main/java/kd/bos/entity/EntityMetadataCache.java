// Stand-in for the host platform: the cache of entity types.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.property.TextProp;

/**
 * One type per entity name. A type is base data unless registered as a bill; its properties are
 * learnt from the values set on its objects.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static {
        // The MQ record's text fields, whose length is read before they are first set.
        MainEntityType mqRecord = getDataEntityType("tmc_mq_record");
        mqRecord.addProperty(new TextProp("msginfo"));
        mqRecord.addProperty(new TextProp("errormsg"));
    }

    /**
     * @return the type of the entity, made when first asked for
     */
    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, BasedataEntityType::new);
    }

    /**
     * Registers the type of an entity (e.g. a BillEntityType), before its first use.
     */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }
}
