// Stand-in for the host platform: the type of base data.
package kd.bos.entity;

/**
 * The type of base data, with number and name properties.
 */
public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }
}
