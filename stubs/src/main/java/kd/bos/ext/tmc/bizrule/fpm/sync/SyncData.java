// Stand-in for the host platform.
package kd.bos.ext.tmc.bizrule.fpm.sync;

/**
 * One entry of the queue of bills waiting to be synchronized to the funds plan: the bill id, the
 * version of its change, what the change asks for (UPDATE or DISCARD) and its status (0 waiting,
 * 1 synchronized, 3 discarded).
 */
public class SyncData {

    private final Long id;

    private final int version;

    private String operateType = "UPDATE";

    private int status;

    public SyncData(Long id, int version) {
        this.id = id;
        this.version = version;
    }

    public Long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
