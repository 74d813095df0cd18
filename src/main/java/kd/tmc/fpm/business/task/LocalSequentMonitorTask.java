/*
 * Marks local sequential task records as failed when they have stayed in HANDLING status for 30
 * minutes or more. execute queries records with HANDLING status that were created between one day
 * before now and now. It measures each record's age from its creation time, sets FAILED status and
 * a timeout message on the overdue ones, and saves them all in one batch. Records created before
 * the query window are not examined by this run.
 */
package kd.tmc.fpm.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.dto.TaskRecordQueryParamsDTO;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskRecordQueryService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskRecordQueryServiceImpl;

/**
 * 资金计划，本地时序任务执行超时监控
 */
public class LocalSequentMonitorTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(LocalSequentMonitorTask.class);
    private TaskRecordQueryService taskRecordQueryService = new TaskRecordQueryServiceImpl();
    private TaskHandleService handleService = new TaskHandleServiceImpl();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Date now = new Date();
        // 1天之内的任务记录
        Date lastDay = DateUtils.getLastDay(now, 1);

        // 查询出状态为：处理中的任务记录
        TaskRecordQueryParamsDTO queryParamsDTO = new TaskRecordQueryParamsDTO();
        queryParamsDTO.setStatus(TaskStatus.HANDLING);
        queryParamsDTO.setCreateStartTime(lastDay);
        queryParamsDTO.setCreateEndTime(now);
        List<TaskRecord> taskRecords = taskRecordQueryService.loadTaskByParams(queryParamsDTO);

        // With no handling records in the window, it logs the checked range and returns before any
        // update.
        if (CollectionUtils.isEmpty(taskRecords)){
            logger.info("[LocalSequentMonitorTask] 当前无超时任务. 时间检查范围：{}~{}", DateUtils.formatString(lastDay, "yyyy-MM-dd HH:mm:ss"),
                                                                                DateUtils.formatString(now, "yyyy-MM-dd HH:mm:ss"));
            return;
        }

        // 任务超时处理
        List<TaskRecord> needUpdateTask = new ArrayList<>(10);

        for (TaskRecord taskRecord : taskRecords) {
            Date createTime = taskRecord.getCreateTime();
            // Age is measured from creation time; for example, a record created 45 minutes ago
            // gives 45 and is failed, while one created 29 minutes ago stays HANDLING until a
            // later run.
            int diffMinute = DateUtils.getDiffMinute(createTime, now);

            // 任务执行时间若超过半小时，则认为该任务已经超时失败
            if (diffMinute >= 30){
                // The status is stored as the enum's name string, and the error text points to the
                // monitor log.
                taskRecord.setStatus(TaskStatus.FAILED.name());
                taskRecord.setErrorMsg("execute time out, need check monitor log");
                needUpdateTask.add(taskRecord);
                logger.warn("[LocalSequentMonitorTask] 当前任务已超时，任务ID：{}， 任务类型：{}", taskRecord.getId(), taskRecord.getTaskType());
            }
        }

        // 批量保存已超时的任务
        handleService.batchUpdateTask(needUpdateTask);
    }
}
