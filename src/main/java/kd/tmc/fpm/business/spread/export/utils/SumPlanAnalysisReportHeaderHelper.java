/*
 * Prepends a search-condition header to a summary analysis report before export, with captions in
 * row 0 and values in row 1. Seven fixed columns come first. Optional columns for the company,
 * settlement-type and custom dimensions follow, and appear only when the report's template backup
 * marks that dimension as a filter dimension. Offset state and converted currency close the row.
 * The filter flags are read from fpm_template_bak by template id, member ids are rendered through
 * a map of all system members, and addToExtraValueList finally shifts the existing report cells
 * three rows down beneath the header.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;

/**
 * Relies on the inherited createCalcVal, getValType, getMemberStr and seekDim helpers.
 */
public class SumPlanAnalysisReportHeaderHelper extends HeaderCreateHelper {

    /**
     * Captions for the seven fixed columns, resolved once when the class is initialized rather
     * than on each call. Their order must match the order in which the values are added below.
     */
    private static final String[] HEADER = new String[]{
            ResManager.loadKDString("报表名称", "AnalysisReportFormsExportAction_0", "tmc-fpm-business"),
            ResManager.loadKDString("报表类型", "AnalysisReportFormsExportAction_1", "tmc-fpm-business"),
            ResManager.loadKDString("体系", "AnalysisReportFormsExportAction_2", "tmc-fpm-business"),
            ResManager.loadKDString("编报主体", "AnalysisReportFormsExportAction_3", "tmc-fpm-business"),
            ResManager.loadKDString("币种", "AnalysisReportFormsExportAction_4", "tmc-fpm-business"),
            ResManager.loadKDString("期间", "AnalysisReportFormsExportAction_5", "tmc-fpm-business"),
            ResManager.loadKDString("计划科目", "AnalysisReportFormsExportAction_6", "tmc-fpm-business")
    };

