// Stand-in for the host platform: a base data reference field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A field that refers to a row of a base data entity.
 */
public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /**
     * @return the name of the referred entity
     */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
