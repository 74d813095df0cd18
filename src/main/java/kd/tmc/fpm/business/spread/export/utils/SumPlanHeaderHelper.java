/*
 * Prepends a two-row summary header to the export model of a summary plan report. Row 0 holds the
 * labels and row 1 the matching values: first the nine fixed fields, then one column per page
 * dimension, then the conversion currency. Before the new cells are added, each cell already in
 * the model's extra, data, row-dimension and column-dimension lists moves down three rows. The
 * header therefore occupies rows 0 and 1, and row 2 receives no cell from this code. Labels are
 * appended to the extra list and values to the data list.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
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
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class SumPlanHeaderHelper extends HeaderCreateHelper{

    /**
     * Labels for row 0, one per column in this order. The value cells built below must follow the
     * same order, because each takes the next column from the shared col counter.
     */
    private static final String[] HEADER = {
            ResManager.loadKDString("报表名称", "SumPlanReportFormsExportAction_0", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("报表类型", "SumPlanReportFormsExportAction_1", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("汇总编报主体", "SumPlanReportFormsExportAction_2", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("编报期间", "SumPlanReportFormsExportAction_3", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("填报人", "SumPlanReportFormsExportAction_4", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("金额单位", "SumPlanReportFormsExportAction_5", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("状态", "SumPlanReportFormsExportAction_6", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("抵消状态", "SumPlanReportFormsExportAction_7", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("分析指标", "SumPlanReportFormsExportAction_8", "tmc-fpm-business", new Object[0])};

    /**
     * The report must be a SumPlanReport, since it is cast without a check. The method changes
     * currReportCalcModel in place; a second call on the same model would shift the existing
     * cells, including the first header, by three more rows and then add another header at rows 0
     * and 1.
     */
    public static void addExcelReportHeader(Report report, FundPlanSystem system, ReportCalcModel currReportCalcModel) {
        // Indexes every member of every dimension by id and is used only to resolve the metric
        // member names. Collectors.toMap throws IllegalStateException if two members share an id.
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream().map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity()));
        SumPlanReport rep = (SumPlanReport) report;
        ReportTemplate template = rep.getTemplate();
        // One text value type is shared by every label and value cell in the header.
        ReportValueType valType = getValType(ReportCellType.TEXT, null);

        // 行列值的头部描述
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(HEADER.length);
        // Label i goes to row 0, column i, so the fixed labels fill columns 0 to 8.
        for (int i = 0; i < HEADER.length; i++) {
            headerDescCalcVals.add(createCalcVal(HEADER[i], valType, 0, i, false));
        }

        // col advances once per fixed value cell, so after the nine values it is 9, which is where
        // the page-dimension columns start.
        int row = 1, col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(HEADER.length);

        // 报表名称
        ReportCalcVal reportNameCalcVal = createCalcVal(template.getName(), valType, row, col++, true);
        headerValCalcVals.add(reportNameCalcVal);

        // 报表类型
        boolean mainTable = template.isMainTable();
        String reportTypeStr = mainTable
                ? ResManager.loadKDString("主表", "SumPlanReportFormsExportAction_9", "tmc-fpm-business", new Object[0])
                : ResManager.loadKDString("子表", "SumPlanReportFormsExportAction_10", "tmc-fpm-business", new Object[0]);
        ReportCalcVal reportTypeCalcVal = createCalcVal(reportTypeStr, valType, row, col++, true);
        headerValCalcVals.add(reportTypeCalcVal);

        // 编报主体
        List<OrgMember> companyMemberLst = rep.getCompanyMemberList();
        String mainBody = "-";
        // Only the first company member is shown; when EmptyUtil reports the list empty, the cell
        // shows "-".
        if (EmptyUtil.isNoEmpty(companyMemberLst)) {
            mainBody = companyMemberLst.get(0).getName();
        }
        ReportCalcVal mainBodyCalcVal = createCalcVal(mainBody, valType, row, col++, true);
        headerValCalcVals.add(mainBodyCalcVal);

        // 编报期间
        List<PeriodMember> periodMemberLst = rep.getPeriodMemberList();
        String periodStr = "-";
        // As with the company, only the first period member is shown, and "-" is used when the
        // list is empty.
        if (EmptyUtil.isNoEmpty(periodMemberLst)) {
            periodStr = periodMemberLst.get(0).getName();
        }
        ReportCalcVal periodCalcVal = createCalcVal(periodStr, valType, row, col++, true);
        headerValCalcVals.add(periodCalcVal);

        // 填报人
        String informant = rep.getInformanStr();
        ReportCalcVal informantCalcVal = createCalcVal(informant, valType, row, col++, true);
        headerValCalcVals.add(informantCalcVal);

        // 金额单位
        String amountUnit = template.getAmountUnit().getName();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit, valType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);

        // 状态
        String status = String.format("%s/%s", rep.getProcessStatus().getName(), rep.getReportStatus().getName());
        ReportCalcVal statusCalcVal = createCalcVal(status, valType, row, col++, true);
        headerValCalcVals.add(statusCalcVal);

        // 抵消状态
        boolean innerOffset = rep.isInnerOffset();
        String innerOffsetName = innerOffset
                ? ResManager.loadKDString("抵消后", "SumPlanReportFormsExportAction_11", "tmc-fpm-business", new Object[0])
                : ResManager.loadKDString("抵消前", "SumPlanReportFormsExportAction_12", "tmc-fpm-business", new Object[0]);
        ReportCalcVal innerOffsetCalcVal = createCalcVal(innerOffsetName, valType, row, col++, true);
        headerValCalcVals.add(innerOffsetCalcVal);

        // 分析指标
        List<Long> metricMemberIds = template.getMetricTplDim().getMemberScope();
        // Resolves the names of the template's metric member scope through the id map built at the
        // start.
        String metricMemberStr = getMemberStr(metricMemberIds, dimMemberMap);
        ReportCalcVal metricMemberVal = createCalcVal(metricMemberStr, valType, row, col++, true);
        headerValCalcVals.add(metricMemberVal);

        // Copies of the nine fixed labels and values; the page-dimension and currency cells are
        // appended to these copies after the fixed columns.
        List<ReportCalcVal> tempHeaderDescCalcValLst = new ArrayList<>(headerDescCalcVals);
        List<ReportCalcVal> tempHeaderValCalcValLst = new ArrayList<>(headerValCalcVals);

        // 自定义维度的表头描述和值, 放在非维度表头的后面
        List<ReportCalcVal> pageDims = currReportCalcModel.getPageDimValList();
        if (EmptyUtil.isNoEmpty(pageDims)) {
            // Each page dimension adds its name in row 0 and its display value in row 1 at the
            // same column. For example, two page dimensions take columns 9 and 10, and col ends at
            // 11.
            for (ReportCalcVal pageDim : pageDims) {
                tempHeaderDescCalcValLst.add(createCalcVal(pageDim.getDimensionName(), valType, 0, col, false));
                tempHeaderValCalcValLst.add(createCalcVal(pageDim.getDisplayVal(), valType, 1, col, true));
                col++;
            }
        }

        // The conversion-currency column uses the current col without advancing it. It lands at
        // column 9 with no page dimensions, or at column 11 with two.
        tempHeaderDescCalcValLst.add(createCalcVal(
                ResManager.loadKDString("折算币", "PlanReportFormsExportAction_10", "tmc-fpm-business", new Object[0]),
                valType, 0, col, false));
        String currencyName = system.getCurrencyName();
        ReportCalcVal currencyNameVal = createCalcVal(currencyName, valType, row, col, true);
        tempHeaderValCalcValLst.add(currencyNameVal);

        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        // A model with no extra cells gets a fresh list, which is set back on the model below so
        // the labels are kept.
        if (EmptyUtil.isEmpty(extValList)) {
            extValList = new ArrayList<>(10);
        }
        // The shift runs before the labels are added, so only the cells already in the list move
        // down three rows and the labels stay in row 0.
        extValList.forEach(o -> o.setRow(o.getRow() + 3));
        extValList.addAll(tempHeaderDescCalcValLst);
        currReportCalcModel.setExtValList(extValList);

        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        // Existing data cells get the same three-row shift; the header values appended afterwards
        // keep row 1.
        dataValList.forEach(o -> o.setRow(o.getRow() + 3));
        dataValList.addAll(tempHeaderValCalcValLst);

        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        // Row-dimension and column-dimension cells are shifted by the same three rows so they stay
        // aligned with the data cells they label.
        rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));

        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
    }
}
