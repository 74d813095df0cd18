// Stand-in for the host platform: the type of an entity or entry.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

/**
 * An entity type whose properties are field properties (text, long, amount, date, base data, entry).
 */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    private String displayName;

    /**
     * Property name to column, when the entity is kept in a table; null otherwise.
     */
    private Map<String, String> columns;

    /**
     * @return the name shown to the user; the entity name when none is set
     */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the field properties of this type (entries left out), by name
     */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /**
     * Keeps the entity in a table: a listed property gets its column as alias, any other one is
     * not stored.
     */
    public void setTable(String table, Map<String, String> columns) {
        setAlias(table);
        this.columns = columns;
    }

    @Override
    public void addProperty(DynamicProperty property) {
        super.addProperty(property);
        if (columns != null) {
            String column = columns.get(property.getName());
            if (property instanceof BasedataProp && column != null) {
                // a reference's column is kept by its id property "<name>_id", as the host keeps it
                LongProp id = new LongProp(property.getName() + "_id");
                id.setRefId(true);
                super.addProperty(id);
                id.setAlias(column);
                column = null;
            }
            property.setAlias(column);
            property.setDbIgnore(column == null);
        }
    }

    @Override
    protected DynamicObjectType newEntryType(String name) {
        return EntityMetadataCache.mapTable(new EntryType(name), getName() + "." + name);
    }

    @Override
    protected DynamicProperty newCollectionProperty(String name, DynamicObjectType itemType) {
        return new EntryProp(name, itemType);
    }

    @Override
    protected DynamicProperty newProperty(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return newCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType());
        }
        if (value instanceof DynamicObject) {
            return new BasedataProp(name, ((DynamicObject) value).getDataEntityType().getName());
        }
        if (value instanceof BigDecimal) {
            return new AmountProp(name);
        }
        if (value instanceof Date) {
            return new DateProp(name);
        }
        if (value instanceof Long || value instanceof Integer) {
            return new LongProp(name);
        }
        if (value instanceof String || value instanceof ILocaleString) {
            return new TextProp(name);
        }
        return super.newProperty(name, value);
    }
}
