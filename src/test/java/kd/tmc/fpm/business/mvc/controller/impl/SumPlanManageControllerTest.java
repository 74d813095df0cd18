package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.cache.PageCache;
import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * The sum plan page counts the reports below a sum plan and shows the count; it loads the sum
 * plan's sheet, keeps its data manager in the page cache for the later edits, and runs the inner
 * offset of the sum plan.
 */
class SumPlanManageControllerTest {

    private static final String CONTROLLER = "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController";

    /** The sum report's period, the template's amount unit and the metrics the sum sheet reads. */
    private static final String SHEET_DATA = """
            {"t_fpm_report_period": [{"fid": 203, "fbasedataid": 142}],
             "fpm_template_bak": [{"id": 301, "amountunit": "one"}],
             "fpm_member": [{"id": 145, "metricdatatype": "amount"},
               {"id": 148, "number": "ACTMAT", "metricpresettype": "ACTMAT", "metricdatatype": "amount", "dimtype": "Metric", "enable": "1", "level": 1, "isleaf": true,
                "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
               {"id": 149, "number": "REPORTPLANAMT", "metricpresettype": "REPORTPLANAMT", "metricdatatype": "amount", "dimtype": "Metric", "enable": "1", "level": 1, "isleaf": true,
                "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
               {"id": 150, "number": "ORIGINALPLANAMT", "metricpresettype": "ORIGINALPLANAMT", "metricdatatype": "amount", "dimtype": "Metric", "enable": "1", "level": 1, "isleaf": true,
                "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}]}""";

    @Test
    void countSumPlanShowsCountOfReportsBelow() {
        JSONObject out = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController",
                          "method": "countSumPlan", "args": [701]}}""", null);

        JSONObject view = out.getJSONObject("result").getJSONArray("view").getJSONObject(0);
        assertEquals("refreshCnt", view.getString("method"));
        assertEquals(List.of("SumPlanRecordCount"), view.getJSONArray("args"));
    }

    @Test
    void loadShowsSheetAndCachesManager() {
        JSONArray view = load().getJSONObject("result").getJSONArray("view");
        assertEquals(List.of("getReferIndex", "showSuccessMessage", "loadCallback", "refreshPageDim", "refreshBook"),
                view.stream().map(c -> ((JSONObject) c).getString("method")).toList());
        assertEquals(List.of(true), view.getJSONObject(2).getJSONArray("args").subList(0, 1));

        // the manager cached by the load is the one a later call reads back
        JSONObject manager = call("getManagerFromCache", "[]").getJSONObject("result").getJSONObject("return");
        assertEquals(203L, manager.getLongValue("reportId"));
    }

    @Test
    void updateReportDataChangesCachedCellAndSaveWritesNoAmount() {
        load();
        JSONArray view = call("updateReportData", "[[{\"row\": 1, \"col\": 1, \"newValue\": 50}]]").getJSONObject("result").getJSONArray("view");
        assertEquals("updateCell", view.getJSONObject(1).getString("method"));
        CellDataSource cells = new CellDataSource(new FpmPageCacheService("page"));
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(String.valueOf(cells.getCell(1, 1).getValue()))));

        // the sum plan keeps only its auxiliary data: an amount edit stores no row, and the save
        // shows no message
        JSONObject saved = call("save", "[]");
        assertTrue(saved.getJSONObject("changed").isEmpty());
        assertTrue(saved.getJSONObject("result").getJSONArray("view").isEmpty());
    }

    @Test
    void releaseClearsPageData() {
        load();
        assertNotNull(new CellDataSource(new FpmPageCacheService("page")).getMeta());
        call("release", "[]");
        assertNull(new CellDataSource(new FpmPageCacheService("page")).getMeta());
        assertNotNull(new PageCache("page").get("sumplanbill_reportdata_manager_cache"));
    }

    @Test
    void interiorOffsetWithRuleAndNoOffsetDataSucceeds() {
        JSONObject out = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController",
                          "method": "interiorOffset", "args": [701]}}""", """
                {"fpm_summaryconfig": [{"id": 601, "enable": "1"}],
                 "fpm_internalcancelrule": [{"id": 801, "number": "R1", "name": "Rule", "enable": "1",
                   "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101},
                   "applyreporttype": [{"fbasedataid": {"_entity": "fpm_orgreporttype", "id": 121}}]}]}""");

        JSONObject view = out.getJSONObject("result").getJSONArray("view").getJSONObject(0);
        assertEquals("showSuccessMessage", view.getString("method"));
        assertEquals(List.of("内部抵消已成功。"), view.getJSONArray("args"));
        assertTrue(out.getJSONObject("changed").isEmpty());
    }

    private static JSONObject load() {
        return ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController",
                          "method": "load", "args": [701, 101, "LOAD"], "view": {"getReferIndex": {"dataStatus": 0}}}}""", SHEET_DATA);
    }

    private static JSONObject call(String method, String args) {
        return JobRun.then("{\"run\": {\"call\": {\"class\": \"" + CONTROLLER + "\", \"method\": \"" + method
                + "\", \"args\": " + args + "}}}");
    }
}
