/*
 * Validates query-type bills: it runs match validation and adds extra control parameters where
 * needed. It then either reports the collected failure causes or hands on to the decorated
 * strategy.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.match.validate.impl.MatchValidatorDelegate;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * @description 查询类单据
 */
public class NewMatchInfoBackFillBalanceQueryControlExecuteStrategy extends NewMatchInfoBackFillControlExecuteStrategy{

    public NewMatchInfoBackFillBalanceQueryControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {

        MatchValidatorDelegate matchValidatorDelegate = new MatchValidatorDelegate(controlContext,matchResultListResult);
        // Match validation runs before the parameter fill, and both finish before the empty-list
        // check reads the context's parameter lists.
        matchValidatorDelegate.validate();

        fillAddControlExecuteParamIfNeed();
        // When no parameter is left and some failed, the distinct failure causes are joined with
        // CRLF into one message. That message is returned as a success result, and the decorated
        // strategy is not called.
        if(EmptyUtil.isEmpty(controlContext.getControlExecuteParamList()) && EmptyUtil.isNoEmpty(controlContext.getFailedControlExecuteParamList())){
            ControlResult controlResult = new ControlResult();
            controlResult.setErrMsg(controlContext.getFailedControlExecuteParamList().stream().map(ControlExecuteParam::getFailedCause).distinct().collect(Collectors.joining("\r\n")));
            return FpmOperateResult.success(controlResult);
        }

        // Without a decorated strategy, this instance's own controlResult is returned as success.
        if(Objects.nonNull(abstractControlExecuteStrategy)){
            return abstractControlExecuteStrategy.validate();
        }
        return FpmOperateResult.success(this.controlResult);
    }


}
