/*
 * Runs the sync operation on report 201, whose outcome depends on the global config
 * "startmutilsync". With that switch set to "true", the report is logged to t_fpm_shreksynclog
 * under system 101 and entity name fpm_report. Without the config row, the run throws an
 * IllegalStateException carrying the expected message.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReportPlanSyncMddServiceTest {

    private static final String SYNC = """
            {"operation": {"entity": "fpm_report", "key": "syncmdd", "ids": [201]}}""";

    @Test
    void syncQueuesTheReportForTheMultiDimensionalStore() {
        ReportJobData.run(SYNC, """
                {"fpm_globalconfig": [{"id": 601, "number": "startmutilsync", "value": "true"}]}""");
        assertEquals(101L, ((Number) ReportJobData.sql("select fsystemid from t_fpm_shreksynclog where fentityid = 201")).longValue());
        assertEquals("fpm_report", ReportJobData.sql("select fentityname from t_fpm_shreksynclog where fentityid = 201"));
    }

    @Test
    void syncIsRefusedWhileTheSwitchIsOff() {
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> ReportJobData.run(SYNC, null));
        assertTrue(e.getMessage().contains("请先开启多维同步参数"));
    }
}
