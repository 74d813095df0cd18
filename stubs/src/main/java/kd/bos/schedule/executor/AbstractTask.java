// Stand-in for the host platform.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * A schedule task: the scheduler calls execute with the request context and the task's
 * parameters; the task reports its progress and its result data back.
 */
public abstract class AbstractTask {

    private int progress;

    private String progressMessage;

    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public void feedbackProgress(int progress) {
        this.progress = progress;
    }

    public void feedbackProgress(int progress, String message, Map<String, Object> customData) {
        this.progress = progress;
        this.progressMessage = message;
        if (customData != null) {
            this.customData = customData;
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
