/*
 * Runs the template assign and cancel-release operations through JobRun.run. Assign is expected to
 * refuse a template whose subjecttentry subtemplate is unreleased. Cancel release is expected to
 * refuse a subtemplate whose main template is released. messages() reads the error texts in the
 * order the run lists them.
 */
package kd.tmc.fpm.business.validate.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class TemplateReleaseValidatorsTest {

    private static List<String> messages(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("errors").stream()
                .map(e -> ((JSONObject) e).getString("message")).collect(Collectors.toList());
    }

    @Test
    void assignRefusesATemplateWithAnUnreleasedSubTemplate() {
        // Main (1) links the unreleased Sub (2) and is refused, while Main3 (3) links the released
        // Sub4 (4) and passes. releasestatus is a boolean here, but the string "1" in the next
        // test.
        JSONObject out = JobRun.run("""
                {"data":{"fpm_template":[
                   {"id":1,"name":"Main","releasestatus":true,"reporttype":[{"id":11,"fbasedataid":{"_entity":"fpm_orgreporttype","id":5}}],
                    "subjecttentry":[{"id":12,"subtemplate":{"_entity":"fpm_template","id":2}}]},
                   {"id":2,"name":"Sub","releasestatus":false},
                   {"id":3,"name":"Main3","releasestatus":true,"reporttype":[{"id":31,"fbasedataid":{"_entity":"fpm_orgreporttype","id":5}}],
                    "subjecttentry":[{"id":32,"subtemplate":{"_entity":"fpm_template","id":4}}]},
                   {"id":4,"name":"Sub4","releasestatus":true}]},
                 "run":{"operation":{"entity":"fpm_template","key":"assignop","ids":[1,3]}}}
                """);
        assertEquals(List.of("模板及其关联子表模板存在未发布状态的模板“Sub”。请确认所有关联模板均已发布后再进行分配。"), messages(out));
        assertEquals(List.of(3), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void cancelReleaseRefusesASubTemplateOfAReleasedMainTemplate() {
        String run = """
                {"data":{"fpm_template":[
                   {"id":1,"number":"T1","name":"Main","releasestatus":"1","ismaintable":true,
                    "subjecttentry":[{"id":12,"subtemplate":{"_entity":"fpm_template","id":2}}]},
                   {"id":2,"number":"T2","name":"Sub","releasestatus":"1","ismaintable":false,"templateuses":"planing"}],
                  "fpm_report":[{"id":31,"planstatus":"B","template":{"_entity":"fpm_template","id":1}}]},
                 "run":{"operation":{"entity":"fpm_template","key":"cancelreleaseop","ids":[%d]}}}
                """;
        // Cancelling 2 is refused, with the message quoting the main template as number(name),
        // T1(Main).
        assertEquals(List.of("当前模板所关联的主表【T1(Main)】为发布状态，暂不允许撤销发布，请确认。"), messages(JobRun.run(run.formatted(2))));
        // Cancelling 1 itself is expected to pass, although report 31 uses template 1 with
        // planstatus B.
        JSONObject passed = JobRun.run(run.formatted(1));
        assertEquals(List.of(1), passed.getJSONObject("result").getJSONArray("successPkIds"));
    }
}
