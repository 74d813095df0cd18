/*
 * Runs a data repair as a scheduled background task and reports the outcome through task progress
 * feedback. execute reads a serialized RepairHeader from the "repairHeader" parameter. doExecute
 * builds a RepairContext from that header, asks DataRepairServiceFactory for the repair service
 * that fits the context, and runs it. The outcome goes back as custom data with a "success" flag
 * and, on failure, an "errorMessage". Progress is reported at 0 before the repair and at 100 after
 * it.
 */
package kd.tmc.fpm.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.ext.tmc.utils.SerializeUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.mvc.service.inspection.factory.DataRepairServiceFactory;
import kd.tmc.fpm.business.mvc.service.inspection.factory.InspectContextFactory;
import kd.tmc.fpm.business.mvc.service.inspection.repair.IInspectDataRepair;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据修复后台任务
 *
 **/
public class RepairDataTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(RepairDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // With no parameter map, nothing runs and no progress is fed back.
        if (map == null) return;

        logger.info("traceId:{}", map.get("traceId"));

        String headerStr = (String) map.get("repairHeader");
        // The deserialized header drives both the repair context and the choice of repair service
        // below.
        RepairHeader inspectHeader = (RepairHeader) SerializeUtil.deserialize(headerStr, RepairHeader.class);
        doExecute(inspectHeader);
    }

    private void doExecute(RepairHeader repairHeader) {

        Map<String, Object> returnDataMap = new HashMap<>(16);
        // success starts as true and is set to false only when the repair result reports failure.
        returnDataMap.put("success", true);
        updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待", "RepairDataTask_0", "tmc-fpm-business"), null);

        //构造修复的上下文对象
        RepairContext repairContext = InspectContextFactory.getRepairContext(repairHeader);
        //获取到修复的服务
        IInspectDataRepair inspectDataRepairService = DataRepairServiceFactory.getInspectDataRepairService(repairContext);
        //修复数据
        FpmOperateResult<Object> fpmOperateResult = inspectDataRepairService.inspectDataRepair(repairContext);

        if (!fpmOperateResult.isSuccess()) {
            logger.error("执行巡检失败 ", fpmOperateResult.getMessageList());
            returnDataMap.put("success", false);
            String errMsg = ResManager.loadKDString("执行数据修复失败，请稍后再试或联系管理员。", "RepairDataTask_1", "tmc-fpm-business");
            returnDataMap.put("errorMessage", errMsg);
        }

        // Custom data is fed back before the final 100 percent progress update.
        feedbackCustomdata(returnDataMap);
        updatePercent(100, ResManager.loadKDString("执行完成", "RepairDataTask_2", "tmc-fpm-business"), null);
    }


    /**
     * A blank message falls back to the progress-only overload, which also drops customData.
     */
    public void updatePercent(int process, String message, Map<String, Object> customData) {
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        } else {
            feedbackProgress(process);
        }
    }
}
