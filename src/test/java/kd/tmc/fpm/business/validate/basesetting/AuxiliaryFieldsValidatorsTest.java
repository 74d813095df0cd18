/*
 * Runs auxiliary-field delete and save operations through JobRun over in-memory data, then checks
 * the refusal messages and which rows were deleted or changed. Each test builds one JSON job with
 * a data section for the stored records and a run section for the operation. The save helper
 * places the new rows beside systems 5 and 6 so that their bodysys references resolve. The cases
 * are preset and referenced fields on delete, a number stored under another system, an eleventh
 * field in one system, and a repeated number in the second of two new rows.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static kd.tmc.fpm.business.validate.basesetting.ValidatorResults.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class AuxiliaryFieldsValidatorsTest {

    /**
     * Builds a save job from the stored fpm_auxiliaryfields rows in fields and the rows to save in
     * newRow. Both are spliced in as raw text, so each must already be a valid JSON object or a
     * comma-joined list of objects.
     */
    private static String save(String fields, String newRow) {
        return """
                {"data":{"fpm_bodysysmanage":[{"id":5},{"id":6}],"fpm_auxiliaryfields":[%s]},
                 "run":{"operation":{"entity":"fpm_auxiliaryfields","key":"save","rows":[%s]}}}
                """.formatted(fields, newRow);
    }

    @Test
    void deleteRefusesPresetAndReferencedFields() {
        JSONObject out = JobRun.run("""
                {"data":{"fpm_auxiliaryfields":[{"id":11,"number":"F1","name":"Preset","ispreset":true},
                   {"id":12,"number":"F2","name":"Used","ispreset":false},{"id":13,"number":"F3","name":"Free"}],
                  "fpm_template":[{"id":21,"number":"T01","name":"A",
                   "remarkfield":[{"fbasedataid":{"_entity":"fpm_auxiliaryfields","id":12}}]}],
                  "fpm_report":[{"id":31,"billno":"R01","name":"Rep",
                   "auxentry":[{"aux_bdtype":{"_entity":"fpm_auxiliaryfields","id":12}}]}]},
                 "run":{"operation":{"entity":"fpm_auxiliaryfields","key":"delete","ids":[11,12,13]}}}
                """);
        // Expected order: the preset refusal for 11, then the template reference for 12, then the
        // report reference for 12. Field 12 gets one message for each kind of record that
        // references it.
        assertEquals(List.of("删除失败。系统预置的辅助列字段不允许删除。",
                "辅助列字段“F2”（Used）已被“T01A”模板关联引用，不可删除。",
                "辅助列字段【F2 Used】已被【R01Rep】单据关联引用，不允许删除。"), messages(out));
        // Only 13, which is neither preset nor referenced, is deleted. It has no ispreset key at
        // all, so a missing flag counts as not preset.
        assertEquals(List.of(13), out.getJSONObject("deleted").getJSONArray("fpm_auxiliaryfields"));
    }

    @Test
    void saveRefusesAnExistingNumberAndStoresANewOne() {
        String existing = "{\"id\":101,\"number\":\"F1\",\"bodysys\":{\"_entity\":\"fpm_bodysysmanage\",\"id\":5}}";
        // F1 is stored under system 5, and saving F1 for system 6 is still refused, so a number
        // must be unique across systems and not only within one.
        JSONObject refused = JobRun.run(save(existing, "{\"number\":\"F1\",\"bodysys\":{\"_entity\":\"fpm_bodysysmanage\",\"id\":6}}"));
        assertEquals(List.of("该编码已存在于系统中，请重新填写。"), messages(refused));
        // A refused save writes nothing, so changed is empty.
        assertEquals(0, refused.getJSONObject("changed").size());

        JSONObject saved = JobRun.run(save(existing, "{\"number\":\"N2\",\"bodysys\":{\"_entity\":\"fpm_bodysysmanage\",\"id\":5}}"));
        JSONArray rows = saved.getJSONObject("changed").getJSONArray("fpm_auxiliaryfields");
        assertEquals("N2", rows.getJSONObject(0).getString("number"));
    }

    @Test
    void saveRefusesAnEleventhFieldOfOneSystem() {
        // Ten stored fields, F0 to F9 with ids 100 to 109, all under system 5, which fills the
        // limit of ten.
        String ten = IntStream.range(0, 10).mapToObj(i -> "{\"id\":" + (100 + i) + ",\"number\":\"F" + i
                + "\",\"bodysys\":{\"_entity\":\"fpm_bodysysmanage\",\"id\":5}}").collect(Collectors.joining(","));
        // N1 is a fresh number, so the only reason to refuse is the count: 10 stored plus 1 new is
        // more than 10.
        JSONObject out = JobRun.run(save(ten, "{\"number\":\"N1\",\"bodysys\":{\"_entity\":\"fpm_bodysysmanage\",\"id\":5}}"));
        assertEquals(List.of("新增保存失败。体系下最多可支持10个辅助列备注字段，请确认。"), messages(out));
    }

    @Test
    void deleteRefusesTwoFieldsThatOneReportUses() {
        JSONObject out = JobRun.run("""
                {"data":{"fpm_auxiliaryfields":[{"id":12,"number":"F2","name":"A"},{"id":13,"number":"F3","name":"B"}],
                  "fpm_report":[{"id":31,"billno":"R01","name":"Rep","auxentry":[
                   {"aux_bdtype":{"_entity":"fpm_auxiliaryfields","id":12}},{"aux_bdtype":{"_entity":"fpm_auxiliaryfields","id":13}}]}]},
                 "run":{"operation":{"entity":"fpm_auxiliaryfields","key":"delete","ids":[12,13]}}}
                """);
        // One report that references both fields yields one message per field, in the order of the
        // ids.
        assertEquals(List.of("辅助列字段【F2 A】已被【R01Rep】单据关联引用，不允许删除。",
                "辅助列字段【F3 B】已被【R01Rep】单据关联引用，不允许删除。"), messages(out));
    }

    @Test
    void saveRefusesAnExistingNumberInTheSecondOfTwoNewFields() {
        String existing = "{\"id\":101,\"number\":\"F1\",\"bodysys\":{\"_entity\":\"fpm_bodysysmanage\",\"id\":5}}";
        // The first new row, N2, is valid and the second repeats the stored F1; exactly one
        // message is expected, so the valid row raises none.
        JSONObject out = JobRun.run(save(existing, "{\"number\":\"N2\",\"bodysys\":{\"_entity\":\"fpm_bodysysmanage\",\"id\":5}},"
                + "{\"number\":\"F1\",\"bodysys\":{\"_entity\":\"fpm_bodysysmanage\",\"id\":5}}"));
        assertEquals(List.of("该编码已存在于系统中，请重新填写。"), messages(out));
    }
}
