/*
 * Builds a two-row header block for an exported plan-execution analysis sheet and moves the
 * existing report content down to make room for it. The one static method writes a label row (row
 * 0) and a value row (row 1): six fixed fields, then company and settlement-method columns when
 * the plan system has those dimensions, then custom dimensions through the inherited
 * addCustomCalcVals. Values come from the analysis header, from a member lookup built from the
 * system's dimensions, and from a query on the exchange-rate table. Every extra, data,
 * row-dimension and column-dimension cell is then shifted down three rows and the row offset grows
 * by three, so a second call on the same model would shift the content again and add a second
 * header.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.common.enums.PlanAmtVersionEnum;

/**
 * 方案-执行查询分析导出表头信息处理类
 *
 */
public class PlanExecReportHeaderHelper extends HeaderCreateHelper {
    /**
     * Label order is significant because label i is placed in column i, and the value row below is
     * filled in this same order.
     */
    private static final List<String> HEADER = new ArrayList<>(7);
    static {
        HEADER.add(ResManager.loadKDString("体系", "PlanExecFormsExportAction_0", "tmc-fpm-business"));
        HEADER.add(ResManager.loadKDString("币种", "PlanExecFormsExportAction_1", "tmc-fpm-business"));
        HEADER.add(ResManager.loadKDString("计划额度版本", "PlanExecFormsExportAction_2", "tmc-fpm-business"));
        HEADER.add(ResManager.loadKDString("汇率表","PlanExecFormsExportAction_3", "tmc-fpm-business"));
        HEADER.add(ResManager.loadKDString("汇率日期", "PlanExecFormsExportAction_4", "tmc-fpm-business"));
        HEADER.add(ResManager.loadKDString("金额单位", "PlanExecFormsExportAction_5", "tmc-fpm-business"));
    }

    public static void addExcelReportHeader(AnalysisHeader headerInfo, FundPlanSystem system,
                                            ReportCalcModel currReportCalcModel) {
        ReportValueType textType = getValType(ReportCellType.TEXT, null);
        // Builds one id-to-member lookup across all dimensions for getMemberStr; Collectors.toMap
        // throws IllegalStateException if two members share an id.
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream().map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // 表头描述行
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(HEADER.size());
        // Every label goes into row 0 at the column equal to its index, with false as the last
        // argument, while every value cell passes true.
        for (int i = 0; i < HEADER.size(); i++) {
            headerDescCalcVals.add(createCalcVal(HEADER.get(i), textType, 0, i, false));
        }
        // 表头值行
        int row = 1;
        // col is post-incremented after each value cell so each value lands under its label:
        // system at 0, currency 1, plan version 2, rate table 3, rate date 4, amount unit 5, and
        // the next optional column at 6.
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(HEADER.size());
        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), textType, row, col++, true);
        headerValCalcVals.add(systemCalcVal);
        // "-" is shown when no currency is selected in the header.
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(headerInfo.getCurrency())) {
            currencyStr = getMemberStr(headerInfo.getCurrency(), dimMemberMap);
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, textType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);
        // Commas are removed before the enum name lookup, so a value such as ",A," is looked up as
        // "A"; getPlannversion must not return null.
        String plannversion = headerInfo.getPlannversion().replaceAll(",", "");
        ReportCalcVal planVerCalcVal =
                createCalcVal(PlanAmtVersionEnum.getNameByVal(plannversion), textType, row, col++, true);
        headerValCalcVals.add(planVerCalcVal);
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        if (EmptyUtil.isNoEmpty(exchangeRateTableId)) {
            // Reads a single row by id; when nothing matches, the Optional chain below falls back
            // to "-".
            DynamicObject exchangeRateTable =
                    QueryServiceHelper.queryOne("bd_exratetable", "id,name,number",
                            new QFilter[]{new QFilter("id", "=", exchangeRateTableId)});
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o -> o.getString("name"))
                    .orElseGet(() -> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateTableCalcVal);
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        // A null rate date becomes "-", otherwise it is formatted as yyyy-MM-dd.
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate)
                .map((o) -> DateUtils.formatString(o, "yyyy-MM-dd")).orElseGet(() -> "-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateDateCalcVal);
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        // getAmountUnit must be non-null here, because its name is read without a check.
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(), textType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);
        // 公司
        Optional<Dimension> companyDimOpt = seekDim(DimensionType.COMPANY, system);
        if (companyDimOpt.isPresent()) {
            // The label column is the current size of the label list, which equals col at this
            // point (6 after the fixed fields), so the label and its value share a column; both
            // are added only when the dimension exists.
            headerDescCalcVals.add(createCalcVal(companyDimOpt.get().getName(), textType, 0, headerDescCalcVals.size(), false));
            String companyStr = "-";
            if (EmptyUtil.isNoEmpty(headerInfo.getCompany())) {
                companyStr = getMemberStr(headerInfo.getCompany(), dimMemberMap);
            }
            ReportCalcVal companyCalcVal =
                    createCalcVal(companyStr, textType, row, col++, true);
            headerValCalcVals.add(companyCalcVal);
        }
        // 结算方式
        Optional<Dimension> settlementDimOpt = seekDim(DimensionType.SETTLEMENT_TYPE, system);
        if (settlementDimOpt.isPresent()) {
            // Same pattern as company: if company was added, settlement takes column 7, otherwise
            // column 6.
            headerDescCalcVals.add(createCalcVal(settlementDimOpt.get().getName(), textType, 0, headerDescCalcVals.size(), false));
            String settlementStr = "-";
            if (EmptyUtil.isNoEmpty(headerInfo.getSettlementMethod())) {
                settlementStr = getMemberStr(headerInfo.getSettlementMethod(), dimMemberMap);
            }
            ReportCalcVal settlementCalcVal =
                    createCalcVal(settlementStr, textType, row, col++, true);
            headerValCalcVals.add(settlementCalcVal);
        }
        // 除公司、结算方式、体系的自定义维度
        addCustomCalcVals(headerDescCalcVals, headerValCalcVals, row, col, system, headerInfo, dimMemberMap);

        // 额外信息行
        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        // A null or empty extra list is replaced so the header cells still have a list to go into.
        if (EmptyUtil.isEmpty(extValList)) {
            extValList = new ArrayList<>(10);
        }
        // 原来信息行下移，所有的行数据都要加3
        extValList.forEach(o -> o.setRow(o.getRow() + 3));
        // Header cells are appended after the existing extras have been shifted, so they stay at
        // rows 0 and 1 while old content starts three rows lower (an extra at row 0 moves to row
        // 3), leaving row 2 blank.
        extValList.addAll(headerDescCalcVals);
        extValList.addAll(headerValCalcVals);
        currReportCalcModel.setExtValList(extValList);
        // 数据集
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        // Data cells move by the same three rows so they keep their position relative to the
        // extras; getDataValList must not return null.
        dataValList.forEach(o -> o.setRow(o.getRow() + 3));
        // 行列维度
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));
        // Column-dimension cells move as well, and the row offset then grows by three so later row
        // calculations match the shifted layout.
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
        // 行偏移同样加3
        currReportCalcModel.setRowOffset(currReportCalcModel.getRowOffset() + 3);
    }

}
