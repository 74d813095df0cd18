/*
 * Runs the system backup task, which copies a system under its name plus a version suffix. The
 * copy includes the dimensions, members, detail plan fields, auxiliary fields and templates that
 * point at the system. Each copy's references are checked against the ids of the other copies, so
 * members, templates and fields must point into the new system, not the old one. A follow-up run
 * through JobRun.then checks that the version counts up. A name already at the length limit is
 * refused.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class SystemBackupsTaskTest {

    /**
     * %s names system 10000000006 and %d picks the system to back up.
     */
    private static final String RUN = """
            {"context":{"pages":{"p1":{"_entity":"fpm_bodysysmanage"}}},
             "data":{"fpm_bodysysmanage":[{"id":10000000005,"name":"Group plan"},{"id":10000000006,"name":"%s"}]},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.SystemBackupsTask","params":{"pageId":"p1","systemId":%d}}}}
            """;

    @Test
    void backsUpASystem() {
        // Group plan is short enough, so its backup succeeds.
        JSONObject data = JobRun.run(RUN.formatted("Trial", 10000000005L)).getJSONObject("result").getJSONObject("customData");
        assertEquals(true, data.get("success"));
    }

    @Test
    void copiesTheSystemWithItsDimensionsMembersFieldsAndTemplatesUnderTheNextVersion() {
        // %s is either a data block ending in a comma, or empty for the second run, which brings
        // no data of its own.
        String backup = """
                {"context":{"pages":{"p1":{"_entity":"fpm_bodysysmanage"}}},%s
                 "run":{"task":{"class":"kd.tmc.fpm.business.task.SystemBackupsTask","params":{"pageId":"p1","systemId":10000000005}}}}
                """;
        // Member 22 is listed before its parent 21. The template's subject, detail field and
        // remark field point at 22, 41 and 51.
        JSONObject changed = JobRun.run(backup.formatted("""
                 "data":{"fpm_bodysysmanage":[{"id":10000000005,"name":"Group plan"}],
                  "fpm_dimension":[{"id":11,"number":"Subjects","basedata":"Subjects","bodysystem":{"_entity":"fpm_bodysysmanage","id":10000000005}}],
                  "fpm_member":[
                   {"id":22,"number":"S1.1","level":2,"parent":{"_entity":"fpm_member","id":21},"dimension":{"_entity":"fpm_dimension","id":11},"bodysystem":{"_entity":"fpm_bodysysmanage","id":10000000005}},
                   {"id":21,"number":"S1","level":1,"dimension":{"_entity":"fpm_dimension","id":11},"bodysystem":{"_entity":"fpm_bodysysmanage","id":10000000005}}],
                  "fpm_detailplanfields":[{"id":41,"bodysys":{"_entity":"fpm_bodysysmanage","id":10000000005}}],
                  "fpm_auxiliaryfields":[{"id":51,"bodysys":{"_entity":"fpm_bodysysmanage","id":10000000005}}],
                  "fpm_template":[{"id":31,"name":"T1","model":{"_entity":"fpm_bodysysmanage","id":10000000005},
                   "subjecttentry":[{"subject":{"_entity":"fpm_member","id":22}}],
                   "dimsettingentry":[{"dimbdtype":"fpm_detailplanfields","dim":41}],
                   "remarkfield":[{"fbasedataid":{"_entity":"fpm_auxiliaryfields","id":51}}]}]},""")).getJSONObject("changed");
        JSONObject system = changed.getJSONArray("fpm_bodysysmanage").getJSONObject(0);
        // The first backup appends V2.0 to the name.
        assertEquals("Group planV2.0", system.getString("name"));
        // the copy is stored as it is, so it holds the copied dimension alone
        assertEquals(1, changed.getJSONArray("fpm_dimension").size());
        JSONObject dim = changed.getJSONArray("fpm_dimension").getJSONObject(0);
        assertEquals(List.of("Subjects", system.get("id")), List.of(dim.get("number"), dim.get("bodysystem")));
        JSONArray members = changed.getJSONArray("fpm_member");
        // The first member copied is S1, the level 1 parent, though the input lists S1.1 first. It
        // points at the copied dimension and the new system.
        assertEquals(List.of("S1", dim.get("id"), system.get("id")), List.of(members.getJSONObject(0).get("number"),
                members.getJSONObject(0).get("dimension"), members.getJSONObject(0).get("bodysystem")));
        // The child's copy takes the parent's copy as parent, not the old id 21.
        assertEquals(members.getJSONObject(0).get("id"), members.getJSONObject(1).get("parent"));
        JSONObject template = changed.getJSONArray("fpm_template").getJSONObject(0);
        // The template copy's model is the new system and its subject is the copy of member 22.
        assertEquals(List.of(system.get("id"), members.getJSONObject(1).get("id")),
                List.of(template.get("model"), template.getJSONArray("subjecttentry").getJSONObject(0).get("subject")));
        // its detail plan field and remark field refer to the copies under the new system
        JSONObject field = changed.getJSONArray("fpm_detailplanfields").getJSONObject(0);
        JSONObject remark = changed.getJSONArray("fpm_auxiliaryfields").getJSONObject(0);
        assertEquals(List.of(field.get("id"), remark.get("id"), system.get("id"), system.get("id")),
                List.of(template.getJSONArray("dimsettingentry").getJSONObject(0).get("dim"),
                        template.getJSONArray("remarkfield").getJSONObject(0).get("fbasedataid"), field.get("bodysys"), remark.get("bodysys")));
        // a second backup of the system takes the next version
        assertEquals("Group planV3.0", JobRun.then(backup.formatted("")).getJSONObject("changed")
                .getJSONArray("fpm_bodysysmanage").getJSONObject(0).getString("name"));
    }

    @Test
    void refusesASystemWhoseNameIsAtTheLengthLimit() {
        // A 50-character name counts as at the limit: appending V2.0 would make it 54.
        String name = "N".repeat(50);
        JSONObject data = JobRun.run(RUN.formatted(name, 10000000006L)).getJSONObject("result").getJSONObject("customData");
        assertEquals(false, data.get("success"));
        // errorMessage is a list here, holding one message that quotes the name.
        assertEquals(List.of("体系名称“" + name + "”已达到规定长度，备份后将不符合规定长度，无法备份。"), data.getJSONArray("errorMessage"));
    }
}
