// Stand-in for the host platform: the type of an entry's rows.
package kd.bos.entity;

/**
 * The type of the rows of an entry.
 */
public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
