// Stand-in for the host platform.
package kd.bos.schedule.api;

/**
 * A schedule job: its id, name and the application whose service runs it.
 */
public class JobInfo {

    private String id;

    private String name;

    private String appId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
