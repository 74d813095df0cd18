// Stand-in for the host platform.
package kd.bos.schedule.api;

/**
 * One run of a schedule job: its id, its job and its state.
 */
public class TaskInfo {

    /** States of a task run. */
    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String ABORTED = "ABORTED";

    private String id;

    private String jobId;

    private String status = SCHEDULED;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return whether the run has ended, well or not
     */
    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status) || ABORTED.equals(status);
    }
}