    /**
     * The column counter col is shared by the optional captions and their values, so each optional
     * caption and its value stay in the same column. Example with a flagged company dimension and
     * one flagged custom dimension: the fixed values use columns 0 to 6, company takes 7, custom
     * 8, offset state 9 and converted currency 10.
     */
    public static void addExcelReportHeader(Report report, ReportCalcModel currReportCalcModel, FundPlanSystem system, AnalysisHeader header) {

        Map<Long, DimMember> dimMemberMap = system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));

        // Builds the property paths dimsettingentry.dimfilterdim and dimsettingentry.dimbd.number,
        // so the query returns one row per dimension-setting entry of the report's template.
        String isFilterDimProp = String.join(".", "dimsettingentry", "dimfilterdim");
        String selectedProp = String.join(",", "dimsettingentry.dimbd.number", isFilterDimProp);
        DynamicObjectCollection templateBakSettingColl = QueryServiceHelper.query("fpm_template_bak",
                selectedProp,
                new QFilter[]{new QFilter("id", "=", report.getTemplate().getId())});
        // Maps each dimension number to its filter flag and drops rows without a dimension number.
        // A number occurring twice would make Collectors.toMap throw IllegalStateException. A
        // dimension missing from the map counts as not filtered, because every check below
        // compares against Boolean.TRUE.
        Map<String, Boolean> filterDimMap = templateBakSettingColl.stream()
                .filter(dy -> EmptyUtil.isNotEmpty(dy.getString("dimsettingentry.dimbd.number")))
                .collect(Collectors.toMap(dy -> dy.getString("dimsettingentry.dimbd.number"), dy -> dy.getBoolean(isFilterDimProp)));

        ReportValueType valType = getValType(ReportCellType.TEXT, null);

        // 表头
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(HEADER.length);
        for (int i = 0; i < HEADER.length; i++) {
            headerDescCalcVals.add(createCalcVal(HEADER[i], valType, 0, i, false));
        }
        // Values go in row 1. The first three (template name, a fixed report-type caption and the
        // system name) have no "-" fallback.
        int row = 1;
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(HEADER.length);

        // 名称
        ReportCalcVal reportNameCalcVal = createCalcVal(report.getTemplate().getName(), valType, row, col++, true);
        headerValCalcVals.add(reportNameCalcVal);

        // 报表类型
        ReportCalcVal reportTypeCalcVal = createCalcVal(ResManager.loadKDString("统计表", "AnalysisReportFormsExportAction_12", "tmc-fpm-business"), valType, row, col++, true);
        headerValCalcVals.add(reportTypeCalcVal);

        // 体系
        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), valType, row, col++, true);
        headerValCalcVals.add(systemCalcVal);

        // 编报主体
        List<Long> orgList = header.getOrg();
        String orgStr = "-";
        // Organisation members are shown only when the list is non-empty and the ORG dimension is
        // flagged as a filter dimension. Currency, period and subjects below depend only on having
        // ids.
        if (EmptyUtil.isNoEmpty(orgList) && Boolean.TRUE.equals(filterDimMap.get(DimensionType.ORG.getNumber()))) {
            orgStr = getMemberStr(orgList, dimMemberMap);
        }
        ReportCalcVal orgCalcVal = createCalcVal(orgStr, valType, row, col++, true);
        headerValCalcVals.add(orgCalcVal);

        // 币种
        List<Long> currencyIds = header.getCurrency();
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            currencyStr = getMemberStr(currencyIds, dimMemberMap);
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, valType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);

        // 期间

        List<Long> periodIds = header.getPeriodId();
        String periodStr = "-";
        if (EmptyUtil.isNoEmpty(periodIds)) {
            // Removes duplicate period ids, keeping first-seen order, before rendering, so [5, 5,
            // 7] is shown as the members for 5 and 7.
            periodStr = getMemberStr(periodIds.stream().distinct().collect(Collectors.toList()), dimMemberMap);
        }
        ReportCalcVal periodCalcVal = createCalcVal(periodStr, valType, row, col++, true);
        headerValCalcVals.add(periodCalcVal);

        // 计划科目
        List<Long> subjects = header.getSubjects();
        String subjectsStr = "-";
        if (EmptyUtil.isNoEmpty(subjects)) {
            subjectsStr = getMemberStr(subjects, dimMemberMap);
        }
        ReportCalcVal subjectsCalcVal = createCalcVal(subjectsStr, valType, row, col++, true);
        headerValCalcVals.add(subjectsCalcVal);


        // 公司维度

        Optional<Dimension> companyOP = seekDim(DimensionType.COMPANY, system);
        // Adds the company column only if the system has that dimension and it is flagged. Its
        // caption column is the current caption count, which here equals col because each value
        // added so far has one caption.
        if (companyOP.isPresent()) {
            Dimension companyDimension = companyOP.get();
            if (Boolean.TRUE.equals(filterDimMap.get(companyDimension.getNumber()))) {
                headerDescCalcVals.add(createCalcVal(companyDimension.getName(), valType, 0, headerDescCalcVals.size(), false));

                String memberStr = "-";
                if (!EmptyUtil.isEmpty(header.getCompany())) {
                    memberStr = getMemberStr(header.getCompany(), dimMemberMap);
                }

                ReportCalcVal companyCalcVal = createCalcVal(memberStr, valType, row, col++, true);
                headerValCalcVals.add(companyCalcVal);
            }
        }

        // 结算方式

        Optional<Dimension> settlementOP = seekDim(DimensionType.SETTLEMENT_TYPE, system);
        if (settlementOP.isPresent()) {

            Dimension settlementDimension = settlementOP.get();

            // Settlement type follows the same rule, with its caption placed at col before the
            // value advances col.
            if (Boolean.TRUE.equals(filterDimMap.get(settlementDimension.getNumber()))) {
                headerDescCalcVals.add(createCalcVal(settlementDimension.getName(), valType, 0, col, false));
                String memberStr = "-";
                if (!EmptyUtil.isEmpty(header.getSettlementMethod())) {
                    memberStr = getMemberStr(header.getSettlementMethod(), dimMemberMap);
                }

                ReportCalcVal settlementCalcVal = createCalcVal(memberStr, valType, row, col++, true);
                headerValCalcVals.add(settlementCalcVal);
            }
        }

        // 自定义维度

        List<Dimension> customDimensionList = system.getDimList().stream()
                .filter(Objects::nonNull)
                .filter(dimension1 -> dimension1.getDimType() == DimensionType.CUSTOM)
                .collect(Collectors.toList());
        // Each flagged custom dimension adds a column, in the system's dimension order, and
        // unflagged ones are skipped without using a column. Selected members are looked up in
        // getCustomDimension by the dimension id as a string, so that map must be non-null
        // whenever a custom dimension is flagged.
        if (EmptyUtil.isNoEmpty(customDimensionList)) {
            for (Dimension dimension : customDimensionList) {
                if (!Boolean.TRUE.equals(filterDimMap.get(dimension.getNumber()))) {
                    continue;
                }
                List<Long> members = header.getCustomDimension().get(dimension.getId().toString());
                headerDescCalcVals.add(createCalcVal(dimension.getName(), valType, 0, col, false));

                String memberStr = "-";
                if (!EmptyUtil.isEmpty(members)) {
                    memberStr = getMemberStr(members, dimMemberMap);
                }

                ReportCalcVal customCalcVal = createCalcVal(memberStr, valType, row, col++, true);
                headerValCalcVals.add(customCalcVal);
            }
        }

        // 内抵状态
        headerDescCalcVals.add(createCalcVal(ResManager.loadKDString("抵消状态", "AnalysisReportFormsExportAction_7", "tmc-fpm-business"), valType, 0, col, false));
        String innerOffset = header.getInternalOffsetState();
        // Only the value "2" selects the after-offset caption; any other value, including null, is
        // shown as before-offset.
        String innerOffsetName = "2".equals(innerOffset) ? ResManager.loadKDString("抵消后", "AnalysisReportFormsExportAction_13", "tmc-fpm-business") :
                ResManager.loadKDString("抵消前", "AnalysisReportFormsExportAction_14", "tmc-fpm-business");
        ReportCalcVal innerOffsetCalcVal = createCalcVal(innerOffsetName, valType, row, col++, true);
        headerValCalcVals.add(innerOffsetCalcVal);

        // 折算币

        headerDescCalcVals.add(createCalcVal(ResManager.loadKDString("折算币", "AnalysisReportFormsExportAction_17", "tmc-fpm-business"), valType, 0, col, false));
        // Converted currency is the last column, so its value uses col without advancing it.
        String currencyName = system.getCurrencyName();
        ReportCalcVal currencyNameVal = createCalcVal(currencyName, valType, row, col, true);
        headerValCalcVals.add(currencyNameVal);

        addToExtraValueList(currReportCalcModel, headerDescCalcVals, headerValCalcVals);

    }

    /**
     * Shifts the existing extension, data, row-dimension and column-dimension cells down three
     * rows, leaving row 2 empty, then appends the caption and value cells. The shift must come
     * before addAll, or the header cells would move to rows 3 and 4. A null or empty extension
     * list is replaced by a new list stored back on the model; the other three lists are used
     * without a null check.
     */
    private static void addToExtraValueList(ReportCalcModel currReportCalcModel, List<ReportCalcVal> headerDescCalcVals, List<ReportCalcVal> headerValCalcVals) {
        // 表头追加到 extraValueList
        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        if (EmptyUtil.isEmpty(extValList)) {
            extValList = new ArrayList<>(10);
        }

        extValList.forEach(o -> o.setRow(o.getRow() + 3));
        extValList.addAll(headerDescCalcVals);
        extValList.addAll(headerValCalcVals);
        currReportCalcModel.setExtValList(extValList);

        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        dataValList.forEach(o-> o.setRow(o.getRow()+3));

        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        rowDimValList.forEach(o-> o.setRow(o.getRow()+3));

        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        colDimValList.forEach(o-> o.setRow(o.getRow()+3));
    }
}
