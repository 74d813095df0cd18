/*
 * Wraps another strategy's validation. When only some bills failed, it removes the params of those
 * bills from the shared context list so the other bills can still be controlled. A failed delegate
 * result, a result without errors, or a result already marked failed is returned untouched. When
 * the removal leaves no params, all bill error messages joined by CRLF become the result's error
 * message.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Failover: bills that fail validation are dropped and the others go on; with no bill left the
 * request fails.
 */
public class FailoverControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public FailoverControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        FpmOperateResult<ControlResult> result = super.validate();
        if (!result.isSuccess()) {
            return result;
        }
        ControlResult data = result.getData();
        if (!data.hasError() || data.isFailed()) {
            return result;
        }
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // The removal is done in place on the list that later control steps read, and it takes
        // every param of a bill in error. For example, params of bills A, A and B with A in error
        // leave only the B param.
        controlExecuteParamList.removeIf(param -> data.isError(param.getBillBizInfo().getBillId()));
        logger.info("移除校验失败的单据后，剩余执行参数：{}条", controlExecuteParamList.size());
        if (EmptyUtil.isEmpty(controlExecuteParamList)) {
            data.setErrMsg(data.getErrIdMsgInfo().values().stream().collect(Collectors.joining("\r\n")));
        }
        return result;
    }
}
