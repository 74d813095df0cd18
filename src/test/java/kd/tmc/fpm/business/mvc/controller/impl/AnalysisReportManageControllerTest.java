/*
 * These tests drive `AnalysisReportManageController` through the job runner's "call" step and
 * check, in order, the view method names the run records. They also check the page cache kept
 * under page id "page", read back through `PageCache` and `CellDataSource`. `HEADER` is the
 * `AnalysisHeader` passed to the loads, and its ids point at the template, report, sum report and
 * members seeded by `DATA`. `JobRun.then` continues on the state of the preceding run, so a
 * release or a second load sees what the first call cached. The last test also builds the
 * controller directly on a proxy view to capture the `Book` and read its cell values.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.cache.PageCache;
import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.opservice.report.ReportJobData;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * The analysis page opens the template backup it is given; it analyses the plan data of the
 * header's periods, the sum plan open on the same page and the reports below a sum plan, and shows
 * each as a book.
 */
class AnalysisReportManageControllerTest {

    /**
     * Holds the controller class name that `call` puts into each call step.
     */
    private static final String CONTROLLER = "kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController";

    /**
     * Every id here refers to `DATA`: template 300, org 141, period 142, subject 143, currency
     * 144, sum report 203 and sum record 701. The text contains a single "}", which the position
     * test relies on when it appends a field by replacing that brace.
     */
    private static final String HEADER = """
            {"bodySystemId": 101, "analysisTemplateId": 300, "reportTypeId": 121, "reportTypeIdList": [121], "periodId": [142],
             "org": [141], "currency": [144], "subjects": [143], "reportCurrency": 144, "amountUnit": "ONE",
             "reportSumId": 203, "reportSumRecordId": 701, "sumReportOrg": 141, "exchangeRateTableId": 1}""";

    /**
     * The analysis template with the dimensions of the plan template, a published report giving
     * the exchange rate table, the sum report's period and the metrics the sheets read.
     */
    private static final String DATA = """
            {"fpm_template": [{"id": 300, "amountunit": "one", "templateuses": "planing", "dimsettingentry": [
               {"id": 311, "dim": 131, "type": "page", "level": 1, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 141}}]},
               {"id": 312, "dim": 132, "type": "page", "level": 2, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}]},
               {"id": 313, "dim": 134, "type": "page", "level": 3, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}]},
               {"id": 314, "dim": 133, "type": "row", "level": 4, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 143}}]}],
               "metricentry": [{"id": 331, "newmetrictype": {"_entity": "fpm_member", "id": 145}}]}],
             "fpm_template_bak": [{"id": 301, "amountunit": "one"}],
             "fpm_report": [{"id": 204, "billno": "FP-0004", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101},
               "reportperiod": {"_entity": "fpm_member", "id": 142}, "exratetable": {"_entity": "bd_exratetable", "id": 1},
               "maindimentry": [{"id": 254, "maintable": true, "effectflag": true, "version": 1, "periodmem": {"_entity": "fpm_member", "id": 142}}]}],
             "fpm_summaryconfig": [{"id": 601, "enable": "1"}],
             "t_fpm_report_period": [{"fid": 203, "fbasedataid": 142}],
             "fpm_member": [{"id": 141, "sortcode": "1"}, {"id": 147, "sortcode": "11"}, {"id": 146, "sortcode": "2"}, {"id": 142, "sortcode": "21"},
               {"id": 143, "sortcode": "3"}, {"id": 144, "sortcode": "4"}, {"id": 145, "sortcode": "51", "metricdatatype": "amount"},
               {"id": 148, "number": "ACTMAT", "metricpresettype": "ACTMAT", "metricdatatype": "amount", "dimtype": "Metric", "enable": "1", "level": 1, "isleaf": true,
                "sortcode": "52", "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
               {"id": 149, "number": "REPORTPLANAMT", "metricpresettype": "REPORTPLANAMT", "metricdatatype": "amount", "dimtype": "Metric", "enable": "1", "level": 1, "isleaf": true,
                "sortcode": "53", "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
               {"id": 150, "number": "ORIGINALPLANAMT", "metricpresettype": "ORIGINALPLANAMT", "metricdatatype": "amount", "dimtype": "Metric", "enable": "1", "level": 1, "isleaf": true,
                "sortcode": "54", "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}]}""";

