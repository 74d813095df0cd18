/*
 * Runs the task-record execute operation through JobRun and checks that a task with status DONE is
 * refused while one with status WAITING passes.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Executing task records (fpm_taskrecord/execute).
 */
class TaskRecordExecuteValidatorTest {

    @Test
    void refusesADoneTaskAndLetsAWaitingOneRun() {
        // Both tasks share tasktype TASK_CLEAN, so the status alone decides which one is refused.
        JSONObject result = JobRun.run("""
            {"data": {"fpm_taskrecord": [
               {"id": 1, "status": "DONE", "tasktype": "TASK_CLEAN"},
               {"id": 2, "status": "WAITING", "tasktype": "TASK_CLEAN"}]},
             "run": {"operation": {"entity": "fpm_taskrecord", "key": "execute", "ids": [1, 2]}}}
            """).getJSONObject("result");
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("执行完成的任务不能再次执行。", errors.getJSONObject(0).getString("message"));
        assertEquals(List.of(2), result.getJSONArray("successPkIds"));
    }
}
