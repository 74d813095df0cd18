// Stand-in for the host platform: the cache of entity types.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.launcher.Registrations;

/**
 * One type per entity name. A type is base data unless registered as a bill ("bills" of the
 * registrations, with the fields given there); its properties are learnt from the values set on
 * its objects.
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
        return TYPES.computeIfAbsent(name,
                n -> Registrations.isBill(n) ? withFields(mapTable(new BillEntityType(n), n)) : mapTable(new BasedataEntityType(n), n));
    }

    /**
     * Gives a bill the fields registered for it ("bills" of the registrations), as the host's
     * metadata has them.
     */
    private static BillEntityType withFields(BillEntityType type) {
        Registrations.billFields(type.getName()).forEach((field, kind) -> type.addProperty("text".equals(kind)
                ? new TextProp(field) : "amount".equals(kind) ? new AmountProp(field) : new BasedataProp(field, kind)));
        return type;
    }

    /**
     * Gives a type the table and columns registered for it ("tables" of the registrations, by
     * entity name or "entity.entry"), as the host's metadata has them.
     */
    static <T extends EntityType> T mapTable(T type, String name) {
        JSONObject table = Registrations.table(name);
        if (table != null) {
            type.setTable(table.getString("table"), table.getObject("columns", new TypeReference<Map<String, String>>() { }));
        }
        return type;
    }

    /**
     * Registers the type of an entity (e.g. a BillEntityType), before its first use.
     */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }
}
