// Stand-in for the host platform: a field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A date field.
 */
public class DateProp extends DynamicSimpleProperty {

    public DateProp(String name) {
        super(name, java.util.Date.class, null);
    }
}
