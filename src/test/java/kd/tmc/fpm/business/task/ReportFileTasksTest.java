/*
 * Exports the template of report 201 with the export task and reads the produced workbook back
 * from the temp file cache with POI. One test fills a plan amount into that workbook, saves it
 * back to the cache and hands its URL to the import task. ReportJobData.run adds the DATA rows to
 * the report data set for both tasks, so the sheet and the import see the same report. The failure
 * cases run through JobRun without report data.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * The export of report templates and the import of report data from an uploaded file.
 */
class ReportFileTasksTest {

    /** The report data set, with its template's use and amount unit and the metrics the sheet needs. */
    private static final String DATA = """
            {"fpm_member": [{"id": 148, "number": "ACTMAT", "name": "Executed", "level": 1, "isleaf": true, "enable": "1",
               "dimtype": "Metric", "metricpresettype": "ACTMAT", "preset": true, "metrictype": "base",
               "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}},
               {"id": 145, "metrictype": "base"}],
             "fpm_template_bak": [{"id": 301, "templateuses": "planing", "amountunit": "one"}],
             "t_fpm_report_period": [{"fid": 201, "fbasedataid": 142}]}""";

    /**
     * The common temp file cache, cast to its downloadable form. Tests read exported files from it
     * by id and save a workbook to it to get an upload URL.
     */
    private static final TempFileCacheDownloadable FILES =
            (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();

    /** Exports the template of report 201 and opens the file it gives. */
    private static Workbook exportTemplate() throws IOException {
        // Runs the export for report 201 with DATA merged into the report data set; only
        // customData is kept.
        JSONObject data = ReportJobData.run("""
                {"task": {"class": "kd.tmc.fpm.business.task.ReportTemplateExportTask", "params": {"ids": "201"}}}""", DATA)
                .getJSONObject("result").getJSONObject("customData");
        assertEquals(true, data.get("success"));
        // taskinfo is a download URL, and the text after id= is the file key under the memory
        // config. For a URL ending ?id=abc, the substring after indexOf + 3 is abc.
        String url = data.getString("taskinfo");
        return WorkbookFactory.create(FILES.get("memory", url.substring(url.indexOf("id=") + 3)).getInputStream());
    }

    @Test
    void templateExportWritesTheReportSheet() throws IOException {
        // Only the first sheet is checked. Row 1 holds header values, row 4 the body's column
        // headings, row 5 the subject row.
        Sheet sheet = exportTemplate().getSheetAt(0);
        DataFormatter cells = new DataFormatter();
        // the header: system, report, report type, the page dimensions' members, the amount unit
        assertEquals(List.of("编码", "SYS01", "FP-0001", "M01"),
                List.of(0, 1, 2, 3).stream().map(c -> cells.formatCellValue(sheet.getRow(1).getCell(c))).toList());
        // Column 4 is left out of both checks. Columns 5 to 8 end with the amount unit one taken
        // from DATA.
        assertEquals(List.of("ORG01", "2024-01", "CNY", "one"),
                List.of(5, 6, 7, 8).stream().map(c -> cells.formatCellValue(sheet.getRow(1).getCell(c))).toList());
        // the body: the subject row under the plan amount column, empty to fill in
        assertEquals("Plan amount", cells.formatCellValue(sheet.getRow(4).getCell(2)));
        assertEquals("Sales receipts", cells.formatCellValue(sheet.getRow(5).getCell(1)));
        // The plan amount cell of the subject row is blank; the import test writes its value here.
        assertEquals("", cells.formatCellValue(sheet.getRow(5).getCell(2)));
    }

    @Test
    void templateExportReportsAReportItCannotLoad() {
        // Report 404 is in no data set. The run still returns a result: success false and an error
        // text naming ReportTemplateExportTask.execute.
        JSONObject data = JobRun.run("""
                {"run":{"task":{"class":"kd.tmc.fpm.business.task.ReportTemplateExportTask","params":{"ids":"404"}}}}
                """).getJSONObject("result").getJSONObject("customData");
        assertEquals(false, data.get("success"));
        assertTrue(data.getString("error").contains("ReportTemplateExportTask.execute"));
    }

    @Test
    void dataImportStoresTheAmountsOfTheFile() throws IOException {
        Workbook file = exportTemplate();
        // 250 goes into row 5, column 2: the Sales receipts row under Plan amount.
        file.getSheetAt(0).getRow(5).getCell(2).setCellValue(250);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        file.write(bytes);
        // saveAsUrl stores the written workbook and returns the URL the import will fetch; 60 is
        // the timeout passed to the cache.
        String url = FILES.saveAsUrl("plan.xlsx", new ByteArrayInputStream(bytes.toByteArray()), 60);

        // reportFileUrl is a JSON array string of URLs. The third argument opens page p1 on report
        // 201.
        JSONObject out = ReportJobData.run("""
                {"task": {"class": "kd.tmc.fpm.business.task.ReportImportDataTask",
                  "params": {"pageId": "p1", "reportImportType": "import_single", "reportFileUrl": "[\\"%s\\"]"}}}"""
                .formatted(url), DATA, """
                {"p1": {"_entity": "fpm_report", "reportid": 201}}""");
        assertEquals(true, out.getJSONObject("result").getJSONObject("customData").get("success"));
        JSONObject report = out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0);
        assertEquals(201, report.getIntValue("id"));
        JSONObject amount = report.getJSONArray("maindimentry").getJSONObject(0);
        // The stored row keys the amount by subject 143, org 141, period 142 and currency 144, and
        // holds 250 as planamt.
        assertEquals(List.of(143, 141, 142, 144, 250), List.of(amount.getIntValue("subjectmem"), amount.getIntValue("orgmem"),
                amount.getIntValue("periodmem"), amount.getIntValue("currencymem"), amount.getIntValue("planamt")));
    }

    @Test
    void dataImportRefusesWithoutUploadedFile() {
        // An empty URL array stands for no uploaded file; the task answers with an error instead
        // of reading anything.
        JSONObject data = JobRun.run("""
                {"context":{"pages":{"p1":{"_entity":"fpm_report"}}},
                 "run":{"task":{"class":"kd.tmc.fpm.business.task.ReportImportDataTask",
                   "params":{"pageId":"p1","reportImportType":"import_single","reportFileUrl":"[]"}}}}
                """).getJSONObject("result").getJSONObject("customData");
        assertEquals(false, data.get("success"));
        // Here errorMessage is a single string, not a list as in other tasks' results.
        assertEquals("请先上传Excel文档。", data.get("errorMessage"));
    }
}
