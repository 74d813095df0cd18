package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;

/**
 * The inspection run started from a page, and the daily check of pending inspection findings.
 */
class InspectionTasksTest {

    private static final String MONITOR = """
            {"data":{"fpm_bodysysmanage":[{"id":5,"number":"S1","enable":"1"}]},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.InspectionMonitorTask"}}}
            """;

    @Test
    void monitorPassesWithoutPendingFindingsAndRefusesOnceStopped() {
        assertEquals(true, JobRun.run(MONITOR).getJSONObject("result").get("passed"));
        FIDataCheckUtil.setStop(true);
        try {
            assertEquals(false, JobRun.run(MONITOR).getJSONObject("result").get("passed"));
        } finally {
            FIDataCheckUtil.setStop(false);
        }
    }

    @Test
    void execInspectionLogsRecordsWhoseBillIsGoneAndReportsAHeaderItCannotRun() {
        InspectHeader header = new InspectHeader();
        header.setSystemId(5L);
        header.setInspectionConfigId(8L);
        header.setInspectionScope(InspectionScope.EXEC_RECORD_INSPECTION);
        header.setInspectionType(InspectionTargetType.INSPECT_BUSINESS_TRACE);
        header.setReportOrgIdList(List.of());
        InspectDateRange dateRange = new InspectDateRange();
        dateRange.setAllPeriodMemberIdList(Set.of());
        header.setInspectDateRange(dateRange);
        String run = """
                {"data":{"fpm_bodysysmanage":[{"id":5,"name":"Sys","org":{"_entity":"bos_org","id":1},
                    "currency":{"_entity":"bd_currency","id":1},"ratetype":{"_entity":"bd_exratetable","id":1}}],
                  "fpm_inspection_config":[{"id":8,"number":"IC1"}],
                  "fpm_executeplan":[{"id":61,"bodysys":{"_entity":"fpm_bodysysmanage","id":5},"deleteflag":"0",
                    "executeoperatorstatus":"C","planexecuteop":"A","bizbillid":900,"billbizetype":"cas_paybill"}]},
                 "run":{"task":{"class":"kd.tmc.fpm.business.task.ExecInspectionTask","params":{"inspectHeader":"%s"}}}}
                """;
        JSONObject out = JobRun.run(run.formatted(SerializationUtils.serializeToBase64(header)));
        assertEquals(true, out.getJSONObject("result").getJSONObject("customData").get("success"));
        JSONObject log = out.getJSONObject("changed").getJSONArray("fpm_inspection_log").getJSONObject(0);
        assertEquals("EXCEPTION", log.getString("execresult"));
        assertEquals(61, log.getJSONArray("entry_exec_record").getJSONObject(0).getIntValue("e_exec_record"));

        header.setSystemId(null);
        JSONObject refused = JobRun.run(run.formatted(SerializationUtils.serializeToBase64(header)));
        assertEquals(false, refused.getJSONObject("result").getJSONObject("customData").get("success"));
    }
}
