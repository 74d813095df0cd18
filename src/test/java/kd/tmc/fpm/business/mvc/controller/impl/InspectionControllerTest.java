/*
 * Tests the inspection controller's execute and repair calls through JSON jobs. Each job names the
 * controller method and its argument and seeds entity or table rows under "data". The output holds
 * the page commands under "result.view" and the saved entities under "changed". Execute and repair
 * are first tested on their own seeded rows. The last test chains them: JobRun.then runs the
 * repair on the host the execute used, so the log the execute stored is the one repaired.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * An inspection run from the page stores its log and tells the page it succeeded; a repair marks
 * the log's records repaired without a message.
 */
class InspectionControllerTest {

    /** An inspection of the execute records of system 5, whose record 61's bill 900 is gone. */
    private static final String EXECUTE = """
                {"context": {"userId": 1, "orgId": 1},
                 "data": {"fpm_bodysysmanage": [{"id": 5, "name": "Sys", "org": {"_entity": "bos_org", "id": 1},
                    "currency": {"_entity": "bd_currency", "id": 1}, "ratetype": {"_entity": "bd_exratetable", "id": 1}}],
                  "fpm_inspection_config": [{"id": 8, "number": "IC1"}],
                  "fpm_executeplan": [{"id": 61, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 5}, "deleteflag": "0",
                    "executeoperatorstatus": "C", "planexecuteop": "A", "bizbillid": 900, "billbizetype": "cas_paybill"}]},
                 "run": {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.InspectionController", "method": "execute",
                   "args": [{"systemId": 5, "inspectionConfigId": 8, "inspectionScope": "EXEC_RECORD_INSPECTION",
                     "inspectionType": {"number": "INSPECT_BUSINESS_TRACE"}, "reportOrgIdList": [],
                     "inspectDateRange": {"allPeriodMemberIdList": []}}]}}}
                """;

    @Test
    void executeStoresLogOfRecordWhoseBillIsGone() {
        JSONObject out = JobRun.run(EXECUTE);

        JSONObject view = out.getJSONObject("result").getJSONArray("view").getJSONObject(0);
        assertEquals("showSuccessMessage", view.getString("method"));
        assertEquals(List.of("执行巡检成功。"), view.getJSONArray("args"));
        // The stored log's result is EXCEPTION because plan 61 points at cas_paybill bill 900 and
        // the seeded data holds no such bill. The log's exec-record entry names record 61.
        JSONObject log = out.getJSONObject("changed").getJSONArray("fpm_inspection_log").getJSONObject(0);
        assertEquals("EXCEPTION", log.getString("execresult"));
        assertEquals(61, log.getJSONArray("entry_exec_record").getJSONObject(0).getIntValue("e_exec_record"));
    }

    @Test
    void repairMarksRecordOfDeletedBillRepairedSilently() {
        // Log 71 and its record row are seeded directly as table rows, both PENDING, and plan 61
        // is marked deleted (deleteflag "1"). So this repair needs no prior inspection.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {"fpm_bodysysmanage": [{"id": 5, "name": "Sys", "org": {"_entity": "bos_org", "id": 1},
                    "currency": {"_entity": "bd_currency", "id": 1}, "ratetype": {"_entity": "bd_exratetable", "id": 1}}],
                  "fpm_executeplan": [{"id": 61, "deleteflag": "1", "planexecuteop": "A", "bizbillid": 900,
                    "billbizetype": {"_entity": "bos_entityobject", "id": "cas_paybill"}}],
                  "t_fpm_inspection_log": [{"fid": 71, "frepairresult": "PENDING"}],
                  "t_fpm_inspect_log_record": [{"fid": 71, "fexecrecordid": 61, "frepairresult": "PENDING"}]},
                 "run": {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.InspectionController", "method": "repair",
                   "args": [{"systemId": 5, "inspectionLogId": 71, "inspectionScope": "EXEC_RECORD_INSPECTION", "execRecordIdList": [61]}]}}}
                """);

        // An empty view list means the repair sends the page no message, unlike execute, which
        // shows a success message.
        assertEquals(List.of(), out.getJSONObject("result").getJSONArray("view"));
        // The values are read with SQL because the log was seeded as raw table rows. Both the
        // record row and the log row move from PENDING to REPAIRED.
        assertEquals("REPAIRED", ReportJobData.sql("select frepairresult from t_fpm_inspect_log_record where fexecrecordid = 61"));
        assertEquals("REPAIRED", ReportJobData.sql("select frepairresult from t_fpm_inspection_log where fid = 71"));
    }

    /**
     * The log that an inspection stored is repaired on the same host: its record's entry and then
     * the log itself are REPAIRED.
     */
    @Test
    void repairOfAStoredLogMarksTheLogRepaired() {
        // Runs the shared EXECUTE job first and takes the id the new log was stored under, since
        // the repair below must name that log.
        long logId = JobRun.run(EXECUTE).getJSONObject("changed").getJSONArray("fpm_inspection_log").getJSONObject(0).getLongValue("id");

        // This job seeds only plan 61 again, now deleted, and relies on the state the execute left
        // on the host. The stored log's id is formatted into inspectionLogId.
        JSONObject out = JobRun.then("""
                {"data": {"fpm_executeplan": [{"id": 61, "deleteflag": "1", "planexecuteop": "A", "bizbillid": 900,
                    "billbizetype": {"_entity": "bos_entityobject", "id": "cas_paybill"}}]},
                 "run": {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.InspectionController", "method": "repair",
                   "args": [{"systemId": 5, "inspectionLogId": %d, "inspectionScope": "EXEC_RECORD_INSPECTION", "execRecordIdList": [61]}]}}}
                """.formatted(logId));

        JSONObject log = out.getJSONObject("changed").getJSONArray("fpm_inspection_log").getJSONObject(0);
        assertEquals("REPAIRED", log.getJSONArray("entry_exec_record").getJSONObject(0).getString("e_exec_repairresult"));
        assertEquals("REPAIRED", log.getString("repairresult"));
    }
}
