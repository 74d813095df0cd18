/*
 * Exports systems with the export task, then gives the export URL to the import task. The import
 * runs on a page whose fields supply the new system's name, duty org and rate table. EXPORT takes
 * extra data rows and a system id, and IMPORT takes extra page fields and the URL, so each test
 * writes only what differs. Export results carry exportUrl. Import results carry a status and a
 * message of the form name:outcome, and the written rows are matched through their new ids.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class SystemExportImportTasksTest {

    /**
     * System 10000000005 with rate table 1, currency 1 and one enabled report type, 61. %s adds
     * data rows after the report types, and %d is the system to export.
     */
    private static final String EXPORT = """
            {"data":{"fpm_bodysysmanage":[{"id":10000000005,"number":"S1","name":"Group plan","enable":"1",
               "ratetype":{"_entity":"bd_exratetable","id":1,"name":"Base"},"currency":{"_entity":"bd_currency","id":1,"number":"CNY"},
               "applyrereportentry":[{"id":51,"rereporttypestatus":"enable",
                 "rerporttype":{"_entity":"fpm_orgreporttype","id":61,"orgreportcycle":"M","orgreporttype":"D","enable":"1"}}]}],
              "fpm_orgreporttype":[{"id":61,"number":"RT1","orgreportcycle":"M","orgreporttype":"D","enable":"1"}]%s},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.SystemExportTask","params":{"systemIds":[%d]}}}}
            """;

    /**
     * The first %s adds page fields after _entity. The second is the export URL, placed inside a
     * JSON array string.
     */
    private static final String IMPORT = """
            {"context":{"pages":{"p1":{"_entity":"fpm_bodysysmanage"%s}}},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.SystemImportTask","params":{"pageId":"p1","uploadFileName":"[\\"%s\\"]"}}}}
            """;

    private static JSONObject customData(JSONObject out) {
        return out.getJSONObject("result").getJSONObject("customData");
    }

    @Test
    void exportsASystemThatTheImportReadsBack() {
        // Both steps run with no extra rows or page fields.
        String url = customData(JobRun.run(EXPORT.formatted("", 10000000005L))).getString("exportUrl");
        // The URL carries a configKey, the temp cache config the import reads the file from.
        assertTrue(url.contains("configKey="));
        // the page that started the import has no system name filled in
        JSONObject imported = customData(JobRun.run(IMPORT.formatted("", url)));
        assertEquals("FAILED", imported.getString("status"));
        // The message starts with the exported system's name, Group plan, followed by the failure
        // reason.
        assertEquals("Group plan:导入失败,导入体系失败，体系名称不能为空。", imported.getString("message"));
    }

    @Test
    void importsTheExportedSystemUnderTheNameAndOrgOfThePage() {
        String url = customData(JobRun.run(EXPORT.formatted("", 10000000005L))).getString("exportUrl");
        // The page supplies the name, duty org 1 and rate table 1. The new system stores them as
        // name, org and ratetype.
        JSONObject out = JobRun.run(IMPORT.formatted("""
                ,"name":{"zh_CN":"Imported plan"},"dutyorg":{"_entity":"bos_org","id":1},
                "ratetable":{"_entity":"bd_exratetable","id":1}""", url));
        assertEquals("Group plan:导入成功", customData(out).getString("message"));
        JSONObject system = out.getJSONObject("changed").getJSONArray("fpm_bodysysmanage").getJSONObject(0);
        assertEquals("Imported plan", system.getJSONObject("name").getString("zh_CN"));
        assertEquals(1, system.getIntValue("org"));
        assertEquals(1, system.getIntValue("ratetype"));
        // the system's report type is made anew on this host and the system points at it
        long reportType = out.getJSONObject("changed").getJSONArray("fpm_orgreporttype").getJSONObject(0).getLongValue("id");
        // The new report type's written id must be what the system's report entry points at.
        assertEquals(reportType, system.getJSONArray("applyrereportentry").getJSONObject(0).getLongValue("rerporttype"));
    }

    @Test
    void importsTheSystemsDimensionsMembersAndSubjectsIntoItsPresetDimensions() {
        // A reference to system 10000000005, put in place of each SYS in the data below.
        String system = "{\"_entity\":\"fpm_bodysysmanage\",\"id\":10000000005}";
        // Exports three dimensions: Org, Subjects and a Custom one named Product. It also exports
        // member P1 on Product and subject S100 on Subjects.
        String url = customData(JobRun.run(EXPORT.formatted("""
                ,"fpm_dimension":[{"id":11,"number":"Org","basedata":"Org","bodysystem":SYS},
                  {"id":13,"number":"Subjects","basedata":"Subjects","bodysystem":SYS},
                  {"id":15,"number":"Product","basedata":"Custom","bodysystem":SYS}],
                 "fpm_member":[{"id":21,"number":"P1","dimtype":"Custom","dimension":{"_entity":"fpm_dimension","id":15},"bodysystem":SYS}],
                 "fpm_membersubject":[{"id":31,"number":"S100","dimension":{"_entity":"fpm_dimension","id":13},"bodysysmanage":SYS}]
                """.replace("SYS", system), 10000000005L))).getString("exportUrl");
        JSONObject out = JobRun.run(IMPORT.formatted("""
                ,"name":{"zh_CN":"Imported plan"},"dutyorg":{"_entity":"bos_org","id":1},
                "ratetable":{"_entity":"bd_exratetable","id":1}""", url));
        assertEquals("SUCCESS", customData(out).getString("status"));
        JSONObject changed = out.getJSONObject("changed");
        long systemId = changed.getJSONArray("fpm_bodysysmanage").getJSONObject(0).getLongValue("id");
        // Keeps only dimensions of the new system, keyed by number.
        Map<String, Long> dims = changed.getJSONArray("fpm_dimension").stream().map(JSONObject.class::cast)
                .filter(dim -> dim.getLongValue("bodysystem") == systemId)
                .collect(Collectors.toMap(dim -> dim.getString("number"), dim -> dim.getLong("id")));
        // Period and Currency appear though they were not exported, so the new system has five
        // dimensions.
        assertEquals(Set.of("Org", "Period", "Subjects", "Currency", "Product"), dims.keySet());
        JSONObject subject = changed.getJSONArray("fpm_membersubject").getJSONObject(0);
        assertEquals(List.of("S100", dims.get("Subjects")), List.of(subject.get("number"), subject.getLong("dimension")));
        // Members are keyed by dimtype, with Period members left out. toMap throws on a repeated
        // key, so each remaining type must have exactly one member.
        Map<String, Long> members = changed.getJSONArray("fpm_member").stream().map(JSONObject.class::cast)
                .filter(m -> !"Period".equals(m.getString("dimtype")))
                .collect(Collectors.toMap(m -> m.getString("dimtype"), m -> m.getLong("dimension")));
        // An Org member sits on the new Org dimension, and P1's copy sits on the new Product
        // dimension.
        assertEquals(Map.of("Org", dims.get("Org"), "Custom", dims.get("Product")), members);
    }

    @Test
    void refusesAnUnknownSystemAndAMissingFile() {
        // System 10000000009 is not in the data, so the result has no exportUrl.
        assertFalse(customData(JobRun.run(EXPORT.formatted("", 10000000009L))).containsKey("exportUrl"));
        // The id names no cached file. The message starts with null because no system name could
        // be read.
        JSONObject imported = customData(JobRun.run(IMPORT.formatted("", "http://localhost/tempfile/download.do?configKey=memory&id=none")));
        assertEquals("FAILED", imported.getString("status"));
        assertEquals("null:导入失败,文件不存在，临时文件已被删除，请重新上传文件。", imported.getString("message"));
    }

    @Test
    void importsASystemExportedWithoutRateTypeOrCurrency() {
        // Exports system 10000000006, which has neither ratetype nor currency.
        String url = customData(JobRun.run("""
                {"data":{"fpm_bodysysmanage":[{"id":10000000006,"number":"S2","name":"Plain plan","enable":"1",
                   "applyrereportentry":[{"id":52,"rereporttypestatus":"enable",
                     "rerporttype":{"_entity":"fpm_orgreporttype","id":62,"orgreportcycle":"M","orgreporttype":"D","enable":"1"}}]}],
                  "fpm_orgreporttype":[{"id":62,"number":"RT2","orgreportcycle":"M","orgreporttype":"D","enable":"1"}]},
                 "run":{"task":{"class":"kd.tmc.fpm.business.task.SystemExportTask","params":{"systemIds":[10000000006]}}}}
                """)).getString("exportUrl");
        // The page gives no rate table, and the data holds one enabled rate table, 3.
        JSONObject out = JobRun.run("""
                {"context":{"pages":{"p1":{"_entity":"fpm_bodysysmanage","name":{"zh_CN":"Imported plan"},
                   "dutyorg":{"_entity":"bos_org","id":1}}}},
                 "data":{"bd_exratetable":[{"id":3,"name":"Daily","enable":"1"}]},
                 "run":{"task":{"class":"kd.tmc.fpm.business.task.SystemImportTask","params":{"pageId":"p1","uploadFileName":"[\\"%s\\"]"}}}}
                """.formatted(url));
        assertEquals("Plain plan:导入成功", customData(out).getString("message"));
        // With none given on the page or in the file, the imported system takes rate table 3 as
        // its ratetype.
        assertEquals(3, out.getJSONObject("changed").getJSONArray("fpm_bodysysmanage").getJSONObject(0).getIntValue("ratetype"));
    }
}
