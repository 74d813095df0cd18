// Stand-in for the host platform: the base of the data entities.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A data entity with a primary key and a type.
 */
public abstract class DataEntityBase implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the value of the primary key property
     */
    public abstract Object getPkValue();

    /**
     * @return the type of this entity
     */
    public abstract DynamicObjectType getDataEntityType();
}
