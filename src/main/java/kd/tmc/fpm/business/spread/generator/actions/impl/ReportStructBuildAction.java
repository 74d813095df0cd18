/*
 * Builds the per-page calculation models of a report from its template model. execute first works
 * out how many pages the page dimensions produce and creates one ReportCalcModel per page, with
 * its page dimension values and private copies of the header cells. It then fills each model's
 * data cells through initDataReportCalVal. The constructor used picks the mode: every page
 * combination, a single page fixed by given member ids, or only the page at a given position.
 * Detail templates get a block of rows under each leaf column header, while other templates get
 * one cell per leaf column header and row-header row.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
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
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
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
 * 构建报表模型结构信息
 */
public class ReportStructBuildAction implements IReportDataProcessAction {
    /**
     * Plan system supplying the main dimensions for the member map, the subject dimension, and the
     * detail dimensions looked up by detail type.
     */
    private FundPlanSystem system;
    /**
     * 报表数据源
     */
    private ReportDataSource report;
    /**
     * 维度成员信息
     */
    private Map<Object, DimMember> dimMemberMap;
    /**
     * 本次执行的页面维信息
     */
    private List<Long> pageDimS;
    /**
     * 本次执行的页面维信息序号
     */
    private Integer pageIndex;

    /**
     * Template of the report, cached in consComp; execute reads it from the report again, while
     * initDataReportCalVal uses this field.
     */
    private ReportTemplate reportTemplate;

    /**
     * Builds every combination of page dimension members, unless the template is a statistic one.
     */
    public ReportStructBuildAction(FundPlanSystem system, ReportDataSource report) {
        consComp(system, report);
    }

    /**
     * Builds a single page; for each page dimension, the member used is the first id found both in
     * pageDimS and in that dimension's member scope.
     */
    public ReportStructBuildAction(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        consComp(system, report);
        this.pageDimS = pageDimS;
    }

    /**
     * Builds the full combination but keeps only the page at this zero-based position, so the
     * resulting model list holds at most one entry.
     */
    public ReportStructBuildAction(FundPlanSystem system, ReportDataSource report, Integer pageIndex) {
        consComp(system, report);
        this.pageIndex = pageIndex;
    }

    /**
     * Shared constructor setup. Members of all main dimensions are indexed by id, and when two
     * members share an id the first one seen is kept. The template is cached so
     * initDataReportCalVal can read its type, dimensions and account settings.
     */
    private void consComp(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        this.dimMemberMap = this.system.getMainDimList().stream().map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
        this.reportTemplate = this.report.getTemplate();
    }

