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
     * Both preset metrics are base metrics; the reports' periods are in their table; report 204 is
     * a detail report whose columns pick a subject and give the plan amount by currency, under a
     * total row (row 2; its one data row, row 3, plans 40), and the system has the counterparty
     * fields of detail reports.
     */
    private static final String DATA = """
            {"fpm_member": [{"id": 148, "number": "ACTMAT", "name": "Executed", "level": 1, "isleaf": true, "enable": "1",
               "dimtype": "Metric", "metricpresettype": "ACTMAT", "preset": true, "metrictype": "base",
               "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
               {"id": 145, "metrictype": "base"}],
             "fpm_detailplanfields": [
               {"id": 138, "name": "Counterparty type", "detaildimtype": "connterparty_type", "datatype": "enum", "option": "bd_customer,bd_supplier",
                "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}},
               {"id": 139, "name": "Counterparty", "detaildimtype": "counterparty_name", "datatype": "basedata", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}},
               {"id": 136, "name": "Plan amount", "detaildimtype": "plan_amount", "datatype": "amount", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}}],
             "fpm_template_bak": [{"id": 301, "templateuses": "planing", "maxnum": 10},
               {"id": 302, "number": "T02", "name": "Detail template", "templateid": 300, "ismaintable": true, "templatetype": "DET",
                "templateuses": "planing", "maxnum": 10, "model": {"_entity": "fpm_bodysysmanage", "id": 101},
                "dimsettingentry": [
                  {"id": 341, "dim": 131, "type": "page", "level": 1, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 141}}]},
                  {"id": 342, "dim": 132, "type": "page", "level": 2, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}]},
                  {"id": 343, "dim": 133, "type": "col", "level": 3, "sequence": 1, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 143}}]},
                  {"id": 344, "dim": 134, "type": "col", "level": 4, "sequence": 2, "isopen": true, "totalrow": true, "dimmemberscope": "fixedmember",
                   "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}]},
                  {"id": 345, "dim": 136, "isdetaildim": true, "type": "col", "level": 5, "sequence": 3, "dimmemberscope": "fixedmember"}],
                "subjecttentry": [{"id": 351, "subject": {"_entity": "fpm_member", "id": 143}, "reportways": "0", "isleaf": true}],
                "metricentry": [{"id": 361, "newmetrictype": {"_entity": "fpm_member", "id": 145}}]}],
             "fpm_report": [{"id": 204, "billno": "FP-0004", "name": "Detail plan 2024-01", "billstatus": "A", "planstatus": "A", "reportplantype": "reportplan",
                "initflag": false, "zeroreport": "0", "isinneroffset": false, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101},
                "reportorg": {"_entity": "fpm_member", "id": 141}, "reportperiod": {"_entity": "fpm_member", "id": 142},
                "periodlist": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}], "currencyrange": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}],
                "template": {"_entity": "fpm_template", "id": 300}, "templatebak": {"_entity": "fpm_template_bak", "id": 302},
                "maindimentry": [{"id": 254, "orgmem": {"_entity": "fpm_member", "id": 141}, "periodmem": {"_entity": "fpm_member", "id": 142},
                  "currencymem": {"_entity": "fpm_member", "id": 144}, "subjectmem": {"_entity": "fpm_member", "id": 143}, "entryreportperiod": 142, "system": 101,
                  "maintable": true, "planamt": 40, "version": 1, "origindatarow": 3, "origindatacol": 1, "amountunit": "one"}],
                "detailentry": [{"id": 254, "maindimdataid": 254}]}],
             "t_fpm_report_period": [{"fid": 201, "fbasedataid": 142}, {"fid": 202, "fbasedataid": 142}, {"fid": 204, "fbasedataid": 142}]}""";

    private static JSONObject load(long reportId) {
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
        assertEquals(List.of("refreshPageDim", "refreshPageControl", "refreshBook"), shown(out));
        assertEquals("Book", view.getJSONObject(2).getJSONArray("args").getString(0));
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
        assertTrue(hasDirty());

        JSONObject saved = then("saveReport", "[]");

        assertEquals(List.of("showSuccessMessage"), shown(saved));
        assertAmount("50", savedEntry(saved).get("planamt"));
        assertFalse(hasDirty());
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

        JSONObject out = then("refreshReport", "[{\"systemId\": 101, \"pageDimValList\": [141, 142, 144]}]");

        assertEquals(List.of("showSuccessMessage", "refreshPageDim", "refreshPageControl", "refreshBook"), shown(out));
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
        assertAmount("40", cell(2, 1));

        assertEquals(List.of("updateCell"), shown(then("clearTotalRows", "[]")));
        assertAmount("0", cell(2, 1));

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
}
