// Stand-in for the host platform.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Holds the success flag, the message and the error entries of an operation or a validation.
 */
public abstract class AbstractOperationResult {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private boolean success = true;

    private String message;

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
