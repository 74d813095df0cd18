/*
 * Gathers the result of a control run: an overall code and message, per-bill error text, and
 * per-bill sets of execute record ids split into succeeded and failed. A new instance starts as
 * SUCCESS with empty collections. setErrMsg switches the code to ERROR. addErrMsg records per-bill
 * messages without touching the code, so hasError can be true while isFailed and isSuccess still
 * report SUCCESS.
 */
package kd.tmc.fpm.business.domain.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections4.MapUtils;

public class ControlResult implements Serializable{

    /**
     * Starts as SUCCESS and changes only through setCode or setErrMsg.
     */
    private ResultCode code;
    //基本错误信息
    private String errMsg;
    //成功id列表
    private List<Long> successIdList;

    /**
     * 过程中异常信息<-单据ID,异常字符串信息>
     */
    private Map<Long, String> errIdMsgInfo = new HashMap<>();

    /**
     * 影响单据ID
     */
    private Map<Long, Set<Long>> failedBillIdExecuteRecordIdsMap;

    /**
     * Maps each bill id to its succeeded execute record ids, alongside the failed map above.
     */
    private Map<Long, Set<Long>> successBillIdExecuteRecordIdsMap;

    /**
     * Set to true by addErrMsg and never reset by it; it is independent of code.
     */
    private boolean itemErrFlag;

    /**
     * Holds the raw message set for each bill, from which errIdMsgInfo's joined text is rebuilt.
     * Replacing errIdMsgInfo through its setter leaves these sets as they are.
     */
    private Map<Long, Set<String>> billErrorInfo;

    public ControlResult() {
        code = ResultCode.SUCCESS;
        successIdList = new ArrayList(16);
        failedBillIdExecuteRecordIdsMap = new HashMap(16);
        successBillIdExecuteRecordIdsMap = new HashMap(16);
        billErrorInfo = new HashMap(16);
    }

    public ResultCode getCode() {
        return code;
    }

    public void setCode(ResultCode code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        // Any message, including null, marks the whole result as ERROR.
        this.code = ResultCode.ERROR;
        this.errMsg = errMsg;
    }

    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    public void setSuccessIdList(List<Long> successIdList) {
        this.successIdList = successIdList;
    }

    public Map<Long, String> getErrIdMsgInfo() {
        return errIdMsgInfo;
    }

    public void setErrIdMsgInfo(Map<Long, String> errIdMsgInfo) {
        this.errIdMsgInfo = errIdMsgInfo;
    }

    public void addErrMsg(Long billId, String errMsg) {
        this.itemErrFlag = true;
        // Repeated messages for one bill are stored once. Adding "A", "A", "B" leaves the set {A,
        // B}. The joined text follows HashSet iteration order, not insertion order.
        Set<String> msgs = billErrorInfo.computeIfAbsent(billId, k -> new HashSet(16));
        msgs.add(errMsg);
        // Overwrites the bill's entry each time with every message collected so far, separated by
        // CRLF.
        errIdMsgInfo.put(billId, String.join("\r\n", msgs));
    }

    public boolean isItemErrFlag() {
        return itemErrFlag;
    }

    public void setItemErrFlag(boolean itemErrFlag) {
        this.itemErrFlag = itemErrFlag;
    }

    public boolean hasError() {
        // Wider than isFailed: a per-bill message alone makes this true even when the code is
        // SUCCESS.
        return code == ResultCode.ERROR || MapUtils.isNotEmpty(errIdMsgInfo);
    }

    /**
     * 判断是否失败
     */
    public boolean isFailed() {
        return code == ResultCode.ERROR;
    }

    /**
     * 判断是否报错
     */
    public boolean isError(Long billId) {
        // False for a bill with no entry as well as for one with empty text.
        return EmptyUtil.isNoEmpty(errIdMsgInfo.get(billId));
    }

    /**
     * 获取异常信息
     */
    public Map<Long, String> getBillIdErrorMsgInfoMap() {
        return this.errIdMsgInfo;
    }

    /**
     * 判断是否成功
     */
    public boolean isSuccess() {
        return code == ResultCode.SUCCESS;
    }

    public void addFailedExecuteRecordId(Long billId, Long executeRecordId) {
        failedBillIdExecuteRecordIdsMap.computeIfAbsent(billId, k -> new HashSet(16)).add(executeRecordId);
    }

    public Map<Long, Set<Long>> getFailedBillIdExecuteRecordIdsMap() {
        return failedBillIdExecuteRecordIdsMap;
    }

    public void setFailedBillIdExecuteRecordIdsMap(Map<Long, Set<Long>> failedBillIdExecuteRecordIdsMap) {
        this.failedBillIdExecuteRecordIdsMap = failedBillIdExecuteRecordIdsMap;
    }

    public void addSuccessExecuteRecordId(Long billId, Long executeRecordId) {
        successBillIdExecuteRecordIdsMap.computeIfAbsent(billId, k -> new HashSet(16)).add(executeRecordId);
        // The list receives execute record ids, not bill ids, and keeps duplicates that the set
        // drops. Adding (bill 1, record 10) twice gives the map {1: {10}} but the list [10, 10].
        successIdList.add(executeRecordId);
    }

    public Map<Long, Set<Long>> getSuccessBillIdExecuteRecordIdsMap() {
        return successBillIdExecuteRecordIdsMap;
    }

    public void setSuccessBillIdExecuteRecordIdsMap(Map<Long, Set<Long>> successBillIdExecuteRecordIdsMap) {
        this.successBillIdExecuteRecordIdsMap = successBillIdExecuteRecordIdsMap;
    }

}
