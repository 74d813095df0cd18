/*
 * Purges old task records. doProcess deletes, on the TMC database route, every t_fpm_task_record
 * row created at or before the date one month back from now. Its listener keeps only the first
 * record in a batch and marks the rest as ignored, so several queued cleanups collapse into one
 * run.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;
import kd.tmc.fpm.business.utils.ListHelper;

public class TaskCleanTaskProcessServiceImpl implements TaskProcessService {

    private static final Log logger = LogFactory.getLog(TaskCleanTaskProcessServiceImpl.class);

    @Override
    public void doProcess(TaskRecord taskRecord) {
        Date currentDate = DateUtils.getCurrentDate();
        // The cutoff is one month before the current date. Because the SQL uses "<=", a record
        // created exactly at the cutoff is also deleted.
        Date lastMonth = DateUtils.getLastMonth(currentDate, 1);
        String sql = "delete from t_fpm_task_record where fcreatetime <= ?";
        logger.info("即将执行的sql：{}，参数:{}", sql, lastMonth);
        DB.execute(DBRouteConst.TMC, sql, new Object[] {lastMonth});
    }

    @Override
    public TaskType getTaskType() {
        return null;
    }

    @Override
    public List<TaskProcessServiceLifeCycleListener> getTaskProcessServiceListeners() {
        return ListHelper.asList(taskRecordList -> {
            // A single record needs no change. From the second record onward, each is flagged as
            // ignored, so a batch of three keeps index 0 and ignores indexes 1 and 2.
            if (taskRecordList.size() == 1) {
                return;
            }
            for (int i = 1; i < taskRecordList.size(); i++) {
                taskRecordList.get(i).setIgnore(true);
            }
        });
    }
}
