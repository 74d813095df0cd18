package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * The export of report templates and the import of report data from an uploaded file.
 */
class ReportFileTasksTest {

    @Test
    void templateExportReportsAReportItCannotLoad() {
        JSONObject data = JobRun.run("""
                {"run":{"task":{"class":"kd.tmc.fpm.business.task.ReportTemplateExportTask","params":{"ids":"404"}}}}
                """).getJSONObject("result").getJSONObject("customData");
        assertEquals(false, data.get("success"));
        assertTrue(data.getString("error").contains("ReportTemplateExportTask.execute"));
    }

    @Test
    void dataImportRefusesWithoutUploadedFile() {
        JSONObject data = JobRun.run("""
                {"context":{"pages":{"p1":{"_entity":"fpm_report"}}},
                 "run":{"task":{"class":"kd.tmc.fpm.business.task.ReportImportDataTask",
                   "params":{"pageId":"p1","reportImportType":"import_single","reportFileUrl":"[]"}}}}
                """).getJSONObject("result").getJSONObject("customData");
        assertEquals(false, data.get("success"));
        assertEquals("请先上传Excel文档。", data.get("errorMessage"));
    }
}
