// Stand-in for the host platform: a multi-select base data field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A field holding several base data rows, each row's fbasedataid referring to one.
 */
public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
