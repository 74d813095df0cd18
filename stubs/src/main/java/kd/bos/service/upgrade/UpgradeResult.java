// Stand-in for the host platform.
package kd.bos.service.upgrade;

/**
 * What an upgrade step reports: success, its log, the error text and the level of the report.
 */
public class UpgradeResult {

    private boolean success = true;

    private String log;

    private String errorInfo;

    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
