package kd.tmc.fpm.business.service.rpc.impl;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.enums.UpgradeServiceEnum;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteTimeUpgradeServiceImpl;
import kd.tmc.fpm.business.service.rpc.IFpmUpdateRPCService;

/**
 * 控制执行时间数据升级服务
 */
@Deprecated
public class FpmExecuteTimeDataUpdateRPCService implements IFpmUpdateRPCService {
    private static final Log LOGGER = LogFactory.getLog(FpmTemplateUpdateRPCService.class);


    @Override
    public String upgrade() {

        // The shared constant is used as the result object, so the status and message set below
        // land on that shared instance rather than a fresh one.
        RpcResult rpcResult = MARK_RPC_SERVICE_SUCCESS;
        String errMsg = null;

        String className = ControlExecuteTimeUpgradeServiceImpl.class.getName();
        IUpgradeService upgradeServiceByTypeClass = UpgradeServiceEnum.getUpgradeServiceByTypeClass(className);
        // An upgrade failure is never rethrown; it is logged and reported only through the
        // returned JSON status and message.
        try {
            upgradeServiceByTypeClass.updateData();
        } catch (KDBizException bizException) {
            LOGGER.error(bizException);
            errMsg = bizException.getMessage();
        } catch (Exception e) {
            LOGGER.error(e);
            errMsg = e.getMessage();
        }

        // An exception with an empty or null message leaves the result at success even though the
        // upgrade failed.
        if (EmptyUtil.isNoEmpty(errMsg)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(errMsg);
        }

        return JSON.toJSONString(rpcResult);
    }
}
