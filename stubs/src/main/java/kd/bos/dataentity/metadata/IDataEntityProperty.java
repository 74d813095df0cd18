// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

/**
 * A property: its name, column alias and value type.
 */
public interface IDataEntityProperty extends IMetadata {

    String getAlias();

    Class<?> getPropertyType();

    boolean isDbIgnore();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);
}
