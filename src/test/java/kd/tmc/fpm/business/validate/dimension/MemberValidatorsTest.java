/*
 * Runs the dimension-member delete, disable, enable and save operations through JobRun on JSON
 * data. The member rows reuse shared fields through String.formatted with the %1$s index, so one
 * argument fills every member. The tests cover the duty org of a system and its children, members
 * used by enabled templates, periods under disabled parents, and subject flows against the parent.
 */
package kd.tmc.fpm.business.validate.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Deleting (fpm_member/delete), disabling (fpm_member/disable), enabling (fpm_member/enable) and
 * saving (fpm_member/save) dimension members.
 */
class MemberValidatorsTest {

    /**
     * Fields shared by the org members here: dimtype Org, system 9 and dimension 100 named 组织. The
     * fragment has no braces and no leading comma, so it must sit last inside each member object.
     */
    private static final String ORG_MEMBER = """
            "dimtype": "Org", "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 9},
            "dimension": {"_entity": "fpm_dimension", "id": 100, "name": "组织"}""";

    @Test
    void deleteRefusesTheDutyOrgAndItsChild() {
        // System 9's org is HQ. Member 1 matches it and member 2 is its child, and both are
        // refused. Member 3 is the only one deleted, even though the ids are passed in the order
        // 2, 1, 3.
        JSONObject out = JobRun.run("""
            {"data": {
              "fpm_bodysysmanage": [{"id": 9, "org": {"_entity": "bos_org", "id": 1, "name": "总部", "number": "HQ"}}],
              "fpm_member": [
               {"id": 1, "name": "总部", "number": "HQ", "level": 1, %1$s},
               {"id": 2, "name": "分部", "number": "B1", "level": 2, "parent": {"_entity": "fpm_member", "id": 1}, %1$s},
               {"id": 3, "name": "其他", "number": "O1", "level": 1, %1$s}]},
             "run": {"operation": {"entity": "fpm_member", "key": "delete", "ids": [2, 1, 3]}}}
            """.formatted(ORG_MEMBER));
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        // Two errors are expected. The first carries the duty-org message quoting HQ's name; the
        // second belongs to member 2, and only its pkValue is checked, not its text.
        assertEquals(2, errors.size());
        assertEquals("【总部】为本体系的责任组织，不可删除。", errors.getJSONObject(0).getString("message"));
        assertEquals(2, errors.getJSONObject(1).getIntValue("pkValue"));
        assertEquals(List.of(3), out.getJSONObject("deleted").getJSONArray("fpm_member"));
    }

    @Test
    void disableRefusesAnOrgThatAnEnabledTemplateUses() {
        // Template 50 is enabled in system 9 and lists member 1 under user, so member 1 is
        // refused. Member 2 is disabled, and it is the only row written back.
        JSONObject out = JobRun.run("""
            {"data": {
              "fpm_template": [{"id": 50, "name": "T1", "enable": "1", "model": {"_entity": "fpm_bodysysmanage", "id": 9},
                "user": [{"fbasedataid": {"_entity": "fpm_member", "id": 1}}]}],
              "fpm_member": [
               {"id": 1, "name": "总部", "enable": "1", %1$s},
               {"id": 2, "name": "分部", "enable": "1", %1$s}]},
             "run": {"operation": {"entity": "fpm_member", "key": "disable", "ids": [1, 2]}}}
            """.formatted(ORG_MEMBER));
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("组织下的总部已被T1引用，仅当该模板为禁用时，才允许禁用该维度成员。", errors.getJSONObject(0).getString("message"));
        JSONArray changed = out.getJSONObject("changed").getJSONArray("fpm_member");
        assertEquals(1, changed.size());
        assertEquals("0", changed.getJSONObject(0).getString("enable"));
        assertEquals(2, changed.getJSONObject(0).getIntValue("id"));
    }

    @Test
    void enableRefusesAPeriodUnderADisabledParent() {
        // Member 11 is a level-2 period whose parent 10 is disabled, so it is refused. Member 20
        // is a level-1 period and is enabled. Both share the same enddate value.
        JSONObject out = JobRun.run("""
            {"data": {"fpm_member": [
               {"id": 10, "name": "2099", "dimtype": "Period", "enable": "0", "level": 1},
               {"id": 11, "name": "2099-01", "dimtype": "Period", "enable": "0", "level": 2, "enddate": 4102444800000,
                "parent": {"_entity": "fpm_member", "id": 10}},
               {"id": 20, "name": "2100", "dimtype": "Period", "enable": "0", "level": 1, "enddate": 4102444800000}]},
             "run": {"operation": {"entity": "fpm_member", "key": "enable", "ids": [11, 20]}}}
            """);
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("启用失败，若需更新明细期间成员使用状态，请针对其上级节点进行“启用”处理。", errors.getJSONObject(0).getString("message"));
        JSONArray changed = out.getJSONObject("changed").getJSONArray("fpm_member");
        assertEquals(1, changed.size());
        assertEquals(20, changed.getJSONObject(0).getIntValue("id"));
    }

    @Test
    void saveRefusesASubjectFlowingAgainstItsParent() {
        // The text block is formatted with Subjects fields in place of ORG_MEMBER. Member 2 has
        // flow C under parent 1 with flow B, and is refused. Member 3 is a level-1 subject with
        // flow C, and passes.
        JSONObject result = JobRun.run("""
            {"data": {
              "fpm_dimension": [{"id": 200, "name": "计划科目", "number": "Subjects", "basedata": "Subjects", "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 9}}],
              "fpm_member": [
               {"id": 1, "name": "收入", "number": "S01", "flow": "B", "level": 1, %1$s},
               {"id": 2, "name": "收入子", "number": "S0101", "flow": "C", "level": 2, "parent": {"_entity": "fpm_member", "id": 1}, %1$s},
               {"id": 3, "name": "支出", "number": "S02", "flow": "C", "level": 1, %1$s}]},
             "run": {"operation": {"entity": "fpm_member", "key": "save", "ids": [2, 3]}}}
            """.formatted("""
                "dimtype": "Subjects", "ways": "0", "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 9},
                "dimension": {"_entity": "fpm_dimension", "id": 200}""")).getJSONObject("result");
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("上下级科目的流向不能相反，请修改", errors.getJSONObject(0).getString("message"));
        assertEquals(List.of(3), result.getJSONArray("successPkIds"));
    }

    @Test
    void disableRefusesAnOrgThatAnEnabledTemplateHasAsMember() {
        // Member 2 is not in T2's user list but appears as a plantemplatemember of its dimension
        // entry 51. The expected refusal shows that this use also blocks disabling.
        JSONObject out = JobRun.run("""
            {"data": {
              "fpm_template": [{"id": 50, "name": "T2", "enable": "1", "model": {"_entity": "fpm_bodysysmanage", "id": 9},
                "user": [{"fbasedataid": {"_entity": "fpm_member", "id": 1}}],
                "dimsettingentry": [{"id": 51, "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 2}}]}]}],
              "fpm_member": [{"id": 2, "name": "分部", "enable": "1", %1$s}]},
             "run": {"operation": {"entity": "fpm_member", "key": "disable", "ids": [2]}}}
            """.formatted(ORG_MEMBER));
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("组织下的分部已被T2引用，仅当该模板为禁用时，才允许禁用该维度成员。", errors.getJSONObject(0).getString("message"));
    }
}
