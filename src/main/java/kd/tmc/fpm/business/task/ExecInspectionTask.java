/*
 * Runs one inspection pass as a background job. The serialized InspectHeader is deserialized from
 * the parameter map and handed to InspectionExecuteBizService. A success flag or a single error
 * message is then reported, and progress is completed at 100; the trace id is only logged.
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
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.mvc.service.inspection.IInspectionExecuteBizService;
import kd.tmc.fpm.business.mvc.service.inspection.impl.InspectionExecuteBizService;

import org.apache.commons.lang3.StringUtils;

/**
 * 巡检规则执行
 */
public class ExecInspectionTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ExecInspectionTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null parameter map ends the job with no feedback at all.
        if (map == null) {
            return;
        }
        // The trace id is only written to the log, to link this run with whatever triggered it.
        Object traceId = map.get("traceId");
        logger.info("触发任务的traceId:{}", traceId);
        String headerStr = (String) map.get("inspectHeader");
        InspectHeader inspectHeader = (InspectHeader) SerializeUtil.deserialize(headerStr, InspectHeader.class);
        this.doExecute(inspectHeader);
    }

    private void doExecute(InspectHeader inspectHeader) {
        // Unlike the member import, a failure here reports a single string under "errorMessage"
        // rather than a list.
        Map<String, Object> returnDataMap = new HashMap<>(16);
        returnDataMap.put("success", true);
        try {
            //任务已开始
            updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待", "ExecInspectionTask_0", "tmc-fpm-business"), null);
            IInspectionExecuteBizService inspectionExecuteBizService = new InspectionExecuteBizService();
            inspectionExecuteBizService.execute(inspectHeader);
        } catch (Exception e) {
            logger.error("执行巡检失败 ", e);
            returnDataMap.put("success", false);
            String errMsg = StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("执行巡检失败，请稍后再试或联系管理员。", "ExecInspectionTask_1", "tmc-fpm-business") :
                    e.getMessage();
            returnDataMap.put("errorMessage", errMsg);
        }
        // Runs after both success and a caught exception, so the caller always gets a result and
        // 100 percent.
        feedbackCustomdata(returnDataMap);
        updatePercent(100, ResManager.loadKDString("执行完成", "ExecInspectionTask_2", "tmc-fpm-business"), null);
    }

    public void updatePercent(int process, String message, Map<String, Object> customData) {
        // An empty message reports only the percentage and drops any custom data.
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        } else {
            feedbackProgress(process);
        }
    }
}