    /**
     * In a fresh run holding only backup 301, loading it makes exactly one view call,
     * `initAnalysisTpl`, with "ReportTemplate" as its first argument.
     */
    @Test
    void loadAnalysisTemplateShowsStoredTemplateBackup() {
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {"fpm_template_bak": [{"id": 301, "number": "T01", "name": "Plan template", "templateid": 300,
                   "ismaintable": true, "templatetype": "FIX", "model": {"_entity": "fpm_bodysysmanage", "id": 101}}]},
                 "run": {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController",
                                  "method": "loadAnalysisTemplate", "args": [301]}}}
                """);

        JSONArray view = out.getJSONObject("result").getJSONArray("view");
        assertEquals(1, view.size());
        assertEquals("initAnalysisTpl", view.getJSONObject(0).getString("method"));
        assertEquals("ReportTemplate", view.getJSONObject(0).getJSONArray("args").getString(0));
    }

    @Test
    void loadAnalysisReportShowsBookAndCachesManagerUntilRelease() {
        // The report type goes in as the enum constant's name, followed by the header object.
        JSONObject out = ReportJobData.run(call("loadAnalysisReport", "[\"PLANEXECANALYS\", " + HEADER + "]"), DATA);
        // This opens the cache of the same page id whose state the assertions read after the run.
        PageCache page = new PageCache("page");

        // The manager is cached under the report type's name followed by
        // "_analysereportdatamanager_cache", and the cell metadata is present.
        assertEquals(List.of("showSuccessMessage", "refreshBook"), methods(out));
        assertNotNull(page.get("PLANEXECANALYS_analysereportdatamanager_cache"));
        assertNotNull(new CellDataSource(new FpmPageCacheService("page")).getMeta());

        // The release runs on the same state through `JobRun.then`, and the cell metadata of the
        // page is gone afterwards.
        JobRun.then("{\"run\": " + call("release", "[]") + "}");
        assertNull(new CellDataSource(new FpmPageCacheService("page")).getMeta());
    }

    @Test
    void loadAnalysisReportWithoutPublishedDataClearsSheet() {
        // With report row 254 no longer marked effective, the load finds no published data.
        JSONObject out = ReportJobData.run(call("loadAnalysisReport", "[\"PLANEXECANALYS\", " + HEADER + "]"),
                DATA.replace("\"effectflag\": true", "\"effectflag\": false"));

        JSONArray view = out.getJSONObject("result").getJSONArray("view");
        // The error is shown and the spread is rebuilt with the single argument "{}", an empty
        // sheet.
        assertEquals(List.of("showErrMessage", "rebuildSpreadJs"), methods(out));
        assertEquals(List.of("{}"), view.getJSONObject(1).getJSONArray("args"));
    }

    @Test
    void loadSumPlanAnalysisReportUsesSumPlanOpenOnPage() {
        // Sum plan 701 is first loaded by its own controller on the same page, with a view stub
        // that answers `getReferIndex` with `dataStatus` 0.
        ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController",
                          "method": "load", "args": [701, 101, "LOAD"], "view": {"getReferIndex": {"dataStatus": 0}}}}""", DATA);
        // The analysis then reads the sum plan already open on the page and refreshes the analysis
        // book, not the plain book.
        JSONObject out = JobRun.then("{\"run\": " + call("loadSumPlanAnalysisReport", "[301, " + HEADER + "]") + "}");

        assertEquals(List.of("showSuccessMessage", "refreshAnalysisBook"), methods(out));
    }

    @Test
    void loadSumPlanSubReportShowsReportsBelowInPageLayout() {
        // the page's layout of the sub report, as the sum plan form keeps it in its page cache
        JSONObject out = ReportJobData.run(call("loadSumPlanSubReport", "[" + HEADER + "]"), DATA, """
                {"page": {"_entity": "fpm_report", "id": 203, "_cache": {"sumplan:subreport:dim:max:level": 1,
                  "sumplan:subreport:dim:location:132": "COL", "dimIncludeSumMap": {}, "reportperiod": 142}}}""");

        // The sub report layout comes only from the page cache given as the third argument, and
        // the load succeeds and caches cell metadata.
        assertEquals(List.of("showSuccessMessage", "refreshBook"), methods(out));
        assertNotNull(new CellDataSource(new FpmPageCacheService("page")).getMeta());
    }

    @Test
    void loadPositionReportShowsOpeningAndClosingRowsBelowData() {
        // an account balance before the first period opens the position
        JSONObject out = ReportJobData.run(call("loadAnalysisReport", "[\"POSITION\", " + HEADER.replace("}", ", \"fundPositionAcctIds\": [901]}") + "]"),
                DATA.replace("\"fpm_summaryconfig\"", "\"bei_bankbalance\": [{\"id\": 911, \"amount\": 500, \"bizdate\": \"2020-01-01\", "
                        + "\"accountbank\": {\"_entity\": \"bd_accountbanks\", \"id\": 901}, \"currency\": {\"_entity\": \"bd_currency\", \"id\": 1}}], \"fpm_summaryconfig\""));

        assertEquals(List.of("showSuccessMessage", "refreshBook"), methods(out));
        // inflow and outflow rows with their subtotals are rows 2 to 5; opening and closing rows 6 and 7
        assertEquals(7, new CellDataSource(new FpmPageCacheService("page")).getMeta().getMaxRow());
    }

    /**
     * The resource file is a complete run document, and its call step's second argument is reused
     * below as the header.
     */
    @Test
    void planExecutionAnalysisShowsTheReportCurrencyAmountsOfItsRows() throws Exception {
        // HQ plans 300 and 120 on its two subjects in HKD, its sum plan 90 and 40; the header asks for HKD as report currency
        String run;
        // The try block closes the stream once the whole file has been read as UTF-8 text.
        try (InputStream in = getClass().getResourceAsStream("analysis-report.json")) {
            run = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(List.of("showSuccessMessage", "refreshBook"), methods(JobRun.run(run)));

        // the page's view, shown the same load again, keeps the book it is given
        List<Book> books = new ArrayList<>();
        // This proxy view answers the page id and cache calls with page "page" and records each
        // book passed to `refreshBook`. Every other method returns null.
        IAnalysisReportManageView view = (IAnalysisReportManageView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAnalysisReportManageView.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getPageId" -> "page";
                    case "getCache" -> new PageCache("page");
                    case "refreshBook" -> books.add((Book) args[0]);
                    default -> null;
                });
        // The header is parsed from the same run document, so the direct load sees the same
        // request as the runner did.
        JSONArray args = JSON.parseObject(run).getJSONObject("run").getJSONObject("call").getJSONArray("args");
        new AnalysisReportManageController(view).loadAnalysisReport(AnalysisReportType.PLANEXECANALYS,
                args.getObject(1, AnalysisHeader.class));
        // Only the first refreshed book is checked.
        Book book = books.get(0);
        // Cell [1][1] must be 390.00, HQ's 300 plus its sum plan's 90 in HKD. Cell [2][1] must be
        // 160.00, which is 120 plus 40.
        assertEquals("390.00", String.valueOf(book.getSheet().getTwoDimCoord()[1][1].getValue()));
        assertEquals("160.00", String.valueOf(book.getSheet().getTwoDimCoord()[2][1].getValue()));
    }

    /**
     * `args` must already be a JSON array literal. The result is passed bare to
     * `ReportJobData.run` and wrapped as {"run": ...} for `JobRun.then`.
     */
    private static String call(String method, String args) {
        return "{\"call\": {\"class\": \"" + CONTROLLER + "\", \"method\": \"" + method + "\", \"args\": " + args + "}}";
    }

    /**
     * Lists the method names of the recorded view calls in the order they were made, so tests can
     * compare whole sequences.
     */
    private static List<String> methods(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("view").stream().map(c -> ((JSONObject) c).getString("method")).toList();
    }
}
