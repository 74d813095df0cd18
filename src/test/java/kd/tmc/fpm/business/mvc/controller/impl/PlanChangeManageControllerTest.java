package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.cache.PageCache;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.opservice.report.ReportJobData;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Loading a plan change sheet builds it from the change bill, the report and its template backup,
 * with one column a reference of the page's header; the page gets its page dimensions and book, and
 * the data manager the later edits work on is kept in the page cache.
 */
class PlanChangeManageControllerTest {

    @Test
    void loadShowsSheetAndCachesManager() {
        JSONObject out = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.PlanChangeManageController",
                          "method": "load", "args": [1, 201, "page"],
                          "view": {"getReferIndex": {"referIndexS": ["ADJUSTAMT", "CURRENTPLANAMT"]}}}}""", """
                {"fpm_reportplan_adjust": [{"id": 1, "billno": "A1", "billstatus": "A",
                   "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}, "mainreportid": 201, "originalreportids": "201"}],
                 "fpm_member": [{"id": 148, "number": "ACTMAT", "name": "Executed", "level": 1, "isleaf": true, "enable": "1",
                   "dimtype": "Metric", "metricpresettype": "ACTMAT", "preset": true,
                   "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                 "fpm_template_bak": [{"id": 301, "dimsettingentry": [
                   {"id": 311, "dim": 131, "type": "page", "level": 1, "dimmemberscope": "fixedmember",
                    "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 141}}]},
                   {"id": 313, "dim": 134, "type": "page", "level": 2, "dimmemberscope": "fixedmember",
                    "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}]},
                   {"id": 314, "dim": 133, "type": "row", "level": 3, "dimmemberscope": "fixedmember",
                    "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 143}}]},
                   {"id": 312, "dim": 132, "type": "col", "level": 4, "dimmemberscope": "fixedmember",
                    "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}]}]}],
                 "t_fpm_report_period": [{"fid": 201, "fbasedataid": 142}]}""");

        JSONArray view = out.getJSONObject("result").getJSONArray("view");
        assertEquals(List.of("getReferIndex", "refreshPageDim", "refreshBook"),
                view.stream().map(c -> ((JSONObject) c).getString("method")).toList());
        assertEquals(List.of("ArrayList", true, "ReportTemplate"), view.getJSONObject(1).getJSONArray("args"));

        ReportDataManagerV2 manager = FpmSerializeUtil.deserialize(
                new PageCache("page").get("adjustbill_reportdata_manager_cache"), ReportDataManagerV2.class);
        assertEquals(201L, manager.getReportId());
        // the header's references become the members of an added column dimension, in sort order
        List<TemplateDim> colDims = manager.getReportTemplate().getColDimList();
        TemplateDim referDim = colDims.get(colDims.size() - 1);
        assertEquals(DimensionType.ADJUSTDATATYPE, referDim.getDimType());
        assertEquals(List.of("currentplanamt", "adjustamt"), manager.getSystem().getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE)
                .getMemberList().stream().filter(m -> referDim.getMemberScope().contains(m.getId())).map(m -> m.getNumber()).toList());
    }
}
