// Stand-in for the host platform.
package kd.bos.schedule.form.event;

/**
 * A click on one menu item of a running job's entry in the task bar.
 */
public class ItemClickEventArgs {

    private final String itemKey;

    public ItemClickEventArgs(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
