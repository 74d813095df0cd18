package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * Loading a plan report builds its sheet from the stored report, template backup and system, and
 * shows its page dimensions, controls and book on the form; the later requests of the page (edit,
 * save, refresh, delete rows, ...) work on what the load cached for it.
 */
class ReportManageControllerTest {

    private static final String CONTROLLER = "kd.tmc.fpm.business.mvc.controller.impl.ReportManageController";

    /**
     * The data set with detail report 204; the reports' periods are in their table.
     */
    private static final String DATA = data();

    private static String data() {
        JSONObject data = ReportJobData.detailReport();
        // Template backup 301, of planning use and with maxnum 10, is added beside the detail
        // report's own.
        data.getJSONArray("fpm_template_bak").add(JSON.parseObject("{\"id\": 301, \"templateuses\": \"planing\", \"maxnum\": 10}"));
        // Reports 201 and 202 get period 142, so their loads find a period.
        data.getJSONArray("t_fpm_report_period").addAll(JSON.parseArray("[{\"fid\": 201, \"fbasedataid\": 142}, {\"fid\": 202, \"fbasedataid\": 142}]"));
        return data.toJSONString();
    }

    private static JSONObject load(long reportId) {
        // Every load starts a fresh host with the full data set, for body system 101.
        return ReportJobData.run(call("loadReport", "[" + reportId + ", 101, false]"), DATA);
    }

    private static String call(String method, String args) {
        return """
                {"call": {"class": "%s", "method": "%s", "args": %s}}""".formatted(CONTROLLER, method, args);
    }

    /** Runs a later request of the same page, on the host of the load. */
    private static JSONObject then(String method, String args) {
        return JobRun.then("{\"run\": " + call(method, args) + "}");
    }

    private static boolean hasDirty() {
        // The answer is the controller's return value, not a view call.
        return then("hasDirty", "[]").getJSONObject("result").getBooleanValue("return");
    }

    private static List<String> shown(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("view").stream()
                .map(c -> ((JSONObject) c).getString("method")).toList();
    }

