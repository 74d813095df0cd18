/*
 * Wraps another strategy's validation. When the result has any bill error and is not already
 * marked failed, it sets the result's error message to all bill error messages joined by CRLF. The
 * param list is left as it is, and a failed delegate result is returned unchanged.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Fast fail: when any bill fails validation the whole request fails and no record is written
 * (occupy operations).
 */
public class FastFailControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public FastFailControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        FpmOperateResult<ControlResult> result = super.validate();
        if (!result.isSuccess()) {
            return result;
        }
        ControlResult data = result.getData();
        if (data.hasError() && !data.isFailed()) {
            logger.info("存在校验失败的单据，本次控制请求失败");
            data.setErrMsg(data.getErrIdMsgInfo().values().stream().collect(Collectors.joining("\r\n")));
        }
        return result;
    }
}
