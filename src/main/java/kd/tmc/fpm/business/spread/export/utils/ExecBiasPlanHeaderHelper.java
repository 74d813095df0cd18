/*
 * Builds the two header rows placed above an exported execution-bias plan report and pushes the
 * report's existing cells down to make room for them. addExcelReportHeader chooses the header
 * labels by plan type and writes one label per column on row 0. Matching values go on row 1: seven
 * base columns, an offset-state column for summary plans only, and a metric column. fillData then
 * appends page-dimension, currency and report-code columns to both rows. It shifts every existing
 * cell down by HEADER_OFFSET_NUM, puts the label cells in the model's extra-value list and the
 * value cells in its data-value list.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class ExecBiasPlanHeaderHelper extends HeaderCreateHelper {

    /**
     * Mutates currReportCalcModel in place. For a REPORTPLAN the eight labels match seven base
     * columns plus the metric column (cols 0..7). Any other type is cast to SumPlanReport, whose
     * nine labels add the offset-state column at col 7 and move the metric to col 8.
     */
    public static void addExcelReportHeader(Report report, SumPlanRecord record, FundPlanSystem system, ReportCalcModel currReportCalcModel) {
        String[] headers = getHeaders(report.getReportPlanType());
        if (report.getReportPlanType() == ReportPlanType.REPORTPLAN) {
            ReportTemplate template = report.getTemplate();
            ReportValueType valType = getValType(ReportCellType.TEXT, null);

            // Label cells sit on row 0 at column i, disabled, so they line up with the value cells
            // that the helpers below place on row 1.
            List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(headers.length);
            for (int i = 0; i < headers.length; i++) {
                headerDescCalcVals.add(createCalcVal(headers[i], valType, 0, i, false));
            }
            int row = 1, col = 0;
            List<ReportCalcVal> headerValCalcVals = new ArrayList<>(headers.length);
            // Each helper returns the next free column, so the calls must keep this order. For
            // example, after the seven base columns col is 7, and the metric goes there.
            col = baseHeaderCreate(report, template, valType, row, col, headerValCalcVals);
            // 指标
            col = createMetricHeader(system, template, valType, row, col, headerValCalcVals);

            // record is passed as null for a plan report. fillData uses that null to drop the
            // organisation page dimension and to take the code from the report.
            fillData(report, null, system, currReportCalcModel, valType, headerDescCalcVals, row, col, headerValCalcVals);
        } else {
            // Reaching this branch requires the report object to really be a SumPlanReport, or the
            // cast throws.
            SumPlanReport rep = (SumPlanReport) report;
            ReportTemplate template = rep.getTemplate();
            ReportValueType valType = getValType(ReportCellType.TEXT, null);
            List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(headers.length);
            for (int i = 0; i < headers.length; i++) {
                headerDescCalcVals.add(createCalcVal(headers[i], valType, 0, i, false));
            }
            int row = 1, col = 0;
            List<ReportCalcVal> headerValCalcVals = new ArrayList<>(headers.length);
            col = baseHeaderCreate(report, template, valType, row, col, headerValCalcVals);

            // 是否抵消
            boolean innerOffset = rep.isInnerOffset();
            // The label says whether the summary is shown after or before inner offsetting, taken
            // from the report's flag.
            String innerOffsetName = innerOffset ? ResManager.loadKDString("抵消后", "SumPlanReportFormsExportAction_11", "tmc-fpm-business") : ResManager.loadKDString("抵消前", "SumPlanReportFormsExportAction_12", "tmc-fpm-business");
            ReportCalcVal innerOffsetCalcVal = createCalcVal(innerOffsetName, valType, row, col++, true);
            headerValCalcVals.add(innerOffsetCalcVal);
            // 指标
            col = createMetricHeader(system, template, valType, row, col, headerValCalcVals);

            // The record supplies the report code here, and the organisation page dimension is
            // kept.
            fillData(report, record, system, currReportCalcModel, valType, headerDescCalcVals, row, col, headerValCalcVals);
        }

    }

    /**
     * Writes one cell whose text is the names of the template's metric members joined with commas.
     * The names follow the member order of the system's main metric dimension, not the scope
     * list's order. An empty scope gives an empty string.
     */
    private static int createMetricHeader(FundPlanSystem system, ReportTemplate template, ReportValueType valType, int row, int col, List<ReportCalcVal> headerValCalcVals) {
        List<Long> metricMemberIds = template.getMetricTplDim().getMemberScope();
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // A set makes the membership test constant-time for each member of the dimension.
        Set<Long> idSet = new HashSet<>(metricMemberIds);
        String metricNames = metricDim.getAllDimMemberList().stream().filter(i -> idSet.contains(i.getId()))
                .map(DimMember::getName)
                .collect(Collectors.joining(","));
        ReportCalcVal metricMemberVal = createCalcVal(metricNames, valType, row, col++, true);
        headerValCalcVals.add(metricMemberVal);
        return col;
    }

    /**
     * 生成基础列
     */
    private static int baseHeaderCreate(Report report, ReportTemplate template, ReportValueType valType, int row, int col, List<ReportCalcVal> headerValCalcVals) {
        //报表名称     0
        ReportCalcVal reportNameCalcVal = createCalcVal(report.getName(), valType, row, col++, true);
        // Each base column takes the current col and then increments it, so the numbered columns
        // 0..6 match labels 0..6 when col starts at 0.
        headerValCalcVals.add(reportNameCalcVal);
        //报表类型     1
        boolean mainTable = template.isMainTable();
        String reportTypeStr = mainTable ? ResManager.loadKDString("主表","PlanReportFormsExportAction_8", "tmc-fpm-business") :
                ResManager.loadKDString("子表","PlanReportFormsExportAction_9", "tmc-fpm-business");
        ReportCalcVal reportTypeCalcVal = createCalcVal(reportTypeStr, valType, row, col++, true);
        headerValCalcVals.add(reportTypeCalcVal);
        //编报主体     2
        List<OrgMember> companyMemberLst = report.getCompanyMemberList();
        // Only the first company member is shown. An empty or absent list writes "-".
        String mainBody = "-";
        if (EmptyUtil.isNoEmpty(companyMemberLst)) {
            mainBody = companyMemberLst.get(0).getName();
        }
        ReportCalcVal mainBodyCalcVal = createCalcVal(mainBody, valType, row, col++, true);
        headerValCalcVals.add(mainBodyCalcVal);
        //编报期间     3
        List<PeriodMember> periodMemberLst = report.getPeriodMemberList();
        // Only the first period member is shown, with "-" when there is none.
        String periodStr = "-";
        if (EmptyUtil.isNoEmpty(periodMemberLst)) {
            periodStr = periodMemberLst.get(0).getName();
        }
        ReportCalcVal periodCalcVal = createCalcVal(periodStr, valType, row, col++, true);
        headerValCalcVals.add(periodCalcVal);
        //填报人      4
        String informant = report.getInformanStr();
        ReportCalcVal informantCalcVal = createCalcVal(informant, valType, row, col++, true);
        headerValCalcVals.add(informantCalcVal);
        //金额单位    5
        String amountUnit = template.getAmountUnit().getName();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit, valType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);
        //状态        6
        String status = String.format("%s/%s", report.getProcessStatus().getName(), report.getReportStatus().getName());
        ReportCalcVal statusCalcVal = createCalcVal(status, valType, row, col++, true);
        headerValCalcVals.add(statusCalcVal);
        // Returns 7 more than the starting column; callers continue from here.
        return col;
    }

    /**
     * Appends trailing header columns starting at col, then rebases the whole model. The row
     * argument is the value row (1).
     */
    private static void fillData(Report report, SumPlanRecord record, FundPlanSystem system, ReportCalcModel currReportCalcModel, ReportValueType valType, List<ReportCalcVal> headerDescCalcVals, int row, int col, List<ReportCalcVal> headerValCalcVals) {

        // Copies are extended, so the caller's lists keep only the columns built before this call.
        List<ReportCalcVal> tempHeaderDescCalcValLst = new ArrayList<>(headerDescCalcVals);
        List<ReportCalcVal> tempHeaderValCalcValLst = new ArrayList<>(headerValCalcVals);
        Optional<Dimension> orgOP = seekDim(DimensionType.ORG, system);
        //①页维度
        List<ReportCalcVal> pageDims = currReportCalcModel.getPageDimValList();
        if (EmptyUtil.isNoEmpty(pageDims)){
            for (ReportCalcVal pageDim : pageDims) {
                // With no record (plan report), the organisation page dimension gets no column.
                // With a record, every page dimension gets one.
                if (orgOP.isPresent() && record == null && orgOP.get().getId().equals(pageDim.getDimensionId())){
                    continue;
                }
                // Each kept page dimension gets its name on row 0 and its display value on row 1
                // at the same column. For example, from col 8, two kept dimensions take cols 8 and
                // 9.
                tempHeaderDescCalcValLst.add(createCalcVal(pageDim.getDimensionName(), valType, 0, col, false));
                tempHeaderValCalcValLst.add(createCalcVal(pageDim.getDisplayVal(), valType, 1, col, true));
                col++;
            }
        }
        //②折算币
        tempHeaderDescCalcValLst.add(createCalcVal(ResManager.loadKDString("折算币","PlanReportFormsExportAction_10", "tmc-fpm-business"), valType, 0, col,false));
        // Currency follows the page dimensions. In the example above, the currency column would be
        // col 10.
        String currencyName = system.getCurrencyName();
        ReportCalcVal currencyNameVal = createCalcVal(currencyName, valType, row, col, true);
        tempHeaderValCalcValLst.add(currencyNameVal);
        col++;
        //③报表编码
        tempHeaderDescCalcValLst.add(createCalcVal(ResManager.loadKDString("报表编码","ExecBiasPlanHeaderHelper_0", "tmc-fpm-business"), valType, 0, col, false));
        // The report-code column takes the summary record's number when a record is present,
        // otherwise the report's own number. col is not advanced, since this is the last column.
        if (Objects.nonNull(record)) {
            tempHeaderValCalcValLst.add(createCalcVal(record.getNumber(), valType, row, col, true));
        } else {
            tempHeaderValCalcValLst.add(createCalcVal(report.getNumber(), valType, row, col, true));
        }

        // 原有单元格下移，为表头行腾出位置
        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        // When the model has no extra-value list, a new one is created and later set back on the
        // model.
        if (EmptyUtil.isEmpty(extValList)){
            extValList = new ArrayList<>(10);
        }
        // Existing cells move down by HEADER_OFFSET_NUM (3), so a cell at row 0 ends at row 3.
        // This leaves rows 0 and 1 free for the header.
        extValList.forEach(o->{
            o.setRow(o.getRow()+HEADER_OFFSET_NUM);
        });
        // The header labels are added after the shift, so they stay on row 0.
        extValList.addAll(tempHeaderDescCalcValLst);
        currReportCalcModel.setExtValList(extValList);
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        // Data cells are shifted before the header values are appended, so those values remain on
        // row 1.
        dataValList.forEach(o->{
            o.setRow(o.getRow() + HEADER_OFFSET_NUM);
        });
        dataValList.addAll(tempHeaderValCalcValLst);
        // Row and column dimension cells get the same downward shift, so they stay aligned with
        // the data cells.
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        rowDimValList.forEach(o->{
            o.setRow(o.getRow() + HEADER_OFFSET_NUM);
        });
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        colDimValList.forEach(o->{
            o.setRow(o.getRow() + HEADER_OFFSET_NUM);
        });
    }


    /**
     * 获取头部
     */
    private static String[] getHeaders(ReportPlanType type) {
        // The order of the labels must match the column order used in addExcelReportHeader.
        // Summary plans insert the offset-state label before the metric label.
        if (type == ReportPlanType.REPORTPLAN) {
            return new String[]{ResManager.loadKDString("报表名称","PlanReportFormsExportAction_0", "tmc-fpm-business"),
                    ResManager.loadKDString("报表类型","PlanReportFormsExportAction_1", "tmc-fpm-business"),
                    ResManager.loadKDString("编报主体","PlanReportFormsExportAction_2", "tmc-fpm-business"),
                    ResManager.loadKDString("编报期间","PlanReportFormsExportAction_3", "tmc-fpm-business"),
                    ResManager.loadKDString("填报人","PlanReportFormsExportAction_4", "tmc-fpm-business"),
                    ResManager.loadKDString("金额单位","PlanReportFormsExportAction_5", "tmc-fpm-business"),
                    ResManager.loadKDString("状态","PlanReportFormsExportAction_6", "tmc-fpm-business"),
                    ResManager.loadKDString("分析指标","PlanReportFormsExportAction_7", "tmc-fpm-business")};
        } else {
            return new String[]{ResManager.loadKDString("报表名称","SumPlanReportFormsExportAction_0", "tmc-fpm-business"),
                    ResManager.loadKDString("报表类型","SumPlanReportFormsExportAction_1", "tmc-fpm-business"),
                    ResManager.loadKDString("汇总编报主体","SumPlanReportFormsExportAction_2", "tmc-fpm-business"),
                    ResManager.loadKDString("编报期间","SumPlanReportFormsExportAction_3", "tmc-fpm-business"),
                    ResManager.loadKDString("填报人","SumPlanReportFormsExportAction_4", "tmc-fpm-business"),
                    ResManager.loadKDString("金额单位","SumPlanReportFormsExportAction_5", "tmc-fpm-business"),
                    ResManager.loadKDString("状态","SumPlanReportFormsExportAction_6", "tmc-fpm-business"),
                    ResManager.loadKDString("抵消状态","SumPlanReportFormsExportAction_7", "tmc-fpm-business"),
                    ResManager.loadKDString("分析指标","SumPlanReportFormsExportAction_8", "tmc-fpm-business")};
        }
    }
}
