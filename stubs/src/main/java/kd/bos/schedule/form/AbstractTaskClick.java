// Stand-in for the host platform.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskRegistry;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

/**
 * Handles clicks on a running job's entry in the task bar. The host gives it the job's form info,
 * the task id and the main page; the page that started the job is looked up in the session.
 */
public abstract class AbstractTaskClick {

    private JobFormInfo jobFormInfo;

    private String taskId;

    private IFormView mainView;

    private String progressPageId;

    public void initialize(JobFormInfo jobFormInfo, String taskId, IFormView mainView) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
        this.mainView = mainView;
    }

    public abstract void click(ClickEventArgs e);

    public abstract void itemClick(ItemClickEventArgs e);

    /**
     * @return whether the handler may be dropped once the task ends
     */
    public abstract boolean release();

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /**
     * @return the page that started the job, or null once it is closed
     */
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(jobFormInfo.getParentPageId());
    }

    /**
     * @return the scheduler's record of this task run
     */
    public TaskInfo queryTask() {
        return TaskRegistry.get(taskId);
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    /**
     * @return whether the progress form opened for this task is still open
     */
    public boolean isExistProgressForm() {
        return SessionManager.getCurrent().getView(progressPageId) != null;
    }
}
