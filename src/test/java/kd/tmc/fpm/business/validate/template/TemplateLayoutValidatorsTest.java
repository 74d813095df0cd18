/*
 * Runs the confirm operation on account property settings and on dimension layouts through
 * JobRun.run, comparing error messages and passed ids. The account property tests check each entry
 * row's fill-in method, with an ismaintable variable passed to the run. The layout test checks
 * that the column dimension levels of a fixed template leave no gap.
 */
package kd.tmc.fpm.business.validate.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class TemplateLayoutValidatorsTest {

    private static List<String> messages(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("errors").stream()
                .map(e -> ((JSONObject) e).getString("message")).collect(Collectors.toList());
    }

    @Test
    void accountPropSettingRefusesARowWithoutFillInMethod() {
        // Setting 1's row has an empty ways and is refused with a message led by account number
        // A01. Setting 2's row has ways 0 and passes, as the successPkIds check shows.
        JSONObject out = JobRun.run("""
                {"data":{"fpm_member":[{"id":11,"number":"A01","ways":"0","flow":"B"}],
                  "fpm_accountpropsetting":[
                   {"id":1,"entry":[{"id":101,"pid":0,"ways":"","account":{"_entity":"fpm_member","id":11,"number":"A01"}}]},
                   {"id":2,"entry":[{"id":201,"pid":0,"ways":"0","account":{"_entity":"fpm_member","id":11,"number":"A01"}}]}]},
                 "run":{"operation":{"entity":"fpm_accountpropsetting","key":"confirm","ids":[1,2],"variables":{"ismaintable":"true"}}}}
                """);
        assertEquals(List.of("A01：请填写填报方式。"), messages(out));
        assertEquals(List.of(2), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void accountPropSettingReadsTheStoredAccount() {
        // the row's reference says manual input; the stored balance account decides
        JSONObject out = JobRun.run("""
                {"data":{"fpm_member":[{"id":11,"number":"A01","ways":"0","flow":"A"}],
                  "fpm_accountpropsetting":[{"id":1,"entry":[{"id":101,"pid":0,"ways":"2","formula":"A02",
                     "account":{"_entity":"fpm_member","id":11,"number":"A01","flow":"B"}}]}]},
                 "run":{"operation":{"entity":"fpm_accountpropsetting","key":"confirm","ids":[1],"variables":{"ismaintable":"false"}}}}
                """);
        // The row has ways 2 and a formula. The expected message speaks of member 11's stored flow
        // A rather than the flow B on the row's reference.
        assertEquals(List.of("A01:科目流向为余额科目对应填报方式为”手工录入“，填报方式应为手工录入或公式项"), messages(out));
    }

    @Test
    void dimLayoutRefusesAColumnLevelGapOfAFixedTemplate() {
        // Layout 1 has col dimensions at levels 1 and 3 with no level 2. Layout 2 has a single col
        // at level 1 plus a row dimension; %d picks which layout is confirmed.
        String run = """
                {"data":{"fpm_dimlayout":[
                   {"id":1,"templatetype":"FIX","entryentity":[
                     {"id":11,"dimtype":"page","dim":{"_entity":"fpm_dimension","id":1,"basedata":"Org","name":"Org"}},
                     {"id":12,"dimtype":"col","dimlevel":1,"dim":{"_entity":"fpm_dimension","id":2,"basedata":"Currency","name":"Currency"}},
                     {"id":13,"dimtype":"col","dimlevel":3,"dim":{"_entity":"fpm_dimension","id":3,"basedata":"Period","name":"Period"}}]},
                   {"id":2,"templatetype":"FIX","entryentity":[
                     {"id":21,"dimtype":"page","dim":{"_entity":"fpm_dimension","id":1,"basedata":"Org","name":"Org"}},
                     {"id":22,"dimtype":"col","dimlevel":1,"dim":{"_entity":"fpm_dimension","id":3,"basedata":"Period","name":"Period"}},
                     {"id":23,"dimtype":"row","dimlevel":1,"dim":{"_entity":"fpm_dimension","id":4,"basedata":"Subjects","name":"Subjects"}}]}]},
                 "run":{"operation":{"entity":"fpm_dimlayout","key":"confirm","ids":[%d]}}}
                """;
        // Layout 1 is refused with the message about choosing level three without a level two.
        assertEquals(List.of("不存在二级维度的情况下，维度级别不能选择三级。"), messages(JobRun.run(run.formatted(1))));
        JSONObject passed = JobRun.run(run.formatted(2));
        assertEquals(List.of(), messages(passed));
        // Layout 2 gives no error and is listed as passed.
        assertEquals(List.of(2), passed.getJSONObject("result").getJSONArray("successPkIds"));
    }
}
