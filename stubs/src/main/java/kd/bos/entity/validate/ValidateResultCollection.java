// Stand-in for the host platform.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * The validators' results of one operation.
 */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(String validatorKey, ValidateResult result) {
        validateErrors.add(result);
    }

    /**
     * True when a message of error level (not a warning) is present.
     */
    public boolean hasErrors() {
        return validateErrors.stream().flatMap(r -> r.getAllErrorInfo().stream())
                .anyMatch(e -> e.getLevel().refuses());
    }
}
