// Stand-in for the host platform: a property holding a plain value.
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * A property holding a plain value (text, number, date...).
 */
public class DynamicSimpleProperty extends DynamicProperty {

    public DynamicSimpleProperty() {
    }

    private boolean enableNull;

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }
}
