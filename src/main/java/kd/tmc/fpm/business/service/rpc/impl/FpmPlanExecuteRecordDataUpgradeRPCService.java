/*
 * Executes each upgrade service named in the request list and reports success or the collected
 * failures as a JSON RpcResult string. Names are resolved by reflection with this class's class
 * loader; only classes implementing IUpgradeService are instantiated and run, one after another in
 * list order. Business exceptions are stored as "className:message", while other exceptions go to
 * the service's own handleException together with the shared error list. At the end any recorded
 * error sets the ERROR status and a semicolon-joined message.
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

@Deprecated
public class FpmPlanExecuteRecordDataUpgradeRPCService implements IFpmUpdateRPCService{

    private static final Log LOGGER = LogFactory.getLog(FpmPlanExecuteRecordDataUpgradeRPCService.class);

    @Override
    public String upgrade(List param) {

        RpcResult rpcResult = new RpcResult();
        // The status stays SUCCESS only if the list is non-empty and no service reports an error.
        if (EmptyUtil.isEmpty(param)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(ResManager.loadKDString("参数不能为空","FpmPlanExecuteRecordDataUpgradeRPCService_0","tmc-fpm-business",new Object[0]));
            return JSON.toJSONString(rpcResult);
        }
        rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);
        List<String> errorMsg = new ArrayList<String>(8);
        for (Object classNameObj : param) {//多个类参数可拆分调用
            // A non-string element is logged at info level and ignored rather than treated as a
            // failure.
            if (!String.class.isInstance(classNameObj)) {
                LOGGER.info("参数类型不是字符串");
                continue;
            }
            String className = (String) classNameObj;
            IUpgradeService upgradeServiceByTypeClass = null;
            try {
                // Loading without initialization means static setup waits until newInstance calls
                // the constructor.
                Class clazz = Class.forName(className, false, FpmPlanExecuteRecordDataUpgradeRPCService.class.getClassLoader());
                if (IUpgradeService.class.isAssignableFrom(clazz)) {
                    upgradeServiceByTypeClass = (IUpgradeService) clazz.newInstance();
                }
            } catch (Exception e) {
                LOGGER.error(e);
            }

            // An unresolvable or non-IUpgradeService name returns at once with this fixed message,
            // dropping any errors gathered from earlier entries whose upgrades already ran.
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

        // For example, errors "a.B:x" and "c.D:y" are returned as the single message
        // "a.B:x;c.D:y".
        if (EmptyUtil.isNoEmpty(errorMsg)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(errorMsg.stream().collect(Collectors.joining(";")));
        }
        return JSON.toJSONString(rpcResult);

    }
}
