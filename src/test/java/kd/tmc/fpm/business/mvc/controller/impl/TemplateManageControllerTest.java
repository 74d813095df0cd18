/*
 * Drives TemplateManageController through the test harness and checks the ordered view calls it
 * issues and the rows it stores. Most tests go through call, which wraps a method name and raw
 * JSON arguments into a run spec for ReportJobData.run, with optional table overrides.
 * loadTemplate instead builds a full JobRun spec with its own context and data. Every output
 * carries result.view, the view calls in issue order, which methods and args read. It also carries
 * changed, which holds the rows written. PLANNING and SUMMARY, the two fillings of TEMPLATE, serve
 * as the template argument of most tests.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * The template page: opening, creating and copying a template fill its panels; saving, releasing
 * and the settings push the template back to the page; a refresh previews its report.
 */
class TemplateManageControllerTest {

    /**
     * A template of the data set's system as the page hands it over: currency on the page, subjects
     * on the rows, periods on the columns, monthly reports, used by the head office; the org dimension
     * is on the page of a planning template and on the rows of a summary one.
     */
    private static final String TEMPLATE = """
            {"id": 300, "systemId": 101, "name": "Plan template", "number": "T01", "templateType": "FIXED",
             "templateUse": "%s", "reportPeriods": [121], "reportTypeList": [{"reportTypeId": 121}],
             "accountSettings": [], "userIdList": [141],
             "pageDimList": [%s{"dimensionId": 134, "dimType": "CURRENCY", "location": "PAGE", "visible": true, "scopeType": "FIXED_MEMBER", "memberScope": [144]}],
             "rowDimList": [%s{"dimensionId": 133, "dimType": "SUBJECTS", "location": "ROW", "visible": true, "level": 2, "scopeType": "FIXED_MEMBER", "memberScope": [143]}],
             "colDimList": [{"dimensionId": 132, "dimType": "PERIOD", "location": "COL", "visible": true, "level": 1, "scopeType": "FIXED_MEMBER", "memberScope": [142]}],
             "dimLayout": {"templateType": "FIXED", "dimLayoutInfoList": [
               {"dimensionId": 131, "dimLocation": "%s", "visible": true, "level": 1, "expandMembers": []},
               {"dimensionId": 134, "dimLocation": "PAGE", "visible": true, "level": 0, "expandMembers": []},
               {"dimensionId": 133, "dimLocation": "ROW", "visible": true, "level": 2, "expandMembers": []},
               {"dimensionId": 132, "dimLocation": "COL", "visible": true, "level": 1, "expandMembers": []}]}}""";

    /**
     * An org dimension entry ending in a comma, so it can be spliced in front of another entry
     * inside a dimension list; its one placeholder is the location.
     */
    private static final String ORG_DIM = """
            {"dimensionId": 131, "dimType": "ORG", "location": "%s", "visible": true, "level": 1, "scopeType": "FIXED_MEMBER", "memberScope": [141]},""";

    /**
     * The four placeholders of TEMPLATE are, in order: templateUse, entries put before currency on
     * the page, entries put before subjects on the rows, and dimension 131's dimLocation in the
     * layout. A planning template puts the org entry in the first slot and its layout on PAGE.
     */
    private static final String PLANNING = TEMPLATE.formatted("PLANING", ORG_DIM.formatted("PAGE"), "", "PAGE");

    /**
     * Here the org entry goes into the row list and its layout slot says ROW. The dim lists and
     * the layout must name the same axis for dimension 131, or the two would describe different
     * sheets.
     */
    private static final String SUMMARY = TEMPLATE.formatted("SUMMARY", "", ORG_DIM.formatted("ROW"), "ROW");

