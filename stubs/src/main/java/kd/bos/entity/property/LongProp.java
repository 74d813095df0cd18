// Stand-in for the host platform: a field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A long integer field.
 */
public class LongProp extends DynamicSimpleProperty {

    private boolean refId;

    public LongProp(String name) {
        super(name, Long.class, null);
    }

    /**
     * @return whether this field holds the id of a base data field
     */
    public boolean isRefId() {
        return refId;
    }

    public void setRefId(boolean refId) {
        this.refId = refId;
    }
}
