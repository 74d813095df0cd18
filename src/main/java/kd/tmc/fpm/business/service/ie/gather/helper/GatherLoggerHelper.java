package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;

/**
 * Turns the result of saving gathered target bills into gather records.
 */
public class GatherLoggerHelper {

    private GatherLoggerHelper() {
    }

    /**
     * One record per target bill: a bill fails when the operation reports an error for it, or when the
     * operation failed and the bill is not among its successful ids.
     *
     * @param opTag the tag of the operation, put before each message
     * @param result the result of the operation on the bills
     * @param bills the target bills the operation ran on
     * @param numberProp the bill number field of the source bill
     */
    public static List<GatherRecord> gatherExecLogger(String opTag, OperationResult result, List<DynamicObject> bills,
                                                      String numberProp) {
        // Errors that name no bill are left out of this map; they reach a bill only through
        // result.getMessage(). Keys are strings so that Long and String primary keys compare
        // equal.
        Map<String, List<String>> errorMsgMap = result.getAllErrorOrValidateInfo().stream()
                .filter(info -> info.getPkValue() != null)
                .collect(Collectors.groupingBy(info -> String.valueOf(info.getPkValue()),
                        Collectors.mapping(OperateErrorInfo::getMessage, Collectors.toList())));
        Set<String> successPkIds = result.getSuccessPkIds().stream().filter(Objects::nonNull)
                .map(String::valueOf).collect(Collectors.toSet());
        List<GatherRecord> records = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // The key is the string form, matching both the error map and successPkIds.
            String pk = String.valueOf(bill.getPkValue());
            List<String> errorMsgs = errorMsgMap.get(pk);
            // An error for the bill fails it even when the operation succeeded. A failed operation
            // still counts a bill as gathered when the bill has no error and is among the
            // successful ids.
            boolean success = errorMsgs == null && (result.isSuccess() || successPkIds.contains(pk));
            String message;
            if (success) {
                message = String.format("[%s] %s", opTag, ResManager.loadKDString("采集成功。",
                        "GatherLoggerHelper_0", "tmc-fpm-business"));
            } else {
                // Several errors for one bill are joined by CRLF. A bill with no error of its own
                // gets the operation's message.
                String errorText = errorMsgs != null ? String.join("\r\n", errorMsgs) : result.getMessage();
                message = String.format("[%s] %s", opTag, String.format(ResManager.loadKDString("采集失败：%1$s",
                        "GatherLoggerHelper_1", "tmc-fpm-business"), errorText));
            }
            // false: these are target bills, so the source id and number come from sourcebillid
            // and sourcebillnumber.
            records.add(GatherLoggerConvert.createGatherRecord(bill, message, success, false, numberProp));
        }
        return records;
    }
}
