/*
 * Builds the header rows for a synthesis-analysis export, following the same pattern as the
 * summary export. Row 0 holds the labels and row 1 the values. The fixed columns are system,
 * analysis-template number, currency, exchange-rate table, rate date and amount unit. Company and
 * settlement-method columns are added only when the system has those dimensions.
 * addCustomCalcValsIfFilter then adds a column for each custom dimension that the analysis
 * template marks as a filter dimension. Last, every existing cell in the model moves down three
 * rows and the header cells are appended, so the header keeps rows 0 and 1.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

/**
 * 综合分析表单导出Header
 */
public class SynthesisReportHeaderHelper extends HeaderCreateHelper {

    /**
     * The six fixed labels set columns 0 to 5. Value cells must be appended in this same order.
     */
    private static final List<String> HEADER = new ArrayList<String>() {
        {
            add(ResManager.loadKDString("体系", "SynthesisReportFormsExportAction_0", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("统计分析模板", "SynthesisReportFormsExportAction_1", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("币种", "SynthesisReportFormsExportAction_2", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("汇率表", "SynthesisReportFormsExportAction_3", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("汇率日期", "SynthesisReportFormsExportAction_4", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("金额单位", "SynthesisReportFormsExportAction_5", "tmc-fpm-business", new Object[0]));
        }
    };

    /**
     * 综合分析表配置头信息
     */
    public static void addExcelReportHeader(AnalysisHeader headerInfo, FundPlanSystem system
            , ReportCalcModel currReportCalcModel) {
        ReportValueType textType = getValType(ReportCellType.TEXT, null);
        //预加载全部成员信息
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        //看做0行  list中的记录为列
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(HEADER.size());
        //只创建原本存在的表头
        for (int i = 0; i < HEADER.size(); i++) {
            // Label cell i is placed at row 0, column i.
            headerDescCalcVals.add(createCalcVal(HEADER.get(i), textType, 0, i, false));
        }

        // Every value cell uses row 1. col grows with each value so that it matches the label
        // column.
        int row = 1;
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(HEADER.size());
        //体系
        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), textType, row, col++, true);
        headerValCalcVals.add(systemCalcVal);
        // 统计分析模板
        Long analysisTemplateId = headerInfo.getAnalysisTemplateId();
        // Only the template number is read. The id must refer to an existing fpm_template record,
        // because the result is used without a null check.
        DynamicObject template = QueryServiceHelper.queryOne("fpm_template", "number",
                new QFilter[]{new QFilter("id", "=", analysisTemplateId)});
        ReportCalcVal planVerCalcVal = createCalcVal(template.getString("number"), textType, row, col++, true);
        headerValCalcVals.add(planVerCalcVal);
        //币种
        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            // Currency ids are looked up in the member map built from all dimensions, not only the
            // currency dimension. How getMemberStr formats the names is defined in the parent
            // helper.
            currencyStr = getMemberStr(currencyIds, dimMemberMap);
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, textType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);
        //汇率表
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        // If no exchange-rate table matches the id, the cell shows "-".
        if (EmptyUtil.isNoEmpty(exchangeRateTableId)) {
            DynamicObject exchangeRateTable = QueryServiceHelper.queryOne("bd_exratetable", "id,name,number",
                    new QFilter[]{new QFilter("id", "=", exchangeRateTableId)});
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o -> o.getString("name")).orElseGet(() -> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateTableCalcVal);
        //汇率日期
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate)
                .map(o -> DateUtils.formatString(o, "yyyy-MM-dd")).orElseGet(() -> "-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateDateCalcVal);
        //金额单位
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        // The amount unit must be non-null, because its name is read directly.
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(), textType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);

        // 表头中的成员，如果业务体系中没有对应的维度，那么在导出的时候也不能进行显示
        //公司
        Optional<Dimension> companyDimOP = seekDim(DimensionType.COMPANY, system);
        // The label column comes from headerDescCalcVals.size(). With six fixed columns, the label
        // lands in column 6, the same column as the value at col.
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
        // This column is 7 after a company column, or 6 without one.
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

        // 自定义维度只有在过滤维度的时候，才需要显示
        addCustomCalcValsIfFilter(headerDescCalcVals, headerValCalcVals, row, col, system, headerInfo, dimMemberMap);
        //已有的表头位置整体下移
        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        // A null or empty extra-value list becomes a new list, and setExtValList keeps it on the
        // model.
        if (EmptyUtil.isEmpty(extValList)) {
            extValList = new ArrayList<>(10);
        }

        //处理除表头数据以外的所有单元格下移3行
        extValList.forEach(o -> o.setRow(o.getRow() + 3));

        // The appended header cells keep rows 0 and 1.
        extValList.addAll(headerDescCalcVals);
        extValList.addAll(headerValCalcVals);
        currReportCalcModel.setExtValList(extValList);

        // The data, row-dimension and column-dimension lists must be non-null. They are shifted by
        // the same three rows so that they stay aligned with the extra cells.
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        dataValList.forEach(o -> o.setRow(o.getRow() + 3));

        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));

        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
    }

    /**
     * Adds a label and value column for each custom dimension that the analysis template marks as
     * a filter dimension, continuing from the given column. col is a boxed parameter, so its
     * increments here do not reach the caller. For example, with company and settlement present,
     * the caller passes 8 and the first filter dimension takes column 8.
     */
    public static void addCustomCalcValsIfFilter(List<ReportCalcVal> headerDescCalcVals, List<ReportCalcVal> headerValCalcVals,
                                                 Integer row, Integer col, FundPlanSystem system,
                                                 AnalysisHeader headerInfo, Map<Long, DimMember> dimMemberMap) {
        // 得到所有的自定义维度
        List<Dimension> customDimensions = system.getDimList().stream().filter(Objects::nonNull)
                .filter(dim -> dim.getDimType() == DimensionType.CUSTOM)
                .collect(Collectors.toList());
        // Without custom dimensions nothing is appended, and the template is not queried.
        if (EmptyUtil.isEmpty(customDimensions)) {
            return;
        }

        // 根据统计分析模板得到过滤维度
        String isFilterDimProp = String.join(".", "dimsettingentry", "dimfilterdim");
        // The query returns one row per template setting entry. Each row carries the entry's
        // dimension number and its filter flag.
        String selectedProp = String.join(",", "dimsettingentry.dimbd.number", isFilterDimProp);
        DynamicObjectCollection templateBakSettingColl = QueryServiceHelper.query("fpm_template", selectedProp,
                new QFilter[]{new QFilter("id", "=", headerInfo.getAnalysisTemplateId())});
        // Entries with an empty dimension number are skipped. If two entries share a number,
        // Collectors.toMap throws an IllegalStateException.
        Map<String, Boolean> filterDimMap = templateBakSettingColl.stream()
                .filter(dy -> EmptyUtil.isNotEmpty(dy.getString("dimsettingentry.dimbd.number")))
                .collect(Collectors.toMap(dy -> dy.getString("dimsettingentry.dimbd.number")
                        , dy -> dy.getBoolean(isFilterDimProp)));

        // 如果是过滤维度的，则进行数据的填充，否则进行忽略
        ReportValueType textType = getValType(ReportCellType.TEXT, null);
        // Columns follow the order of the system's dimension list, not the order of the template
        // entries.
        for (Dimension customDimension : customDimensions) {
            String number = customDimension.getNumber();
            // The lookup by number must find the dimension again. If it does not, the dimension is
            // skipped and no column is added.
            Optional<Dimension> dimensionOp = seekCustomDim(number, system);
            if (dimensionOp.isPresent()) {
                Dimension dimension = dimensionOp.get();
                // A custom dimension missing from the template's settings is treated as not
                // being a filter dimension.
                if (Boolean.TRUE.equals(filterDimMap.get(customDimension.getNumber()))) {
                    // The member ids chosen for this dimension number come from the header's
                    // custom-dimension selection. With none chosen, the value cell shows "-".
                    List<Long> memberIdList = getCustomMemberList(headerInfo.getCustomDimension(), number);
                    // 只有当自定义维度为过滤维度时才添加对应的表头
                    headerDescCalcVals.add(createCalcVal(dimension.getName(), textType, 0, headerDescCalcVals.size(), false));
                    String memberStr = "-";
                    if (EmptyUtil.isNoEmpty(memberIdList)) {
                        memberStr = getMemberStr(memberIdList, dimMemberMap);
                    }
                    // col++ gives each filter dimension the next column. That column equals the
                    // label index that headerDescCalcVals.size() gave just before.
                    ReportCalcVal settlementCalcVal = createCalcVal(memberStr, textType, row, col++, true);
                    headerValCalcVals.add(settlementCalcVal);
                }
            }
        }


    }


}
