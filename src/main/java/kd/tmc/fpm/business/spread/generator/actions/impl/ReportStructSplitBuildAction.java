/*
 * Turns a report template and its data source into one or more report pages, each a
 * ReportCalcModel holding page-dimension values, per-page header cell lists and generated data
 * cells. execute first decides how many pages to build. Analysis templates and calls with explicit
 * page members get one page. Otherwise there is one page per combination of the page dimensions'
 * member scopes, optionally narrowed to the single combination at pageIndex. After every page is
 * assembled, initDataReportCalVal lays out each page's data cells below its column headers, using
 * the member lookup built at construction for metric checks.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricDataType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报表拆分页面 结构构建器（页面维，行维，列维）
 */
public class ReportStructSplitBuildAction implements IReportDataProcessAction {

    private FundPlanSystem system;
    private ReportDataSource report;

    /**
     * Member lookup keyed by member id over all members of every main dimension of the system;
     * when two members share an id the first one met is kept.
     */
    private Map<Object, DimMember> dimMemberMap;

    /**
     * Explicit page member ids; when set, execute builds a single page whose value for each page
     * dimension is the first id that also lies in that dimension's member scope.
     */
    private List<Long> pageDimS;
    /**
     * When set, only the combination at this position is built and the rest are skipped, so the
     * page list ends up with at most one model.
     */
    private Integer pageIndex;

    public ReportStructSplitBuildAction(FundPlanSystem system, ReportDataSource report) {
        consComp(system, report);
    }

    public ReportStructSplitBuildAction(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        consComp(system, report);
        this.pageDimS = pageDimS;
    }

    public ReportStructSplitBuildAction(FundPlanSystem system, ReportDataSource report, Integer pageIndex) {
        consComp(system, report);
        this.pageIndex = pageIndex;
    }

    /**
     * Called by every constructor; builds the member lookup eagerly, so the system's main
     * dimension list must be present before any page is built.
     */
    private void consComp(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        this.dimMemberMap = this.system.getMainDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
    }

