/*
 * Base for scheduled tasks that wraps the subclass's doExecute with progress reporting and error
 * capture. execute logs the traceId from the parameter map, reports 0%, runs doExecute, and turns
 * any exception into an error message on the shared TaskResult. It then feeds back that result's
 * custom data and reports 100% whether or not doExecute failed. doExecute is package-private, so
 * subclasses overriding it must sit in this package.
 */
package kd.tmc.fpm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fpm.business.task.result.TaskResult;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractTraceIdTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AbstractTraceIdTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        TaskResult taskResult = new TaskResult();
        try {
            logger.info("traceId:{}", map.get("traceId"));
            updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待。", "AbstractTraceIdTask_0", "tmc-fpm-business",
                    new Object[0]), null);
            doExecute(requestContext, map, taskResult);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // An exception without a message falls back to the generic failure text so the result
            // always carries an error message.
            String errMsg = StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("执行任务失败，请稍后再试或联系管理员。",
                    "AbstractTraceIdTask_1", "tmc-fpm-business", new Object[0]) :
                    e.getMessage();
            taskResult.addErrorMessage(errMsg);
        }
        feedbackCustomdata(taskResult.getCustomData());
        updatePercent(100, ResManager.loadKDString("执行完成。", "AbstractTraceIdTask_2", "tmc-fpm-business",
                new Object[0]), null);
    }


    /**
     * 任务逻辑
     */
    abstract void doExecute(RequestContext requestContext, Map<String, Object> map, TaskResult taskResult);


    /**
     * 更新进度
     *
     * @param process 百分比
     * @param message 信息
     */
    public void updatePercent(int process, String message, Map<String, Object> customData) {
        // An empty message reports the percentage alone, and customData is passed on only together
        // with a message.
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        } else {
            feedbackProgress(process);
        }
    }
}
