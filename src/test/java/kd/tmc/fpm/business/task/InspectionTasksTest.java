/*
 * Builds InspectHeader objects with the header helper and serialises them to Base64 as the
 * inspectHeader param of ExecInspectionTask. The tests then read the inspection log rows the run
 * writes. The monitor task is run both alone and after an amount inspection, so a finding logged
 * by one run is seen as a failed check by the next. FIDataCheckUtil's stop flag is set through a
 * static call and must be restored after use.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.opservice.report.ReportJobData;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;

/**
 * The inspection run started from a page, and the daily check of pending inspection findings.
 */
class InspectionTasksTest {

    /**
     * One enabled system, S1 with id 5. The monitor runs on this alone, or on the data left by the
     * inspection before it.
     */
    private static final String MONITOR = """
            {"data":{"fpm_bodysysmanage":[{"id":5,"number":"S1","enable":"1"}]},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.InspectionMonitorTask"}}}
            """;

    @Test
    void monitorPassesWithoutPendingFindingsAndRefusesOnceStopped() {
        assertEquals(true, JobRun.run(MONITOR).getJSONObject("result").get("passed"));
        // With the stop flag set, the monitor reports passed false even with no pending finding.
        // The flag is reset in finally so a failing assertion cannot leave it on for later tests.
        FIDataCheckUtil.setStop(true);
        try {
            assertEquals(false, JobRun.run(MONITOR).getJSONObject("result").get("passed"));
        } finally {
            FIDataCheckUtil.setStop(false);
        }
    }

    @Test
    void execInspectionLogsRecordsWhoseBillIsGoneAndReportsAHeaderItCannotRun() {
        // Execute-record scope for system 5 with no period ids. Record 61 in the data points at
        // bill 900 of cas_paybill, which no data row holds.
        InspectHeader header = header(5L, InspectionScope.EXEC_RECORD_INSPECTION, Set.of());
        String run = """
                {"data":{"fpm_bodysysmanage":[{"id":5,"name":"Sys","org":{"_entity":"bos_org","id":1},
                    "currency":{"_entity":"bd_currency","id":1},"ratetype":{"_entity":"bd_exratetable","id":1}}],
                  "fpm_inspection_config":[{"id":8,"number":"IC1"}],
                  "fpm_executeplan":[{"id":61,"bodysys":{"_entity":"fpm_bodysysmanage","id":5},"deleteflag":"0",
                    "executeoperatorstatus":"C","planexecuteop":"A","bizbillid":900,"billbizetype":"cas_paybill"}]},
                 "run":{"task":{"class":"kd.tmc.fpm.business.task.ExecInspectionTask","params":{"inspectHeader":"%s"}}}}
                """;
        // The serialised header travels as one Base64 string param.
        JSONObject out = JobRun.run(run.formatted(SerializationUtils.serializeToBase64(header)));
        assertEquals(true, out.getJSONObject("result").getJSONObject("customData").get("success"));
        JSONObject log = out.getJSONObject("changed").getJSONArray("fpm_inspection_log").getJSONObject(0);
        // The missing bill gives the log the result EXCEPTION, with record 61 listed in its exec
        // record entry.
        assertEquals("EXCEPTION", log.getString("execresult"));
        assertEquals(61, log.getJSONArray("entry_exec_record").getJSONObject(0).getIntValue("e_exec_record"));

        // Without a system id the header cannot be run; the task still returns, with success false
        // rather than an exception.
        header.setSystemId(null);
        JSONObject refused = JobRun.run(run.formatted(SerializationUtils.serializeToBase64(header)));
        assertEquals(false, refused.getJSONObject("result").getJSONObject("customData").get("success"));
    }

    @Test
    void amountInspectionLogsADifferenceThatTheMonitorThenReports() {
        // line 252 of report 202 has executed 0, its one execute record 30 (the sum plan of its period moved away)
        String header = SerializationUtils.serializeToBase64(header(101L, InspectionScope.REPORT_INSPECTION, Set.of(142L)));
        JSONObject out = ReportJobData.run("""
                {"task":{"class":"kd.tmc.fpm.business.task.ExecInspectionTask","params":{"inspectHeader":"%s"}}}""".formatted(header),
                """
                {"fpm_inspection_config":[{"id":8,"number":"IC1"}],"t_fpm_report_period":[{"fid":202,"fbasedataid":142}],
                 "fpm_report":[{"id":203,"reportperiod":{"_entity":"fpm_member","id":146}}],
                 "fpm_executeplan":[{"id":61,"bodysys":{"_entity":"fpm_bodysysmanage","id":101},"reportperiod":{"_entity":"fpm_member","id":142},
                   "reportorg":{"_entity":"fpm_member","id":147},"subjectmem":{"_entity":"fpm_member","id":143},"matchedreportdataids":"252",
                   "planexecuteop":"A","deleteflag":"0","executeoperatorstatus":"C","realamt":30,"bizbillid":900,"billbizetype":"cas_paybill"}]}""");
        JSONObject log = out.getJSONObject("changed").getJSONArray("fpm_inspection_log").getJSONObject(0);
        String errorInfo = log.getJSONArray("entry_consistency_error").getJSONObject(0).getString("e_cons_errorinfo");
        // The error text carries both sides of the mismatch: 0 from the plan line and 30 from the
        // record total.
        assertEquals("计划表实占额度0；执行记录合计额度30", errorInfo);

        // A monitor run after the inspection finds the pending finding. It fails and repeats the
        // logged error text in its first result's message.
        JSONObject monitored = JobRun.then(MONITOR).getJSONObject("result");
        assertEquals(false, monitored.get("passed"));
        assertTrue(monitored.getJSONArray("results").getJSONObject(0).getString("message").contains(errorInfo));
    }

    /**
     * Fixes config 8, the business-trace target type and an empty report org list. systemId and
     * scope vary per test; periodIds becomes the date range's period member ids.
     */
    private static InspectHeader header(Long systemId, InspectionScope scope, Set<Long> periodIds) {
        InspectHeader header = new InspectHeader();
        header.setSystemId(systemId);
        header.setInspectionConfigId(8L);
        header.setInspectionScope(scope);
        header.setInspectionType(InspectionTargetType.INSPECT_BUSINESS_TRACE);
        header.setReportOrgIdList(List.of());
        InspectDateRange dateRange = new InspectDateRange();
        dateRange.setAllPeriodMemberIdList(periodIds);
        header.setInspectDateRange(dateRange);
        return header;
    }
}
