// Stand-in for the host platform: the state of a data entity.
package kd.bos.dataentity.entity;

/**
 * Whether a data entity was read from the database.
 */
public class DataEntityState implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fromDatabase;
    private boolean initializing;

    public boolean isInitializing() {
        return initializing;
    }

    public void setInitializing(boolean initializing) {
        this.initializing = initializing;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
