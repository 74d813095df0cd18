/*
 * Chains match result validators as wrappers: validate first runs the wrapped validator, which
 * runs its own wrapped one in turn, so checks apply innermost first, and this validator's
 * doValidate then gets the result that came back.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;

/**
 * 匹配结果校验器：可包装另一个校验器，先由被包装的校验器校验，再做本校验器的校验
 */
public abstract class AbstractMatchValidator {

    protected ControlContext controlContext;

    private AbstractMatchValidator matchValidator;

    protected AbstractMatchValidator(ControlContext controlContext) {
        this.controlContext = controlContext;
    }

    protected AbstractMatchValidator(AbstractMatchValidator matchValidator) {
        // Shares the wrapped validator's control context, so the wrapped validator must not be
        // null.
        this(matchValidator.controlContext);
        this.matchValidator = matchValidator;
    }

    /**
     * 校验，失败时在校验结果上设置匹配异常
     */
    public ValidateResult validate(ValidateResult validateResult) {
        ValidateResult result = Objects.isNull(matchValidator) ? validateResult : matchValidator.validate(validateResult);
        return doValidate(result);
    }

    abstract ValidateResult doValidate(ValidateResult validateResult);
}
