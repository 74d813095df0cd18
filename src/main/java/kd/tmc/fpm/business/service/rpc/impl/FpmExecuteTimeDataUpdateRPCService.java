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

        // A copy of the shared constant is used as the result object, so the status and message set below
        // land on a fresh instance rather than the shared one.
        RpcResult rpcResult = JSON.parseObject(JSON.toJSONString(MARK_RPC_SERVICE_SUCCESS), RpcResult.class);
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
            errMsg = EmptyUtil.isNoEmpty(e.getMessage()) ? e.getMessage() : e.toString();
        }

        // A general exception without a message is reported by its description, so the result is
        // marked as an error when the upgrade failed.
        if (EmptyUtil.isNoEmpty(errMsg)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(errMsg);
        }

        return JSON.toJSONString(rpcResult);
    }
}
