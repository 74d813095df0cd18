/*
 * Runs the report preparation "genreport" operation through the host and checks two things: the
 * entry row it writes to the preparation and the reports it creates. The first test builds a whole
 * run file by hand around a system whose enable flag is "0". The second takes the shared report
 * data set through ReportJobData, with a preparation that is due this month. In both cases the
 * outcome of the run is kept as an entry row of the changed preparation. That row holds the
 * result, its detail text and, on success, the ids of the reports made.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.opservice.report.ReportJobData;
import kd.tmc.fpm.common.enums.ReportPrepareExecResultEnum;

/**
 * Generating the plan reports of a report preparation records each run as an entry row.
 */
class ReportPreparationGenReportServiceTest {

    @Test
    void disabledSystemRecordsFailedRun() {
        // System 101 is the only system and carries enable "0". Preparation 401 points at it, so
        // generation stops on the system check and no report is created.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 7, "orgId": 1},
                 "data": {
                  "fpm_bodysysmanage": [{"id": 101, "number": "SYS01", "name": "Sys", "enable": "0",
                     "org": {"_entity": "bos_org", "id": 1}, "currency": {"_entity": "bd_currency", "id": 1, "name": "CNY"},
                     "ratetype": {"_entity": "bd_exratetable", "id": 1}}],
                  "fpm_dimension": [{"id": 201, "number": "Org", "name": "Org", "basedata": "Org",
                     "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                  "fpm_member": [{"id": 301, "number": "O1", "name": "Org1", "level": 1, "isleaf": true, "enable": "1",
                     "sourceid": 1, "dimension": {"_entity": "fpm_dimension", "id": 201}}],
                  "fpm_reportpreparation": [{"id": 401, "number": "RP001", "fixedfrequency": false,
                     "bodysysmanage": {"_entity": "fpm_bodysysmanage", "id": 101},
                     "declarestartdate": "PERIOD_START_BEFORE", "declaredays": 5, "stopreportdate": "PERIOD_END_BEFORE",
                     "defaultstopreptime": 61200, "orgreporttype": {"_entity": "fpm_reporttype", "id": 501}}]},
                 "run": {"operation": {"entity": "fpm_reportpreparation", "key": "genreport", "ids": [401]}}}
                """);

        JSONObject result = out.getJSONObject("result");
        assertFalse(result.getBooleanValue("success"));
        // The operation error puts the preparation number and a colon in front of the message,
        // while the entry row below keeps the bare message.
        assertEquals("RP001:当前体系已被禁用，无法生成报表。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        JSONObject run = out.getJSONObject("changed").getJSONArray("fpm_reportpreparation").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0);
        assertEquals("failure", run.getString("execresult"));
        assertEquals("当前体系已被禁用，无法生成报表。", run.getString("execresultdetail"));
        // The preparation starts with no entry rows, so the recorded run is the first and gets seq
        // 1.
        assertEquals(1, run.getIntValue("seq"));
    }

    @Test
    void generatesReportOfCurrentPeriodForTemplateOrg() {
        // duePreparation makes org 147 the only user of released template 300 for report type 121.
        // It also adds period 148, running from the first of this month for 27 days, so one report
        // is expected.
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_reportpreparation", "key": "genreport", "ids": [401]}}""",
                ReportJobData.duePreparation(401L, false));

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray reports = out.getJSONObject("changed").getJSONArray("fpm_report");
        assertEquals(1, reports.size());
        JSONObject report = reports.getJSONObject(0);
        assertEquals(147L, report.getLongValue("reportorg"));
        assertEquals(148L, report.getLongValue("reportperiod"));
        assertEquals(300L, report.getLongValue("template"));
        // A newly generated report starts with both bill status and plan status "A".
        assertEquals("A", report.getString("billstatus"));
        assertEquals("A", report.getString("planstatus"));
        JSONObject run = out.getJSONObject("changed").getJSONArray("fpm_reportpreparation").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0);
        assertEquals(ReportPrepareExecResultEnum.SUCCESS.getValue(), run.getString("execresult"));
        assertEquals("本次生成资金计划单据1条。", run.getString("execresultdetail"));
        // With a single report, the tag field equals that one report's id.
        assertEquals(report.getString("id"), run.getString("planreportbillids_tag"));
    }
}
