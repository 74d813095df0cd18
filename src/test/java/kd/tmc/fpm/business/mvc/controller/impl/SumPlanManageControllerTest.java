/*
 * Drives SumPlanManageController through the test job runner: each test starts a run with
 * ReportJobData.run and fixture overrides, then, where page state matters, continues it with
 * JobRun.then so later calls see the page cache the load filled. Results are checked through the
 * view calls the controller issues, the changed and deleted entity rows the run reports, direct
 * SQL on the report tables, and the page cache read back with CellDataSource. The two offset tests
 * share templateDims and branchRow, text builders whose output is spliced into fixture JSON and,
 * in the second test, edited by string replacement.
 */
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

    /**
     * Used only by call(); the inline JSON requests elsewhere spell the class name out.
     */
    private static final String CONTROLLER = "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController";

    /**
     * The sum report's period, the template (period as column, with a remark column of auxiliary
     * field 161) and the metrics the sum sheet reads.
     */
    private static final String SHEET_DATA = """
            {"t_fpm_report_period": [{"fid": 203, "fbasedataid": 142}],
             "fpm_template_bak": [{"id": 301, "amountunit": "one", "isshownote": true,
               "remarkfield": [{"fbasedataid": {"_entity": "fpm_auxiliaryfields", "id": 161}}],
               "dimsettingentry": [
                 {"id": 311, "dim": 131, "type": "page", "level": 1, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 141}}]},
                 {"id": 313, "dim": 134, "type": "page", "level": 2, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}]},
                 {"id": 314, "dim": 133, "type": "row", "level": 1, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 143}}]},
                 {"id": 312, "dim": 132, "type": "col", "level": 1, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}]}]}],
             "fpm_auxiliaryfields": [{"id": 161, "number": "RM", "name": "Remark", "enable": "1", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}}],
             "fpm_member": [{"id": 145, "metricdatatype": "amount"},
               {"id": 148, "number": "ACTMAT", "metricpresettype": "ACTMAT", "metricdatatype": "amount", "dimtype": "Metric", "enable": "1", "level": 1, "isleaf": true,
                "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
               {"id": 149, "number": "REPORTPLANAMT", "metricpresettype": "REPORTPLANAMT", "metricdatatype": "amount", "dimtype": "Metric", "enable": "1", "level": 1, "isleaf": true,
                "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
               {"id": 150, "number": "ORIGINALPLANAMT", "metricpresettype": "ORIGINALPLANAMT", "metricdatatype": "amount", "dimtype": "Metric", "enable": "1", "level": 1, "isleaf": true,
                "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}]}""";

    /** The rule that offsets receipts (S01) against group payments (S02). */
    private static final String OFFSET_RULE = """
            {"id": 801, "number": "R1", "name": "Rule", "enable": "1",
             "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101},
             "applyreporttype": [{"fbasedataid": {"_entity": "fpm_orgreporttype", "id": 121}}],
             "entryentity": [{"id": 811, "seq": 1, "entry_rulename": "Receipts against payments", "entry_accurate_match_mode": false,
               "entry_inconfigreal_tag": "{\\"subjectList\\": [{\\"id\\": 143, \\"seq\\": 1}]}",
               "entry_outconfigreal_tag": "{\\"subjectList\\": [{\\"id\\": 151, \\"seq\\": 1}]}"}]}""";

    /**
     * Sum plan record 701 is counted with no overrides, so only the base report data is present.
     */
    @Test
    void countSumPlanShowsCountOfReportsBelow() {
        JSONObject out = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController",
                          "method": "countSumPlan", "args": [701]}}""", null);

        // The first view call the controller issued is the one that refreshes the count.
        JSONObject view = out.getJSONObject("result").getJSONArray("view").getJSONObject(0);
        assertEquals("refreshCnt", view.getString("method"));
        // The argument list is compared as a whole, so an extra argument would fail it; the count
        // value itself is not checked here.
        assertEquals(List.of("SumPlanRecordCount"), view.getJSONArray("args"));
    }

    /**
     * Loading fills the page cache that the following calls in the same run depend on.
     */
    @Test
    void loadShowsSheetAndCachesManager() {
        JSONArray view = load().getJSONObject("result").getJSONArray("view");
        // The whole sequence of view method names is compared, so both the order and the number of
        // calls matter.
        assertEquals(List.of("getReferIndex", "showSuccessMessage", "loadCallback", "refreshPageDim", "refreshBook"),
                view.stream().map(c -> ((JSONObject) c).getString("method")).toList());
        // Index 2 is loadCallback by the order just checked; only its first argument is compared,
        // and it must be true.
        assertEquals(List.of(true), view.getJSONObject(2).getJSONArray("args").subList(0, 1));

        // the manager cached by the load is the one a later call reads back
        JSONObject manager = call("getManagerFromCache", "[]").getJSONObject("result").getJSONObject("return");
        // 203 is the fid of the sum report's period row in SHEET_DATA, so the manager read back is
        // the one built for that report.
        assertEquals(203L, manager.getLongValue("reportId"));
    }

    @Test
    void updateReportDataChangesCachedCell() {
        // updateReportData reads the manager cached by this load; without it there is no sheet to
        // edit.
        load();
        // The argument is a JSON array holding one list of cell changes: row 2, column 1 set to
        // 50.
        JSONArray view = call("updateReportData", "[[{\"row\": 2, \"col\": 1, \"newValue\": 50}]]").getJSONObject("result").getJSONArray("view");
        // Index 1 of the view calls is the cell update; index 0 is not checked.
        assertEquals("updateCell", view.getJSONObject(1).getString("method"));
        // A new CellDataSource over the page id "page" reads the same page cache the controller
        // wrote to.
        CellDataSource cells = new CellDataSource(new FpmPageCacheService("page"));
        // The cell value is turned into text and then BigDecimal, and compareTo ignores scale, so
        // 50, 50.0 and 50.00 all pass.
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(String.valueOf(cells.getCell(2, 1).getValue()))));
    }

    @Test
    void saveStoresEditedRemarkOfSumReport() {
        // The template in SHEET_DATA turns on notes with remark field 161, which is what gives the
        // sheet its remark column.
        load();
        // Column 2 is the remark column beside the period column, so the new value is text rather
        // than an amount.
        call("updateReportData", "[[{\"row\": 2, \"col\": 2, \"newValue\": \"Paid in March\"}]]");

        // the remark cell's row is new: a data row of the sum report is made, and the remark is
        // stored against it; the save shows no message
        JSONObject saved = call("save", "[]");
        // An empty view list means the save issued no view call at all, not even a message.
        assertTrue(saved.getJSONObject("result").getJSONArray("view").isEmpty());
        // fbdtype holds the auxiliary field id as text, so '161' picks the remark field's content
        // for report 203.
        assertEquals("Paid in March", ReportJobData.sql("select fcontent from t_fpm_report_auxiliary where fid = 203 and fbdtype = '161'"));
        // Leaving out entry 253, the row already in the base data, leaves only the row the save
        // created; the remark's freportdataid must equal its id.
        assertEquals(ReportJobData.sql("select freportdataid from t_fpm_report_auxiliary"),
                ReportJobData.sql("select fentryid from t_fpm_reportdatamain where fid = 203 and fentryid <> 253"));
    }

    /**
     * Release drops the sheet data but keeps the cached data manager.
     */
    @Test
    void releaseClearsPageData() {
        load();
        // Metadata present after load shows the cache was filled, so the null checked after
        // release is not a page that was never loaded.
        assertNotNull(new CellDataSource(new FpmPageCacheService("page")).getMeta());
        call("release", "[]");
        assertNull(new CellDataSource(new FpmPageCacheService("page")).getMeta());
        // The manager's cache key is still set after release, unlike the cell metadata.
        assertNotNull(new PageCache("page").get("sumplanbill_reportdata_manager_cache"));
    }

    /**
     * Receipts 100 against payments 60: the offset amount is the smaller of the two, 60, leaving
     * 100 − 60 = 40 on row 252 and 60 − 60 = 0 on row 254.
     */
    @Test
    void interiorOffsetOffsetsInflowAgainstOutflowOfBranchReport() {
        // the branch report (org 147, below the sum config's node 141) plans 100 of receipts
        // (S01, inflow) and 60 of group payments (S02, outflow); the rule offsets S01 against S02
        JSONObject out = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController",
                          "method": "interiorOffset", "args": [701]}}""", """
                {"fpm_summaryconfig": [{"id": 601, "enable": "1"}],
                 "fpm_reportplansum": [{"id": 701, "periods": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}]}],
                 "fpm_member": [{"id": 151, "number": "S02", "name": "Group payments", "level": 1, "isleaf": true, "enable": "1", "dimtype": "Subjects", "flow": "A", "ways": "0",
                   "dimension": {"_entity": "fpm_dimension", "id": 133}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                 "fpm_report": [{"id": 202, "maindimentry": [%s, %s],
                   "detailentry": [{"id": 252, "maindimdataid": 252}, {"id": 254, "maindimdataid": 254}]}],
                 "fpm_template": [{"id": 300, "dimsettingentry": [%s]}],
                 "fpm_internalcancelrule": [%s]}"""
                .formatted(branchRow(252, 143, 100), branchRow(254, 151, 60), templateDims(147,
                        "[{\"fbasedataid\": {\"_entity\": \"fpm_member\", \"id\": 143}}, {\"fbasedataid\": {\"_entity\": \"fpm_member\", \"id\": 151}}]"), OFFSET_RULE));

        // The message is checked as the only argument of the first view call.
        JSONObject view = out.getJSONObject("result").getJSONArray("view").getJSONObject(0);
        assertEquals(List.of("内部抵消已成功。"), view.getJSONArray("args"));
        // the sum plan is marked offset (the flag the form is then refreshed with)
        assertTrue(out.getJSONObject("changed").getJSONArray("fpm_reportplansum").getJSONObject(0).getBooleanValue("offsetornot"));
        // The record names the sum plan 701 and the rule 801 it was offset by.
        JSONObject record = out.getJSONObject("changed").getJSONArray("fpm_innercancelrecord").getJSONObject(0);
        assertEquals(List.of(701, 801), List.of(record.get("sumplanrecordid"), record.get("cancelrule")));
        // 60 is offset on both sides; 40 of the receipts is left over
        assertEquals(List.of(List.of(252, 60, 40), List.of(254, 60, 0)), record.getJSONArray("entryentity").stream()
                .map(e -> (JSONObject) e).map(e -> List.of(e.get("e_reportdataid"), e.get("e_cancelamt"), e.get("e_balanceamt"))).toList());

        // offsetting again replaces the plan's earlier record
        JSONObject again = JobRun.then("""
                {"run": {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController",
                          "method": "interiorOffset", "args": [701]}}}""");
        // The deleted list holds just the first record's id, and one new record is written in its
        // place, so each plan keeps a single offset record.
        assertEquals(List.of(record.get("id")), again.getJSONObject("deleted").getJSONArray("fpm_innercancelrecord"));
        assertEquals(1, again.getJSONObject("changed").getJSONArray("fpm_innercancelrecord").size());
    }

    /**
     * Rows 252 and 255 come from two reports with different templates: template 300 adds company
     * and settlement type columns, template 305 has only the four base dimensions.
     */
    @Test
    void interiorOffsetReadsOptionalDimensionsOnlyOfRowsThatHaveThem() {
        // branch 147's template adds a company and a settlement type to the four dimensions of
        // branch 149's template: 149's payments row, offset after 147's receipts, has no value in
        // the settlement type's column of 147's row
        JSONObject out = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController",
                          "method": "interiorOffset", "args": [701]}}""", """
                {"fpm_summaryconfig": [{"id": 601, "enable": "1", "treeentryentity": [{"id": 611, "seq": 1, "sum_reportorg": {"_entity": "fpm_member", "id": 141}, "sum_issumaudit": true},
                   {"id": 612, "seq": 2, "sum_reportorg": {"_entity": "fpm_member", "id": 147}, "sum_issumaudit": false},
                   {"id": 613, "seq": 3, "sum_reportorg": {"_entity": "fpm_member", "id": 149}, "sum_issumaudit": false}]}],
                 "fpm_reportplansum": [{"id": 701, "periods": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}]}],
                 "fpm_dimension": [{"id": 136, "number": "Company", "name": "Company", "basedata": "Company", "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
                   {"id": 137, "number": "Settlement", "name": "Settlement", "basedata": "Settlement Method", "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                 "fpm_member": [{"id": 151, "number": "S02", "name": "Group payments", "level": 1, "isleaf": true, "enable": "1", "dimtype": "Subjects", "flow": "A", "ways": "0",
                   "dimension": {"_entity": "fpm_dimension", "id": 133}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
                   {"id": 149, "number": "ORG03", "name": "Second branch", "level": 2, "isleaf": true, "parent": {"_entity": "fpm_member", "id": 141}, "enable": "1", "dimtype": "Org",
                   "dimension": {"_entity": "fpm_dimension", "id": 131}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
                   {"id": 155, "number": "C01", "name": "Partner", "level": 1, "isleaf": true, "enable": "1", "dimtype": "Company",
                   "dimension": {"_entity": "fpm_dimension", "id": 136}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
                   {"id": 156, "number": "ST01", "name": "Bank transfer", "level": 1, "isleaf": true, "enable": "1", "dimtype": "Settlement Method",
                   "dimension": {"_entity": "fpm_dimension", "id": 137}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                 "fpm_report": [{"id": 202, "maindimentry": [%s], "detailentry": [{"id": 252, "maindimdataid": 252}]},
                   {"id": 205, "billno": "FP-0005", "name": "Second branch plan 2024-01", "billstatus": "C", "planstatus": "C", "reportplantype": "reportplan", "initflag": false,
                   "zeroreport": "0", "isinneroffset": false, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}, "reportorg": {"_entity": "fpm_member", "id": 149},
                   "reportperiod": {"_entity": "fpm_member", "id": 142}, "periodlist": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}],
                   "currencyrange": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}], "template": {"_entity": "fpm_template", "id": 305},
                   "maindimentry": [%s], "detailentry": [{"id": 255, "maindimdataid": 255}]}],
                 "fpm_template": [{"id": 300, "dimsettingentry": [%s,
                   {"id": 355, "dim": 136, "type": "col", "level": 2, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 155}}]},
                   {"id": 356, "dim": 137, "type": "col", "level": 3, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 156}}]}]},
                   {"id": 305, "number": "T05", "name": "Second plan template", "ismaintable": true, "templatetype": "FIX", "enable": "1",
                   "model": {"_entity": "fpm_bodysysmanage", "id": 101}, "dimsettingentry": [%s]}],
                 "fpm_internalcancelrule": [%s]}"""
                .formatted(branchRow(252, 143, 100).replace("\"id\": 0}, \"settletypemem\": {\"_entity\": \"fpm_member\", \"id\": 0}",
                        "\"id\": 155}, \"settletypemem\": {\"_entity\": \"fpm_member\", \"id\": 156}"),
                        branchRow(255, 151, 60).replace("\"id\": 147}", "\"id\": 149}"),
                        templateDims(147, "[{\"fbasedataid\": {\"_entity\": \"fpm_member\", \"id\": 143}}]"),
                        templateDims(149, "[{\"fbasedataid\": {\"_entity\": \"fpm_member\", \"id\": 151}}]").replace("\"id\": 35", "\"id\": 36"), OFFSET_RULE));

        // The offset still succeeds although row 255 has no company or settlement type member.
        assertEquals(List.of("内部抵消已成功。"), out.getJSONObject("result").getJSONArray("view").getJSONObject(0).getJSONArray("args"));
        JSONObject record = out.getJSONObject("changed").getJSONArray("fpm_innercancelrecord").getJSONObject(0);
        // Same split as the single-report case: 60 offset each side, 40 left on 252 and 0 on 255.
        assertEquals(List.of(List.of(252, 60, 40), List.of(255, 60, 0)), record.getJSONArray("entryentity").stream()
                .map(e -> (JSONObject) e).map(e -> List.of(e.get("e_reportdataid"), e.get("e_cancelamt"), e.get("e_balanceamt"))).toList());
    }

    /** The four dimension settings of a branch template: the org, CNY, the given subjects as rows and 2024-01. */
    private static String templateDims(long org, String subjects) {
        // The four entries have fixed ids 351 to 354 and no surrounding brackets, so callers
        // splice them into a dimsettingentry array; a second template in the same data renumbers
        // them by replacing "id": 35 with "id": 36, giving 361 to 364.
        return """
                {"id": 351, "dim": 131, "type": "page", "level": 1, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": %d}}]},
                {"id": 352, "dim": 134, "type": "page", "level": 2, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}]},
                {"id": 353, "dim": 133, "type": "row", "level": 1, "dimmemberscope": "fixedmember", "plantemplatemember": %s},
                {"id": 354, "dim": 132, "type": "col", "level": 1, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}]}"""
                .formatted(org, subjects);
    }

    /** A main data row of branch report 202 (org 147, 2024-01, CNY) with its subject and plan amount. */
    private static String branchRow(long id, long subject, int amount) {
        // One amount fills planamt, reportplanamt and orgplanamt alike; company, settlement type
        // and the three extension members are id 0. The second offset test edits this exact text,
        // replacing the adjacent companymem and settletypemem ids and the org id 147, so changing
        // the layout breaks those replacements.
        return """
                {"id": %d, "orgmem": {"_entity": "fpm_member", "id": 147}, "periodmem": {"_entity": "fpm_member", "id": 142}, "currencymem": {"_entity": "fpm_member", "id": 144},
                 "subjectmem": {"_entity": "fpm_member", "id": %d}, "companymem": {"_entity": "fpm_member", "id": 0}, "settletypemem": {"_entity": "fpm_member", "id": 0},
                 "extmem1": {"_entity": "fpm_member", "id": 0}, "extmem2": {"_entity": "fpm_member", "id": 0}, "extmem3": {"_entity": "fpm_member", "id": 0},
                 "entryreportperiod": 142, "system": 101, "maintable": true, "planamt": %d, "reportplanamt": %d, "orgplanamt": %d, "version": 1, "amountunit": "one"}"""
                .formatted(id, subject, amount, amount, amount);
    }

    private static JSONObject load() {
        // Arguments are the sum plan record 701, the system 101 and the LOAD mode; the view stub
        // answers getReferIndex with data status 0, and SHEET_DATA supplies the sum report's
        // period, template and metrics.
        return ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController",
                          "method": "load", "args": [701, 101, "LOAD"], "view": {"getReferIndex": {"dataStatus": 0}}}}""", SHEET_DATA);
    }

    private static JSONObject call(String method, String args) {
        // The JSON is joined by hand, so args must already be JSON array text; JobRun.then
        // continues the run that load started, which is how the page cache carries over.
        return JobRun.then("{\"run\": {\"call\": {\"class\": \"" + CONTROLLER + "\", \"method\": \"" + method
                + "\", \"args\": " + args + "}}}");
    }
}
