/*
 * Runs the upgrade services registered in UpgradeServiceEnum for each class name in the request
 * and reports the result as a JSON RpcResult string. Unlike reflection-based loading, each name is
 * resolved by the enum lookup, and the services run in list order. One service's failure does not
 * stop later ones: a KDBizException adds "className:message", and any other exception is handed to
 * that service's handleException with the shared error list. Recorded errors set the ERROR status
 * and a semicolon-joined message.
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
import kd.tmc.fpm.business.mvc.enums.UpgradeServiceEnum;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.service.rpc.IFpmUpdateRPCService;

/**
 * 数据升级服务
 */
@Deprecated
public class FpmTemplateUpdateRPCService implements IFpmUpdateRPCService {
    private static final Log LOGGER = LogFactory.getLog(FpmTemplateUpdateRPCService.class);

    /**
     * 升级服务
     * @param param 升级服务类名列表
     * @return 执行结果JSON
     */
    @Override
    public String upgrade(List param) {
        RpcResult rpcResult = new RpcResult();
        // Null or empty input is answered with a localized error and nothing is run.
        if (EmptyUtil.isEmpty(param)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(ResManager.loadKDString("参数不能为空。","FpmTemplateUpdateRPCService_0", "tmc-fpm-business",new Object[0]));
            return JSON.toJSONString(rpcResult);
        }

        rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);

        List<String> errorMsg = new ArrayList<String>(8);
        for (Object classNameObj : param) {//多个类参数可拆分调用
            // Non-string entries are logged and skipped without counting as errors.
            if (!String.class.isInstance(classNameObj)) {
                LOGGER.info("参数类型不是字符串");
                continue;
            }
            String className = (String) classNameObj;
            // The service comes from the enum registry, so only names registered there resolve.
            IUpgradeService upgradeServiceByTypeClass = UpgradeServiceEnum.getUpgradeServiceByTypeClass(className);
            try {
                    upgradeServiceByTypeClass.updateData();
            } catch (KDBizException bizException) {
                LOGGER.error(bizException);
                errorMsg.add(String.join(":",className,bizException.getMessage()));
            } catch (Exception e) {
                LOGGER.error(e);
                upgradeServiceByTypeClass.handleException(e,errorMsg);
            }
        }
        // With errors "a.B:x" and "c.D:y" the message becomes "a.B:x;c.D:y".
        if (EmptyUtil.isNoEmpty(errorMsg)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(errorMsg.stream().collect(Collectors.joining(";")));
        }

        return JSON.toJSONString(rpcResult);
    }
}
