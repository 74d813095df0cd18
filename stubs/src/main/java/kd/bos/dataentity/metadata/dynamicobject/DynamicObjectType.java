// Stand-in for the host platform: the type of a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * A named type whose properties are registered, or learnt from the values set on its objects.
 */
public class DynamicObjectType implements IDataEntityType, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @return the type this one is an entry of, or null
     */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /**
     * Registers a property, bound to this type.
     */
    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    /**
     * Registers the property of a value set under a name this type does not know yet.
     */
    public void learn(String name, Object value) {
        if (value != null && properties.get(name) == null) {
            addProperty(newProperty(name, value));
        }
    }

    /**
     * @return whether the property holds an entry list
     */
    public boolean isCollection(String name) {
        return properties.get(name) instanceof DynamicCollectionProperty;
    }

    /**
     * @return the row type of the entry list property of that name, registered when new
     */
    public DynamicObjectType entryType(String name) {
        IDataEntityProperty property = properties.get(name);
        if (property instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType itemType = newEntryType(name);
        itemType.setParent(this);
        addProperty(newCollectionProperty(name, itemType));
        return itemType;
    }

    protected DynamicObjectType newEntryType(String name) {
        return new DynamicObjectType(name);
    }

    protected DynamicProperty newCollectionProperty(String name, DynamicObjectType itemType) {
        return new DynamicCollectionProperty(name, itemType);
    }

    /**
     * @return a property fitting the value
     */
    protected DynamicProperty newProperty(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return newCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType());
        }
        if (value instanceof DynamicObject) {
            return new DynamicProperty(name, DynamicObject.class);
        }
        Class<?> type = value instanceof BigDecimal ? BigDecimal.class
                : value instanceof Date ? Date.class : value.getClass();
        return new DynamicSimpleProperty(name, type, null);
    }

    @Override
    public String toString() {
        return name;
    }
}
