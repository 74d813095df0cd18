package kd.tmc.fpm.business.spread.generator.actions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * The total rows of a detail report, built when its sheet is loaded.
 */
class DetailTotalRowBuildActionTest {

    /**
     * Detail report 204 with its currency not expanded and the plan amount (a detail field) marked
     * for a total row; its one data row plans 40.
     */
    private static String data() {
        JSONObject data = ReportJobData.detailReport();
        JSONArray columns = data.getJSONArray("fpm_template_bak").getJSONObject(0).getJSONArray("dimsettingentry");
        // Column 3 is the currency: without isopen it stays collapsed, and it no longer asks for a
        // total row of its own.
        columns.getJSONObject(3).fluentRemove("isopen").fluentRemove("totalrow");
        // Column 4 is the plan amount; dropping ishide leaves it shown, and totalrow marks it.
        columns.getJSONObject(4).fluentRemove("ishide").put("totalrow", true);
        data.getJSONArray("fpm_report").getJSONObject(0).getJSONArray("maindimentry").getJSONObject(0).put("origindatacol", 2);
        return data.toJSONString();
    }

    /**
     * A plan-amount column marked for a total row gets, per currency, a total row under the
     * headers (row 1), labelled with the currency and adding up the amounts of the data rows.
     */
    @Test
    void planAmountColumnGetsTotalRowPerCurrency() {
        ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.ReportManageController",
                  "method": "loadReport", "args": [204, 101, false]}}""", data());

        CellDataSource cells = new CellDataSource(new FpmPageCacheService("page"));
        // Row 1 is the total row: column 1 holds the currency label, column 2 the sum, here the
        // single data row's 40.
        assertEquals(144L, ((Number) cells.getCell(1, 1).getValue()).longValue());
        // compareTo rather than equals, so 40 and 40.00 both pass whatever scale the cell value
        // comes with.
        assertEquals(0, new BigDecimal("40").compareTo(new BigDecimal(String.valueOf(cells.getCell(1, 2).getValue()))));
    }
}
