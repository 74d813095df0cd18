package kd.tmc.fpm.business.mvc.service.impl;

import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 快速失败：任一单据校验出错，整个控制请求失败，不处理任何执行记录（占用类操作）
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
