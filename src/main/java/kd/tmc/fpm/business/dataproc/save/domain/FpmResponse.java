/*
 * Builds an SDK answer only through its two static factories, since there are no setters; fields
 * not set by a factory keep their defaults.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;

/**
 * The answer of a report data SDK call: success with its data, or an error code and message.
 */
public class FpmResponse<T> implements Serializable {
    private boolean success;
    private String code;
    private String message;
    private T data;

    /**
     * A success carries no code or message; both stay null.
     */
    public static <T> FpmResponse<T> success(T data) {
        FpmResponse<T> response = new FpmResponse<>();
        response.success = true;
        response.data = data;
        return response;
    }

    /**
     * An error takes its code and message from the enum and leaves data null.
     */
    public static <T> FpmResponse<T> error(FpmErrorCodeEnum errorCode) {
        FpmResponse<T> response = new FpmResponse<>();
        response.success = false;
        response.code = errorCode.getCode();
        response.message = errorCode.getMessage();
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
