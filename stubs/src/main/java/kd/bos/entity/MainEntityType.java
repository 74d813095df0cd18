// Stand-in for the host platform: the type of a main entity (bill or base data).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * The type of a main entity; its entries are reached through getAllEntities.
 */
public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    private String mainOrg = "org";
    private String dbRouteKey = "tmc";

    /**
     * @return the name of the main organisation field
     */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /**
     * @return the route of the database that keeps the entity
     */
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /**
     * @return the fields of this type and of all its entries, by name
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            fields.putAll(type.getFields());
        }
        return fields;
    }

    /**
     * @return the field of this type or of one of its entries that has the name, or null
     */
    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }

    /**
     * @return this type and every entry type under it, by name
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        if (type instanceof EntityType) {
            all.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect(((EntryProp) property).getDynamicCollectionItemPropertyType(), all);
            }
        }
    }
}
