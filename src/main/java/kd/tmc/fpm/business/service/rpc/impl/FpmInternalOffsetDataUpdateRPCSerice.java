/*
 * Runs the data-upgrade services named in a list of class names and returns the outcome as a
 * JSON-serialized RpcResult. Each string entry is loaded by reflection through this class's class
 * loader, instantiated if it implements IUpgradeService, and its updateData is run in list order.
 * A KDBizException is recorded as "className:message"; any other exception is passed, with the
 * shared error list, to that service's handleException. Collected errors switch the status to
 * ERROR and become the message, joined by semicolons.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.service.rpc.IFpmUpdateRPCService;

/**
 * 内部抵消数据升级服务
 */
@Deprecated
public class FpmInternalOffsetDataUpdateRPCSerice implements IFpmUpdateRPCService {
    private static final Log LOGGER = LogFactory.getLog(FpmInternalOffsetDataUpdateRPCSerice.class);

    @Override
    public String upgrade(List param) {

        RpcResult rpcResult = new RpcResult();

        // A null or empty list is rejected before anything runs, so no service is touched.
        if (EmptyUtil.isEmpty(param)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(ResManager.loadKDString("参数不能为空","FpmInternalOffsetDataUpdateRPCSerice_0","tmc-fpm-business",new Object[0]));
            return JSON.toJSONString(rpcResult);
        }

        rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);

        List<String> errorMsg = new ArrayList<String>(8);
        // Entries that are not strings are only logged and skipped, so they neither fail the call
        // nor add an error.
        for (Object classNameObj : param) {//多个类参数可拆分调用
            if (!String.class.isInstance(classNameObj)) {
                LOGGER.info("参数类型不是字符串");
                continue;
            }
            String className = (String) classNameObj;
            IUpgradeService upgradeServiceByTypeClass = null;
            try {
                // Passing false defers static initialization until newInstance runs the
                // no-argument constructor.
                Class clazz = Class.forName(className, false, FpmInternalOffsetDataUpdateRPCSerice.class.getClassLoader());
                if (IUpgradeService.class.isAssignableFrom(clazz)) {
                    upgradeServiceByTypeClass = (IUpgradeService) clazz.newInstance();
                }
            } catch (Exception e) {
                LOGGER.error(e);
            }

            // A class that cannot be loaded, does not implement IUpgradeService or cannot be
            // constructed ends the whole call here; services earlier in the list keep their
            // effects, and the errors they collected are not in the returned message.
            if (upgradeServiceByTypeClass == null) {
                rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
                rpcResult.setMessage("upgradeServiceByTypeClass Object is NULL");
                return JSON.toJSONString(rpcResult);
            }

            try {
                upgradeServiceByTypeClass.updateData();
            } catch (KDBizException bizException) {
                LOGGER.error(bizException);
                errorMsg.add(String.join(":", className, bizException.getMessage()));
            } catch (Exception e) {
                LOGGER.error(e);
                upgradeServiceByTypeClass.handleException(e, errorMsg);
            }
        }

        // Two failing services "a.B" and "c.D" with messages "x" and "y" give the message
        // "a.B:x;c.D:y".
        if (EmptyUtil.isNoEmpty(errorMsg)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(errorMsg.stream().collect(Collectors.joining(";")));
        }

        return JSON.toJSONString(rpcResult);
    }
}