    @Override
    public void execute(ReportModel reportModel) {
        ReportCalcModel templateModel = reportModel.getTemplateModel();
        ReportTemplate template = report.getTemplate();

        List<TemplateDim> pageDimList = template.getPageDimList();
        // Per page dimension, the number of page combinations from that dimension to the last one;
        // filled only in the combination case and read again when picking each page's members.
        List<Integer> pageChildMemCnt = new ArrayList<>(2);
        int cnt = 0;
        // Analysis templates get exactly one page and, further down, no page dimension values at
        // all.
        if (TemplateUseType.ANALYSIS == template.getTemplateUse()) {
            cnt = 1;
        } else if (pageDimS == null) {
            // Entry 0 is the product of all scope sizes, e.g. scopes of 2 and 3 members give [6,
            // 3] and six pages; any page dimension with an empty scope drives the product to zero,
            // which is reported as a configuration error.
            pageChildMemCnt = getPageMemChildCnt(pageDimList);
            cnt = pageChildMemCnt.get(0);
            if (cnt == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("模板“%1$s”页面维信息配置错误：存在无维度成员的页面维, 请检查。", "ReportStructSplitBuildAction_0", "tmc-fpm-business", new Object[0]), template.getNumber()));
            }
        } else {
            cnt = 1;
        }

        List<ReportCalcModel> reportCalcModelList = new ArrayList<>(cnt);
        reportModel.setReportCalcModelList(reportCalcModelList);

        for (int i = 0; i < cnt; i++) {
            // With pageIndex set, i still counts through every combination, so the member picked
            // below matches the real position of the requested page.
            if (pageIndex != null && pageIndex != i) {
                continue;
            }
            ReportCalcModel reportCalcModel = new ReportCalcModel();
            reportCalcModel.setColOffset(templateModel.getColOffset());
            reportCalcModel.setRowOffset(templateModel.getRowOffset());
            // Offsets and row and column trees come from the template model; the header cell lists
            // are cloned for each page below.
            reportCalcModel.setRowTree(templateModel.getRowTree());
            reportCalcModel.setColTree(templateModel.getColTree());
            int pageDimSize = template.getPageDimList().size();
            List<ReportCalcVal> pageDimValList = new ArrayList<>(pageDimSize);
            if (TemplateUseType.ANALYSIS != template.getTemplateUse()) {
                for (int j = 0; j < pageDimSize; j++) {
                    TemplateDim pageDim = pageDimList.get(j);
                    List<Long> memScope = pageDim.getMemberScope();
                    Object memId = null;
                    if (pageDimS == null) {
                        // childSize is how many pages pass before this dimension's member changes,
                        // so the last dimension changes fastest. With scopes A of 2 and B of 3 and
                        // i = 4, A gets index (4 / 3) % 2 = 1 and B gets (4 / 1) % 3 = 1.
                        int childSize = j == pageDimSize - 1 ? 1 : pageChildMemCnt.get(j + 1);
                        memId = memScope.get((i / childSize) % memScope.size());
                    } else {
                        // The page's member for this dimension is the first id shared by the given
                        // ids and the scope; no shared id raises a business exception.
                        List<Long> currDimS = (List) CollectionUtils.intersection(pageDimS, memScope);
                        if (CollectionUtils.isEmpty(currDimS)) {
                            throw new KDBizException(ResManager.loadKDString("页面维信息有误。", "ReportStructSplitBuildAction_1", "tmc-fpm-business", new Object[0]));
                        }
                        memId = currDimS.get(0);
                    }
                    ReportCalcVal val = new ReportCalcVal();
                    val.setDimensionId(pageDim.getDimensionId());
                    val.setDimensionName(pageDim.getDimensionName());
                    val.setValue(memId);
                    // The display text is the member's name, so the chosen id must be present in
                    // the member lookup built from the main dimensions.
                    val.setDisplayVal(dimMemberMap.get(memId).getName());
                    ReportValueType reportValueType = new ReportValueType();
                    reportValueType.setReportCellType(ReportCellType.TEXT);
                    val.setValueType(reportValueType);
                    pageDimValList.add(val);
                }
            }

            reportCalcModel.setPageDimValList(pageDimValList);
            List<ReportCalcVal> colDimValList = templateModel.getColDimValList();

            reportCalcModel.setColDimValList(cloneCalcValList(colDimValList));
            // Only fixed templates carry row header cells into the page; every other template type
            // gets an immutable empty row list.
            if (template.getTemplateType() == TemplateType.FIXED) {
                List<ReportCalcVal> rowDimValList = templateModel.getRowDimValList();
                reportCalcModel.setRowDimValList(cloneCalcValList(rowDimValList));
            } else {
                reportCalcModel.setRowDimValList(Collections.emptyList());
            }
            reportCalcModel.setDataValList(new ArrayList<>());
            reportCalcModelList.add(reportCalcModel);
        }

        // Data cells are laid out only after all pages exist; each page is processed independently
        // from its own header lists.
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            initDataReportCalVal(reportCalcModel, reportModel);
        }
    }

    /**
     * 获取当前页面维每个成员包含的子成员数量
     */
    private List<Integer> getPageMemChildCnt(List<TemplateDim> dimList) {
        // Walks from the last page dimension to the first, multiplying scope sizes, then reverses
        // the list so entry j is the product of the sizes of dimensions j through the last.
        List<Integer> memChildSize = new ArrayList<>(dimList.size());
        int childSize = 1;
        for (int i = dimList.size() - 1; i >= 0; i--) {
            TemplateDim templateDim = dimList.get(i);
            List<Long> memScope = templateDim.getMemberScope();
            int memSize = memScope.size();
            childSize *= memSize;
            memChildSize.add(childSize);
        }
        Collections.reverse(memChildSize);
        return memChildSize;
    }

    /**
     * Builds a new list in the same order holding clone() of each header cell.
     */
    private List<ReportCalcVal> cloneCalcValList(List<ReportCalcVal> calcValList) {
        List<ReportCalcVal> result = new ArrayList<>(calcValList.size());
        for (ReportCalcVal reportCalcVal : calcValList) {
            result.add(reportCalcVal.clone());
        }
        return result;
    }

    /**
     * Generates one page's data cells below the bottom column header row, which is the maximum row
     * over the column header cells, so the column list must not be empty. The cells are stored
     * sorted by row, then column.
     */
    private void initDataReportCalVal(ReportCalcModel reportCalcModel, ReportModel reportModel) {
        List<ReportCalcVal> dataValList = new ArrayList<>(16);

        ReportTemplate template = report.getTemplate();
        TemplateType templateType = template.getTemplateType();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();

        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();


        // 数据行从列维最大行索引的下一行开始
        Integer rowStartIndex = colDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
        // Detail templates: every leaf column gets maxLineCount rows of input cells directly below
        // the headers.
        if (TemplateType.DETAIL == templateType) {
            //明细模板处理
            // 取出列维度的第一列,获取维度的类型
            Integer maxLineCount = template.getMaxLineCount();
            // 分析卡片模板的行数为导航表的行数
            if (TemplateUseType.ANALYSIS == template.getTemplateUse()) {
                // For analysis use, the row count equals the number of report data entries instead
                // of the template's configured maximum.
                maxLineCount = report.getReportDataList().size();
            }

            for (ReportCalcVal reportCalcVal : colDimValList) {
                boolean isData = false;
                // Only leaf header cells qualify: one column wide and ending on the bottom header
                // row. A cell on row 2 with row span 2 ends on row 3, so it qualifies only when
                // the header bottom is row 3.
                if(reportCalcVal.getColSpan() != 1){
                    continue;
                }
                if(reportCalcVal.getRow() + reportCalcVal.getRowSpan() - 1 != rowStartIndex ){
                    continue;
                }
                ReportValueType reportValueType = new ReportValueType();
                Long finalDimId = null;
                Long dimensionId = reportCalcVal.getDimensionId();
                // The header's dimension must be one of the template's dimensions, otherwise get()
                // throws.
                TemplateDim templateDim = allTemplateDim.stream().filter(item -> item.getDimensionId().equals(dimensionId)).findFirst().get();
                if (DimensionType.DETAILDIM == templateDim.getDimType()) {
                    finalDimId = dimensionId;
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    if (DetailDimType.PLAN_AMOUNT == detailDimType) {
                        isData = true;
                    }
                    Dimension detailDim = system.getDetailDimensionByDetailType(detailDimType);
                    MemberType memberType = detailDim.getMemberType();
                    // The cell type is the enum constant with the same name as the detail
                    // dimension's member type; a member type with no such constant makes valueOf
                    // throw.
                    ReportCellType reportCellType = ReportCellType.valueOf(memberType.name());
                    reportValueType.setReportCellType(reportCellType);
                    if (ReportCellType.BASE_DATA == reportCellType || ReportCellType.MUTI_BASE_DATA == reportCellType) {
                        if (ReportCellType.MUTI_BASE_DATA == reportCellType) {
                            // Multi-select options come from a JSON array in the detail type's
                            // extra value; each entry's "value" string is mapped to its "key"
                            // string.
                            String extValStr = detailDimType.getExtVal().toString();
                            List<JSONObject> extValList = JSONArray.parseArray(extValStr, JSONObject.class);
                            Map<String, Object> extMap = new HashMap<>(extValList.size());
                            for (JSONObject o : extValList) {
                                extMap.put(o.getString("value"), o.getString("key"));
                            }
                            reportValueType.setValue(extMap);
                        } else {
                            // Single-select base data uses the detail type's extra value, falling
                            // back to the template dimension's base data type.
                            reportValueType.setValue(detailDimType.getExtVal() != null ? detailDimType.getExtVal() : templateDim.getBaseDataType());
                        }
                    } else if (ReportCellType.ENUM == reportCellType) {
                        // Enum options map each member value to itself, so stored and displayed
                        // values are the same.
                        List<String> memberValList = detailDim.getMemberValList();
                        Map<String, String> enumValueMap = new HashMap<>(memberValList.size());
                        for (String memberVal : memberValList) {
                            enumValueMap.put(memberVal, memberVal);
                        }
                        reportValueType.setValue(enumValueMap);
                    }
                } else {
                    // Expanded or virtual dimensions leave finalDimId null. Account type headers
                    // become virtual and their cells get no cell type, while any other such
                    // dimension produces amount data cells.
                    if (templateDim.isExpand() || templateDim.isViDim()) {
                        if(templateDim.getDimType() == DimensionType.ACCOUNTTYPE){
                            reportCalcVal.setVirtualCell(true);
                        } else {
                            isData = true;
                            reportValueType.setReportCellType(ReportCellType.AMOUNT);
                        }

                    } else {
                        // Plain dimensions become base data pickers of type fpm_member tagged with
                        // the dimension id.
                        finalDimId = dimensionId;
                        reportValueType.setReportCellType(ReportCellType.BASE_DATA);
                        reportValueType.setValue("fpm_member");
                    }
                }
                // Rows run from rowStartIndex + 1 to rowStartIndex + maxLineCount inclusive; with
                // headers ending on row 2 and 5 lines, cells go on rows 3 to 7.
                for (int rowIndex = rowStartIndex + 1; rowIndex <= maxLineCount + rowStartIndex; rowIndex++) {
                    ReportCalcVal reportCalcValNew = new ReportCalcVal();
                    ReportValueType reportValueTypeNew = new ReportValueType();
                    reportValueTypeNew.setValue(reportValueType.getValue());
                    reportValueTypeNew.setReportCellType(reportValueType.getReportCellType());
                    reportCalcValNew.setCol(reportCalcVal.getCol());
                    reportCalcValNew.setRow(rowIndex);
                    reportCalcValNew.setRowSpan(1);
                    reportCalcValNew.setColSpan(1);
                    reportCalcValNew.setDataCell(isData);
                    reportCalcValNew.setSummary(reportCalcVal.isSummary());
                    reportCalcValNew.setValueType(reportValueTypeNew);
                    reportCalcValNew.setDimensionId(finalDimId);
                    // 1.如果是数据的话,只有非合计列可编辑
                    // 2.如果不是数据，非合计非备注维度，即可编辑
                    if((isData && !reportCalcVal.isSummary())||
                            (!isData && !reportCalcVal.isSummary() && !reportCalcVal.isRemarkCell())){
                        // Enabled when not a summary column, and for non-data cells only when the
                        // column is also not a remark column.
                        reportCalcValNew.setEnable(true);
                    }
                    if (reportCalcVal.isReferenceCell()) {
                        // A reference column locks its cells even if the rule above enabled them.
                        reportCalcValNew.setEnable(false);
                    }
                    // 虚拟维度字段不可编辑
                    if(templateDim.getDimType() == DimensionType.ACCOUNTTYPE){
                        // Account type columns always end up locked and virtual, overriding both
                        // rules above.
                        reportCalcValNew.setEnable(false);
                        reportCalcValNew.setVirtualCell(true);
                    }
                    dataValList.add(reportCalcValNew);
                }
            }
        } else {
            // Other templates: data columns must lie to the right of the rightmost row header
            // column, or right of column 0 when there are no row headers. colMaxRowIndex is the
            // same bottom header row as rowStartIndex.
            Integer colStartIndex = CollectionUtils.isEmpty(rowDimValList) ? 0 : rowDimValList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).get();
            Integer colMaxRowIndex = colDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
            // 科目规则且不允许录入
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            // Accounts whose input type is formula, summary or detail input; data cells on rows
            // crossing these accounts are locked unless the column is a remark column.
            List<TemplateAccountSetting> unEnableAccounts = accountSettings.stream().
                    filter(item ->
                            ReportInputType.FORMULA == item.getInputType() || ReportInputType.SUMMARY == item.getInputType()
                                    || ReportInputType.DETAIL_INPUT == item.getInputType()
                    )
                    .collect(Collectors.toList());
            // Summary and total-summary header cells are collected once so each leaf column can
            // test whether it lies under one of them.
            List<ReportCalcVal> summaryColList = colDimValList.stream().filter(ReportCalcVal::isSummary).collect(Collectors.toList());
            List<ReportCalcVal> isTotalSumList = colDimValList.stream().filter(ReportCalcVal::isTotalSummary).collect(Collectors.toList());
            for (ReportCalcVal reportCalcVal : colDimValList) {
                if (reportCalcVal.getCol() > colStartIndex &&
                        reportCalcVal.getColSpan() == 1 && reportCalcVal.getRow() + reportCalcVal.getRowSpan() - 1 == colMaxRowIndex) {
                    // The last data row is the maximum row over the row header cells; with no row
                    // headers it is 0, and the column gets no cells.
                    Integer rowEndIndex = CollectionUtils.isEmpty(rowDimValList) ? 0 : rowDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
                    boolean summary = reportCalcVal.isSummary();
                    // 本列不是合计但是本列有交叉的合计列
                    if (!summary) {
                        // A non-summary leaf column lying under a spanning summary header is
                        // treated as summary, e.g. a leaf inside a subtotal group.
                        for (ReportCalcVal calcVal : summaryColList) {
                            if (calcVal.isCross(reportCalcVal.getCol(), reportCalcVal.getRow(), DimLocation.COL)) {
                                summary = true;
                                break;
                            }
                        }
                    }
                    // 是否是有辅助字段(如数据同比)的列
                    boolean remark = reportCalcVal.isRemarkCell();
                    boolean totalSummary = reportCalcVal.isTotalSummary();
                    // 本列不是总计但是本列有交叉的总计列
                    if (!totalSummary) {
                        // Takes the flag of the first crossing total-summary header, which is
                        // always true because of the list's filter.
                        for (ReportCalcVal calcVal : isTotalSumList) {
                            if (calcVal.isCross(reportCalcVal.getCol(), reportCalcVal.getRow(), DimLocation.COL)) {
                                totalSummary = calcVal.isTotalSummary();
                                break;
                            }
                        }
                    }
                    for (int rowIndex = rowStartIndex + 1; rowIndex <= rowEndIndex; rowIndex++) {
                        ReportValueType reportValueType = new ReportValueType();
                        reportValueType.setReportCellType(ReportCellType.AMOUNT);
                        int finalRowIndex = rowIndex;
                        // 本行是否是合计行
                        List<ReportCalcVal> currRowDim = rowDimValList.stream().filter(item -> item.getRow() == finalRowIndex).collect(Collectors.toList());
                        // A row is a summary row when any row header cell starting exactly on it
                        // is summary; the data cell is summary when either its column or its row
                        // is.
                        boolean rowSummary = currRowDim.stream().filter(item -> item.isSummary()).findFirst().isPresent();

                        ReportCalcVal reportCalcValNew = new ReportCalcVal();
                        reportCalcValNew.setCol(reportCalcVal.getCol());
                        reportCalcValNew.setRow(rowIndex);
                        reportCalcValNew.setRowSpan(1);
                        reportCalcValNew.setColSpan(1);
                        reportCalcValNew.setMetric(reportCalcVal.isMetric());
                        reportCalcValNew.setReferenceCell(reportCalcVal.isReferenceCell());
                        reportCalcValNew.setRollCell(reportCalcVal.isRollCell());

                        // 本列不是辅助列, 那么本列就是数据列，赋默认值
                        if (!remark) {
                            // Non-remark columns hold numeric data starting at zero; remark
                            // columns hold text and keep the header's dimension id.
                            reportCalcValNew.setDataCell(true);
                            reportCalcValNew.setValue(BigDecimal.ZERO);
                        } else {
                            reportValueType.setReportCellType(ReportCellType.TEXT);
                            reportCalcValNew.setDimensionId(reportCalcVal.getDimensionId());
                        }
                        reportCalcValNew.setRemarkCell(remark);
                        reportCalcValNew.setSummary(summary || rowSummary);
                        reportCalcValNew.setTotalSummary(totalSummary);
                        // 非合计且非引用的单元格可编辑
                        if (!reportCalcValNew.isSummary() && !reportCalcValNew.isReferenceCell()) {
                            reportCalcValNew.setEnable(true);
                        }

                        // For metric columns the header value is a metric member id; percent
                        // metrics switch the cell to PERCENT, and any metric other than plan
                        // amount locks the cell.
                        DimMember dimMember = dimMemberMap.get(reportCalcVal.getValue());
                        if (reportCalcVal.isMetric()) {
                            MetricMember metric = (MetricMember) dimMember;
                            if (metric.getDataType() == TemplateMetricDataType.PERCENT) {
                                reportValueType.setReportCellType(ReportCellType.PERCENT);
                            }
                            // 1.如果不是计划金额,不可编辑
                            if (metric.getTemplateMetricType() != TemplateMetricType.PLANAMT) {
                                reportCalcValNew.setEnable(false);
                            }
                        }
                        reportCalcValNew.setValueType(reportValueType);

                        // Runs after the metric lock, so a remark cell used for execution
                        // deviation analysis that is not a summary is re-enabled even on a
                        // reference column.
                        if (reportCalcVal.isReferenceCell()) {
                            // 引用公式不可编辑
                            reportCalcValNew.setEnable(false);
                            // 执行偏离分析辅助度量可录入
                            if (reportCalcVal.isRemarkCell() &&
                                    reportCalcVal.getUseType() == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS &&
                                    !reportCalcValNew.isSummary()) {
                                reportCalcValNew.setEnable(true);
                            }
                        }
                        //到交叉行科目的时候：如果科目的内容是:表头数据、附注、计算公式、合计格式 不可编辑

                        //获取当前数据行的(行维,度量维)集合
                        List<Object> currDataRowDimList = rowDimValList.stream()
                                .filter(item -> item.isCross(reportCalcVal.getCol(), finalRowIndex, DimLocation.ROW))
                                .map(ReportCalcVal::getValue).collect(Collectors.toList());
                        // 判断交叉单元格是否显示了录入类型没有录入权限
                        Optional<TemplateAccountSetting> first = unEnableAccounts.stream().filter(item -> currDataRowDimList.contains(item.getAccountMemId())).findFirst();
                        // The last rule, so a restricted account crossing this row locks a
                        // non-remark cell even if earlier rules enabled it.
                        if (first.isPresent()) {
                            if (!reportCalcVal.isRemarkCell()) {
                                reportCalcValNew.setEnable(false);
                            }
                        }
                        dataValList.add(reportCalcValNew);
                    }
                }
            }
        }
        //根据行索引,列索引排序,避免有交叉的列行打印顺序错乱
        dataValList.sort((o1, o2) -> {
            // Orders by row ascending, then by column, so cells of crossing rows and columns come
            // out in sheet order.
            int row1 = o1.getRow();
            int row2 = o2.getRow();
            if (row1 == row2) {
                return o1.getCol() - o2.getCol();
            }
            return row1 - row2;
        });
        // Replaces the empty data list that execute gave the page.
        reportCalcModel.setDataValList(dataValList);
    }

}
