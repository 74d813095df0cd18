// Stand-in for the host platform: a field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A text field.
 */
public class TextProp extends DynamicSimpleProperty {

    private int maxLenth = 255;

    public TextProp(String name) {
        super(name, String.class, null);
    }

    /**
     * @return the longest text the field holds
     */
    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
