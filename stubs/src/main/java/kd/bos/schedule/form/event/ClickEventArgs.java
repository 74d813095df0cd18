// Stand-in for the host platform.
package kd.bos.schedule.form.event;

/**
 * A click on a running job's entry in the task bar; the handler may ask to clear the entry.
 */
public class ClickEventArgs {

    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
