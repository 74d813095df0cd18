// Stand-in for the host platform: a multi-type base data field.
package kd.bos.entity.property;

/**
 * A base data field whose entity is chosen per row by the value of a type field.
 */
public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    /**
     * @return the name of the field that holds the entity name of the referred row
     */
    public String getTypePropName() {
        return typePropName;
    }
}
