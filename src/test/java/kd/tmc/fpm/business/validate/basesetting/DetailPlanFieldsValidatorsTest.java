/*
 * Runs detail plan field save through JobRun against template 21 of system 5, which selects the
 * detail columns 301 and 7, with stored fields 7 and 8. RUN takes the rows to save as one
 * fragment. The first test shows three entry-row rules: a visible row needs a display name and
 * data type, a hidden row must not be a template-selected column, and an extra row needs a base
 * data type. The second test shows that hiding a stored field is refused when the template selects
 * it, while an unselected field is saved hidden.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static kd.tmc.fpm.business.validate.basesetting.ValidatorResults.messages;
import static kd.tmc.fpm.business.validate.basesetting.ValidatorResults.passed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Saving detail plan fields (fpm_detailplanfields/save): DetailPlanFieldsSaveValidator checks the
 * entry rows, DetailPlanFieldSaveValidator a stored field made invisible.
 */
class DetailPlanFieldsValidatorsTest {

    /** A template of system 5 with the detail columns 301 and 7 selected. */
    private static final String RUN = """
            {"data":{"fpm_template":[{"id":21,"model":{"_entity":"fpm_bodysysmanage","id":5},
               "colentry":[{"dimid":301,"coldimtype":"detail","colselect":true},{"dimid":7,"coldimtype":"detail","colselect":true}]}],
              "fpm_detailplanfields":[{"id":7,"isshow":true,"bodysys":{"_entity":"fpm_bodysysmanage","id":5}},
               {"id":8,"isshow":true,"bodysys":{"_entity":"fpm_bodysysmanage","id":5}}]},
             "run":{"operation":{"entity":"fpm_detailplanfields","key":"save","rows":[%s]}}}
            """;

    @Test
    void saveRefusesIncompleteVisibleHiddenSelectedAndUntypedExtraRows() {
        // Row one is visible with an empty display name. Row two is hidden, but its fieldbd 301 is
        // selected in template 21. Row three is an extra_1 basedata row with no base data type.
        JSONObject out = JobRun.run(RUN.formatted("""
                {"bodysys":{"_entity":"fpm_bodysysmanage","id":5},"entryentity":[
                 {"isshow":true,"fieldname":"Shown","fieldshowname":"","datatype":"text"},
                 {"isshow":false,"fieldname":"Hidden","fieldbd":{"_entity":"fpm_detailfield","id":301}},
                 {"isshow":true,"fieldname":"Ext1","fieldshowname":"E","datatype":"basedata","detaildimtype":"extra_1"}]}"""));
        assertEquals(List.of("可见字段的显示名称和数据类型必填。", "保存失败，【Hidden】已被模板引用并已被选中，不可设置为不可见。",
                "【Ext1】基础资料类型必填。"), messages(out));
    }

    @Test
    void saveRefusesHidingAStoredFieldThatATemplateSelects() {
        // the first row, the one whose entry rows are checked, has a complete visible row
        JSONObject out = JobRun.run(RUN.formatted("""
                {"id":8,"isshow":false,"bodysys":{"_entity":"fpm_bodysysmanage","id":5},
                 "entryentity":[{"isshow":true,"fieldname":"Shown","fieldshowname":"S","datatype":"text"}]},
                {"id":7,"isshow":false,"bodysys":{"_entity":"fpm_bodysysmanage","id":5}}"""));
        // Template 21 selects field 7, so hiding it is refused; field 8 is not selected and
        // passes.
        assertEquals(List.of("此字段已被模板引用并已被选中，不可设置为不可见。"), messages(out));
        assertEquals(List.of(8), passed(out));
        // The stored row for 8 keeps isshow set to false.
        assertEquals(false, out.getJSONObject("changed").getJSONArray("fpm_detailplanfields").getJSONObject(0).getBoolean("isshow"));
    }
}
