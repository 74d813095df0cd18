/*
 * Builds the two header rows for a summary-report export and places them above the cells already
 * in the report model. Row 0 holds the labels: seven fixed ones, then company and
 * settlement-method labels only when the system has those dimensions. Row 1 holds the matching
 * values, read from the AnalysisHeader and resolved to member or record names, with "-" when a
 * value is absent. The inherited helpers then add the custom-dimension columns.
 * addToExtraValueList runs last: it moves every existing cell down three rows and only then
 * appends the header cells, so the header stays at rows 0 and 1 and row 2 is left empty.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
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
 * 汇总表单导出Header
 */
public class SummaryReportHeaderHelper extends HeaderCreateHelper {

    /**
     * The fixed labels are resolved once, when the class is initialised. Their order sets columns
     * 0 to 6 and must match the order in which addExcelSummaryReportHeader appends the value
     * cells.
     */
    private static List<String> REPORT_SUMMARY_HEADER = new ArrayList<String>() {
        {
            add(ResManager.loadKDString("体系", "SummaryFormsExportAction_0", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("计划科目", "SummaryFormsExportAction_1", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("币种", "SummaryFormsExportAction_2", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("计划额度版本", "SummaryFormsExportAction_3", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("汇率表", "SummaryFormsExportAction_4", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("汇率日期", "SummaryFormsExportAction_5", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("金额单位", "SummaryFormsExportAction_6", "tmc-fpm-business", new Object[0]));
        }
    };

    /**
     * 汇总表配置头信息
     */
    public static void addExcelSummaryReportHeader(ReportCalcModel currReportCalcModel, FundPlanSystem system, AnalysisHeader headerInfo) {
        ReportValueType textType = getValType(ReportCellType.TEXT, null);
        //预加载全部成员信息
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        //看做0行  list中的记录为列
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(REPORT_SUMMARY_HEADER.size());
        // Label cell i goes to row 0, column i, so the fixed labels fill columns 0 to 6.
        for (int i = 0; i < REPORT_SUMMARY_HEADER.size(); i++) {
            headerDescCalcVals.add(createCalcVal(REPORT_SUMMARY_HEADER.get(i), textType, 0, i, false));
        }

        // Every value cell sits in row 1. col advances once per value, which keeps each value
        // under its label.
        Integer row = 1;
        Integer col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(REPORT_SUMMARY_HEADER.size());
        //体系
        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), textType, row, col++, true);
        headerValCalcVals.add(systemCalcVal);
        //计划科目
        List<Long> acctIds = headerInfo.getSubjects();
        String acctInfoStr = "-";
        // When there are no subject ids, the cell stays "-". When ids are given but none of them
        // match a subject member, the cell becomes an empty string instead.
        if (EmptyUtil.isNoEmpty(acctIds)) {
            // Names are joined in the order of the dimension's member list, not the order of the
            // ids, and repeated ids are dropped. For example, ids [5,3,5] over members ordered 3,5
            // give "name3,name5".
            Set<Long> idSet = new HashSet<>(acctIds);
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            acctInfoStr = subjectDim.getAllDimMemberList().stream().filter(member -> idSet.contains(member.getId()))
                    .map(DimMember::getName).collect(Collectors.joining(","));
        }
        ReportCalcVal acctInfoCalcVal = createCalcVal(acctInfoStr, textType, row, col++, true);
        headerValCalcVals.add(acctInfoCalcVal);
        //币种
        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            Set<Long> idSet = new HashSet<>(currencyIds);
            Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
            currencyStr = currencyDim.getAllDimMemberList().stream().filter(member -> idSet.contains(member.getId()))
                    .map(DimMember::getName).collect(Collectors.joining(","));
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, textType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);
        //计划额度版本
        String plannversion = headerInfo.getPlannversion().replaceAll(",", "");
        // The stored version is used only after its commas are removed, so getPlannversion must
        // not be null here.
        String nameByVal = PlanAmtVersionEnum.getNameByVal(plannversion);
        ReportCalcVal planVerCalcVal = createCalcVal(nameByVal, textType, row, col++, true);
        headerValCalcVals.add(planVerCalcVal);
        //汇率表
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        if (EmptyUtil.isNoEmpty(exchangeRateTableId)) {
            // If no exchange-rate table has this id, the cell falls back to "-".
            DynamicObject exchangeRateTable = TmcDataServiceHelper.loadSingle("bd_exratetable", "id,name,number",
                    new QFilter[]{new QFilter("id", "=", exchangeRateTableId)});
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o -> o.getString("name")).orElseGet(() -> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateTableCalcVal);
        //汇率日期
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        // A missing date prints as "-". Any other date is formatted as year-month-day, with no
        // time part.
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate)
                .map(o -> DateUtils.formatString(o, "yyyy-MM-dd")).orElseGet(() -> "-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateDateCalcVal);
        //金额单位
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        // getAmountUnit must return a value, because its name is read directly.
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(), textType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);

        // 表头中的成员，如果业务体系中没有对应的维度，那么在导出的时候也不能进行显示
        //公司
        Optional<Dimension> companyDimOP = seekDim(DimensionType.COMPANY, system);
        // The label goes at headerDescCalcVals.size() and the value at col. Both lists have grown
        // by the same count, so the two stay aligned. With seven fixed columns, the company label
        // and value both land in column 7.
        if (companyDimOP.isPresent()) {
            String companyStr = "-";
            Dimension companyDimension = companyDimOP.get();
            // 只有当公司维度存在的情况下才添加对应的表头
            headerDescCalcVals.add(createCalcVal(companyDimension.getName(), textType, 0, headerDescCalcVals.size(), false));

            if (EmptyUtil.isNoEmpty(headerInfo.getCompany())) {
                companyStr = getMemberStr(headerInfo.getCompany(), dimMemberMap);
            }
            ReportCalcVal companyCalcVal = createCalcVal(companyStr, textType, row, col++, true);
            headerValCalcVals.add(companyCalcVal);
        }

        //结算方式
        Optional<Dimension> settlementOP = seekDim(DimensionType.SETTLEMENT_TYPE, system);
        // This column follows company. It is column 8 when the company dimension exists and column
        // 7 when it does not.
        if (settlementOP.isPresent()) {
            Dimension settlementDimension = settlementOP.get();
            // 只有当结算方式维度存在的情况下才添加对应的表头
            headerDescCalcVals.add(createCalcVal(settlementDimension.getName(), textType, 0, headerDescCalcVals.size(), false));
            String settlementStr = "-";
            if (EmptyUtil.isNoEmpty(headerInfo.getSettlementMethod())) {
                settlementStr = getMemberStr(headerInfo.getSettlementMethod(), dimMemberMap);
            }
            ReportCalcVal settlementCalcVal = createCalcVal(settlementStr, textType, row, col++, true);
            headerValCalcVals.add(settlementCalcVal);
        }

        //自定义维度
        addCustomCalcVals(headerDescCalcVals, headerValCalcVals, row, col, system, headerInfo, dimMemberMap);

        //头信息表头需放置在导出报表处理器计算出的头信息的前面
        addToExtraValueList(currReportCalcModel, headerDescCalcVals, headerValCalcVals);
    }

    /**
     * The order of steps matters here. The existing cells are shifted before the header cells are
     * appended; appending first would push the header down to rows 3 and 4. A null or empty
     * extra-value list is replaced with a new list, which the model then keeps. The data,
     * row-dimension and column-dimension lists must be non-null.
     */
    private static void addToExtraValueList(ReportCalcModel currReportCalcModel, List<ReportCalcVal> headerDescCalcVals, List<ReportCalcVal> headerValCalcVals) {
        //处理除表头数据以外的所有单元格下移3行
        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        if (EmptyUtil.isEmpty(extValList)) {
            extValList = new ArrayList<>(10);
        }
        // Adding 3 moves the original row 0 to row 3. The header uses rows 0 and 1, so row 2 is
        // left blank as a gap.
        extValList.forEach(o -> o.setRow(o.getRow() + 3));

        // The labels and values are added after the shift, so they keep rows 0 and 1.
        extValList.addAll(headerDescCalcVals);
        extValList.addAll(headerValCalcVals);
        currReportCalcModel.setExtValList(extValList);

        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        dataValList.forEach(o -> o.setRow(o.getRow() + 3));

        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));

        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
    }

}