    /**
     * A month to come (a preview shows the periods from now on) and the executed-amount metric the
     * preview's formulas need.
     */
    private static final String PREVIEW_ROWS = """
            {"fpm_member": [
              {"id": 148, "number": "2099", "name": "2099", "level": 1, "isleaf": false, "enable": "1", "dimtype": "Period",
               "startdate": 4070908800000, "enddate": 4102358400000, "periodtype": "Y",
               "dimension": {"_entity": "fpm_dimension", "id": 132}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
              {"id": 149, "number": "2099-01", "name": "2099-01", "level": 2, "isleaf": true, "parent": {"_entity": "fpm_member", "id": 148},
               "enable": "1", "dimtype": "Period", "startdate": 4070908800000, "enddate": 4073500800000, "periodtype": "M",
               "reporttype": {"_entity": "fpm_orgreporttype", "id": 121},
               "dimension": {"_entity": "fpm_dimension", "id": 132}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
              {"id": 150, "number": "ACTMAT", "name": "Executed", "level": 1, "isleaf": true, "enable": "1", "dimtype": "Metric",
               "metricpresettype": "ACTMAT", "preset": true,
               "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}]}""";

    /**
     * Calls the controller on the data set and returns the run's output.
     */
    private static JSONObject call(String method, String args, String overrides) {
        // The args text is spliced raw into a JSON array, so several arguments are written
        // comma-separated, as in SUMMARY + ", 121". Overrides is passed through unchanged, and
        // most tests pass null.
        return ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.TemplateManageController",
                          "method": "%s", "args": [%s]}}""".formatted(method, args), overrides);
    }

    /**
     * Lists the method name of each view call in the order the controller issued them. The tests
     * compare whole lists, so an added, missing or reordered call fails them.
     */
    private static List<String> methods(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("view").stream().map(c -> ((JSONObject) c).getString("method")).toList();
    }

    /**
     * The call index is zero-based into the view list. For example, args(out, 6) on a seven-call
     * sequence reads the arguments of the last call, refreshReport.
     */
    private static JSONArray args(JSONObject out, int call) {
        return out.getJSONObject("result").getJSONArray("view").getJSONObject(call).getJSONArray("args");
    }

    @Test
    void loadTemplateFillsPanelsAndPreviewsFirstReportType() {
        // Builds the whole run spec, context and data included, rather than going through call.
        // The one template row links report type 121 through its reporttypeentry, and that entry
        // is what the preview later picks.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {"fpm_template": [{"id": 300, "number": "T01", "name": "Plan template", "ismaintable": true,
                   "templatetype": "FIX", "enable": "1", "model": {"_entity": "fpm_bodysysmanage", "id": 101},
                   "reporttypeentry": [{"id": 302, "e_reporttype": {"_entity": "fpm_orgreporttype", "id": 121}}]}]},
                 "run": {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.TemplateManageController",
                                  "method": "loadTemplate", "args": [300]}}}
                """);

        JSONArray view = out.getJSONObject("result").getJSONArray("view");
        // Here the column panel is filled before the page panel, and refreshReport comes last. The
        // order differs per controller method, so each test pins its own sequence.
        assertEquals(List.of("updateBaseInfo", "updateColDim", "updatePageDim", "updateDimLayout", "updateRowDim",
                "updateAccountSetting", "refreshReport"), view.stream().map(c -> ((JSONObject) c).getString("method")).toList());
        // Index 6 is refreshReport, and its second argument is the report type previewed: 121, the
        // first and only entry of reporttypeentry.
        assertEquals(121, view.getJSONObject(6).getJSONArray("args").getIntValue(1));
    }

    @Test
    void newTemplateFillsPanelsFromSystemWithoutMessage() {
        // No overrides are passed. The template use comes as the single string field templateUses.
        JSONObject out = call("newTemplate", """
                {"systemId": 101, "name": "New", "number": "T09", "templateType": "FIXED", "templateUses": "PLANING"}""", null);

        // A new template gets no account settings, no preview and no success message, only the
        // five panel updates.
        assertEquals(List.of("updateBaseInfo", "updatePageDim", "updateColDim", "updateRowDim", "updateDimLayout"), methods(out));
        // org and currency go to the page by default; no dimension is on the rows or columns yet
        assertEquals(List.of("TemplateDim", "TemplateDim"), args(out, 1).getJSONArray(1));
        // Index 3 is updateRowDim, and its empty second argument is the row side of the rule
        // stated above.
        assertEquals(List.of(), args(out, 3).getJSONArray(1));
    }

    @Test
    void copyTemplateFillsPanelsAndStoresNothing() {
        // The override supplies only the id and report type entry of template 300 for the copy to
        // read.
        JSONObject out = call("copyTemplate", "300", """
                {"fpm_template": [{"id": 300, "reporttypeentry": [{"id": 302, "e_reporttype": {"_entity": "fpm_orgreporttype", "id": 121}}]}]}""");

        // the copy turns its success message off
        assertEquals(List.of("updateBaseInfo", "updateColDim", "updatePageDim", "updateRowDim",
                "updateDimLayout", "updateAccountSetting", "refreshReport"), methods(out));
        // As in loadTemplate, the last call previews report type 121.
        assertEquals(121, args(out, 6).getIntValue(1));
        // The changed set has no fpm_template entry, so the copy is only shown and not saved.
        assertEquals(null, out.getJSONObject("changed").get("fpm_template"));
    }

    @Test
    void saveTemplateStoresItAndPreviewsItsReportType() {
        JSONObject out = call("saveTemplate", PLANNING, null);

        // The success message comes first, then the base info panel and the preview. No other
        // panel is refreshed on save.
        assertEquals(List.of("showSuccessMessage", "updateBaseInfo", "refreshReport"), methods(out));
        assertEquals(121, args(out, 2).getIntValue(1));
        JSONObject stored = out.getJSONObject("changed").getJSONArray("fpm_template").getJSONObject(0);
        // The four dimension settings are those of PLANNING's page (org, currency), row (subjects)
        // and column (period) lists.
        assertEquals(4, stored.getJSONArray("dimsettingentry").size());
        // The stored report type entry comes from the template's reportTypeList.
        assertEquals(121, stored.getJSONArray("reporttypeentry").getJSONObject(0).getIntValue("e_reporttype"));
    }

    @Test
    void refreshReportOfSummaryTemplateNeedsSumOrg() {
        // A summary template with report type 121 and no third argument, so no summary org is
        // given.
        JSONObject out = call("refreshReport", SUMMARY + ", 121", PREVIEW_ROWS);

        // Only the error call is issued, with no updateReport, so the page keeps its previous
        // preview.
        assertEquals(List.of("showErrMessage"), methods(out));
        // The message text is compared exactly, so any change of wording fails this test.
        assertEquals(List.of("汇总编制编报主体在行维或列维时，汇总编报主体成员范围不能为空。"), args(out, 0).getJSONArray(0));
    }

    @Test
    void refreshReportWithSumOrgShowsPreviewBook() {
        // The third argument, 141, is the org member in the summary template's org memberScope.
        JSONObject out = call("refreshReport", SUMMARY + ", 121, 141", PREVIEW_ROWS);

        assertEquals(List.of("updateReport", "hideRows"), methods(out));
        // the preview shows the sum org on the data row
        assertTrue(args(out, 0).getJSONObject(0).getJSONArray("sheet").contains(
                JSON.parseObject("{\"row\": 1, \"col\": 0, \"value\": 141, \"displayValue\": \"Head office\"}")));
    }

    @Test
    void refreshReportOfDetailTemplateShowsPreviewBook() {
        // the detail report's columns (with the period, which a preview needs on an axis): subject, currency
        // expanded under a total row, the plan amount; the system has no adjust-type dimension
        JSONObject rows = JSON.parseObject(PREVIEW_ROWS);
        // Copies the detail plan field rows from ReportJobData.detailReport into the preview data
        // so that the detail columns have field definitions to resolve.
        rows.put("fpm_detailplanfields", ReportJobData.detailReport().get("fpm_detailplanfields"));
        // A DETAIL template puts only org on the page and no dimension on the rows. Its columns
        // carry sequences 0 to 3, and the plan-amount detail column has an empty memberScope.
        JSONObject out = call("refreshReport", """
                {"id": 300, "systemId": 101, "name": "Detail template", "number": "T02", "templateType": "DETAIL", "maxLineCount": 10,
                 "templateUse": "PLANING", "reportPeriods": [121], "reportTypeList": [{"reportTypeId": 121}],
                 "accountSettings": [], "userIdList": [141], "rowDimList": [],
                 "pageDimList": [{"dimensionId": 131, "dimType": "ORG", "location": "PAGE", "visible": true, "scopeType": "FIXED_MEMBER", "memberScope": [141]}],
                 "dimLayout": {"templateType": "DETAIL", "dimLayoutInfoList": [
                   {"dimensionId": 131, "dimLocation": "PAGE", "visible": true, "level": 1, "expandMembers": []},
                   {"dimensionId": 132, "dimLocation": "COL", "visible": true, "level": 1, "expandMembers": []}]},
                 "colDimList": [
                   {"dimensionId": 132, "dimType": "PERIOD", "location": "COL", "visible": true, "sequence": 0, "scopeType": "FIXED_MEMBER", "memberScope": [142]},
                   {"dimensionId": 133, "dimType": "SUBJECTS", "location": "COL", "visible": true, "sequence": 1, "scopeType": "FIXED_MEMBER", "memberScope": [143]},
                   {"dimensionId": 134, "dimType": "CURRENCY", "location": "COL", "visible": true, "sequence": 2, "expand": true, "totalRow": true, "scopeType": "FIXED_MEMBER", "memberScope": [144]},
                   {"dimensionId": 136, "dimType": "DETAILDIM", "detailDim": true, "detailDimType": "PLAN_AMOUNT", "location": "COL", "visible": true, "sequence": 3, "memberScope": []}]}, 121""", rows.toJSONString());

        assertEquals(List.of("updateReport", "hideRows"), methods(out));
        // Only the presence of the sheet is checked here, not its cells.
        assertTrue(args(out, 0).getJSONObject(0).containsKey("sheet"));
    }

    @Test
    void updateDimLayoutDropsDimsOfChangedAxisOnly() {
        // the currency leaves the page for the rows
        JSONObject out = call("updateDimLayout", PLANNING + """
                , {"templateType": "FIXED", "dimLayoutInfoList": [
                   {"dimensionId": 131, "dimLocation": "PAGE", "visible": true, "level": 1, "expandMembers": []},
                   {"dimensionId": 134, "dimLocation": "ROW", "visible": true, "level": 1, "expandMembers": []},
                   {"dimensionId": 133, "dimLocation": "ROW", "visible": true, "level": 2, "expandMembers": []},
                   {"dimensionId": 132, "dimLocation": "COL", "visible": true, "level": 1, "expandMembers": []}]}""", null);

        // The success message comes first, then the layout, then the page, column and row panels
        // in that order.
        assertEquals(List.of("showSuccessMessage", "updateDimLayout", "updatePageDim", "updateColDim", "updateRowDim"), methods(out));
        // Index 2, the page panel, comes back empty even though org stays on the page in the new
        // layout.
        assertEquals(List.of(), args(out, 2).getJSONArray(1));
        // Indexes 3 and 4, the column and row panels, each get one dimension.
        assertEquals(List.of("TemplateDim"), args(out, 3).getJSONArray(1));
        assertEquals(List.of("TemplateDim"), args(out, 4).getJSONArray(1));
    }

    @Test
    void updateAccountSettingShowsTemplateSettings() {
        JSONObject out = call("updateAccountSetting", PLANNING, null);

        assertEquals(List.of("showSuccessMessage", "updateAccountSetting"), methods(out));
        // The settings message is compared exactly.
        assertEquals(List.of("科目成员属性设置成功。"), args(out, 0));
    }

    @Test
    void updateBaseInfoShowsTemplateWithoutStoringIt() {
        // The second argument is the new base info, with a new name and number for the same
        // system.
        JSONObject out = call("updateBaseInfo", PLANNING + """
                , {"systemId": 101, "name": "Renamed", "number": "T02", "templateType": "FIXED"}""", null);

        assertEquals(List.of("showSuccessMessage", "updateBaseInfo"), methods(out));
        assertEquals(List.of("基本信息设置成功。"), args(out, 0));
        // Base info changes are shown only; nothing is written to fpm_template until a save.
        assertEquals(null, out.getJSONObject("changed").get("fpm_template"));
    }

    @Test
    void releaseTemplateStoresItReleased() {
        // Release takes the template as it stands and stores it.
        JSONObject out = call("releaseTemplate", PLANNING, null);

        assertEquals(List.of("showSuccessMessage", "updateBaseInfo"), methods(out));
        // The stored row carries releasestatus "1", so release also writes the template, unlike
        // updateBaseInfo.
        assertEquals("1", out.getJSONObject("changed").getJSONArray("fpm_template").getJSONObject(0).getString("releasestatus"));
    }
}
