// Stand-in for the host platform.
package kd.bos.entity.validate;

import kd.bos.entity.operate.AbstractOperationResult;

/**
 * The messages of one validator.
 */
public class ValidateResult extends AbstractOperationResult {

    private final String validatorKey;

    public ValidateResult(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public String getValidatorKey() {
        return validatorKey;
    }
}
