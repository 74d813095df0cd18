/*
 * Computes the values and formulas of total-row cells in detail report templates. Other template
 * types, and reports without a total row, go to the inherited summary logic. processSummary picks
 * the total-row cells and builds a dimension index of plain data cells with buildIndex. Each cell
 * then gets a sum formula over the cells chosen by filterSumItems, a direct column sum, or a value
 * from calTotalRowMetricVal, which sums base metrics per column and computes analyse metrics from
 * currency-converted base metric totals. Net inflow rows become the inflow total minus the outflow
 * total, and every computed path writes both the numeric value and its plain-string display value.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.util.CellReference;

/**
 * Reads report, system, metricDim and templateMetricType2MetricMemberMap from
 * FormulaProcessV3Action; none of them is assigned in this class.
 */
public class DetailReportFormulaProcessAction extends FormulaProcessV3Action {

    private static final Log logger = LogFactory.getLog(DetailReportFormulaProcessAction.class);

    /**
     * Passes the fund plan system and report data source to the superclass and does nothing else.
     */
    public DetailReportFormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }

    /**
     * 处理汇总列
     */
    @Override
    protected void processSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex,
                                  Predicate<ReportCalcVal> sumPredicate, Predicate<ReportCalcVal> colLittleSumCellFilter) {
        ReportTemplate template = report.getTemplate();
        // 仅处理明细表的汇总列
        if (template.getTemplateType() != TemplateType.DETAIL) {
            super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
            return;
        }
        //若存在合计行，处理合计行cell
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }
        // Only cells accepted by sumPredicate are total-row candidates, and the batch is handled
        // as a total row only when the first of them is a total summary; otherwise the else branch
        // defers to the superclass.
        List<ReportCalcVal> totalRowCells = summaryDataList.stream().filter(sumPredicate).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(totalRowCells) && totalRowCells.get(0).isTotalSummary()) {
            // An offset of 0 reads each indexed cell's dimensions at its own row; one index serves
            // every total cell handled in the loop below.
            CalcValColQueryIndex queryTotalRowIndex = buildIndex(reportCalcModel, 0);
            // 获取列上的维度
            Optional<TemplateDim> currencyOptional = template.getColDimList()
                    .stream().filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY).findFirst();
            Optional<TemplateDim> subjectOptional = template.getColDimList()
                    .stream().filter(templateDim -> templateDim.getDimType() == DimensionType.SUBJECTS).findFirst();
            boolean currencyInCol = currencyOptional.isPresent();
            boolean subjectInCol = subjectOptional.isPresent();
            // 币别和科目都在页
            boolean allInPage = !currencyInCol && !subjectInCol;
            // 模板未开启科目统计且币别在页
            boolean offCombineAndCurrencyInPage = !TemplateInfoHelper.hasEnableSubjectFlowCombine(template) && !currencyInCol;
            for (ReportCalcVal reportCalcVal : totalRowCells) {
                int col = reportCalcVal.getCol();
                // Stays empty unless a little-summary formula or a direct column sum fills it, and
                // is handed to handlePercentVal after the branch either way.
                List<ReportCalcVal> reportCalcValList = new ArrayList<>(0);
                // The direct-sum path applies when currency and subject both sit on the page, or
                // when subject flow combine is off and currency sits on the page; in any other
                // layout a little-summary total still gets a formula and every other total goes
                // through calTotalRowMetricVal.
                if (allInPage || offCombineAndCurrencyInPage) {
                    DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfoWithVirtual(col, reportCalcVal.getRow());
                    filterNullIfNeed(dimensionInfo);
                    Long metricDimId = metricDim.getId();
                    Object metricMemberId = dimensionInfo.getMemberByDimensionId(metricDimId);
                    // metricMemberId为0L时不查找指标成员
                    Optional<MetricMember> metricMemberOpt = Optional.empty();
                    // A member id of 0L skips the lookup, so the Optional stays empty and the cell
                    // is handled like a base metric.
                    if (!Objects.equals(metricMemberId, 0L)) {
                        metricMemberOpt = metricDim.getAllDimMemberList().stream()
                                .filter(MetricMember.class::isInstance)
                                .filter(member -> Objects.equals(member.getId(), metricMemberId))
                                .map(MetricMember.class::cast)
                                .findAny();
                    }

                    // An unresolved metric and a base metric share one path; only a resolved
                    // non-base metric is sent to calTotalRowMetricVal.
                    if (!metricMemberOpt.isPresent() || metricMemberOpt.get().getMetricType() == MetricMemberTypeEnum.BASE) {
                        // A total of little summaries becomes a sum formula over the plain total
                        // cells between the previous little-summary column and this one, rather
                        // than a fixed value.
                        if (reportCalcVal.isTotalSummaryOfLittleSummary()) {
                            reportCalcValList = filterSumItems(totalRowCells, reportCalcVal);
                            Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
                            reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
                        } else {
                            // 汇总该列其他行的值
                            reportCalcValList = reportCalcModel.getDataValList()
                                    .stream().filter(rcv -> rcv.getCol() == col
                                            && rcv.getRow() != reportCalcVal.getRow()
                                            && !rcv.isReferenceCell() && !rcv.isSummary())
                                    .collect(Collectors.toList());
                            // Reference and summary cells were excluded above, so no total is
                            // counted twice; values are added as stored with no currency rate and
                            // nulls add nothing, e.g. 100, null and 50 give 150.
                            BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
                            for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
                                if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                                    continue;
                                }
                                // Each non-null value in these cells must be a BigDecimal for this
                                // cast.
                                BigDecimal baseMetricValAmt = (BigDecimal) baseMetricReportCalcVal.getValue();
                                currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
                            }
                            // Set even when every value is null or no row matched, in which case
                            // the cell becomes zero.
                            reportCalcVal.setValue(currBaseMetricTotalAmt);
                            reportCalcVal.setDisplayVal(currBaseMetricTotalAmt.toPlainString());
                        }


                    } else {
                        calTotalRowMetricVal(reportCalcVal, reportCalcModel, queryTotalRowIndex);
                    }
                } else {
                    if (reportCalcVal.isTotalSummaryOfLittleSummary()) {
                        reportCalcValList = filterSumItems(totalRowCells, reportCalcVal);
                        Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
                        reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
                    } else {
                        calTotalRowMetricVal(reportCalcVal, reportCalcModel, queryTotalRowIndex);
                    }
                }
                // Runs for every total cell whatever branch was taken, with an empty list for
                // cells computed through calTotalRowMetricVal.
                handlePercentVal(reportCalcVal, reportCalcValList);
            }
        } else {
            logger.info("不存在合计行的cell");
            super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
        }
    }

    /**
     * Sorted little-summary columns of the same row act as boundaries; the first one, one not in
     * the list, and, with more than two, the last one when it directly follows the one before, all
     * start from column 0 inclusive. Example: sums at columns 3, 7 and 8 give column 3 the cells
     * in 0 to 2, column 7 those in 4 to 6, and column 8 every plain cell in 0 to 7 because 8 - 7
     * is 1; with sums at 3 and 9, column 9 takes 4 to 8.
     */
    protected List<ReportCalcVal> filterSumItems(List<ReportCalcVal> totalRowCells, ReportCalcVal reportCalcVal) {
        List<Integer> indexes = totalRowCells.stream().filter(rcv -> rcv.getRow() == reportCalcVal.getRow()).
                filter(ReportCalcVal::isTotalSummaryOfLittleSummary)
                .sorted(Comparator.comparing(ReportCalcVal::getCol)).map(ReportCalcVal::getCol).collect(Collectors.toList());
        // Zero means no earlier boundary, which the filter below treats as an inclusive start.
        Integer previousSumColIndex = 0;
        int currentCol = reportCalcVal.getCol();
        // indexOf yields -1 when this column is not a little-summary column, so the start stays at
        // 0.
        int currentIdx = indexes.indexOf(currentCol);
        int size = indexes.size();
        int lastIdx = size - 1;
        if (currentIdx >= 1) {
            if (size > 2) {
                int theLastOne = indexes.get(size - 1);
                int lastButTwo = indexes.get(size - 2);
                // With exactly two boundaries the adjacency rule is not applied, so the second one
                // always takes the first as its boundary.
                if (currentIdx < lastIdx || theLastOne - lastButTwo > 1) {
                    previousSumColIndex = indexes.get(currentIdx - 1);
                }
            } else if (size > 1) {
                previousSumColIndex = indexes.get(currentIdx - 1);
            }
        }
        int beginCol = previousSumColIndex;
        // Little-summary cells themselves are never operands, so one little summary never adds
        // another.
        List<ReportCalcVal> result = totalRowCells.stream().filter(rcv -> !rcv.isTotalSummaryOfLittleSummary())
                .filter(rcv -> rcv.getRow() == reportCalcVal.getRow())
                .filter(rcv -> {
                    boolean lowSumCol = rcv.getCol() < reportCalcVal.getCol();
                    boolean highCol;
                    // Column 0 is included only when starting from 0; otherwise the previous
                    // boundary column itself is left out.
                    if (beginCol == 0) {
                        highCol = rcv.getCol() >= beginCol;
                    } else {
                        highCol = rcv.getCol() > beginCol;
                    }
                    return highCol && lowSumCol;
                })
                .collect(Collectors.toList());
        return result;
    }

    /**
     * 合计行汇总公式
     */
    protected Formula getSumFormulaForTotalRow(ReportCalcVal leftCalcVal, List<ReportCalcVal> reportCalcValList) {
        // Builds LEFT = A + B + ... with each cell named in A1 notation by POI CellReference from
        // zero-based row and column, so row 4, column 2 becomes C5.
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();
        for (ReportCalcVal reportCalcVal : reportCalcValList) {
            int currCol = reportCalcVal.getCol();
            int currRow = reportCalcVal.getRow();
            String excelPost = new CellReference(currRow, currCol).formatAsString();
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            // A null cell value leaves the operand with only its name.
            if (reportCalcVal.getValue() != null) {
                rightVal.setValue(reportCalcVal.getValue().toString());
            }
            operator.add(rightVal);
            // A plus follows each operand and the trailing one is dropped below, so an empty list
            // yields a formula with no operators at all.
            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        // 去除最后一个加号
        if (CollectionUtils.isNotEmpty(operator)) {
            operator.removeLast();
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * Indexes plain data and amount cells by their members in the main dimensions, plus the
     * dimensions of virtual column cells when subject flow combine is on. The query map links each
     * (dimension, member) pair to colRow keys, and dataMap turns those keys back into cells.
     * rowOffset shifts the row used to read each cell's dimensions.
     */
    protected CalcValColQueryIndex buildIndex(ReportCalcModel reportCalcModel, int rowOffset) {
        // Reference and summary cells are left out so a lookup returns only source values, never
        // other totals.
        List<CalcValColRowInfo> calcValColRowInfoList = reportCalcModel.getDataValList().stream()
                .filter(reportCalcVal -> reportCalcVal.isDataCell() || isAmountType(reportCalcVal))
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());
        ReportDataIndexQueryMap<String> map = new ReportDataIndexQueryMap<>(calcValColRowInfoList.size());
        // 主维度
        Set<Long> mainDimensionIds = system.getMainDimList().stream().map(Dimension::getId).collect(Collectors.toSet());
        // 如果模板开启了科目统计，则将列上虚拟cell的维度也作为索引主维度
        boolean enableSubjectFlowCombine = TemplateInfoHelper.hasEnableSubjectFlowCombine(report.getTemplate());
        if (enableSubjectFlowCombine) {
            // Virtual leaf cells of the column tree add their dimension ids so lookups can also
            // match on those dimensions.
            List<Long> dimensionIds = reportCalcModel.getColTree().getLeafList()
                    .stream().filter(item -> item.getCalcVal().isVirtualCell())
                    .map(item -> item.getCalcVal().getDimensionId()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(dimensionIds)) {
                mainDimensionIds.addAll(dimensionIds);
            }
        }
        Map<String, ReportCalcVal> dataMap = new HashMap<>(calcValColRowInfoList.size());
        for (CalcValColRowInfo calcValColRowInfo : calcValColRowInfoList) {
            ReportCalcVal reportCalcVal = calcValColRowInfo.getReportCalcVal();
            // Subtracting rowOffset reads dimension members from an earlier row; with 0 each cell
            // uses its own row.
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfoWithVirtual(reportCalcVal.getCol(),reportCalcVal.getRow() - rowOffset);
            filterNullIfNeed(dimensionInfo);
            List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
            List<Object> memberIdList = dimensionInfo.getMemberIdList();
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                // Dimensions outside the main set are not indexed, so they never narrow a lookup.
                if (mainDimensionIds.contains(dimensionId)) {
                    // 将所有主维度以及维度对应的切片放入到索引中
                    Long memberId = (Long) memberIdList.get(i);
                    map.addData(dimensionId, memberId, calcValColRowInfo.getColRow());
                }
            }
            // If two cells share a colRow key, the later one replaces the earlier.
            dataMap.put(calcValColRowInfo.getColRow(), reportCalcVal);
        }
        return new CalcValColQueryIndex(map, dataMap);
    }

    /**
     * A missing value type or a missing report cell type counts as not an amount cell.
     */
    private boolean isAmountType(ReportCalcVal reportCalcVal) {
        if (reportCalcVal.getValueType() == null){
            return  false;
        }
        if (reportCalcVal.getValueType().getReportCellType() == null){
            return  false;
        }
        return reportCalcVal.getValueType().getReportCellType() == ReportCellType.AMOUNT;
    }

    /**
     * 计算指标列合计行的值
     */
    private void calTotalRowMetricVal(ReportCalcVal currReportCalcVal, ReportCalcModel reportCalcModel, CalcValColQueryIndex queryTotalRowIndex) {
        int col = currReportCalcVal.getCol();
        int row = currReportCalcVal.getRow();
        // Reads the total cell's own dimensions; the metric member found in them picks the
        // calculation.
        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfoWithVirtual(col, row);
        filterNullIfNeed(dimensionInfo);
        Long metricDimId = metricDim.getId();
        Object metricMemberId = dimensionInfo.getMemberByDimensionId(metricDimId);
        // metricMemberId为0L时不查找指标成员
        Optional<MetricMember> metricMemberOpt = Optional.empty();
        if (!Objects.equals(metricMemberId, 0L)) {
            metricMemberOpt = metricDim.getAllDimMemberList().stream()
                    .filter(MetricMember.class::isInstance)
                    .filter(member -> Objects.equals(member.getId(), metricMemberId))
                    .map(MetricMember.class::cast)
                    .findAny();
        }

        // Unresolved or base metrics are summed and analyse metrics are computed; a metric of any
        // other type leaves the cell unchanged.
        if (!metricMemberOpt.isPresent() || metricMemberOpt.get().getMetricType() == MetricMemberTypeEnum.BASE) {
            calTotalRowBaseMetricValCal(currReportCalcVal, dimensionInfo, queryTotalRowIndex);
            return;
        }
        if (metricMemberOpt.get().getMetricType() == MetricMemberTypeEnum.ANALYSE) {
            calTotalRowAnalyseMetricVal(currReportCalcVal, dimensionInfo, metricMemberOpt.get(), queryTotalRowIndex, reportCalcModel);
        }
    }

    /**
     * Sums base metric values from the index that match this cell's dimensions and sit in its
     * column.
     */
    private void calTotalRowBaseMetricValCal(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex) {
        // 若为净流入行特殊处理
        OptionalInt netInFlowMemberIdx = IntStream.range(0, dimensionInfo.getMemberIdList().size())
                .filter(i -> Objects.equals(dimensionInfo.getMemberIdList().get(i), FlowType.NETINFLOW.getVirtualId()))
                .findAny();
        // The position found in the member id list is later used in the dimension id list, so both
        // lists must run in parallel.
        if (netInFlowMemberIdx.isPresent()) {
            calNetFlowTotalRowBaseMetricValCal(reportCalcVal, dimensionInfo, queryTotalRowIndex, netInFlowMemberIdx.getAsInt());
            return;
        }
        // 从非合计行中找到同科目同币别的行
        List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfo, queryTotalRowIndex);
        // When nothing matches, the cell keeps whatever value it already had.
        if (CollectionUtils.isEmpty(reportCalcValList)) {
            return;
        }
        // 找到同列的
        reportCalcValList = reportCalcValList.stream().filter(item -> item.getCol() == reportCalcVal.getCol()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportCalcValList)) {
            return;
        }
        // Values are added without currency conversion, and nulls are skipped.
        BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
        for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
            if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                continue;
            }
            BigDecimal baseMetricValAmt = (BigDecimal) baseMetricReportCalcVal.getValue();
            currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
        }
        reportCalcVal.setValue(currBaseMetricTotalAmt);
        reportCalcVal.setDisplayVal(currBaseMetricTotalAmt.toPlainString());
    }

    /**
     * 从索引中找到满足维度条件的cell
     */
    private List<ReportCalcVal> findReportCalcValListByDimensionInfoInfo(DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex) {
        // Returns the distinct cells matching every indexed dimension, dropping keys with no cell
        // in dataMap; an empty list, never null, when nothing matches.
        ReportDataIndexQueryMap<String> indexQueryMap = queryTotalRowIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryTotalRowIndex.getDataMap();
        List<String> list = indexQueryMap.findList(dimensionInfo);
        if (EmptyUtil.isEmpty(list)) {
            return new ArrayList<>(0);
        }
        return list.stream().distinct()
                .map(dataMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 计算合计行分析指标的值
     */
    private void calTotalRowAnalyseMetricVal(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo,
                                             MetricMember analyseMetricMember, CalcValColQueryIndex queryTotalRowIndex,
                                             ReportCalcModel reportCalcModel) {
        // 若为净流入行特殊处理
        OptionalInt netInFlowMemberIdx = IntStream.range(0, dimensionInfo.getMemberIdList().size())
                .filter(i -> Objects.equals(dimensionInfo.getMemberIdList().get(i), FlowType.NETINFLOW.getVirtualId()))
                .findAny();
        if (netInFlowMemberIdx.isPresent()) {
            calNetFlowTotalRowAnalyseMetricValCal(reportCalcVal, dimensionInfo, analyseMetricMember, queryTotalRowIndex, reportCalcModel, netInFlowMemberIdx.getAsInt());
            return;
        }
        // 存放计算需要用到的基础指标值
        Map<TemplateMetricType, String> calculateParam = new HashMap<>(8);
        // The analyse metric's value string is split into the base metric types its expression
        // uses; each is totalled separately and passed by type to computeByExpress.
        List<ReportValueFormulaTypeEnum> reportValueFormulaTypeEnums = MetricValueUtils.splitFormulaBaseMetricType(analyseMetricMember.getValStr());
        for (ReportValueFormulaTypeEnum reportValueFormulaTypeEnum : reportValueFormulaTypeEnums) {
            // 将reportValueFormulaTypeEnum转为指标配置枚举类型(与模板基础指标配置相同)
            TemplateMetricType templateMetricType = MetricValueUtils.switchType(reportValueFormulaTypeEnum);
            MetricMember currBaseMetricMember = templateMetricType2MetricMemberMap.get(templateMetricType.getCode());
            // Copied so the original dimensions stay intact for the next base metric.
            DimensionInfoBean dimensionInfoBeanCopy = dimensionInfo.copy();
            // Swapping the metric member for the base metric lets the lookup find base metric
            // cells in any column, as no column filter applies here.
            dimensionInfoBeanCopy.replaceValueIfContains(analyseMetricMember.getDimensionId(), currBaseMetricMember.getId());
            List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfoBeanCopy, queryTotalRowIndex);
            // If any base metric has no cells, the result is forced to zero with no formula, and
            // the remaining base metrics are not evaluated.
            if (CollectionUtils.isEmpty(reportCalcValList)) {
                reportCalcVal.setValue(BigDecimal.ZERO);
                reportCalcVal.setDisplayVal(BigDecimal.ZERO.toPlainString());
                // 清除公式
                reportCalcVal.setFormula(null);
                return;
            }
            Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
            BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
            for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
                // 空值不参与汇总
                if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                    continue;
                }
                // Keys look like "5_12" for column 5, row 12 and find the cell's currency in
                // currencyInfoMap; a missing key falls back to currency id 0L.
                String key = String.join("_", String.valueOf(baseMetricReportCalcVal.getCol()), String.valueOf(baseMetricReportCalcVal.getRow()));
                Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
                BigDecimal rate = getCurrencyRate((Long) currencyId, currencyInfoMap);
                // Each value is multiplied by its currency rate before adding, e.g. 100 at rate 7
                // plus 50 at rate 1 gives 750.
                BigDecimal baseMetricValAmt = (rate.multiply((BigDecimal) baseMetricReportCalcVal.getValue()));
                currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
            }
            calculateParam.put(templateMetricType, currBaseMetricTotalAmt.toPlainString());
        }
        // The expression sees each base metric total as a plain string keyed by its template
        // metric type.
        BigDecimal analyseMetricTotalAmt = MetricValueUtils.computeByExpress(analyseMetricMember, calculateParam);
        // Percent data types are rescaled by transferScaleIfPercent before the value is written.
        analyseMetricTotalAmt = MetricValueUtils.transferScaleIfPercent(analyseMetricMember.getDataType().isPercent(), analyseMetricTotalAmt);
        reportCalcVal.setValue(analyseMetricTotalAmt);
        reportCalcVal.setDisplayVal(analyseMetricTotalAmt.toPlainString());
    }

    /**
     * 合计行中基础指标的净流入的值
     */
    private void calNetFlowTotalRowBaseMetricValCal(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex, int netInFlowMemberIdIdx) {
        // Sums inflow and outflow cells in the same column and writes inflow minus outflow, e.g.
        // 500 in and 320 out give 180; a side with no match counts as zero.
        DimensionInfoBean dimensionInfoBeanCopy = dimensionInfo.copy();
        // The flow dimension id sits at the same position as the net inflow member found by the
        // caller.
        Long flowDimId = dimensionInfoBeanCopy.getDimensionIdList().get(netInFlowMemberIdIdx);
        dimensionInfoBeanCopy.replaceValueIfContains(flowDimId, FlowType.IN.getVirtualId());
        BigDecimal inFlowTotalAmt = sumReportCalcValListByDimensionInfoInfo(dimensionInfoBeanCopy, queryTotalRowIndex, reportCalcVal.getCol());
        // The same copy is reused; only the flow member is overwritten for the outflow lookup.
        dimensionInfoBeanCopy.replaceValueIfContains(flowDimId, FlowType.OUT.getVirtualId());
        BigDecimal outFlowTotalAmt = sumReportCalcValListByDimensionInfoInfo(dimensionInfoBeanCopy, queryTotalRowIndex, reportCalcVal.getCol());
        BigDecimal netInFlowTotalAmt = inFlowTotalAmt.subtract(outFlowTotalAmt);
        reportCalcVal.setValue(netInFlowTotalAmt);
        reportCalcVal.setDisplayVal(netInFlowTotalAmt.toPlainString());
    }

    /**
     * Like the other analyse path, but each base metric total is its currency-converted inflow
     * minus outflow; a flow side with no cells stays zero instead of zeroing the whole result.
     */
    private void calNetFlowTotalRowAnalyseMetricValCal(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo,
                                                       MetricMember analyseMetricMember, CalcValColQueryIndex queryTotalRowIndex,
                                                       ReportCalcModel reportCalcModel, int netInFlowMemberIdIdx) {
        // 存放计算需要用到的基础指标值
        Map<TemplateMetricType, String> calculateParam = new HashMap<>(8);
        List<ReportValueFormulaTypeEnum> reportValueFormulaTypeEnums = MetricValueUtils.splitFormulaBaseMetricType(analyseMetricMember.getValStr());
        for (ReportValueFormulaTypeEnum reportValueFormulaTypeEnum : reportValueFormulaTypeEnums) {
            // 将reportValueFormulaTypeEnum转为指标配置枚举类型(与模板基础指标配置相同)
            TemplateMetricType templateMetricType = MetricValueUtils.switchType(reportValueFormulaTypeEnum);
            MetricMember currBaseMetricMember = templateMetricType2MetricMemberMap.get(templateMetricType.getCode());
            DimensionInfoBean dimensionInfoBeanCopy = dimensionInfo.copy();
            dimensionInfoBeanCopy.replaceValueIfContains(analyseMetricMember.getDimensionId(), currBaseMetricMember.getId());
            // Capacity 2 with load factor 1 holds both flows without resizing, and both start at
            // zero so a missing side subtracts or adds nothing.
            Map<FlowType, BigDecimal> inOutMap = new HashMap<>(2, 1);
            inOutMap.put(FlowType.IN, BigDecimal.ZERO);
            inOutMap.put(FlowType.OUT, BigDecimal.ZERO);
            // Replacing values of existing keys is not a structural change, so iterating keySet
            // while putting does not throw; the order of IN and OUT does not matter since each
            // pass sets the flow member afresh.
            for (FlowType flowType : inOutMap.keySet()) {
                Long flowDimId = dimensionInfoBeanCopy.getDimensionIdList().get(netInFlowMemberIdIdx);
                dimensionInfoBeanCopy.replaceValueIfContains(flowDimId, flowType.getVirtualId());
                // No column filter applies, so matching cells from any column count.
                List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfoBeanCopy, queryTotalRowIndex);
                if (CollectionUtils.isEmpty(reportCalcValList)) {
                    continue;
                }
                Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
                BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
                for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
                    // 空值不参与汇总
                    if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                        continue;
                    }
                    String key = String.join("_", String.valueOf(baseMetricReportCalcVal.getCol()), String.valueOf(baseMetricReportCalcVal.getRow()));
                    Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
                    BigDecimal rate = getCurrencyRate((Long) currencyId, currencyInfoMap);
                    BigDecimal baseMetricValAmt = (rate.multiply((BigDecimal) baseMetricReportCalcVal.getValue()));
                    currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
                }
                inOutMap.put(flowType, currBaseMetricTotalAmt);
            }
            // E.g. an inflow of 900 and an outflow of 400 give 500 as this base metric's input to
            // the expression.
            BigDecimal currBaseMetricTotalAmt = inOutMap.get(FlowType.IN).subtract(inOutMap.get(FlowType.OUT));
            calculateParam.put(templateMetricType, currBaseMetricTotalAmt.toPlainString());
        }
        BigDecimal analyseMetricTotalAmt = MetricValueUtils.computeByExpress(analyseMetricMember, calculateParam);
        analyseMetricTotalAmt = MetricValueUtils.transferScaleIfPercent(analyseMetricMember.getDataType().isPercent(), analyseMetricTotalAmt);
        reportCalcVal.setValue(analyseMetricTotalAmt);
        reportCalcVal.setDisplayVal(analyseMetricTotalAmt.toPlainString());
    }

    /**
     * Sums matching cells in column currCol as stored, with no currency rate; no match or only
     * null values give zero.
     */
    private BigDecimal sumReportCalcValListByDimensionInfoInfo(DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex, int currCol) {
        List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfo, queryTotalRowIndex);
        if (CollectionUtils.isEmpty(reportCalcValList)) {
            return BigDecimal.ZERO;
        }
        // 找到同列的
        reportCalcValList = reportCalcValList.stream().filter(item -> item.getCol() == currCol).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportCalcValList)) {
            return BigDecimal.ZERO;
        }
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (ReportCalcVal reportCalcVal : reportCalcValList) {
            // 没有数据的cell按0处理
            if (Objects.isNull(reportCalcVal.getValue())) {
                continue;
            }
            BigDecimal baseMetricValAmt = (BigDecimal) reportCalcVal.getValue();
            totalAmt = totalAmt.add(baseMetricValAmt);
        }
        return totalAmt;
    }
}
