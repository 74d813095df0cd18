/*
 * Carries the outcome of an operation as a success flag that starts true, a separate warning flag,
 * optional data, and lists of error messages and tips. The static factories build each kind.
 * success leaves the flag true, error and warn clear it, and warn also sets warning and keeps its
 * text in warnMessage rather than in the message list. Adding an error message clears the success
 * flag, while adding a tip never changes it, so tips can travel with a successful result.
 */
package kd.tmc.fpm.business.domain.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a domain or business operation: success, warning or error, with the messages, the
 * tips shown beside a success and the data it produced.
 */
public class FpmOperateResult<T> implements Serializable {

    /**
     * Starts true, so a result built with no further calls counts as a success until an error is
     * added or the flag is set.
     */
    private boolean success = true;

    private boolean warning;

    private T data;

    /**
     * getMessageList returns this same live list, so error(List) and callers append to it
     * directly; setMessageList replaces it.
     */
    private List<String> messageList = new ArrayList<>(1);

    private List<String> tipsInfoList = new ArrayList<>(1);

    private String warnMessage;

    private String successMessage;

    public static <T> FpmOperateResult<T> success() {
        return new FpmOperateResult<>();
    }

    public static <T> FpmOperateResult<T> success(T data) {
        FpmOperateResult<T> result = new FpmOperateResult<>();
        result.setData(data);
        return result;
    }

    public static <T> FpmOperateResult<T> error(String message) {
        FpmOperateResult<T> result = new FpmOperateResult<>();
        result.addErrMessage(message);
        return result;
    }

    public static <T> FpmOperateResult<T> error(List<String> messageList) {
        FpmOperateResult<T> result = new FpmOperateResult<>();
        // Set explicitly because addAll bypasses addErrMessage; an empty list therefore still
        // gives a failed result that has no messages.
        result.setSuccess(false);
        result.getMessageList().addAll(messageList);
        return result;
    }

    /**
     * A warning is not a success: the caller stops, but shows the message as a warning.
     */
    public static <T> FpmOperateResult<T> warn(String message) {
        FpmOperateResult<T> result = new FpmOperateResult<>();
        result.success = false;
        result.warning = true;
        // Kept apart from messageList, so a warning result has an empty error list and only
        // isWarning tells it apart from an error.
        result.warnMessage = message;
        return result;
    }

    /**
     * Adds an error message and marks the result as failed.
     */
    public void addErrMessage(String message) {
        this.success = false;
        this.messageList.add(message);
    }

    public void addTipsMessage(String message) {
        this.tipsInfoList.add(message);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isWarning() {
        return warning;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public List<String> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<String> messageList) {
        this.messageList = messageList;
    }

    public List<String> getTipsInfoList() {
        return tipsInfoList;
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    public void setWarnMessage(String warnMessage) {
        this.warnMessage = warnMessage;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }
}
