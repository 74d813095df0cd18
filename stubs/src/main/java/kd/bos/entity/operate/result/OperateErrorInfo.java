// Stand-in for the host platform.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * One error or warning of an operation, for the data entity with the given primary key.
 */
public class OperateErrorInfo {

    private String message;

    private ErrorLevel level = ErrorLevel.Error;

    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }
}
