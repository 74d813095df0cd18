/*
 * Runs fpm_bodysysmanage save, delete, disable, enable, copy and export operations through JobRun,
 * then checks the refusal messages and the ids that pass. DATA holds three enabled systems, a
 * monthly report type 81 with period 91, and report 31 of system 5 with plan status A. Tests that
 * need other records append to DATA or replace it. run joins a data fragment, the entity, the
 * operation key and a target into one job. entry builds the re-report entry for type 81 with a
 * roll flag and a roll count.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static kd.tmc.fpm.business.validate.basesetting.ValidatorResults.messages;
import static kd.tmc.fpm.business.validate.basesetting.ValidatorResults.passed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class BodySysManageValidatorsTest {

    /** Three systems, a report period of type 81 and the bills of a report plan on system 5. */
    private static final String DATA = """
            "fpm_bodysysmanage":[{"id":5,"name":"S5","enable":true},{"id":6,"name":"S6","enable":true},
              {"id":7,"name":"S7","enable":true}],
            "fpm_reporttype":[{"id":81,"name":"Monthly","enable":true,"orgreportcycle":"M"}],
            "fpm_reportperiod":[{"id":91,"name":"2024-01","reporttype":{"_entity":"fpm_reporttype","id":81}}],
            "fpm_report":[{"id":31,"planstatus":"A","bodysys":{"_entity":"fpm_bodysysmanage","id":5},
              "reportperiod":{"_entity":"fpm_reportperiod","id":91}}]
            """;

    /**
     * target is a raw JSON member, such as "ids":[5,6] or "rows":[...], and is inserted after the
     * key without any check.
     */
    private static String run(String data, String entity, String key, String target) {
        return "{\"data\":{" + data + "},\"run\":{\"operation\":{\"entity\":\"" + entity + "\",\"key\":\"" + key
                + "\"," + target + "}}}";
    }

    /**
     * The report type is embedded with its fields, so the saved entry carries them. rollNumber is
     * the value that the roll range check reads.
     */
    private static String entry(boolean isRoll, int rollNumber) {
        return """
                "applyrereportentry":[{"rerporttype":{"_entity":"fpm_reporttype","id":81,"name":"Monthly","enable":true,
                  "orgreportcycle":"M"},"rereporttypestatus":"enable",
                  "isroll":%s,"rollnumber":%d,"iscontaindetail":false,"issumreport":false}]""".formatted(isRoll, rollNumber);
    }

    @Test
    void saveRefusesARollNumberOutOfRangeAndStoresAValidSystem() {
        JSONObject refused = JobRun.run(run(DATA, "fpm_bodysysmanage", "save", "\"rows\":[{\"name\":\"N\"," + entry(true, 13) + "}]"));
        // 13 is above the allowed range of 2 to 12, so the save is refused; the save below uses 3,
        // which is inside the range, and stores the system.
        assertEquals(List.of("滚动期数超出取数范围[2,12]。"), messages(refused));

        JSONObject saved = JobRun.run(run(DATA, "fpm_bodysysmanage", "save", "\"rows\":[{\"name\":\"N\"," + entry(true, 3) + "}]"));
        assertEquals("N", saved.getJSONObject("changed").getJSONArray("fpm_bodysysmanage").getJSONObject(0).getString("name"));
    }

    @Test
    void saveRefusesARollChangeWhileAPlanIsNotYetEffective() {
        // Gives stored system 5 a non-rolling entry by text replacement anchored on the "id":6
        // that follows it. If DATA's layout changes so the pattern no longer matches,
        // String.replace leaves the text unchanged.
        String data = DATA.replace("\"enable\":true},{\"id\":6", "\"enable\":true," + entry(false, 0) + "},{\"id\":6");
        // Changing system 5 to roll over 3 periods is refused because report 31 of system 5 in
        // period 91 has plan status A and is counted as not yet effective.
        JSONObject out = JobRun.run(run(data, "fpm_bodysysmanage", "save", "\"rows\":[{\"id\":5,\"name\":\"S5\"," + entry(true, 3) + "}]"));
        assertEquals(List.of("保存失败，“Monthly”下\"2024-01\"存在未生效的计划编制单据，暂不允许修改滚动编制相关的配置信息，请确认。"), messages(out));
    }

    @Test
    void deleteRefusesASystemWithReports() {
        // System 5 has report 31 and is refused; system 6 has no reports and is deleted.
        JSONObject out = JobRun.run(run(DATA, "fpm_bodysysmanage", "delete", "\"ids\":[5,6]"));
        assertEquals(List.of("资金计划编报单据已存在于体系中，暂时无法删除。"), messages(out));
        assertEquals(List.of(6), out.getJSONObject("deleted").getJSONArray("fpm_bodysysmanage"));
    }

    @Test
    void disableRefusesASystemWithAnOpenReportOrAdjustment() {
        // Adds adjustment bill 41 for system 6 in period 91, with bill status B.
        String data = DATA + """
                ,"fpm_reportplan_adjust":[{"id":41,"billstatus":"B","bodysys":{"_entity":"fpm_bodysysmanage","id":6},
                  "reportperiod":{"_entity":"fpm_reportperiod","id":91}}]""";
        // System 5 is refused for its open report and system 6 for its open adjustment; system 7
        // has neither and passes.
        JSONObject out = JobRun.run(run(data, "fpm_bodysysmanage", "disable", "\"ids\":[5,6,7]"));
        assertEquals(List.of("【2024-01】【Monthly】申报已开启，暂不可禁用，请确认后再操作。",
                "【2024-01】【Monthly】已开启调整，暂不可进行禁用处理，请确认后再操作"), messages(out));
        assertEquals(List.of(7), passed(out));
    }

    @Test
    void enableRefusesAnOrgThatAnEnabledSystemUses() {
        // Systems 5 and 6 both have an org with number O1, and 6 is enabled, so enabling 5 is
        // refused. Both systems also have a root member numbered Org, which raises no message.
        // System 7 has only O2 and passes.
        String data = """
                "fpm_bodysysmanage":[{"id":5,"name":"S5","enable":false},{"id":6,"name":"S6","enable":true},{"id":7,"name":"S7"}],
                "fpm_orgmember":[{"id":51,"number":"O1","name":"Org one","dimtype":"Org","bodysystem":{"_entity":"fpm_bodysysmanage","id":5}},
                  {"id":52,"number":"Org","name":"Root","dimtype":"Org","bodysystem":{"_entity":"fpm_bodysysmanage","id":5}},
                  {"id":61,"number":"O1","name":"Org one","dimtype":"Org","bodysystem":{"_entity":"fpm_bodysysmanage","id":6}},
                  {"id":62,"number":"Org","name":"Root","dimtype":"Org","bodysystem":{"_entity":"fpm_bodysysmanage","id":6}},
                  {"id":71,"number":"O2","name":"Org two","dimtype":"Org","bodysystem":{"_entity":"fpm_bodysysmanage","id":7}}]""";
        JSONObject out = JobRun.run(run(data, "fpm_bodysysmanage", "enable", "\"ids\":[5,7]"));
        assertEquals(List.of("体系启用失败。原因：体系内编报组织“Org one”已被可用状态下的S6关联引用。"), messages(out));
        assertEquals(List.of(7), passed(out));
    }

    @Test
    void copyRefusesANameTooLongForItsBackupName() {
        // The names are 50 L's, 47 B's, Plan, and PlanV2.0. The backup name appends V2.0, which is
        // four characters.
        String data = "\"fpm_bodysysmanage\":[{\"id\":5,\"name\":\"" + "L".repeat(50) + "\"},{\"id\":6,\"name\":\""
                + "B".repeat(47) + "\"},{\"id\":7,\"name\":\"Plan\"},{\"id\":8,\"name\":\"PlanV2.0\"}]";
        JSONObject out = JobRun.run(run(data, "fpm_bodysysmanage", "sys_copy_op", "\"ids\":[5,6,7]"));
        // A 50-character name is already at the limit, and 47 plus 4 gives 51, which is over it.
        // System 7 passes even though a system named PlanV2.0 already exists as 8.
        assertEquals(List.of("体系名称“" + "L".repeat(50) + "”已达到规定长度，备份后将不符合规定长度，无法备份。",
                "备份体系新名称“" + "B".repeat(47) + "V2.0”长度超过规定长度，无法备份。"), messages(out));
        assertEquals(List.of(7), passed(out));
    }

    @Test
    void exportLetsEverySystemThrough() {
        // Export lets system 5 through even though it has a report, and lets system 6 through as
        // well.
        JSONObject out = JobRun.run(run(DATA, "fpm_bodysysmanage", "sys_export_op", "\"ids\":[5,6]"));
        assertEquals(List.of(5, 6), passed(out));
    }
}
