/*
 * Prepends a two-row header to the export model of a summary sub-report, built from analysis
 * header information. Row 0 holds seven fixed labels and row 1 the matching values: the
 * summarising org, the period, the summarised currencies, the conversion currency, the
 * exchange-rate table, the exchange-rate date and the amount unit. Each cell already in the
 * model's extra, data, row-dimension and column-dimension lists first moves down three rows, so
 * the header occupies rows 0 and 1. Both the label and the value cells go into the extra list, and
 * no page-dimension columns are added.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;

public class SumSubReportHeaderHelper extends HeaderCreateHelper {

    /**
     * Label order defines column order. The value cells below are created in the same sequence, so
     * column i of row 1 matches label i of row 0.
     */
    private static final List<String> HEADER = new ArrayList<>(7);

    static {
        /**
         * 汇总编报主体
         * 编报期间
         * 汇总币种
         * 折算币
         * 汇率表
         * 汇率日期
         * 金额单位
         */
        HEADER.add(ResManager.loadKDString("汇总编报主体", "SumSubReportHeaderHelper_0", "tmc-fpm-business", new Object[0]));
        HEADER.add(ResManager.loadKDString("编报期间", "SumSubReportHeaderHelper_1", "tmc-fpm-business", new Object[0]));
        HEADER.add(ResManager.loadKDString("汇总币种", "SumSubReportHeaderHelper_2", "tmc-fpm-business", new Object[0]));
        HEADER.add(ResManager.loadKDString("折算币", "SumSubReportHeaderHelper_3", "tmc-fpm-business", new Object[0]));
        HEADER.add(ResManager.loadKDString("汇率表", "SumSubReportHeaderHelper_4", "tmc-fpm-business", new Object[0]));
        HEADER.add(ResManager.loadKDString("汇率日期", "SumSubReportHeaderHelper_5", "tmc-fpm-business", new Object[0]));
        HEADER.add(ResManager.loadKDString("金额单位", "SumSubReportHeaderHelper_6", "tmc-fpm-business", new Object[0]));
    }

    /**
     * Changes the model in place. Unlike the currency, exchange-rate table and date fields, the
     * org, period and amount-unit values have no "-" fallback.
     */
    public static void addExcelReportHeader(AnalysisHeader headerInfo, FundPlanSystem system, ReportCalcModel currReportCalcModel) {
        ReportValueType textType = getValType(ReportCellType.TEXT, null);

        // 行列值的头部描述
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(HEADER.size());
        for (int i = 0; i < HEADER.size(); i++) {
            headerDescCalcVals.add(createCalcVal(HEADER.get(i), textType, 0, i, false));
        }

        int row = 1, col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(HEADER.size());

        // 汇总编报主体
        String sumReportOrgName = system.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(headerInfo.getSumReportOrg()).getName();
        ReportCalcVal sumReportOrgNameCalcVal = createCalcVal(sumReportOrgName, textType, row, col++, true);
        headerValCalcVals.add(sumReportOrgNameCalcVal);

        // 编报期间
        Long reportPeriodId = headerInfo.getPeriodId().get(0);
        String reportPeriodName = system.getMainDimensionByDimType(DimensionType.PERIOD).getDimMemberById(reportPeriodId).getName();
        ReportCalcVal reportPeriodNameCalcVal = createCalcVal(reportPeriodName, textType, row, col++, true);
        headerValCalcVals.add(reportPeriodNameCalcVal);

        // 汇总币种
        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            // Names come out in the order of the currency dimension's members, not in the order of
            // the ids, and a repeated id appears only once. For example, ids [3, 1] over members
            // 1, 2, 3 give "name1;name3". Ids with no matching member are dropped, and if none
            // match, the value is an empty string rather than "-".
            List<DimMember> allCurrencyMemberList = system.getMainDimensionByDimType(DimensionType.CURRENCY).getAllDimMemberList();
            Set<Long> currencyIdSet = new HashSet<>(currencyIds);
            currencyStr = allCurrencyMemberList.stream().filter(member -> currencyIdSet.contains(member.getId()))
                    .map(DimMember::getName).collect(Collectors.joining(";"));
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, textType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);

        // 折算币
        String conversionCurrencyName = system.getCurrencyName();
        ReportCalcVal conversionCurrencyCalcVal = createCalcVal(conversionCurrencyName, textType, row, col++, true);
        headerValCalcVals.add(conversionCurrencyCalcVal);

        // 汇率表
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        if (EmptyUtil.isNoEmpty(exchangeRateTableId)) {
            // Reads the table name from the bd_exratetable record loaded through the cache. When
            // no record comes back, the cell shows "-".
            DynamicObject exchangeRateTable = TmcDataServiceHelper.loadSingleFromCache(exchangeRateTableId, "bd_exratetable");
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o -> o.getString("name")).orElseGet(() -> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateTableCalcVal);

        // 汇率日期
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        // A null date shows as "-"; any other date is formatted with the pattern yyyy-MM-dd.
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate)
                .map(o -> DateUtils.formatString(o, "yyyy-MM-dd")).orElseGet(() -> "-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateDateCalcVal);

        // 金额单位
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(), textType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);

        // A model without extra cells gets a new list, which is set back on the model below.
        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        if (EmptyUtil.isEmpty(extValList)) {
            extValList = new ArrayList<>(10);
        }
        // Shifting first moves only the old cells to row 3 onward. The labels and values added
        // next keep rows 0 and 1.
        extValList.forEach(o -> o.setRow(o.getRow() + 3));
        extValList.addAll(headerDescCalcVals);
        extValList.addAll(headerValCalcVals);
        currReportCalcModel.setExtValList(extValList);

        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        // Data, row-dimension and column-dimension cells move by the same three rows, so the
        // report body stays aligned with the shifted extra cells.
        dataValList.forEach(o -> o.setRow(o.getRow() + 3));

        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));

        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
    }
}