    /**
     * Pages are built first and data cells second, because initDataReportCalVal reads each page's
     * cloned header lists; the page list is attached to the report model before it is filled.
     */
    @Override
    public void execute(ReportModel reportModel) {
        //基础数据模型构建
        ReportCalcModel templateModel = reportModel.getTemplateModel();

        ReportTemplate template = report.getTemplate();

        List<TemplateDim> pageDimList = template.getPageDimList();

        // For each page dimension, holds the product of the member scope sizes from that dimension
        // to the last; it stays empty unless the full combination is built.
        List<Integer> pageChildMemCnt = new ArrayList<>(2);
        int cnt = 0;
        // Statistic templates produce a single page and, further down, no page dimension values.
        if (template.getTemplateUse().isStatistic()) {
            // 统计报表只生成一个页面
            cnt = 1;
        } else if (pageDimS == null) {
            //构建完整的页面信息
            pageChildMemCnt = getPageMemChildCnt(pageDimList);
            // The first entry is the total number of pages.
            cnt = pageChildMemCnt.get(0);
            // Any empty member scope makes the product zero, which is reported as a configuration
            // error naming the template number.
            if (cnt == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("模板【%1$s】页面维信息配置错误：存在无维度成员的页面维, 请检查",
                        "ReportStructBuildAction_0", "tmc-fpm-business"),
                        template.getNumber()));
            }
        } else {
            //只处理页面维度一个页面的数据
            cnt = 1;
        }


        List<ReportCalcModel> reportCalcModelList = new ArrayList<>(cnt);
        // 设置页面的计算模型信息
        reportModel.setReportCalcModelList(reportCalcModelList);
        // Page i is read as a mixed-radix number over the page dimensions, so its position decides
        // which member each dimension takes.
        for (int i = 0; i < cnt; i++) {
            //处理当前页面
            if (pageIndex != null && pageIndex != i) {
                // Only the requested page is built; the others are skipped before any model is
                // created.
                continue;
            }

            // Each page gets its own model; offsets and the row and column header trees are taken
            // by reference from the template model, while the header cell lists below are cloned.
            ReportCalcModel reportCalcModel = new ReportCalcModel();

            //行列偏移
            reportCalcModel.setColOffset(templateModel.getColOffset());
            reportCalcModel.setRowOffset(templateModel.getRowOffset());

            // 行列表头树
            reportCalcModel.setRowTree(templateModel.getRowTree());
            reportCalcModel.setColTree(templateModel.getColTree());

            //页面维信息
            int pageDimSize = template.getPageDimList().size();
            List<ReportCalcVal> pageDimValList = new ArrayList<>(pageDimSize);

            // 分析报表和统计报表不生成页面维信息
            if (!TemplateUseType.ANALYSIS.equals(template.getTemplateUse())
                    && !TemplateUseType.STATISTIC.equals(template.getTemplateUse())) {
                for (int j = 0; j < pageDimSize; j++) {
                    TemplateDim pageDim = pageDimList.get(j);

                    //当前页面维的成员信息
                    List<Long> memScope = pageDim.getMemberScope();
                    Object memId = null;
                    if (pageDimS == null) {
                        //全量页面维信息：需要根据位置确定各页面维度成员的Id
                        int childSize = j == pageDimSize - 1 ? 1 : pageChildMemCnt.get(j + 1);
                        // The last dimension varies fastest. With scope sizes 2 and 3 there are 6
                        // pages and pageChildMemCnt is [6, 3]; for page 4 the first dimension uses
                        // index (4 / 3) % 2 = 1 and the second uses (4 / 1) % 3 = 1.
                        memId = memScope.get((i / childSize) % memScope.size());
                    } else {
                        //页面维度按照给定的成员处理, 页面维信息只会有一个成员
                        List<Long> currDimS = (List<Long>) CollectionUtils.intersection(pageDimS, memScope);
                        // The intersection keeps only the given ids that belong to this
                        // dimension's scope; if none do, the given page ids do not fit the
                        // template.
                        if (CollectionUtils.isEmpty(currDimS)) {
                            throw new KDBizException(ResManager.loadKDString("页面维信息有误。", "ReportStructBuildAction_1", "tmc-fpm-business"));
                        }
                        // If several given ids fall into the same scope, only the first matching
                        // one is used.
                        memId = currDimS.get(0);
                    }

                    ReportCalcVal val = new ReportCalcVal();
                    val.setDimensionId(pageDim.getDimensionId());
                    val.setDimensionName(pageDim.getDimensionName());

                    val.setValue(memId);
                    // The display value is the member name from the map built in consComp, so the
                    // member id is expected to belong to a main dimension of the plan system.
                    val.setDisplayVal(dimMemberMap.get(memId).getName());

                    ReportValueType reportValueType = new ReportValueType();
                    reportValueType.setReportCellType(ReportCellType.TEXT);

                    val.setValueType(reportValueType);

                    pageDimValList.add(val);
                }
            }

            reportCalcModel.setPageDimValList(pageDimValList);


            // 列维度：需要进行深度Clone
            List<ReportCalcVal> colDimValList = templateModel.getColDimValList();
            // Each page receives its own copies of the column header cells, so changes such as
            // marking a header cell virtual in initDataReportCalVal stay on that page.
            reportCalcModel.setColDimValList(cloneCalcValList(colDimValList));

            //行维度只有固定模板才深度克隆，其他模板行维度为空
            if (template.getTemplateType() == TemplateType.FIXED) {
                List<ReportCalcVal> rowDimValList = templateModel.getRowDimValList();
                reportCalcModel.setRowDimValList(cloneCalcValList(rowDimValList));
            } else {
                reportCalcModel.setRowDimValList(Collections.emptyList());
            }

            // Data cells are filled in later, once all page models exist.
            reportCalcModel.setDataValList(new ArrayList<>());

            reportCalcModelList.add(reportCalcModel);

        }

        // 对于数据坐标信息, 需要在完成页面坐标信息的设置后, 根据模型来设置值
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        // Only accounts whose input type is formula, summary or detail input are kept, keyed by
        // account member id, with the first setting winning; in non-detail templates the rows of
        // these accounts become read-only.
        List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
        //录入方式为公式、汇总、明细录入的科目设置
        Map<Long, TemplateAccountSetting> accountSettingMap = accountSettings.stream().filter(item -> ReportInputType.FORMULA == item.getInputType()
                || ReportInputType.SUMMARY == item.getInputType() || ReportInputType.DETAIL_INPUT == item.getInputType())
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));
        // Data cells depend only on each page's own header lists, so the pages are processed
        // independently.
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            initDataReportCalVal(reportCalcModel, allTemplateDim, accountSettingMap);
        }
    }

    /**
     * 工具方法:页面维度单元跨度计算
     *
     * @param dimList
     * @return
     */
    private List<Integer> getPageMemChildCnt(List<TemplateDim> dimList) {
        // Walks the dimensions from last to first, multiplying the member scope sizes, then
        // reverses the list, so entry j is the product of the sizes from dimension j to the end;
        // sizes [2, 3, 4] give [24, 12, 4].
        List<Integer> memChildSize = new ArrayList<>(dimList.size());
        int childSize = 1;
        for (int i = dimList.size() - 1; i >= 0; i--) {

            TemplateDim templateDim = dimList.get(i);
            //当前页面维的成员信息
            List<Long> memScope = templateDim.getMemberScope();

            int memSize = memScope.size();
            childSize *= memSize;

            memChildSize.add(childSize);

        }
        Collections.reverse(memChildSize);

        return memChildSize;
    }

    /**
     * 工具方法:ReportCalVal复制，包括深度复制
     *
     * @param calcValList
     * @return
     */
    private List<ReportCalcVal> cloneCalcValList(List<ReportCalcVal> calcValList) {
        // Each cell is cloned individually, so edits to a page's cells do not reach the template
        // model's lists.
        List<ReportCalcVal> result = new ArrayList<>(calcValList.size());
        for (ReportCalcVal reportCalcVal : calcValList) {
            result.add(reportCalcVal.clone());
        }
        return result;
    }


    /**
     * 初始化单元属性，主要包含：数据单元，非数据单元，正常单元，计算单元，合计单元
     *
     * @param reportCalcModel
     */
    private void initDataReportCalVal(ReportCalcModel reportCalcModel, List<TemplateDim> allTemplateDim
            , Map<Long, TemplateAccountSetting> accountSettingMap) {
        //需要初始化的所有单元
        List<ReportCalcVal> dataValList = new ArrayList<>(16);

        //行、列坐标信息
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();

        // The bottom row of the column header, with data rows starting just below it;
        // colMaxRowIndex below is computed the same way and holds the same value. Each max call
        // expects the column header list to be non-empty.
        Integer rowStartIndex = colDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
        // 行维表头为空时 colStartIndex=0
        int colStartIndex = CollectionUtils.isEmpty(rowDimValList) ? 0 : rowDimValList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).get();
        // 列维表头最大行索引
        Integer colMaxRowIndex = colDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
        TemplateType templateType = reportTemplate.getTemplateType();

        // Detail templates: each leaf column header gets a run of maxLineCount cells in the rows
        // below it.
        if (TemplateType.DETAIL == templateType) {
            // 明细模板
            Integer maxLineCount = reportTemplate.getMaxLineCount();
            if (reportTemplate.getTemplateUse() == TemplateUseType.STATISTIC) {
                // 统计报表按数据行数生成
                maxLineCount = report.getReportDataList().size();
            }
            for (ReportCalcVal reportCalcVal : colDimValList) {
                // Only leaf headers are used, meaning a single column wide and ending on the
                // bottom header row; merged or higher header cells produce no data column.
                if (reportCalcVal.getColSpan() == 1 && (reportCalcVal.getRow() + reportCalcVal.getRowSpan() - 1) == rowStartIndex) {
                    boolean isData = false;
                    ReportValueType reportValueType = new ReportValueType();
                    Long finalDimId = null;

                    Long dimensionId = reportCalcVal.getDimensionId();
                    // The template dimension is matched by dimension id; when none matches, the
                    // generated cells get no cell type and no dimension id, and they are not data
                    // cells.
                    Optional<TemplateDim> templateDimOpt = allTemplateDim.stream()
                            .filter(item -> item.getDimensionId().equals(dimensionId)).findFirst();

                    if (templateDimOpt.isPresent() && DimensionType.DETAILDIM == templateDimOpt.get().getDimType()) {
                        TemplateDim templateDim = templateDimOpt.get();
                        finalDimId = dimensionId;
                        // 先判断明细维度
                        DetailDimType detailDimType = templateDim.getDetailDimType();
                        if (DetailDimType.PLAN_AMOUNT == detailDimType) {
                            isData = true;
                        }

                        Dimension detailDim = system.getDetailDimensionByDetailType(detailDimType);

                        MemberType memberType = detailDim.getMemberType();
                        // The cell type is the detail dimension's member type looked up by name,
                        // so each member type met here needs a ReportCellType constant of the same
                        // name, otherwise valueOf throws IllegalArgumentException.
                        ReportCellType reportCellType = ReportCellType.valueOf(memberType.name());
                        reportValueType.setReportCellType(reportCellType);
                        if (ReportCellType.BASE_DATA == reportCellType || ReportCellType.MUTI_BASE_DATA == reportCellType) {
                            if (ReportCellType.MUTI_BASE_DATA == reportCellType) {
                                String extValStr;
                                // The extension value is JSON text, taken either from a
                                // multi-language enum's description or from the value's string
                                // form. It is parsed as an array of objects, and each object's
                                // value field becomes a map key pointing to its key field.
                                if(detailDimType.getExtVal() instanceof MultiLangEnumBridge){
                                    extValStr = ((MultiLangEnumBridge) detailDimType.getExtVal()).getDescription();
                                }else {
                                    extValStr = detailDimType.getExtVal().toString();
                                }
                                List<JSONObject> extValList = JSONArray.parseArray(extValStr, JSONObject.class);
                                Map<String, Object> extMap = new HashMap<>(extValList.size());
                                for (JSONObject o : extValList) {
                                    extMap.put(o.getString("value"), o.getString("key"));
                                }
                                reportValueType.setValue(extMap);
                            } else {
                                // Single base data cells take the detail type's extension value,
                                // or the template dimension's base data type when there is none.
                                reportValueType.setValue(null != detailDimType.getExtVal() ? detailDimType.getExtVal() : templateDim.getBaseDataType());
                            }
                        } else if (ReportCellType.ENUM == reportCellType) {
                            // Enum cells get a map from each allowed member value to itself.
                            List<String> memberValList = detailDim.getMemberValList();
                            Map<String, String> enumValueMap = new HashMap<>(memberValList.size());
                            for(String memberVal : memberValList) {
                                enumValueMap.put(memberVal, memberVal);
                            }
                            reportValueType.setValue(enumValueMap);
                        }
                    } else if (templateDimOpt.isPresent()) {
                        // 科目或者科目的子维度
                        if (templateDimOpt.get().isExpand() || templateDimOpt.get().isViDim()) {
                            // 展开维度信息: 如 核算维度
                            if (templateDimOpt.get().getDimType() == DimensionType.ACCOUNTTYPE) {
                                // 科目核算维度
                                reportCalcVal.setVirtualCell(true);
                            } else {
                                // Expanded or virtual dimensions other than account types produce
                                // amount data cells; for account type columns, the header cell
                                // itself is marked virtual instead.
                                isData = true;
                                reportValueType.setReportCellType(ReportCellType.AMOUNT);
                            }
                        } else {
                            // Unexpanded dimensions become base data cells with the fixed value
                            // fpm_member and carry the dimension id.
                            finalDimId = dimensionId;
                            reportValueType.setReportCellType(ReportCellType.BASE_DATA);
                            // 其他的基础数据类型
                            reportValueType.setValue("fpm_member");
                        }
                    }

                    //明细模板处理增加发起的行数
                    int adjustDetailTempTotalRowSize = (report instanceof PlanChangeReport) ? ((PlanChangeReport) report).getSourceReportTotalRowSize() : 0;
                    //为列表头生成对应的行的数据单元格
                    for (int rowIndex = rowStartIndex + 1 + adjustDetailTempTotalRowSize; rowIndex <= maxLineCount + adjustDetailTempTotalRowSize + rowStartIndex; rowIndex++) {

                        // Rows run from rowStartIndex + 1 + adjust to rowStartIndex + maxLineCount
                        // + adjust, which shifts the block down by the source report's total row
                        // count for change reports. With header bottom row 2, 5 lines and an
                        // offset of 3, rows 6 to 10 are created.
                        ReportCalcVal reportCalcValNew = new ReportCalcVal();
                        ReportValueType reportValueTypeNew = new ReportValueType();
                        //设置单元值类型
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
                        // 区分备注，非备注
                        if ((isData && !reportCalcVal.isSummary()) || (!isData && !reportCalcVal.isSummary() && !reportCalcVal.isRemarkCell())) {
                            // Data cells are editable unless the column is a summary column;
                            // non-data cells must also be outside remark columns.
                            reportCalcValNew.setEnable(true);
                        }

                        // Order matters here: reference columns lock the cell, remark columns then
                        // unlock it again as text cells, and account type columns lock it last,
                        // whatever the earlier steps set.
                        if (reportCalcVal.isReferenceCell()) {
                            // 参考行列单元不允许录入
                            reportCalcValNew.setEnable(false);
                        }

                        if (reportCalcVal.isRemarkCell()) {
                            // 备注单元的单元格类型都是文本
                            reportCalcValNew.setDataCell(false);
                            reportValueTypeNew.setReportCellType(ReportCellType.TEXT);
                            reportCalcValNew.setDimensionId(reportCalcVal.getDimensionId());
                            reportCalcValNew.setRemarkCell(true);
                            // 备注单元可编辑
                            reportCalcValNew.setEnable(true);
                        }
                        // 科目核算维度列不可编辑
                        if (templateDimOpt.isPresent() && templateDimOpt.get().getDimType() == DimensionType.ACCOUNTTYPE) {
                            reportCalcValNew.setEnable(false);
                            reportCalcValNew.setVirtualCell(true);
                        }

                        dataValList.add(reportCalcValNew);
                    }
                }

            }
        } else {
            // Other templates: summary and total summary flags spread from a header cell to every
            // column in its start-to-end range, and a row is a summary row when a summary row
            // header cell starts on it.
            List<ReportCalcVal> summaryColList = colDimValList.stream().filter(ReportCalcVal::isSummary).collect(Collectors.toList());
            List<ReportCalcVal> isTotalSumList = colDimValList.stream().filter(ReportCalcVal::isTotalSummary).collect(Collectors.toList());
            Set<Integer> summaryRowSet = rowDimValList.stream().filter(ReportCalcVal::isSummary).map(ReportCalcVal::getRow).collect(Collectors.toSet());

            Set<Integer> summaryColRangeSet = new HashSet<>(16);
            summaryColList.forEach(i -> {
                for (int j = i.getStartCol(); j <= i.getEndCol(); j++) {
                    summaryColRangeSet.add(j);
                }
            });
            Set<Integer> totalColRangeSet = new HashSet<>(16);
            isTotalSumList.forEach(i -> {
                for (int j = i.getStartCol(); j <= i.getEndCol(); j++) {
                    totalColRangeSet.add(j);
                }
            });

            // 记录每行对应的科目单元
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            Long subjectId = subjectDim.getId();
            // Every row covered by a subject row header cell is mapped to that cell; where ranges
            // overlap, the cell listed later wins.
            Map<Integer, ReportCalcVal> row2SubjectMemberIdMap = new HashMap<>(16);
            rowDimValList.stream().filter(item -> item.getDimensionId().equals(subjectId))
                    .forEach(subjectCalcVal -> {
                        IntStream.rangeClosed(subjectCalcVal.getStartRow(), subjectCalcVal.getEndRow()).forEach(row -> {
                            ReportCalcVal val = row2SubjectMemberIdMap.put(row, subjectCalcVal);
                        });
                    });

            //多表头：每个表头单元都需要生成一列数据格子，合并单元格中的表头单元也只生成一列数据单元格
            int rowEndIndex = CollectionUtils.isEmpty(rowDimValList) ? 0 : rowDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();

            // rowEndIndex is the last row-header row, or 0 without row headers, in which case the
            // row loop below creates nothing. Column header cells at or to the left of
            // colStartIndex, the row header's rightmost column, belong to the row header area and
            // are skipped.
            for (ReportCalcVal reportCalcVal : colDimValList) {
                //列坐标是在上一步深度克隆过的
                if (reportCalcVal.getCol() <= colStartIndex) {
                    //非数据单元格不处理
                    continue;
                }
                //合并单元格以左上角的表头单元的属性信息为准
                if (!checkCellRange(reportCalcVal, colMaxRowIndex)) {
                    //非数据单元格不处理
                    continue;
                }
                // 汇总列范围内的列也是汇总列
                // 读取父列单元格的配置
                boolean summary = reportCalcVal.isSummary();
                // A column inside a summary header's range is treated as a summary column even if
                // its own header is not one.
                if (!summary && summaryColRangeSet.contains(reportCalcVal.getCol())) {
                    summary = true;
                }

                boolean remark = reportCalcVal.isRemarkCell();
                boolean totalSummary = reportCalcVal.isTotalSummary();
                if (!totalSummary && totalColRangeSet.contains(reportCalcVal.getCol())) {
                    totalSummary = true;
                }
                // Creates one cell per row, from just below the column header down to the last
                // row-header row.
                for (int rowIndex = rowStartIndex + 1; rowIndex <= rowEndIndex; rowIndex++) {
                    ReportValueType reportValueType = new ReportValueType();
                    reportValueType.setReportCellType(ReportCellType.AMOUNT);

                    boolean rowSummary = summaryRowSet.contains(rowIndex);

                    ReportCalcVal reportCalcValNew = new ReportCalcVal();
                    reportCalcValNew.setCol(reportCalcVal.getCol());
                    reportCalcValNew.setRow(rowIndex);
                    reportCalcValNew.setRowSpan(1);
                    reportCalcValNew.setColSpan(1);
                    reportCalcValNew.setMetric(reportCalcVal.isMetric());
                    reportCalcValNew.setReferenceCell(reportCalcVal.isReferenceCell());
                    reportCalcValNew.setRollCell(reportCalcVal.isRollCell());

                    if (!remark) {
                        // 非备注的才置为数据单元
                        reportCalcValNew.setDataCell(true);
                    } else {
                        // 备注单元的单元格类型都是文本
                        reportValueType.setReportCellType(ReportCellType.TEXT);
                        reportCalcValNew.setDimensionId(reportCalcVal.getDimensionId());
                    }

                    reportCalcValNew.setRemarkCell(remark);
                    // A cell is a summary cell if either its column or its row is; summary cells
                    // are not made editable here.
                    reportCalcValNew.setSummary(summary || rowSummary);
                    reportCalcValNew.setTotalSummary(totalSummary);
                    // 非汇总、非参考单元可编辑
                    if (!reportCalcValNew.isSummary() && !reportCalcValNew.isReferenceCell()) {
                        reportCalcValNew.setEnable(true);
                    }
                    // 指标列设置单元格类型
                    DimMember dimMember = dimMemberMap.get(reportCalcVal.getValue());
                    if (reportCalcVal.isMetric()) {
                        // Metric columns hold a metric member id, so the member found in the map
                        // is cast to MetricMember; percent metrics become percent cells, and only
                        // plan amount metrics keep editing enabled.
                        MetricMember metric = (MetricMember) dimMember;
                        if (metric.getDataType() == TemplateMetricDataType.PERCENT) {
                            reportValueType.setReportCellType(ReportCellType.PERCENT);
                        }
                        if (metric.getTemplateMetricType() != TemplateMetricType.PLANAMT) {
                            reportCalcValNew.setEnable(false);
                        }
                    }
                    reportCalcValNew.setValueType(reportValueType);

                    if (reportCalcVal.isReferenceCell()) {
                        // 参考行列单元不允许录入
                        reportCalcValNew.setEnable(false);
                        //执行期间偏差检测可以修改备注列
                        if (reportCalcVal.isRemarkCell() && reportCalcVal.getUseType() == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS && !reportCalcValNew.isSummary()) {
                            // A remark column used for execution deviation analysis stays editable
                            // in non-summary rows even though it is a reference column.
                            reportCalcValNew.setEnable(true);
                        }
                    }

                    // Rows whose subject account has a formula, summary or detail input setting in
                    // accountSettingMap are read-only, except in remark columns.
                    ReportCalcVal rowDimVal = row2SubjectMemberIdMap.get(rowIndex);
                    if (rowDimVal != null && accountSettingMap.containsKey(rowDimVal.getValue()) && !reportCalcVal.isRemarkCell()) {
                        reportCalcValNew.setEnable(false);
                    }

                    dataValList.add(reportCalcValNew);
                }

            }
        }

        // Sorts cells by row and then by column, so in both branches the list reads left to right,
        // top to bottom.
        dataValList.sort((o1, o2) -> {
            int row1 = o1.getRow();
            int row2 = o2.getRow();

            if (row1 == row2) {
                int col1 = o1.getCol();
                int col2 = o2.getCol();
                return col1 - col2;
            } else {
                return row1 - row2;

            }

        });

        //初始化单元到报表模板中
        reportCalcModel.setDataValList(dataValList);
    }

    /**
     * 检测该单元格是否位于可以生成数据单元的范围内, 这里主要考虑的是合并单元的处理
     *
     * @param reportCalcVal
     * @param colMaxRowIndex
     * @return
     */
    private boolean checkCellRange(ReportCalcVal reportCalcVal, Integer colMaxRowIndex) {
        // Same leaf test as the detail branch: one column wide, with its last row on the bottom
        // header row; a merged header spanning several columns yields no data column.
        if (reportCalcVal.getColSpan() == 1 && (reportCalcVal.getRow() + reportCalcVal.getRowSpan() - 1) == colMaxRowIndex) {
            return true;
        }
        return false;
    }
}
