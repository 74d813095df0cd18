// Replacement of the maker's framework.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;

/**
 * Base of the validators that the host runs before an entity operation. A validator names the
 * fields it reads in getSelector, checks the data entities in validate and reports each refusal
 * with addErrorMessage; refused data entities do not reach the operation.
 */
public abstract class AbstractTmcBizOppValidator {

    private OperateOption option;

    private final ValidateResult validateResult = new ValidateResult(getClass().getName());

    private final Set<ExtendedDataEntity> refused = new HashSet<>();

    /**
     * The data entities of the running validation, as the host hands them to validate.
     */
    protected ExtendedDataEntity[] dataEntities;

    /**
     * Called by the host before validate, with the option that the operation was started with.
     */
    public void initialize(OperateOption option) {
        this.option = option;
    }

    /**
     * The fields that validate reads; subclasses add theirs to this list.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    /**
     * Called by the host: keeps the data entities for the subclass, then validates them.
     */
    public void run(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
        validate(dataEntities);
    }

    /**
     * Whether the bill number is put before each message.
     */
    public boolean isAddBillNoForContent() {
        return false;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /**
     * The data entities that got a message of error level; the operation skips them.
     */
    public Set<ExtendedDataEntity> getRefused() {
        return refused;
    }

    /**
     * The data entities that failed a check of this validator so far.
     */
    public Set<ExtendedDataEntity> getFalseDataEntities() {
        return refused;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        DynamicObject entity = dataEntity.getDataEntity();
        String billNo = entity.containsProperty("billno") ? entity.getString("billno") : null;
        String content = isAddBillNoForContent() && billNo != null && !billNo.isEmpty() ? billNo + ": " + message : message;
        validateResult.addErrorInfo(new OperateErrorInfo(dataEntity.getBillPkId(), content, level));
        if (level.refuses()) {
            refused.add(dataEntity);
        }
    }
}
