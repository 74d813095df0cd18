package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.cache.PageCache;
import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.opservice.report.ReportJobData;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Loading a plan change sheet builds it from the change bill, the report and its template backup,
 * with one column a reference of the page's header; the page gets its page dimensions and book, and
 * the data manager the later edits work on is kept in the page cache. The later requests of the
 * page (update, copy, delete rows, F7 filter, save, release) run on the same host after the load.
 */
class PlanChangeManageControllerTest {

    private static final String CONTROLLER = "kd.tmc.fpm.business.mvc.controller.impl.PlanChangeManageController";

    /** The load of the page, as the form's first request runs it. */
    private static final String LOAD = """
                {"call": {"class": "%s",
                          "method": "load", "args": [1, 201, "page"],
                          "view": {"getReferIndex": {"referIndexS": ["ADJUSTAMT", "CURRENTPLANAMT"]}}}}""".formatted(CONTROLLER);

    /**
     * The change bill of report 201, the template backup the sheet is built from and the system's
     * adjust reason, shown as the sheet's remark column.
     */
    private static final String DATA = """
                {"fpm_reportplan_adjust": [{"id": 1, "billno": "A1", "billstatus": "A",
                   "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}, "mainreportid": 201, "originalreportids": "201"}],
                 "fpm_member": [{"id": 148, "number": "ACTMAT", "name": "Executed", "level": 1, "isleaf": true, "enable": "1",
                   "dimtype": "Metric", "metricpresettype": "ACTMAT", "preset": true,
                   "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                 "fpm_template_bak": [{"id": 301, "amountunit": "one", "dimsettingentry": [
                   {"id": 311, "dim": 131, "type": "page", "level": 1, "dimmemberscope": "fixedmember",
                    "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 141}}]},
                   {"id": 313, "dim": 134, "type": "page", "level": 2, "dimmemberscope": "fixedmember",
                    "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}]},
                   {"id": 314, "dim": 133, "type": "row", "level": 1, "dimmemberscope": "fixedmember",
                    "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 143}}]},
                   {"id": 312, "dim": 132, "type": "col", "level": 1, "dimmemberscope": "fixedmember",
                    "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}]}]}],
                 "fpm_auxiliaryfields": [{"id": 161, "number": "AR", "name": "Reason", "type": "adjustreason", "enable": "1",
                   "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                 "t_fpm_report_period": [{"fid": 201, "fbasedataid": 142}]}""";

    /**
     * The change bill of detail report 204 (one row planning 40), whose template backup's tiled
     * currency column splits into the adjust columns (its plan-amount column hidden).
     */
    private static String detailData() {
        // The shared detail report data set; only the change bill is added, pointing at report
        // 204.
        JSONObject data = ReportJobData.detailReport();
        data.put("fpm_reportplan_adjust", JSON.parseArray("""
                [{"id": 1, "billno": "A1", "billstatus": "A", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101},
                  "mainreportid": 204, "originalreportids": "204"}]"""));
        // Returned as text because ReportJobData.run takes the data set as a string.
        return data.toJSONString();
    }

