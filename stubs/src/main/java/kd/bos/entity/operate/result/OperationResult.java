// Stand-in for the host platform.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * The result of an entity operation: the validators' errors, the plug-ins' errors, the primary
 * keys of the data entities that went through and the message for the user.
 */
public class OperationResult extends AbstractOperationResult implements IOperationResult {

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    private final List<Object> successPkIds = new ArrayList<>();

    private boolean showMessage = true;

    /**
     * Successful while no plug-in has marked it failed and no validator has refused an entity.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && !validateResult.hasErrors();
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /**
     * The plug-ins' errors followed by the validators' errors.
     */
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(getAllErrorInfo());
        for (ValidateResult error : validateResult.getValidateErrors()) {
            all.addAll(error.getAllErrorInfo());
        }
        return all;
    }
}
