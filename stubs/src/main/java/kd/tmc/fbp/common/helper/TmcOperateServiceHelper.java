// Replacement of the maker's framework.
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs entity operations through the host.
 */
public class TmcOperateServiceHelper {

    /**
     * Runs the operation; a failed result is thrown as a KDBizException carrying all its messages.
     *
     * @param data primary keys, or the data entities themselves
     */
    public static OperationResult execOperate(String operateKey, String entity, Object[] data, OperateOption option) {
        return execOperate(operateKey, entity, data, option, true);
    }

    /**
     * Runs the operation; with throwOnFail a failed result is thrown as a KDBizException carrying
     * all its messages.
     */
    public static OperationResult execOperate(String operateKey, String entity, Object[] data, OperateOption option,
                                              boolean throwOnFail) {
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, data, option);
        if (throwOnFail && !result.isSuccess()) {
            throw new KDBizException(result.getAllErrorOrValidateInfo().stream()
                    .map(OperateErrorInfo::getMessage).collect(Collectors.joining("\r\n")));
        }
        return result;
    }

    /**
     * Runs the operation; an exception of a plug-in becomes an error of the returned result.
     */
    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, Object[] data,
                                                          OperateOption option) {
        try {
            return execOperate(operateKey, entity, data, option, false);
        } catch (RuntimeException e) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.addErrorInfo(new OperateErrorInfo(null, e.getMessage(), ErrorLevel.Error));
            return result;
        }
    }
}
