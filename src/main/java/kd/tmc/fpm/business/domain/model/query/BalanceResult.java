/*
 * Fields are set only by the static factories, as there are no setters: success carries a list and
 * no message, and fail carries a message and an empty list. The list is non-null after success()
 * and fail, while success(list) stores its argument as is, so a null passed in stays null.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a balance query: the balances found, or why none could be.
 */
public class BalanceResult implements Serializable {
    private boolean success;
    private String message;
    private List<BalanceResultInfo> balanceResultInfoList;

    public static BalanceResult success() {
        return success(new ArrayList<>());
    }

    /**
     * The message is left null on success, so callers should read it only when isSuccess is false.
     */
    public static BalanceResult success(List<BalanceResultInfo> balanceResultInfoList) {
        BalanceResult result = new BalanceResult();
        result.success = true;
        result.balanceResultInfoList = balanceResultInfoList;
        return result;
    }

    public static BalanceResult fail(String message) {
        BalanceResult result = new BalanceResult();
        result.success = false;
        result.message = message;
        result.balanceResultInfoList = new ArrayList<>();
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<BalanceResultInfo> getBalanceResultInfoList() {
        return balanceResultInfoList;
    }
}