    /** The value the page's cell cache holds for the cell. */
    private static Object cell(int row, int col) {
        return new CellDataSource(new FpmPageCacheService("page")).getCell(row, col).getValue();
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale; the actual value is the failure message.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), String.valueOf(actual));
    }

    private static JSONObject savedEntry(JSONObject out) {
        return out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0)
                .getJSONArray("maindimentry").getJSONObject(0);
    }

    @Test
    void loadReportShowsPageDimensionsAndBook() {
        JSONObject out = load(201);

        JSONArray view = out.getJSONObject("result").getJSONArray("view");
        // A load shows no success message.
        assertEquals(List.of("refreshPageDim", "refreshPageControl", "refreshBook"), shown(out));
        // the book's sheet shows the subject on the data row
        assertTrue(view.getJSONObject(2).getJSONArray("args").getJSONObject(0).getJSONArray("sheet").contains(
                JSON.parseObject("{\"row\": 1, \"col\": 0, \"value\": 143, \"displayValue\": \"Sales receipts\"}")));
    }

    /**
     * A filter on a dimension keeps only the report data of its members: none here, so the plan
     * amount of 100 is not on the sheet.
     */
    @Test
    void loadReportByParamKeepsOnlyFilteredData() {
        JSONObject out = ReportJobData.run(call("loadReportByParam",
                "[{\"reportId\": 202, \"bodySysId\": 101, \"dimFilterMap\": {\"133\": [999]}}]"), DATA);

        assertEquals(List.of("refreshPageDim", "refreshPageControl", "refreshBook"), shown(out));
        assertAmount("0", cell(1, 1));
    }

    /**
     * An edited amount marks the page dirty; saving writes it to the report's data and clears the
     * dirty marks.
     */
    @Test
    void updateReportDataThenSaveWritesAmount() {
        load(201);
        JSONObject updated = then("updateReportData", "[[{\"row\": 1, \"col\": 1, \"newValue\": 50}]]");
        assertEquals(List.of("showSuccessMessage", "updateCell"), shown(updated));
        // An amount cell comes back with value and display value both 50.
        assertEquals(JSON.parseArray("[[{\"row\": 1, \"col\": 1, \"value\": 50, \"displayValue\": 50}]]"),
                updated.getJSONObject("result").getJSONArray("view").getJSONObject(1).getJSONArray("args"));
        assertTrue(hasDirty());

        JSONObject saved = then("saveReport", "[]");

        assertEquals(List.of("showSuccessMessage"), shown(saved));
        assertAmount("50", savedEntry(saved).get("planamt"));
        // The save also clears the dirty marks.
        assertFalse(hasDirty());
    }

    /**
     * An edited amount is what the submit saves and the audit makes the org's: 50 in the report's
     * row and in its table.
     */
    @Test
    void editedAmountIsSubmittedAndAudited() {
        load(201);
        then("updateReportData", "[[{\"row\": 1, \"col\": 1, \"newValue\": 50}]]");
        // The submit saves the edit, so the audit sees 50.
        then("submitReport", "[]");

        JSONObject audited = then("audit", "[]");

        assertAmount("50", savedEntry(audited).get("orgplanamt"));
        assertAmount("50", ReportJobData.sql("select forgplanamt from t_fpm_reportdatamain where fid = 201"));
    }

    @Test
    void clearDirtyDropsDirtyMarks() {
        load(201);
        then("updateReportData", "[[{\"row\": 1, \"col\": 1, \"newValue\": 50}]]");

        then("clearDirty", "[]");

        assertFalse(hasDirty());
    }

    /**
     * Switching page members saves the edits of a report still in saved status, then redraws the
     * sheet from the reloaded report.
     */
    @Test
    void refreshReportByPageDimSavesEditsAndRedraws() {
        load(201);
        then("updateReportData", "[[{\"row\": 1, \"col\": 1, \"newValue\": 50}]]");

        // 141, 142 and 144 are the org, period and currency members of the page.
        JSONObject out = then("refreshReport", "[{\"systemId\": 101, \"pageDimValList\": [141, 142, 144]}]");

        assertEquals(List.of("showSuccessMessage", "refreshPageDim", "refreshPageControl", "refreshBook"), shown(out));
        // The saved 50 shows the edit was written before the reload.
        assertAmount("50", savedEntry(out).get("planamt"));
        assertAmount("50", cell(1, 1));
    }

    /**
     * Deleted rows are cleaned on the sheet and their data go with the next save.
     */
    @Test
    void deleteRowsDropsRowDataOnSave() {
        load(202);

        JSONObject out = then("deleteRows", "[{\"askExecuteCmd\": \"DELETEROWS\", \"params\": [1]}]");

        assertEquals(List.of("showSuccessMessage", "cleanCell"), shown(out));
        JSONObject entry = savedEntry(then("saveReport", "[]"));
        // Old row 252 is gone; the saved entry is a new one holding 0.
        assertNotEquals(252L, entry.getLongValue("id"));
        assertAmount("0", entry.get("planamt"));
    }

    /**
     * A subject name pasted into a subject column of a detail report becomes that member.
     */
    @Test
    void copyDataHandleResolvesPastedMemberName() {
        load(204);

        JSONObject out = then("copyDataHandle", "[[{\"row\": 4, \"col\": 0, \"displayValue\": \"Sales receipts\"}]]");

        assertEquals(List.of("showSuccessMessage", "updateCell"), shown(out));
        // Row 4 is a new row below the report's row 3.
        assertEquals(143L, ((Number) cell(4, 0)).longValue());
        assertTrue(hasDirty());
    }

    /**
     * A member column of a detail report offers the template's members of its dimension whose
     * name holds the typed text.
     */
    @Test
    void getF7FilterGivesColumnMembersByName() {
        load(204);

        JSONArray filters = then("getF7Filter", "[4, 0, \"Sales\"]").getJSONObject("result").getJSONArray("return");

        assertEquals(List.of("id", "bodysystem", "dimension", "dimtype", "name"),
                filters.stream().map(f -> ((JSONObject) f).getString("property")).toList());
        // Only 143 is among the template's members of the subject dimension.
        assertEquals(List.of(143), filters.getJSONObject(0).getJSONArray("value"));
        assertEquals("%Sales%", filters.getJSONObject(4).getString("value"));
    }

    /**
     * Clearing the total rows of a detail report zeroes their amounts; updating them with rows
     * adds the rows' amounts back.
     */
    @Test
    void clearThenUpdateTotalRowsRebuildsTotal() {
        load(204);
        // Row 2 is the total row, which holds row 3's 40.
        assertAmount("40", cell(2, 1));

        assertEquals(List.of("updateCell"), shown(then("clearTotalRows", "[]")));
        assertAmount("0", cell(2, 1));

        // Updating with row 3's 40 brings the total back to 40.
        JSONObject out = then("updateTotalRows", "[[{\"row\": 3, \"col\": 1, \"value\": 40}]]");

        assertEquals(List.of("updateCell"), shown(out));
        assertAmount("40", cell(2, 1));
    }

    @Test
    void releaseEmptiesPageCache() {
        load(201);
        assertNotNull(new FpmPageCacheService("page").get("CellMeta"));

        then("release", "[]");

        assertNull(new FpmPageCacheService("page").get("CellMeta"));
    }

    /**
     * Detail report 204 with a USD column (rate 7 to CNY) beside its CNY one: one update that
     * fills row 3's USD amount and a new row 4 (subject, CNY 5) moves each currency's total only
     * by the edits in that column.
     */
    @Test
    void updateReportDataOnTwoRowsAddsOnlyEachRowsEditedColumnsToTotals() {
        JSONObject data = JSON.parseObject(DATA);
        // CNY 144 gets sortcode 40 and USD 41, so USD is the second currency column; sourceid 2
        // matches orgcur id 2 of the rate row below.
        data.getJSONArray("fpm_member").addAll(JSON.parseArray("""
                [{"id": 144, "sortcode": "40"}, {"id": 160, "number": "USD", "name": "USD", "sourceid": 2, "sortcode": "41", "level": 1,
                  "isleaf": true, "enable": "1", "dimtype": "Currency", "dimension": {"_entity": "fpm_dimension", "id": 134},
                  "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}]"""));
        JSONObject usd = JSON.parseObject("{\"fbasedataid\": {\"_entity\": \"fpm_member\", \"id\": 160}}");
        // dimsettingentry index 3 is the template's currency setting.
        data.getJSONArray("fpm_template_bak").getJSONObject(0).getJSONArray("dimsettingentry").getJSONObject(3)
                .getJSONArray("plantemplatemember").add(usd);
        JSONObject report = data.getJSONArray("fpm_report").getJSONObject(0);
        // The report's currency range must hold USD as well.
        report.getJSONArray("currencyrange").add(usd);
        report.put("exratetable", JSON.parseObject("{\"_entity\": \"bd_exratetable\", \"id\": 1}"));
        data.put("bd_exrate_tree", JSON.parseArray("""
                [{"id": 1, "exctable": {"_entity": "bd_exratetable", "id": 1}, "orgcur": {"_entity": "bd_currency", "id": 2},
                  "cur": {"_entity": "bd_currency", "id": 1}, "excval": 7}]"""));
        ReportJobData.run(call("loadReport", "[204, 101, false]"), data.toJSONString());

        // One request with three edits: USD 10 on row 3, and subject 143 and CNY 5 on new row 4.
        then("updateReportData", "[[{\"row\": 3, \"col\": 2, \"newValue\": 10}, {\"row\": 4, \"col\": 0, \"newValue\": 143},"
                + " {\"row\": 4, \"col\": 1, \"newValue\": 5}]]");

        // CNY total: row 3's 40 + row 4's 5 = 45. Row 3's USD edit does not add its CNY 40 a
        // second time.
        assertAmount("45", cell(2, 1));
        // The USD total is row 3's 10 alone, since row 4 has no USD amount.
        assertAmount("10", cell(2, 2));
    }
}