    @Test
    void loadShowsSheetAndCachesManager() {
        // ReportJobData.run starts the host with DATA and runs the load; the later requests of a
        // test go to that host with JobRun.then.
        JSONObject out = ReportJobData.run(LOAD, DATA);

        JSONArray view = out.getJSONObject("result").getJSONArray("view");
        // The reference columns are asked for first, and the view stub in LOAD answers; only then
        // are the page dimensions and book sent.
        assertEquals(List.of("getReferIndex", "refreshPageDim", "refreshBook"),
                view.stream().map(c -> ((JSONObject) c).getString("method")).toList());
        // The template's two page dimensions, at levels 1 and 2, each arrive as a ReportCalcVal.
        assertEquals(List.of(List.of("ReportCalcVal", "ReportCalcVal"), true, "ReportTemplate"), view.getJSONObject(1).getJSONArray("args"));

        // The manager is kept serialized under this key of page "page"; deserializing it shows
        // what later requests work on.
        ReportDataManagerV2 manager = FpmSerializeUtil.deserialize(
                new PageCache("page").get("adjustbill_reportdata_manager_cache"), ReportDataManagerV2.class);
        assertEquals(201L, manager.getReportId());
        // the header's references become the members of an added column dimension, in sort order
        List<TemplateDim> colDims = manager.getReportTemplate().getColDimList();
        // The reference dimension is the last of the column dimensions.
        TemplateDim referDim = colDims.get(colDims.size() - 1);
        assertEquals(DimensionType.ADJUSTDATATYPE, referDim.getDimType());
        // The view named ADJUSTAMT first, so the reversed order here comes from the members, not
        // from the view's list.
        assertEquals(List.of("currentplanamt", "adjustamt"), manager.getSystem().getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE)
                .getMemberList().stream().filter(m -> referDim.getMemberScope().contains(m.getId())).map(m -> m.getNumber()).toList());
    }

    @Test
    void loadByPageDimsShowsChosenPage() {
        // a second currency in the page's scope; the page asked for shows it
        String data = DATA.replace("""
                "id": 144}}]}""", """
                "id": 144}}, {"fbasedataid": {"_entity": "fpm_member", "id": 149}}]}""")
                .replace("\"fpm_member\": [", """
                "fpm_member": [{"id": 144, "sortcode": "1"}, {"id": 149, "number": "USD", "name": "USD", "sortcode": "2",
                   "level": 1, "isleaf": true, "enable": "1", "dimtype": "Currency",
                   "dimension": {"_entity": "fpm_dimension", "id": 134}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},""");
        // The added [141, 149] picks the page by member ids: org 141 and the added USD 149 in
        // place of currency 144, which sorts first (sortcode 1 before 2).
        JSONObject out = ReportJobData.run(LOAD.replace("[1, 201, \"page\"]", "[1, 201, [141, 149], \"page\"]"), data);

        assertEquals("refreshBook", out.getJSONObject("result").getJSONArray("view").getJSONObject(2).getString("method"));
        // The cached page values keep the ids asked for, in that order.
        assertEquals(List.of(141L, 149L), cells().getMeta().getPageCalcValList().stream().map(v -> v.getValue()).toList());
    }

    @Test
    void updateRecalculatesCellAndShowsIt() {
        ReportJobData.run(LOAD, DATA);
        // Cell (2, 2) is the adjust amount of the sheet's data row; save and delete use the same
        // cell.
        JSONObject out = JobRun.then(call("update", "[[{\"row\": 2, \"col\": 2, \"newValue\": 50}]]"));

        assertEquals(List.of("showSuccessMessage", "updateCell"), methods(out));
        // compareTo rather than equals, so a stored scale such as 50.00 still matches 50.
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(cells().getCell(2, 2).getValue().toString())));
    }

    @Test
    void copyResolvesPastedMemberNameInDetailRow() {
        loadDetail();
        // Row 5 is the first new row below the report's row 4; the pasted name is resolved to a
        // member id.
        JSONObject out = JobRun.then(call("copy", "[[{\"row\": 5, \"col\": 0, \"displayValue\": \"Sales receipts\"}]]"));

        assertEquals(List.of("updateCell"), methods(out));
        // "Sales receipts" is member 143, the subject member of the data set.
        assertEquals(143L, ((Number) cells().getCell(5, 0).getValue()).longValue());
    }

    /** A new row of a detail sheet is cleared; the sheet's header and the report's rows stay. */
    @Test
    void deleteRowsClearsNewDetailRow() {
        loadDetail();
        // The new row is given a value first, so the delete has something to clear.
        JobRun.then(call("update", "[[{\"row\": 5, \"col\": 2, \"newValue\": 20}]]"));
        JSONObject out = JobRun.then(call("deleteRows", "[{\"params\": [5]}]"));

        assertEquals(List.of("showSuccessMessage", "updateCell"), methods(out));
        assertNull(cells().getCell(5, 2).getValue());
        // Row 4 is the report's own row: its 40 in the current plan column survives the delete.
        assertEquals(0, new BigDecimal("40").compareTo(new BigDecimal(cells().getCell(4, 1).getValue().toString())));
    }

    /** Rows beyond the template's maximum line count (none here) are not deleted. */
    @Test
    void deleteRowsRefusesRowBeyondMaxLineCount() {
        ReportJobData.run(LOAD, DATA);
        // Index 2 is the sheet's data row.
        JSONObject out = JobRun.then(call("deleteRows", "[{\"params\": [2]}]"));

        JSONObject shown = out.getJSONObject("result").getJSONArray("view").getJSONObject(0);
        assertEquals("showErrMessage", shown.getString("method"));
        // The message counts rows from one, so index 2 is named as row 3.
        assertTrue(shown.getJSONArray("args").getString(0).contains("第3行"));
        // A zero signum means the cell keeps its zero: nothing was deleted.
        assertEquals(0, new BigDecimal(cells().getCell(2, 2).getValue().toString()).signum());
    }

    @Test
    void saveWritesAdjustmentToBill() {
        ReportJobData.run(LOAD, DATA);
        JobRun.then(call("update", "[[{\"row\": 2, \"col\": 2, \"newValue\": 50}]]"));
        // Bill id 1 matches the fpm_reportplan_adjust row of DATA.
        JSONObject out = JobRun.then(call("save", """
                [{"id": 1, "originalReportIdList": [201], "adjustReason": "More cash", "adjustType": "AMOUNT_WITHIN", "amountUnit": "ONE"}]"""));

        assertEquals(List.of("showSuccessMessage"), methods(out));
        JSONObject bill = out.getJSONObject("changed").getJSONArray("fpm_reportplan_adjust").getJSONObject(0);
        assertEquals("More cash", bill.getString("adjustreason"));
        JSONObject row = bill.getJSONArray("main_entryentity").getJSONObject(0);
        // DATA stores no plan amount for the row, so an adjustment of 50 gives an adjusted plan of
        // 0 + 50 = 50.
        assertEquals(List.of(143, 50, 50), List.of(row.get("main_subjectmem"), row.get("main_currentadjustamt"), row.get("main_adjustedplanamt")));
        // The bill's sum of inward adjustments is the same 50.
        assertEquals(50, bill.getJSONArray("adjust_entryentity").getJSONObject(0).get("adjust_adjustsumamtin"));
        // the saved row's id goes to its cell
        assertEquals(row.getLong("id"), cells().getCell(2, 2).getDataId());
    }

    @Test
    void f7FilterLimitsAdjustColumnToItsMembers() {
        ReportJobData.run(LOAD, DATA);
        // The arguments are row, column and the typed text "Plan".
        JSONArray filters = JobRun.then(call("getF7Filter", "[2, 2, \"Plan\"]")).getJSONObject("result").getJSONArray("return");

        assertEquals(List.of("id", "bodysystem", "dimtype", "name"), filters.stream().map(f -> ((JSONObject) f).getString("property")).toList());
        // The id filter holds two ids, the two adjust-data-type members of the reference column.
        assertEquals(2, filters.getJSONObject(0).getJSONArray("value").size());
        // 101 is the body system; the typed text is wrapped in % for a like match.
        assertEquals(List.of(101, "AdjustDataType", "%Plan%"), filters.subList(1, 4).stream().map(f -> ((JSONObject) f).get("value")).toList());
    }

    @Test
    void releaseClearsPageCache() {
        ReportJobData.run(LOAD, DATA);
        JobRun.then(call("release", "[]"));

        assertNull(new PageCache("page").get("adjustbill_reportdata_manager_cache"));
        // The cell cache's meta is gone too, not only the manager key.
        assertNull(cells().getMeta());
    }

    /**
     * Report 201 planning 100 on its row: an adjustment of 50 saved with its reason, then the
     * reason changed and saved again, leaves the bill with the one, changed reason.
     */
    @Test
    void savedReasonOfAdjustedRowIsUpdatedOnNextSave() {
        // Report row 251 plans 100 for subject 143 in the page's org, period and currency; the
        // text replace inserts it before the auxiliary fields.
        ReportJobData.run(LOAD, DATA.replace("\"fpm_auxiliaryfields\"", """
                "fpm_report": [{"id": 201, "maindimentry": [{"id": 251, "orgmem": {"_entity": "fpm_member", "id": 141},
                   "periodmem": {"_entity": "fpm_member", "id": 142}, "currencymem": {"_entity": "fpm_member", "id": 144},
                   "subjectmem": {"_entity": "fpm_member", "id": 143}, "entryreportperiod": 142, "system": 101, "maintable": true,
                   "planamt": 100, "reportplanamt": 100, "orgplanamt": 100, "version": 1, "effectflag": true, "amountunit": "one"}],
                   "detailentry": [{"id": 251, "maindimdataid": 251}]}],
                 "fpm_auxiliaryfields\""""));
        // The same save request is sent twice below.
        String save = call("save", """
                [{"id": 1, "originalReportIdList": [201], "adjustReason": "More cash", "adjustType": "AMOUNT_WITHIN", "amountUnit": "ONE"}]""");
        // Column 3 is the remark column, which holds the adjust reason.
        JobRun.then(call("update", "[[{\"row\": 2, \"col\": 2, \"newValue\": 50}, {\"row\": 2, \"col\": 3, \"newValue\": \"Paid early\"}]]"));
        JobRun.then(save);
        JobRun.then(call("update", "[[{\"row\": 2, \"col\": 3, \"newValue\": \"Paid in full\"}]]"));

        // The second save must replace the reason of the first, not add a second aux entry.
        JSONObject bill = JobRun.then(save).getJSONObject("changed").getJSONArray("fpm_reportplan_adjust").getJSONObject(0);

        assertEquals(List.of("Paid in full"), bill.getJSONArray("auxentry").stream().map(a -> ((JSONObject) a).getString("aux_content")).toList());
    }

    /**
     * Loads the change sheet of detail report 204: a subject column, then the current plan and
     * adjust amounts of the currency (columns 1, 2); under the header, the place of the report's
     * total row (row 3), the report's row (row 4) and new rows.
     */
    private static void loadDetail() {
        // Only the report id changes, to 204; the page key stays "page".
        ReportJobData.run(LOAD.replace("[1, 201, ", "[1, 204, "), detailData());
    }

    /**
     * Builds a later request of the page; JobRun.then runs it on the host of the last load.
     */
    private static String call(String method, String args) {
        return """
                {"run": {"call": {"class": "%s", "method": "%s", "args": %s}}}""".formatted(CONTROLLER, method, args);
    }

    /**
     * The names of the view calls, in the order they reach the page.
     */
    private static List<String> methods(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("view").stream().map(c -> ((JSONObject) c).getString("method")).toList();
    }

    /** The cells the page keeps in its cache. */
    private static CellDataSource cells() {
        // A new reader over the page cache each time, so it sees what the last request stored.
        return new CellDataSource(new FpmPageCacheService("page"));
    }
}
