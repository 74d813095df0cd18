// Stand-in for the host platform: a field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * An amount field.
 */
public class AmountProp extends DynamicSimpleProperty {

    public AmountProp(String name) {
        super(name, java.math.BigDecimal.class, null);
    }
}
