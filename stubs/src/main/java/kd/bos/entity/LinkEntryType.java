// Stand-in for the host platform: the type of a bill's link entry.
package kd.bos.entity;

/**
 * The type of the entry that links a bill to its source bills.
 */
public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
