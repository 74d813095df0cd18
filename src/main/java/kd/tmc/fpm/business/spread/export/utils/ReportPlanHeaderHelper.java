/*
 * Builds the header block for an exported plan-report sheet. Row 0 holds labels and row 1 holds
 * values: eight fixed fields taken from the report, its template and metric member names loaded
 * from fpm_member; page-dimension selections other than the org dimension; and the system's
 * conversion currency as the last column. Labels are appended to the model's extra list and values
 * to its data list. Existing extra, data, row-dimension and column-dimension cells are first moved
 * down by the inherited HEADER_OFFSET_NUM, and the model's row offset is left unchanged.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 方案-报表查询导出表头信息处理类
 *
 */
public class ReportPlanHeaderHelper extends HeaderCreateHelper {
    /**
     * These labels fill columns 0 to 7 in order, and the value row is built in the same order, so
     * reordering one requires reordering the other.
     */
    private static final String[] REPORT_PLAN_HEADER = new String[]{ResManager.loadKDString("报表名称", "PlanReportFormsExportAction_0", "tmc-fpm-business"),
            ResManager.loadKDString("报表类型", "PlanReportFormsExportAction_1", "tmc-fpm-business"), ResManager.loadKDString("编报主体", "PlanReportFormsExportAction_2", "tmc-fpm-business"),
            ResManager.loadKDString("编报期间", "PlanReportFormsExportAction_3", "tmc-fpm-business"), ResManager.loadKDString("填报人", "PlanReportFormsExportAction_4", "tmc-fpm-business"),
            ResManager.loadKDString("金额单位", "PlanReportFormsExportAction_5", "tmc-fpm-business"), ResManager.loadKDString("状态", "PlanReportFormsExportAction_6", "tmc-fpm-business"),
            ResManager.loadKDString("分析指标", "PlanReportFormsExportAction_7", "tmc-fpm-business")};

    public static void addExcelReportHeader(Report report, FundPlanSystem system, ReportCalcModel currReportCalcModel) {
        ReportTemplate template = report.getTemplate();
        // 报表特征信息列头
        ReportValueType valType = getValType(ReportCellType.TEXT, null);
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(REPORT_PLAN_HEADER.length);
        for (int i = 0; i < REPORT_PLAN_HEADER.length; i++) {
            headerDescCalcVals.add(createCalcVal(REPORT_PLAN_HEADER[i], valType, 0, i, false));
        }
        // col is post-incremented after each fixed value, so the metric value ends in column 7 and
        // the dynamic columns start at 8.
        int row = 1;
        int col = 0;
        // 报表特征信息行
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(REPORT_PLAN_HEADER.length);
        ReportCalcVal reportNameCalcVal = createCalcVal(report.getName(), valType, row, col++, true);
        headerValCalcVals.add(reportNameCalcVal);
        boolean mainTable = template.isMainTable();
        // The template's main-table flag selects one of two localized type labels.
        String reportTypeStr = mainTable ? ResManager.loadKDString("主表", "PlanReportFormsExportAction_8", "tmc-fpm-business")
                : ResManager.loadKDString("子表", "PlanReportFormsExportAction_9", "tmc-fpm-business");
        ReportCalcVal reportTypeCalcVal = createCalcVal(reportTypeStr, valType, row, col++, true);
        headerValCalcVals.add(reportTypeCalcVal);
        List<OrgMember> companyMemberLst = report.getCompanyMemberList();
        String mainBody = "-";
        // Only the first company member is shown; an empty or null list gives "-".
        if (EmptyUtil.isNoEmpty(companyMemberLst)) {
            mainBody = companyMemberLst.get(0).getName();
        }
        ReportCalcVal mainBodyCalcVal = createCalcVal(mainBody, valType, row, col++, true);
        headerValCalcVals.add(mainBodyCalcVal);
        List<PeriodMember> periodMemberLst = report.getPeriodMemberList();
        String periodStr = "-";
        if (EmptyUtil.isNoEmpty(periodMemberLst)) {
            periodStr = periodMemberLst.get(0).getName();
        }
        ReportCalcVal periodCalcVal = createCalcVal(periodStr, valType, row, col++, true);
        headerValCalcVals.add(periodCalcVal);
        String informant = report.getInformanStr();
        ReportCalcVal informantCalcVal = createCalcVal(informant, valType, row, col++, true);
        headerValCalcVals.add(informantCalcVal);
        String amountUnit = template.getAmountUnit().getName();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit, valType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);
        // Process status and report status are joined with a slash, for example "X/Y"; both must
        // be non-null.
        String status = String.format("%s/%s", report.getProcessStatus().getName(), report.getReportStatus().getName());
        ReportCalcVal statusCalcVal = createCalcVal(status, valType, row, col++, true);
        headerValCalcVals.add(statusCalcVal);
        // Metric member names are loaded by the ids in the template's metric scope and joined with
        // commas in the order the load returns them.
        List<Long> metricMemberIds = template.getMetricTplDim().getMemberScope();
        DynamicObject[] metricMembers =
                TmcDataServiceHelper.load("fpm_member", "name", new QFilter[]{new QFilter("id", "in", metricMemberIds)});
        List<String> metricMemberNames =
                Arrays.stream(metricMembers).map(c -> c.getString("name")).collect(Collectors.toList());
        ReportCalcVal metricMemberVal = createCalcVal(String.join(",", metricMemberNames), valType, row, col++, true);
        headerValCalcVals.add(metricMemberVal);
        // 其他维度
        List<ReportCalcVal> tempHeaderDescCalcValLst = new ArrayList<>(headerDescCalcVals);
        List<ReportCalcVal> tempHeaderValCalcValLst = new ArrayList<>(headerValCalcVals);

