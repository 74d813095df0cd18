/*
 * Runs the validator chain over each match result of an operation result and copies any exception
 * the chain sets back onto that match result. A failed operation result becomes an exception, with
 * its messages joined by ";", before anything is validated. An empty or null list does nothing.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;

/**
 * 匹配结果校验委托：对每个匹配结果执行校验，校验失败的结果带上匹配异常成为失败结果
 */
public class MatchValidatorDelegate {

    private final FpmOperateResult<List<MatchResult>> matchResultListResult;

    private final AbstractMatchValidator matchValidator;

    public MatchValidatorDelegate(ControlContext controlContext, FpmOperateResult<List<MatchResult>> matchResultListResult) {
        this.matchResultListResult = matchResultListResult;
        // The chain is built once here and reused for every match result of this delegate.
        this.matchValidator = new MatchResultDetailControlValidator(controlContext);
    }

    public void validate() {
        if (!matchResultListResult.isSuccess()) {
            throw new KDBizException(String.join(";", matchResultListResult.getMessageList()));
        }
        List<MatchResult> matchResultList = matchResultListResult.getData();
        if (EmptyUtil.isEmpty(matchResultList)) {
            return;
        }
        for (MatchResult matchResult : matchResultList) {
            // Each match result starts with a fresh ValidateResult, so one result's exception
            // never reaches another; results without an exception are left as they are.
            ValidateResult validateResult = matchValidator.validate(new ValidateResult(matchResult));
            if (validateResult.hasException()) {
                matchResult.setMatchException(validateResult.getMatchException());
            }
        }
    }
}
