/*
 * Remote entry point that takes selected bills and control settings, runs a control pre-check and
 * returns the result as JSON. dispatch resolves the plan execute type from its number and builds a
 * ControlContext through getControlContext, which also registers the actual-update check
 * post-processor for update operations. It then routes by method name to tryControl. tryControl
 * puts the bills in the upper-bill holder, generates the execution log parameters and passes them
 * to the control execute manager's prepare.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.context.ControlBotpUpperHolder;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.impl.ActualUpdateCheckPostProcessor;
import kd.tmc.fpm.business.service.rpc.IFpmControlRpcService;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class FpmControlRpcService implements IFpmControlRpcService {

    private static final Log logger = LogFactory.getLog(FpmControlRpcService.class);

    /**
     * 将RPC执行反馈的异常转换为错误描述返回
     */
    @Override
    public String dispatch(DynamicObject[] selectBills, String dbRouteKey, String opBizName, String controlType, String methodName) {
        // The result starts empty, so a method name other than "tryControl" returns a serialized
        // empty ControlResult.
        ControlResult controlResult = new ControlResult();
        try {
            PlanExecuteOpType planExecuteOpType = ITypeEnum.getByNumber(controlType, PlanExecuteOpType.class);
            //按方法名进行分发
            switch (methodName) {
                case "tryControl":
                    controlResult = tryControl(selectBills, getControlContext(dbRouteKey,opBizName, planExecuteOpType));
                    break;
                default:
                    break;
            }
        } catch (Exception e){
            logger.error("执行记录校验工作失败，异常信息如下：", e);
            controlResult = new ControlResult();
            controlResult.setErrMsg(e.getMessage());
        }
        return FpmSerializeUtil.serializeJson(controlResult);

    }

    /**
     * 设置上游单据上下文，生成执行记录参数后交由控制执行管理器预处理
     */
    private ControlResult tryControl(DynamicObject[] selectBills, ControlContext controlContext) {
        try {
            // The holder is filled before the parameters are generated and cleared in finally, so
            // the bills never stay registered after this call, even when it fails.
            ControlBotpUpperHolder.set(selectBills);
            List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList = GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(selectBills, controlContext);
            IControlExecuteManager executeManager = FpmServiceFactory.getBizService(IControlExecuteManager.class);
            return executeManager.prepare(controlContext, executeServiceLogParamDTOList);
        } finally {
            ControlBotpUpperHolder.clean();
        }
    }

    /**
     * 根据调用参数构造控制上下文，操作编码取操作名称中第一个“-”之前的部分
     */
    private ControlContext getControlContext(String dbRouteKey, String opBizName, PlanExecuteOpType planExecuteOpType) {
        ControlContext controlContext = new ControlContext();
        controlContext.setDbRouteKey(dbRouteKey);
        // The op code is the text before the first "-". For example, "save-draft" gives op code
        // "save" while the full name stays as op name, and a name with no "-" is its own op code.
        String[] split = opBizName.split("-");
        controlContext.setOpName(opBizName);
        controlContext.setOpCode(split[0]);
        controlContext.setPlanExecuteOpType(planExecuteOpType);
        registerPostProcessorForPlanExecuteOpType(controlContext);

        return controlContext;
    }

    /**
     * 更新操作时注册实际更新校验后处理器
     */
    private void registerPostProcessorForPlanExecuteOpType(ControlContext controlContext) {
        if(controlContext.getPlanExecuteOpType().isUpdate()){
            controlContext.addControlExecuteParamPostProcessor(new ActualUpdateCheckPostProcessor());
        }
    }
}
