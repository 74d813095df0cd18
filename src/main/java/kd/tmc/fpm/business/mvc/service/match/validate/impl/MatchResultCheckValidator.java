/*
 * Lets subclasses check only results that are still good: doValidate passes the result on
 * untouched when an earlier check has set an exception or the match itself failed, and otherwise
 * hands it to doContinueValidate.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;

/**
 * 只校验仍然成功的匹配结果：匹配失败或前面的校验已失败时不再继续校验
 */
public abstract class MatchResultCheckValidator extends AbstractMatchValidator {

    protected MatchResultCheckValidator(ControlContext controlContext) {
        super(controlContext);
    }

    protected MatchResultCheckValidator(AbstractMatchValidator matchValidator) {
        super(matchValidator);
    }

    @Override
    ValidateResult doValidate(ValidateResult validateResult) {
        // Both conditions are checked on every call, so a subclass never sees a failed match or an
        // earlier exception.
        if (validateResult.hasException() || !validateResult.getMatchResult().isSuccess()) {
            return validateResult;
        }
        return doContinueValidate(validateResult);
    }

    abstract ValidateResult doContinueValidate(ValidateResult validateResult);
}
