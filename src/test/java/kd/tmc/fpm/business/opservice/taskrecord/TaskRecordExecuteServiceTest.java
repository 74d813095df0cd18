/*
 * Executes task record 11 through the host and checks what the run leaves behind. RUN fills its
 * %1$s slots with the task type, which both the entity row and the table row of record 11 use. The
 * table also holds record 12, a done audit task created earlier. The clean task removes that older
 * record and marks itself done. The audit task is written back as failed, with the exception text.
 */
package kd.tmc.fpm.business.opservice.taskrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.JobRun;

/**
 * Executing a task record runs its task under the task type's lock and writes the outcome.
 */
class TaskRecordExecuteServiceTest {

    /**
     * Record 11 has a create time far in the future and record 12 an old one, and after the clean
     * run only record 11 is left.
     */
    private static final String RUN = """
            {"context": {"userId": 1, "orgId": 1},
             "data": {
              "fpm_taskrecord": [{"id": 11, "name": "task", "tasktype": "%1$s", "status": "WAITING", "tasknum": 0,
                 "retry": 0, "groupid": "1", "taskinfo": "{}", "objectid": 1, "objectentitynumber": "fpm_taskrecord"}],
              "t_fpm_task_record": [
                 {"fid": 11, "ftasktype": "%1$s", "fstatus": "WAITING", "ftasknum": 0, "fcreatetime": "2099-01-01 00:00:00"},
                 {"fid": 12, "ftasktype": "REPORT_PLAN_AUDIT", "fstatus": "DONE", "ftasknum": 1, "fcreatetime": "2020-01-01 00:00:00"}]},
             "run": {"operation": {"entity": "fpm_taskrecord", "key": "execute", "ids": [11]}}}
            """;

    @Test
    void cleanTaskDeletesOldRecordsAndIsDone() {
        JSONObject out = JobRun.run(String.format(RUN, "TASK_CLEAN"));

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        // Reads every table row, ordered by fid, as "fid:status:tasknum;". Only record 11 remains;
        // it is done and its count has risen from 0 to 1.
        assertEquals("11:DONE:1;", DB.query(DBRouteConst.TMC, "select fid, fstatus, ftasknum from t_fpm_task_record order by fid", rs -> {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                rows.append(rs.getLong(1)).append(':').append(rs.getString(2)).append(':').append(rs.getInt(3)).append(';');
            }
            return rows.toString();
        }));
    }

    @Test
    void failingTaskIsWrittenFailed() {
        // an audit task without its report parameters cannot get its lock strategy
        JSONObject out = JobRun.run(String.format(RUN, "REPORT_PLAN_AUDIT"));

        // The operation still reports success even though the task failed; the failure is recorded
        // on the task record.
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject task = out.getJSONObject("changed").getJSONArray("fpm_taskrecord").getJSONObject(0);
        assertEquals("FAILED", task.getString("status"));
        assertEquals(1, task.getIntValue("tasknum"));
        // The stored error text starts with the class name of the exception that was thrown.
        assertTrue(task.getString("errormsg_tag").startsWith("kd.bos.exception.KDBizException"));
    }
}
