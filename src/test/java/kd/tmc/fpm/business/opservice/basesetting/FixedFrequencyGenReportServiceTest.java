/*
 * Runs genreport on a fixed-frequency report preparation whose system has no fpm_template rows and
 * checks two outcomes: the failed result and the record table. The data seeds one system with org
 * and period dimensions, a preparation with report type 121, and one earlier success record at
 * fseq 1. After the run, the test reads t_fpm_fpmbillgenrecord directly with DB.query on the TMC
 * route rather than through the changed set.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.JobRun;

/**
 * A fixed-frequency report preparation writes each run as a record row of its table; a failed
 * latest run fails the operation with its detail.
 */
class FixedFrequencyGenReportServiceTest {

    @Test
    void runWithoutTemplateRecordedAsFailure() {
        // No fpm_template rows are seeded, so the preparation finds no template to generate from.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 7, "orgId": 1},
                 "data": {
                  "fpm_bodysysmanage": [{"id": 101, "number": "SYS01", "name": "Sys", "enable": "1",
                     "org": {"_entity": "bos_org", "id": 1}, "currency": {"_entity": "bd_currency", "id": 1, "name": "CNY"},
                     "ratetype": {"_entity": "bd_exratetable", "id": 1}}],
                  "fpm_dimension": [
                     {"id": 131, "number": "Org", "name": "Org", "basedata": "Org", "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
                     {"id": 132, "number": "Period", "name": "Period", "basedata": "Period", "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                  "fpm_member": [
                     {"id": 141, "number": "ORG01", "name": "Head office", "level": 1, "isleaf": true, "enable": "1", "dimtype": "Org",
                      "dimension": {"_entity": "fpm_dimension", "id": 131}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
                     {"id": 142, "number": "2024-01", "name": "2024-01", "level": 1, "isleaf": true, "enable": "1", "dimtype": "Period",
                      "startdate": 1704067200000, "enddate": 1706659200000, "periodtype": "M",
                      "dimension": {"_entity": "fpm_dimension", "id": 132}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                  "fpm_reportpreparation": [{"id": 401, "number": "RP001", "fixedfrequency": true,
                     "bodysysmanage": {"_entity": "fpm_bodysysmanage", "id": 101},
                     "declarestartdate": "PERIOD_START_BEFORE", "declaredays": 5, "stopreportdate": "PERIOD_END_BEFORE",
                     "defaultstopreptime": 61200, "orgreporttype": {"_entity": "fpm_orgreporttype", "id": 121}}],
                  "t_fpm_fpmbillgenrecord": [{"fid": 401, "fentryid": 1, "fseq": 1, "fexecresult": "success",
                     "fexecresultdetail": "done", "fexectime": "2024-01-01 00:00:00"}]},
                 "run": {"operation": {"entity": "fpm_reportpreparation", "key": "genreport", "ids": [401]}}}
                """);

        JSONObject result = out.getJSONObject("result");
        // The operation fails as a whole because its latest run failed.
        assertFalse(result.getBooleanValue("success"));
        // The error message is prefixed with the preparation number and a colon, and its text is
        // compared exactly.
        assertEquals("RP001:没有符合条件的资金计划模板", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        // the new record comes first, the earlier one moves down
        assertEquals("1:failure;2:success;", DB.query(DBRouteConst.TMC,
                "select fseq, fexecresult from t_fpm_fpmbillgenrecord where fid=401 order by fseq", rs -> {
                    // Joins the rows as "seq:result;" in fseq order. For example, the new failure
                    // at 1 and the earlier success at 2 give "1:failure;2:success;".
                    StringBuilder rows = new StringBuilder();
                    while (rs.next()) {
                        rows.append(rs.getInt(1)).append(':').append(rs.getString(2)).append(';');
                    }
                    return rows.toString();
                }));
    }
}
