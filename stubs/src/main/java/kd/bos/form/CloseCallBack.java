// Stand-in for the host platform.
package kd.bos.form;

/**
 * Whom to tell when a form closes: a plug-in class and the action id it is told with.
 */
public class CloseCallBack {

    private String className;

    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
}