        Optional<Dimension> orgOP = seekDim(DimensionType.ORG, system);
        List<ReportCalcVal> pageDims = currReportCalcModel.getPageDimValList();
        if (EmptyUtil.isNoEmpty(pageDims)) {
            for (ReportCalcVal pageDim : pageDims) {
                // Page cells of the org dimension are skipped and take no column; each other page
                // dimension adds a label at row 0 and its displayed value at row 1, in column 8, 9
                // and so on.
                if (orgOP.isPresent() && orgOP.get().getId().equals(pageDim.getDimensionId())) {
                    continue;
                }
                tempHeaderDescCalcValLst.add(createCalcVal(pageDim.getDimensionName(), valType, 0, col, false));
                tempHeaderValCalcValLst.add(createCalcVal(pageDim.getDisplayVal(), valType, 1, col, true));
                col++;
            }
        }

        // 折算币
        tempHeaderDescCalcValLst.add(createCalcVal(ResManager.loadKDString("折算币", "PlanReportFormsExportAction_10",
                "tmc-fpm-business"), valType, 0, col, false));
        String currencyName = system.getCurrencyName();
        // The currency value takes the column after the last page dimension, with no further
        // increment because it is the final column.
        ReportCalcVal currencyNameVal = createCalcVal(currencyName, valType, row, col, true);
        tempHeaderValCalcValLst.add(currencyNameVal);

        // 额外信息行
        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        if (EmptyUtil.isEmpty(extValList)) {
            extValList = new ArrayList<>(10);
        }
        // Existing extras are shifted before the labels are appended, so only older content moves
        // and the new labels stay in row 0.
        extValList.forEach(o -> o.setRow(o.getRow() + HEADER_OFFSET_NUM));
        extValList.addAll(tempHeaderDescCalcValLst);
        currReportCalcModel.setExtValList(extValList);

        // 数据值
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        dataValList.forEach(o -> o.setRow(o.getRow() + HEADER_OFFSET_NUM));
        // Header values go into the data list after the shift, so they keep row 1 while the data
        // cells already in that list move down.
        dataValList.addAll(tempHeaderValCalcValLst);
        // 行列维度
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        rowDimValList.forEach(o -> o.setRow(o.getRow() + HEADER_OFFSET_NUM));
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        // Column-dimension cells move by the same offset so they stay aligned with the shifted
        // data.
        colDimValList.forEach(o -> o.setRow(o.getRow() + HEADER_OFFSET_NUM));
    }

}
