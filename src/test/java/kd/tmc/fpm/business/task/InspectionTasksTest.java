package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.tmc.fpm.JobRun;

/**
 * The inspection run started from a page, and the daily check of pending inspection findings.
 */
class InspectionTasksTest {

    private static final String MONITOR = """
            {"data":{"fpm_bodysysmanage":[{"id":5,"number":"S1","enable":"1"}]},
             "run":{"call":{"class":"kd.tmc.fpm.business.task.InspectionMonitorTask","method":"execute","args":[]}}}
            """;

    @Test
    void monitorPassesWithoutPendingFindingsAndRefusesOnceStopped() {
        assertEquals(true, JobRun.run(MONITOR).get("result"));
        FIDataCheckUtil.setStop(true);
        try {
            assertEquals(false, JobRun.run(MONITOR).get("result"));
        } finally {
            FIDataCheckUtil.setStop(false);
        }
    }

    @Test
    void execInspectionReportsAHeaderItCannotRun() {
        JSONObject out = JobRun.run("""
                {"run":{"task":{"class":"kd.tmc.fpm.business.task.ExecInspectionTask","params":{"traceId":"t1",
                  "inspectHeader":"{\\"inspectionScope\\":\\"EXEC_RECORD_INSPECTION\\"}"}}}}
                """);
        JSONObject data = out.getJSONObject("result").getJSONObject("customData");
        assertEquals(false, data.get("success"));
        assertEquals(100, out.getJSONObject("result").getIntValue("progress"));
    }
}
