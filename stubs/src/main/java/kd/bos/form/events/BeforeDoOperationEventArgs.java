// Stand-in for the host platform.
package kd.bos.form.events;

/**
 * Told to a form before it runs an operation; a listener may cancel the operation.
 */
public class BeforeDoOperationEventArgs {

    private final String operateKey;

    private boolean cancel;

    public BeforeDoOperationEventArgs(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
