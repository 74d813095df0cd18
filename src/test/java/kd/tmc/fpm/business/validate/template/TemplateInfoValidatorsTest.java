/*
 * Runs fpm_template save, enable and disable through JobRun.run. Each test passes a JSON data set
 * and an operation request, then compares the error messages with the passed ids or changed rows.
 * The cases cover the row-dimension rule for fixed analysis templates and the enable/disable links
 * between a template and the subtemplates listed in its subjecttentry.
 */
package kd.tmc.fpm.business.validate.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class TemplateInfoValidatorsTest {

    /**
     * Collects each error's message in the order the run lists them; an empty list means no
     * validator refused.
     */
    private static List<String> messages(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("errors").stream()
                .map(e -> ((JSONObject) e).getString("message")).collect(Collectors.toList());
    }

    @Test
    void saveRefusesAFixedAnalysisTemplateWithoutRowAndStoresADetailOne() {
        // The one dimsettingentry line is a col Currency dimension with no row dimension, and %s
        // fills only templatetype, so the FIX and DET runs differ in that field alone.
        String run = """
                {"data":{"fpm_member":[{"id":71,"number":"CNY"}]},
                 "run":{"operation":{"entity":"fpm_template","key":"save","rows":[
                   {"number":"T1","templateuses":"analysis","templatetype":"%s","dimsettingentry":[
                     {"type":"col","level":1,"dimnumber":"Currency","dimbd":{"_entity":"fpm_dimension","id":7,"name":"Currency"},
                      "plantemplatemember":[{"fbasedataid":{"_entity":"fpm_member","id":71}}]}]}]}}}
                """;
        // FIX is refused for lacking a row dimension. DET saves with no error, and its stored row
        // is expected to carry exactly one layoutentry row.
        assertEquals(List.of("【维度布局】行维最少需设置1个维度成员"), messages(JobRun.run(run.formatted("FIX"))));
        JSONObject saved = JobRun.run(run.formatted("DET"));
        assertEquals(List.of(), messages(saved));
        assertEquals(1, saved.getJSONObject("changed").getJSONArray("fpm_template").getJSONObject(0).getJSONArray("layoutentry").size());
    }

    @Test
    void enableRefusesATemplateWithADisabledSubTemplate() {
        // Template 1 lists disabled template 2 in subjecttentry, while template 3 has no
        // subtemplate. Template 2 is not in the request.
        JSONObject out = JobRun.run("""
                {"data":{"fpm_template":[
                   {"id":1,"name":"Main","enable":"0","ismaintable":false,
                    "subjecttentry":[{"id":12,"subtemplate":{"_entity":"fpm_template","id":2}}]},
                   {"id":2,"name":"Sub","enable":"0","ismaintable":false},
                   {"id":3,"name":"Other","enable":"0","ismaintable":false}]},
                 "run":{"operation":{"entity":"fpm_template","key":"enable","ids":[1,3]}}}
                """);
        assertEquals(List.of("当前模板关联的子表模板Sub已禁用，请先启用关联的子表模板Sub"), messages(out));
        // Only template 3 passes, so the single changed row is template 3, now enabled.
        assertEquals("1", out.getJSONObject("changed").getJSONArray("fpm_template").getJSONObject(0).getString("enable"));
        assertEquals(List.of(3), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void disableRefusesASubTemplateOfAnEnabledMainTemplate() {
        // Main (1) is enabled, marked as a main table, and lists Sub (2) as subtemplate under
        // report type 5. Sub3 (3) shares that report type but no template lists it.
        JSONObject out = JobRun.run("""
                {"data":{"fpm_template":[
                   {"id":1,"name":"Main","enable":"1","ismaintable":true,"reporttype":[{"id":11,"fbasedataid":{"_entity":"fpm_orgreporttype","id":5}}],
                    "subjecttentry":[{"id":12,"subtemplate":{"_entity":"fpm_template","id":2}}]},
                   {"id":2,"name":"Sub","enable":"1","templateuses":"planing","reporttype":[{"id":21,"fbasedataid":{"_entity":"fpm_orgreporttype","id":5}}]},
                   {"id":3,"name":"Sub3","enable":"1","templateuses":"planing","reporttype":[{"id":31,"fbasedataid":{"_entity":"fpm_orgreporttype","id":5}}]}]},
                 "run":{"operation":{"entity":"fpm_template","key":"disable","ids":[2,3]}}}
                """);
        // Only 2 is refused, with a message naming Main. The changed row at index 0 is expected to
        // be disabled.
        assertEquals(List.of("禁用失败，请先解除当前模板与Main模板的主子表关联关系后再操作。"), messages(out));
        assertEquals("0", out.getJSONObject("changed").getJSONArray("fpm_template").getJSONObject(0).getString("enable"));
    }

    @Test
    void enableChecksSubTemplatesOfATemplateWithStatAnalysisTemplates() {
        // Template 1 also references the enabled stat template 4. The subtemplate check still
        // applies, and its refusal for disabled Sub is the only message expected.
        JSONObject out = JobRun.run("""
                {"data":{"fpm_template":[
                   {"id":1,"name":"Main","enable":"0","ismaintable":false,
                    "statanalysistemplate":[{"fbasedataid":{"_entity":"fpm_template","id":4}}],
                    "subjecttentry":[{"id":12,"subtemplate":{"_entity":"fpm_template","id":2}}]},
                   {"id":2,"name":"Sub","enable":"0","ismaintable":false},
                   {"id":4,"number":"S4","name":"Stat","enable":"1","ismaintable":false}]},
                 "run":{"operation":{"entity":"fpm_template","key":"enable","ids":[1]}}}
                """);
        assertEquals(List.of("当前模板关联的子表模板Sub已禁用，请先启用关联的子表模板Sub"), messages(out));
    }
}
