/*
 * Static helpers for fund-plan reports built around ReportData cells, whose dimList and dimValList
 * are parallel lists of template dimensions and member values. They turn query results into
 * ReportData, expand partial dimension combinations, attach data to index-tree nodes, and check
 * detail-report required columns and amount ranges. They work out which period members a report
 * covers and build ReportData for a selected spreadsheet block by walking the row and column
 * dimension trees. For detail reports they sort and renumber rows within each group of
 * page-dimension values. The sorting and renumbering methods change row numbers and dirty flags of
 * the passed ReportData in place, so callers see the new rows at once.
 */
package kd.tmc.fpm.business.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ReportHelper {

    /**
     * Exclusive upper bound used by checkAmtRound: an amount passes only when strictly below
     * 10000000000000 (10^13).
     */
    private static BigDecimal MAX_AMT_ROUND = BigDecimal.valueOf(10000000000000L);

    /**
     * Exclusive lower bound used by checkAmtRound: an amount passes only when strictly above
     * -10000000000000.
     */
    private static BigDecimal MIN_AMT_ROUND = BigDecimal.valueOf(-10000000000000L);

    /**
     * Maps the number of each main DimensionType to a property-name string, filled by an instance
     * initializer of an anonymous HashMap subclass; the result is a plain mutable HashMap.
     */
    public static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {{
        put(DimensionType.ORG.getNumber(), "orgmem");
        put(DimensionType.CURRENCY.getNumber(), "currencymem");
        put(DimensionType.PERIOD.getNumber(), "periodmem");
        put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
        put(DimensionType.COMPANY.getNumber(), "companymem");
        put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
    }};

    /**
     * Same kind of mapping for DetailDimType numbers, from detail dimension number to
     * property-name string.
     */
    public static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {{
        put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "opusertype");
        put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "opusername");
        put(DetailDimType.BANK_CATE.getNumber(), "bankcate");
        put(DetailDimType.CONTRACT_NO.getNumber(), "contractno");
        put(DetailDimType.CONTRACT_NAME.getNumber(), "contractname");
        put(DetailDimType.PLAN_DATE.getNumber(), "plandate");
        put(DetailDimType.BANK_ACCOUNT.getNumber(), "bankaccount");
        put(DetailDimType.EXTRA_1.getNumber(), "detailext1");
        put(DetailDimType.EXTRA_2.getNumber(), "detailext2");
        put(DetailDimType.EXTRA_3.getNumber(), "detailext3");
        put(DetailDimType.EXTRA_4.getNumber(), "detailext4");
        put(DetailDimType.EXTRA_5.getNumber(), "detailext5");
        put(DetailDimType.EXTRA_6.getNumber(), "detailext6");
    }};

    /**
     * Union of the two maps above; static fields initialise in textual order, so both are already
     * filled here, and on a shared key the detail-map value wins because it is put last.
     */
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<String, String>() {{
        putAll(MAINDIM_ENTRY_MAPPING_MAP);
        putAll(DETAILDIM_ENTRY_MAPPING_MAP);
    }};

    /**
     * 将报表数据查询结果转换为报表数据，版本号加一
     *
     * @param dataQueryResultList 报表单元格数据查询结果
     */
    public static List<ReportData> convert(List<ReportDataQueryResult> dataQueryResultList) {

        // Builds one ReportData per query result, in input order; lists and maps from the result
        // are handed over through the setters rather than rebuilt here.
        List<ReportData> result = new ArrayList<>(dataQueryResultList.size());
        for (ReportDataQueryResult reportDataQueryResult : dataQueryResultList) {
            List<TemplateDim> currTemplateDim = reportDataQueryResult.getDimList();
            ReportData reportData = new ReportData();
            reportData.setActAmt(reportDataQueryResult.getActAmt());
            reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
            reportData.setLockAmt(reportDataQueryResult.getLockAmt());
            reportData.setHoldLockAmt(reportDataQueryResult.getHoldLockAmt());
            reportData.setHoldActAmt(reportDataQueryResult.getHoldActAmt());
            // The new object carries the stored version plus one, e.g. a result at version 3
            // becomes ReportData version 3 + 1 = 4.
            reportData.setVersion(reportDataQueryResult.getVersion() + 1);
            reportData.setDimValList(reportDataQueryResult.getDimValList());
            reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
            reportData.setDimList(currTemplateDim);
            reportData.setId(reportDataQueryResult.getId());
            reportData.setReportId(reportDataQueryResult.getReportId());
            reportData.setReportPeriodId(reportDataQueryResult.getReportPeriodId());
            reportData.setMainTable(reportDataQueryResult.isMainTable());
            reportData.setCol(reportDataQueryResult.getCol());
            reportData.setRow(reportDataQueryResult.getRow());
            reportData.setReportPlanAmt(reportDataQueryResult.getReportPlanAmt());
            reportData.setOriginalPlanAmt(reportDataQueryResult.getOriginalPlanAmt());
            reportData.setOffsetAmt(reportDataQueryResult.getOffsetAmt());
            reportData.setPlanReferenceAmt(reportDataQueryResult.getPlanReferenceAmt());
            reportData.setAuxiliaryValMap(reportDataQueryResult.getAuxiliaryValMap());
            reportData.setAuxiliaryInfo(reportDataQueryResult.isAuxiliaryInfo());
            reportData.setValue(reportDataQueryResult.getValue());
            // Metric values are merged into the ReportData's own map through putAllMetricVal
            // instead of replacing it.
            reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());
            reportData.setSourceIdList(reportDataQueryResult.getSourceIdList());
            reportData.setSystemId(reportDataQueryResult.getSystemId());
            reportData.setSmartGelFlag(reportDataQueryResult.getSmartGelFlag());
            result.add(reportData);
        }
        return result;
    }

    /**
     * 根据模板和已有的维度信息，补全剩余维度列表
     *
     * @param dimensionInfo 已有维度信息和所有维度
     */
    public static List<DimensionInfoBean> completionDimension(ReportTemplate template, DimensionInfoBean dimensionInfo) {

        // The capacity is only a sizing hint; the list grows to one bean per combination produced
        // below.
        List<DimensionInfoBean> dimensionInfoBeanList = new ArrayList<>(template.getColDimList().size());
        // Keeps the template dimensions whose id is not yet in dimensionInfo, i.e. the ones still
        // to be filled in.
        List<TemplateDim> templateDim = template.getAllTemplateDim().stream()
                .filter(item -> !dimensionInfo.getDimensionIdList().contains(item.getDimensionId()))
                .collect(Collectors.toList());
        List<List<Long>> listDim = new ArrayList<>(16);
        List<Long> dimensionIdList = new ArrayList<>(16);
        // Dimension ids and member scopes are added in the same order, so position i of every
        // combination lines up with dimensionIdList[i].
        templateDim.stream().forEach(item -> {
            if (!dimensionInfo.getDimensionIdList().contains(item.getDimensionId())) {
                dimensionIdList.add(item.getDimensionId());
                listDim.add(item.getMemberScope());
            }

        });
        // Combines the member scopes of the missing dimensions through
        // CollectionBuildUtil.descartes; each resulting list holds one member per missing
        // dimension.
        List<List<Long>> descartes = CollectionBuildUtil.descartes(listDim);

        // Known dimension ids come first and the missing ones after, matching the member order
        // built below; this one id list is shared by every bean produced.
        List<Long> dimIdList = new ArrayList<>(dimensionInfo.getDimensionIdList());
        dimIdList.addAll(dimensionIdList);
        descartes.stream().forEach(item -> {
            // A fresh member list per combination: the known member ids followed by this
            // combination's members.
            List<Object> memberIdList = new ArrayList<>(dimensionInfo.getMemberIdList());
            memberIdList.addAll(item);
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean(dimIdList, memberIdList);
            dimensionInfoBeanList.add(dimensionInfoBean);
        });
        return dimensionInfoBeanList;
    }


    /**
     * 把ReportData数据挂载到对应的TreeNode
     */
    public static void mountReportData(DimensionIndexTree indexTree, List<ReportData> mountReportDataList) {

        // For each ReportData, builds a lookup key from its non-detail dimensions and the value at
        // the same index in dimValList.
        for (ReportData reportData : mountReportDataList) {
            List<Long> dimIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> dimMemIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> prepareDatas = reportData.getDimValList();

            for (int inx = 0; inx < reportData.getDimList().size(); inx++) {
                TemplateDim templateDim = reportData.getDimList().get(inx);
                //排除明细维度
                if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                    dimIdList.add(templateDim.getDimensionId());
                    dimMemIdList.add(prepareDatas.get(inx));
                }
            }
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            dimensionInfoBean.setDimensionIdList(dimIdList);
            dimensionInfoBean.setMemberIdList(dimMemIdList);
            // Data whose key matches no node is not attached anywhere and no error is raised.
            TreeNode node = indexTree.find(dimensionInfoBean);
            if (node != null) {
                node.addData(reportData);
            }

        }
    }


    /**
     * 校验报表数据（明细表的必录项）
     */
    public static void checkReport(Report report, FundPlanSystem system) {
        // Delegates to checkReportData; it throws KDBizException on the first missing required
        // value.
        checkReportData(report, system);
    }

    public static void checkReportData(Report report, FundPlanSystem system) {
        List<ReportData> reportDataList = report.getReportDataList();
        // A null or empty data list has nothing to check.
        if (CollectionUtils.isEmpty(reportDataList)) {
            return;
        }
        checkDetailReportData(system, report, reportDataList);
    }

    //校验明细表提交的数据是否满足模板必录, 只校验列维度
    public static void checkDetailReportData(FundPlanSystem system, Report report, List<ReportData> reportDataList) {
        // Non-detail templates are not checked here.
        if (!report.getTemplate().getTemplateType().isDetail()){
            return;
        }
        //有明细期间时，排除汇总期间的数据
        if (!CollectionUtils.isEmpty(report.getCurrentReportPeriodDetail())) {
            // When the report has detail periods, cells whose period value equals the current
            // report period are removed, leaving detail-period cells for the check.
            PeriodMember currentReportPeriod = report.getCurrentReportPeriod();
            reportDataList = reportDataList.stream().filter(item ->
                    !currentReportPeriod.getId().equals(item.getDimValByDimType(DimensionType.PERIOD))).collect(Collectors.toList());
        }
        // For rolling reports that contain detail, cells on any of the report's period members are
        // removed; the period value is cast to Long, so it must be a Long or null.
        if (report.isRollContainsDetail()) {
            Set<Long> periodIds = report.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toSet());
            reportDataList = reportDataList.stream().filter(item ->
                    !periodIds.contains((Long) item.getDimValByDimType(DimensionType.PERIOD))).collect(Collectors.toList());
        }

        List<Dimension> dimensions = system.getDimList();
        Map<Long, Dimension> systemDimMap = dimensions.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // Auxiliary rows are excluded and the rest grouped by row; the grouping map is a HashMap,
        // so rows are not visited in row order and the error raised is for the first failing cell
        // met.
        Map<Integer, List<ReportData>> rowRDList = reportDataList.stream().filter(item ->
                !item.isAuxiliaryInfo()).collect(Collectors.groupingBy(ReportData::getRow));

        // The message takes the 1-based row number and the dimension name.
        String errorMsg = ResManager.loadKDString("第%1$s行%2$s必录，请先录入数据再提交。",
                "ReportHelper_0", "tmc-fpm-business");
        for (Map.Entry<Integer, List<ReportData>> next : rowRDList.entrySet()) {
            for (ReportData reportData : next.getValue()) {
                List<TemplateDim> dimList = reportData.getDimList();
                List<Object> dimValList = reportData.getDimValList();
                // Column dimensions that are not expanded, ordered by sequence; each one's value
                // is fetched from dimValList at the index indexOf finds in dimList.
                List<TemplateDim> colDimList = dimList.stream().filter(item -> DimLocation.COL == item.getLocation()
                        && !item.isExpand()).sorted(Comparator.comparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
                List<Object> colDimValList = new ArrayList<>(colDimList.size());
                for (TemplateDim templateDim : colDimList) {
                    int index = dimList.indexOf(templateDim);
                    colDimValList.add(dimValList.get(index));
                }
                for (int i = 0; i < colDimList.size(); i++) {
                    TemplateDim templateDim = colDimList.get(i);
                    Dimension dimension = systemDimMap.get(templateDim.getDimensionId());
                    // Only dimensions marked must-input in the system and visible in the template
                    // are enforced.
                    if (dimension.isMustInput() && templateDim.isVisible()) {
                        Object val = colDimValList.get(i);
                        // For amount members only null fails, so an amount of zero passes; for
                        // other members null or a Long 0 fails, and a value at row index 3
                        // produces a message for row 4.
                        if (dimension.getMemberType() == MemberType.AMOUNT) {
                            if (val == null) {
                                throw new KDBizException(String.format(errorMsg, reportData.getRow() + 1, dimension.getName()));
                            }
                        } else {
                            // equals(0L) matches a Long zero only; an Integer 0 would not match
                            // it.
                            if (val == null || val.equals(0L)) {
                                throw new KDBizException(String.format(errorMsg, reportData.getRow() + 1, dimension.getName()));
                            }
                        }
                        // Strings also fail when empty.
                        if (val instanceof String) {
                            if (StringUtils.isEmpty(val.toString())) {
                                throw new KDBizException(String.format(errorMsg, reportData.getRow() + 1, dimension.getName()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 还原到个位校验，如果大于或者小于这个数值的，则提示
     *
     * @throws KDBizException
     */
    public static void checkReportDataAmt(Report report) throws KDBizException {
        // Checks every data row of the report against the amount bounds.
        checkReportDataAmt(report.getReportDataList());
    }

    /**
     * Collects every out-of-range amount of every cell into one message and throws once, so the
     * user sees all violations together.
     */
    public static void checkReportDataAmt(List<ReportData> reportDataList) throws KDBizException {
        if (CollectionUtils.isEmpty(reportDataList)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (ReportData data : reportDataList) {
            if (!checkAmtRound(data.getPlanAmt())) {
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.PLANAMT, data).get());
            }
            if (!checkAmtRound(data.getOriginalPlanAmt())) {
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.ORIGINALPLANAMT, data).get());
            }
            if (!checkAmtRound(data.getPlanReferenceAmt())) {
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.PLANREFERENCEAMT, data).get());
            }
            if (!checkAmtRound(data.getReportPlanAmt())) {
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.REPORTPLANAMT, data).get());
            }
            //锁定金额
            if (!checkAmtRound(data.getLockAmt())) {
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.LOCKAMT, data).get());
            }
            //执行金额
            if (!checkAmtRound(data.getActAmt())) {
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.ACTMAT, data).get());
            }
        }

        if (sb.length() > 0) {
            throw new KDBizException(sb.toString());
        }
    }

    /**
     * Null amounts pass; otherwise the value must lie strictly inside the bounds, e.g.
     * 9999999999999.99 passes while 10000000000000 and -10000000000000 fail.
     */
    public static boolean checkAmtRound(BigDecimal amt) {
        if (Objects.isNull(amt)) {
            return true;
        }
        if (amt.compareTo(MAX_AMT_ROUND) < 0 && amt.compareTo(MIN_AMT_ROUND) > 0) {
            return true;
        }

        return false;
    }

    /**
     * The supplier formats the cell position from column and row through ExcelUtils.xy2Pos
     * together with the metric name; callers invoke get() at once.
     */
    private static Supplier<String> checkReportDataAmtErrorMsgSuppler(TemplateMetricType metricType, ReportData reportData) {
        return () -> {
            String errorMsg = ResManager.loadKDString("【%1$s】单元格填报的【%2$s】超出最大数值范围，请确认。\n", "ReportHelper_1", "tmc-fpm-business");
            return String.format(errorMsg, ExcelUtils.xy2Pos(reportData.getCol(), reportData.getRow()), metricType.getName());
        };
    }

    /**
     *  获取固定表模板选中单元格的维度组合
     * @param cellMeta 报表模板单元格缓存
     * @param dataEntity 多张紧凑表自由参照维度页面信息
     * @param spreadSelector 选中区域
     * @param pageDimFields 接口传递的页面维度
     */
    public static List<ReportData> getFixReportSelectedDimCombinationData(CacheCellMeta cellMeta, DynamicObject dataEntity, SpreadSelector spreadSelector, List<String> pageDimFields) {
        // Number of cells in the selected rectangle, inclusive at both ends; rows 2 to 4 and
        // columns 1 to 2 give 3 * 2 = 6.
        int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1) * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
        List<ReportData> reportDataList = new ArrayList<>(selectedCellSize);

        // One empty ReportData per selected cell in row-major order; LinkedLists are used because
        // dimensions are appended to them below.
        for (int i = spreadSelector.getStartRow();i <= spreadSelector.getEndRow();i++) {
            for (int j = spreadSelector.getStartCol();j <= spreadSelector.getEndCol();j++) {
               ReportData reportData = new ReportData();
               reportData.setRow(i);
               reportData.setCol(j);
               reportData.setDimList(new LinkedList<>());
               reportData.setDimValList(new LinkedList<>());
               reportDataList.add(reportData);
            }
        }

        // Property path "dimension.id", read from each page-dimension object.
        String dimensionIdProp = String.join(".", "dimension", "id");
        // Levels count from 1 over the page fields that hold a value, so a skipped null field does
        // not use up a level.
        int level = 1;
        for (String pageDimField : pageDimFields) {
            DynamicObject dy = dataEntity.getDynamicObject(pageDimField);
            if (Objects.isNull(dy)) {
                continue;
            }

            // One TemplateDim per page field is shared by all selected cells, each of which gets
            // the same member id from the object's "id".
            TemplateDim currTemplateDim = new TemplateDim();
            currTemplateDim.setDimensionId(dy.getLong(dimensionIdProp));
            currTemplateDim.setLevel(level ++);
            currTemplateDim.setLocation(DimLocation.PAGE);
            reportDataList.forEach(reportData -> {
                reportData.getDimList().add(currTemplateDim);
                reportData.getDimValList().add(dy.getLong("id"));
            });
        }

        // Row dimensions are added before column dimensions, so each cell's dimList ends up
        // ordered page, row, column.
        setSelectedRowOrColDimCombination(reportDataList, DimLocation.ROW, cellMeta);
        setSelectedRowOrColDimCombination(reportDataList, DimLocation.COL, cellMeta);

        return reportDataList;
    }

    /**
     * Walks the row or column dimension tree breadth-first, level by level, giving each selected
     * cell the member values of the tree nodes whose span covers its row or column.
     */
    private static void setSelectedRowOrColDimCombination(List<ReportData> reportDataList, DimLocation dimLocation, CacheCellMeta cellMeta) {
        Map<Long, TemplateDim> templateDimMap = new HashMap<>(8, 1.0f);
        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        // The selection's smallest and largest row or column index; getAsInt requires the list to
        // be non-empty.
        int minIdx = dimLocation == DimLocation.ROW ? reportDataList.stream().mapToInt(ReportData::getRow).min().getAsInt() : reportDataList.stream().mapToInt(ReportData::getCol).min().getAsInt();
        int maxIdx = dimLocation == DimLocation.ROW ? reportDataList.stream().mapToInt(ReportData::getRow).max().getAsInt() : reportDataList.stream().mapToInt(ReportData::getCol).max().getAsInt();
        // The walk starts from the root's children, so the root itself never contributes a value.
        queue.addAll(dimLocation == DimLocation.ROW ? cellMeta.getRowDimTree().getRoot().getChildren() : cellMeta.getColDimTree().getRoot().getChildren());
        while (!queue.isEmpty()) {
            int size = queue.size();
            for (int i = 0;i < size;i++) {
                ReportCalcValTreeNode curr = queue.poll();
                int startIdx = dimLocation == DimLocation.ROW ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int endIdx = dimLocation == DimLocation.ROW ? curr.getCalcVal().getEndRow(): curr.getCalcVal().getEndCol();

                // A node whose span misses the selection entirely, or that is a reference,
                // summary, remark or metric cell, is skipped together with its whole subtree.
                if (maxIdx < startIdx || minIdx > endIdx || curr.getCalcVal().isReferenceCell() || curr.getCalcVal().isSummary()
                        || curr.getCalcVal().isRemarkCell() || curr.getCalcVal().isMetric()) {
                    continue;
                }

                // Children are queued behind the current level, so deeper nodes are handled after
                // their ancestors.
                if (CollectionUtils.isNotEmpty(curr.getChildren())) {
                    queue.addAll(curr.getChildren());
                }
                // A node without a value adds nothing itself, but its children were still queued
                // above.
                if (Objects.nonNull(curr.getCalcVal().getValue())) {
                    Long dimensionId = curr.getCalcVal().getDimensionId();
                    // computeIfAbsent keeps one TemplateDim per dimension id for this call, shared
                    // by every cell that receives that dimension.
                    Supplier<TemplateDim> templateDimSupplier = () ->  {
                        return templateDimMap.computeIfAbsent(dimensionId, key -> {
                            TemplateDim templateDim = new TemplateDim();
                            templateDim.setDimensionId(key);
                            templateDim.setLocation(dimLocation);
                            return templateDim;
                        });
                    };

                    // Only cells whose index lies in the node's inclusive span are updated; a node
                    // spanning rows 5 to 7 with rows 6 to 9 selected updates rows 6 and 7.
                    reportDataList.stream().filter(reportData -> {
                        int idx = dimLocation == DimLocation.ROW ? reportData.getRow() : reportData.getCol();
                        return idx >= startIdx && idx <= endIdx;
                    }).forEach(reportData -> {
                        List<TemplateDim> dimList = reportData.getDimList();
                        List<Object> dimValList = reportData.getDimValList();
                        // If the cell already has this dimension its value is replaced, so a
                        // deeper node of the same dimension overrides an ancestor's value;
                        // otherwise the dimension is appended.
                        OptionalInt currTemplateDimIdxOpt = IntStream.range(0, dimList.size())
                                .filter(idx -> dimList.get(idx).getDimensionId().equals(dimensionId)).findAny();
                        if (currTemplateDimIdxOpt.isPresent()) {
                            dimValList.set(currTemplateDimIdxOpt.getAsInt(), curr.getCalcVal().getValue());
                        } else {
                            TemplateDim templateDim = templateDimSupplier.get();
                            dimList.add(templateDim);
                            dimValList.add(curr.getCalcVal().getValue());
                        }
                    });
                }
            }
        }
    }

    /**
     * Captures inclusive column intervals of the summary nodes once; a node spanning columns 3 to
     * 5 makes the predicate true for 3, 4 and 5, and each test scans all intervals.
     */
    public static IntPredicate getSummaryColPredicate(List<ReportCalcValTreeNode> allColDimTreeNode) {
        List<int[]> summaryColInterval = allColDimTreeNode.stream()
                .filter(calcValTreeNode -> calcValTreeNode.isSummary())
                .map(calcValTreeNode -> new int[]{calcValTreeNode.getCalcVal().getStartCol(), calcValTreeNode.getCalcVal().getEndCol()})
                .collect(Collectors.toList());
        return col -> summaryColInterval.stream().anyMatch(interval -> interval[0] <= col && col <= interval[1]);
    }

    /**
     * Same as the column version, using the start and end rows of the summary nodes.
     */
    public static IntPredicate getSummaryRowPredicate(List<ReportCalcValTreeNode> allRowDimTreeNode) {
        List<int[]> summaryColInterval = allRowDimTreeNode.stream()
                .filter(calcValTreeNode -> calcValTreeNode.isSummary())
                .map(calcValTreeNode -> new int[]{calcValTreeNode.getCalcVal().getStartRow(), calcValTreeNode.getCalcVal().getEndRow()})
                .collect(Collectors.toList());
        return row -> summaryColInterval.stream().anyMatch(interval -> interval[0] <= row && row <= interval[1]);
    }

    /**
     * Same interval scheme for remark nodes, over columns.
     */
    public static IntPredicate getRemarkColPredicate(List<ReportCalcValTreeNode> allColDimTreeNode) {
        List<int[]> remarkColInterval = allColDimTreeNode.stream().filter(calcValTreeNode -> calcValTreeNode.isRemark())
                .map(calcValTreeNode -> new int[]{calcValTreeNode.getCalcVal().getStartCol(), calcValTreeNode.getCalcVal().getEndCol()})
                .collect(Collectors.toList());
        return col -> remarkColInterval.stream().anyMatch(interval -> interval[0] <= col && col <= interval[1]);
    }

    /**
     * 获取计划报表所包含的期间id（包含明细、汇总期间，不含参照期间）
     */
    public static Set<Long> getAllPeriodMemberIds(Report report) {
        // Ids are collected into a set, so a period appearing twice yields one id.
        return getAllPeriodMember(report).stream().map(DimMember::getId).collect(Collectors.toSet());
    }

    /**
     * 获取计划报表所包含的期间（包含明细、汇总期间，不含参照期间）
     */
    public static List<PeriodMember> getAllPeriodMember(Report report) {
        // Delegates with needReference false, leaving out the reference period.
        return getAllPeriodMember(report, false);
    }

    /**
     * 获取计划报表所包含的期间（可选：包含明细、汇总、参照期间）
     *
     * @param needReference 是否需要引用期间
     */
    public static List<PeriodMember> getAllPeriodMember(Report report, boolean needReference) {
        // Works on a copy, so the report's own period list is not changed.
        List<PeriodMember> periodMembers = Lists.newArrayList(report.getPeriodMemberList());
        // The reference period is added before the size check, so a single-period report with a
        // reference period has two entries and skips the single-period branch.
        if (needReference && Objects.nonNull(report.getReferencePeriodMember())) {
            periodMembers.add(report.getReferencePeriodMember());
        }
        // With exactly one period, the current period's detail periods are appended.
        if (periodMembers.size() == 1) {
            periodMembers.addAll(report.getCurrentReportPeriodDetail());
            return periodMembers;
        }
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        // Without a detail period type there are no detail periods to add.
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            return periodMembers;
        }
        // Rolling reports that contain detail get every child member of every period member
        // appended, cast to PeriodMember.
        if (report.isRollContainsDetail()) {
            periodMembers.addAll(report.getPeriodMemberList().stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(PeriodMember.class::cast).collect(Collectors.toList()));
            return periodMembers;
        }
        periodMembers.addAll(report.getCurrentReportPeriodDetail());
        return periodMembers;
    }

    /**
     * 如果有明细期间，取最小的明细期间，否则取本期期间
     */
    public static PeriodMember getFirstPeriod(Report report) {
        // Returns the detail period with the earliest start date, or the current period when there
        // are no detail periods.
        List<PeriodMember> currentReportPeriodDetail = report.getCurrentReportPeriodDetail();
        if (EmptyUtil.isEmpty(currentReportPeriodDetail)) {
            return report.getCurrentReportPeriod();
        }
        return currentReportPeriodDetail.stream().min(Comparator.comparing(PeriodMember::getStartDate)).orElse(null);
    }


    /**
     * 获取报表所包含的期间（明细）
     */
    public static List<PeriodMember> getReportPeriod(Report report) {
        // Without detail periods the result is an immutable single-element list holding the
        // current period.
        List<PeriodMember> currentReportPeriodDetail = report.getCurrentReportPeriodDetail();
        if (EmptyUtil.isEmpty(currentReportPeriodDetail)) {
            return Collections.singletonList(report.getCurrentReportPeriod());
        }
        return currentReportPeriodDetail;
    }

    /**
     * 获取报表所包含的期间（明细、滚动汇总）
     */
    public static List<PeriodMember> getReportPeriodAndRollPeriod(Report report) {
        // Returns the children of all period members only when a detail period type exists and the
        // report rolls with detail; otherwise the same result as getReportPeriod.
        List<PeriodMember> currentReportPeriod = getReportPeriod(report);
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            return currentReportPeriod;
        }
        if (!report.isRollContainsDetail()) {
            return currentReportPeriod;
        }
        return report.getPeriodMemberList().stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(PeriodMember.class::cast).collect(Collectors.toList());
    }

    /**
     *  判断当前明细行是不是辅助行（本期或累计行）
     * @param dataDimList 当前行的所有维度，CalcValTreeNode.dimList
     * @param allTemplateDim 当前模板所有维度
     * @return if true，stands for 辅助行
     */
    public static boolean isAuxiliaryInfo(List<TemplateDim> dataDimList, List<TemplateDim> allTemplateDim) {
        // Counts entries whose dimension type is a main type, skipping null entries and null
        // types; with 4 such dimensions in the template and 3 in the row, the row counts as
        // auxiliary.
        long templateMainDimSize = allTemplateDim.stream()
                .filter(Objects::nonNull)
                .filter(item -> Objects.nonNull(item.getDimType()))
                .filter(item -> item.getDimType().isMainDimensionType()).count();
        long dataMainDimSize = dataDimList.stream()
                .filter(Objects::nonNull)
                .filter(item -> Objects.nonNull(item.getDimType()))
                .filter(item -> item.getDimType().isMainDimensionType()).count();
        // 主维度个数少于模版中主维度个数的行即为辅助行
        return dataMainDimSize < templateMainDimSize;
    }

    /**
     * 获取明细表页面维度ID，及每组页面维度值对应的最大数据行行号map
     * @param report 报表含单元格数据
     * @param template 报表模版
     * @param fundPlanSystem 系统方案
     * @return 1. 页面维度ID，2. 每组页面维度值对应的最大数据行行号map
     */
    public static Pair<List<Long>, Map<String, Integer>> getDetailReportPageDimListAndDataMaxRowMap(Report report, ReportTemplate template, FundPlanSystem fundPlanSystem) {
        // Any template type other than DETAIL yields an empty id list and an empty map.
        if (template.getTemplateType() != TemplateType.DETAIL) {
            return Pair.of(new ArrayList<>(0), Maps.newHashMapWithExpectedSize(0));
        }
        // 1. 页面维度ID，及页面维度值的组合
        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
        // 2. 当前计划表的索引查询
        QueryIndexInfo<Object, ReportData> queryIndexInfo = report.getQueryIndexInfo(fundPlanSystem);
        Map<String, Integer> pageDataMaxRowMap = Maps.newHashMapWithExpectedSize(8);
        final List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
        List<List<Long>> right = pageDimAndValGroup.getRight();
        // 遍历所有页面维度的值，来构造每个维度值的key和单元格数据最大行的维度值对应Map
        // 例如：
        //     页面维度分别是现金流、预算项目，左右维度都有2个值，则遍历到的每个pageDimValList即 [现金流1， 预算项目1]、[现金流1， 预算项目2]、[现金流2， 预算项目1]、[现金流2， 预算项目2]
        //     再取每个pageDimValList下单元格的最大行，来作为value
        //     其中key使用每个"#"连接每个页面维度值，作为Map的key，例如"现金流1#预算项目1"
        for (List<Long> pageDimValList : right) {
            // Widens the Long values to Object so they fit DimensionInfoBean.of.
            List<Object> collect = pageDimValList.stream().map(item -> item).collect(Collectors.toList());
            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(pageDimIdList, collect);
            // The largest row among all data indexed under this combination of page values.
            Optional<Integer> singlePageMaxRowOpt = queryIndexInfo.findList(dimensionInfoBean).stream().map(ReportData::getRow).max(Integer::compareTo);
            // With no data, the row before the first data row is used, e.g. totalRow 2 and
            // dataStartRow 3 give 2 + 3 - 1 = 4.
            int currMaxRow = singlePageMaxRowOpt.orElseGet(() -> {
                // 当前页面维度值下没有任何数据，则取数据起始行的前一行
                boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
                int pageDataStartRow = report.getTemplate().getTotalRow() + report.getTemplate().getDataStartRow(hasDetailPeriod);
                return pageDataStartRow - 1;
            });
            // The key joins the member ids with "#", e.g. ids 101 and 202 give "101#202".
            String pageDimValStr = String.join("#", pageDimValList.stream().map(Object::toString).collect(Collectors.toList()));
            pageDataMaxRowMap.put(pageDimValStr, currMaxRow);
        }
        return Pair.of(pageDimIdList, pageDataMaxRowMap);
    }

    /**
     * Returns the subject dimension id only when the column dimensions include both a SUBJECTS and
     * an ACCOUNTTYPE dimension; if a type occurs more than once, the last one found is used.
     */
    public static Optional<Long> getSubjectDimIdIfNeedUpdateSubjectFlow(ReportTemplate reportTemplate) {
        TemplateDim subjectColTempDim = null, subjectFlowColTempDim = null;
        List<TemplateDim> templateColDimList = reportTemplate.getColDimList();
        for (TemplateDim templateDim : templateColDimList) {
            if (templateDim.getDimType() == DimensionType.SUBJECTS) {
                subjectColTempDim = templateDim;
            }

            if (templateDim.getDimType() == DimensionType.ACCOUNTTYPE) {
                subjectFlowColTempDim = templateDim;
            }
        }
        if (subjectColTempDim == null || subjectFlowColTempDim == null) {
            return Optional.empty();
        }
        Long dimensionId = subjectColTempDim.getDimensionId();
        // A subject dimension without an id also gives an empty result.
        return dimensionId == null ? Optional.empty() : Optional.of(dimensionId);
    }

    /**
     * Returns the column of a leaf in the column tree carrying the subject dimension id, or -1
     * when the pair of dimensions or such a leaf is absent; with several matching leaves, findAny
     * may return any of them.
     */
    public static int getSubjectColIfNeedUpdateSubjectFlow(ReportTemplate reportTemplate, ReportCalcTree colDimTree) {
        Optional<Long> subjectDimIdOpt = getSubjectDimIdIfNeedUpdateSubjectFlow(reportTemplate);
        if (!subjectDimIdOpt.isPresent()) {
            return -1;
        }
        Long subjectDimId = subjectDimIdOpt.get();
        Optional<ReportCalcVal> subjectCalcValOpt = colDimTree.getLeafList().stream()
                .map(calcValTreeNode -> calcValTreeNode.getCalcVal())
                .filter(reportCalcVal -> Objects.equals(subjectDimId, reportCalcVal.getDimensionId())).findAny();
        if (subjectCalcValOpt.isPresent()) {
            return subjectCalcValOpt.get().getCol();
        }
        return -1;
    }

    public static void sortDetailReportDataRowByDim(ReportTemplate reportTemplate, List<ReportData> reportDataList, FundPlanSystem system) {
        // Passes a null index, so one is built from the data list.
        sortDetailReportDataRowByDim(reportTemplate, reportDataList, system, null);
    }

    /**
     * 根据维度排序规则对明细报表数据进行排序
     * @param reportTemplate 当前报表模版
     * @param reportDataList 当前报表数据列表
     * @param system 预算方案
     * @param queryIndexInfo 当前方案的查询索引，为空会新建
     */
    public static void sortDetailReportDataRowByDim(ReportTemplate reportTemplate, List<ReportData> reportDataList, FundPlanSystem system, QueryIndexInfo<Object, ReportData> queryIndexInfo) {
        // 1. 只有明细表或者 非辅助行数据才参与排序
        if (!reportTemplate.getTemplateType().isDetail() || CollectionUtils.isEmpty(reportDataList)
                || reportDataList.stream().allMatch(ReportData::isAuxiliaryInfo)) {
            return;
        }
        // A built index holds non-auxiliary data only, so auxiliary rows keep their row numbers.
        queryIndexInfo = queryIndexInfo != null ? queryIndexInfo : QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, system, rd -> !rd.isAuxiliaryInfo());
        // 2. 维度排序的优先级：组织 > 期间 > 科目 > 币别
        LinkedHashMap<Long, Integer> sortDimId2IdxMap = new LinkedHashMap<>(4, 1.0f);
        List<DimensionType> sortDimTypeList = Arrays.asList(DimensionType.ORG, DimensionType.PERIOD, DimensionType.SUBJECTS, DimensionType.CURRENCY);
        sortDimTypeList.forEach(dimensionType -> sortDimId2IdxMap.put(system.getMainDimensionByDimType(dimensionType).getId(), -1));
        // 填入维度对应的值在维度列表的索引位置
        Optional<ReportData> reportDataOpt = reportDataList.stream().filter(rd -> !rd.isAuxiliaryInfo()).findAny();
        if (!reportDataOpt.isPresent()) {
            return;
        }
        List<TemplateDim> tplDimList = reportDataOpt.get().getDimList();
        IntStream.range(0, tplDimList.size()).filter(i ->
                sortDimId2IdxMap.containsKey(tplDimList.get(i).getDimensionId()))
                .forEach(i -> sortDimId2IdxMap.put(tplDimList.get(i).getDimensionId(), i));

        // 维度值id到维度值对象的映射
        Map<Long, DimMember> memberId2DimMemberMap = system.getDimList().stream().filter(dim ->
                sortDimId2IdxMap.containsKey(dim.getId())).map(Dimension::getAllDimMemberList).flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        
        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = reportTemplate.buildPageDimAndValGroup();
        List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
        Set<Long> pageDimIdSet = new HashSet<>(pageDimIdList);
        List<List<Long>> pageDimValGroupList = pageDimAndValGroup.getRight();
        // 3. 按照不同页面分开排序
        for (List<Long> pageDimValList : pageDimValGroupList) {
            List<Object> pageDimValObjList = pageDimValList.stream().map(item -> item).collect(Collectors.toList());
            DimensionInfoBean pageDimInfoBean = DimensionInfoBean.of(pageDimIdList, pageDimValObjList);
            List<ReportData> pageReportDataList = queryIndexInfo.findList(pageDimInfoBean);
            if (CollectionUtils.isEmpty(pageReportDataList)) {
                continue;
            }
            // 按维度成员排序码排序，页面维度不参与比较
            List<ReportData> sortReportDataList = pageReportDataList.stream().sorted((rd1, rd2) -> {
                for (Map.Entry<Long, Integer> entry : sortDimId2IdxMap.entrySet()) {
                    Long dimId = entry.getKey();
                    // Page dimensions are skipped because every cell in one page group has the
                    // same value for them.
                    if (pageDimIdSet.contains(dimId)) {
                        continue;
                    }
                    int idx = entry.getValue();
                    Long rd1CurrDimVal = (Long) rd1.getDimValList().get(idx);
                    Long rd2CurrDimVal = (Long) rd2.getDimValList().get(idx);
                    DimMember dimMember1 = memberId2DimMemberMap.get(rd1CurrDimVal);
                    DimMember dimMember2 = memberId2DimMemberMap.get(rd2CurrDimVal);
                    // Members are compared by sort code; the first dimension that differs decides
                    // the order.
                    int compareVal = dimMember1.getSortCode().compareTo(dimMember2.getSortCode());
                    if (!NumberUtils.equalsZero(compareVal)) {
                        return compareVal;
                    }
                }
                return 0;
            }).collect(Collectors.toList());

            // Rows are renumbered from the smallest original row in the page group, advancing by
            // one each time the original row changes; sorted original rows 7, 7, 5, 9 with minimum
            // 5 become 5, 5, 6, 7.
            int minRow = sortReportDataList.stream().mapToInt(ReportData::getRow).min().orElse(0);
            int preReportDataOldRow = -1;
            int offset = -1;
            for (ReportData reportData : sortReportDataList) {
                if (preReportDataOldRow != reportData.getRow()) {
                    offset ++;
                }
                preReportDataOldRow = reportData.getRow();
                reportData.setRow(minRow + offset);
                // Every moved cell is marked dirty, even when its row number ends up unchanged.
                reportData.setDirty(Boolean.TRUE);
            }
        }
    }

    public static void resetDetailReportRowWithoutDirtyFlag(Report report, FundPlanSystem system) {
        // Renumbers rows first, then clears the dirty flag on every data item, including ones the
        // renumbering never touched.
        resetDetailReportRow(report, system);
        if (report != null && CollectionUtils.isNotEmpty(report.getReportDataList())) {
            report.getReportDataList().forEach(data -> data.setDirty(Boolean.FALSE));
        }
    }

    /**
     * 明细表数据同一组页面维度值下，按照原行号顺序从数据起始行连续重排行号
     * @param report 当前报表
     * @param system 预算方案
     */
    public static void resetDetailReportRow(Report report, FundPlanSystem system) {
        resetDetailReportRow(report, system, null);
    }

    /**
     * 明细表数据同一组页面维度值下，按照原行号顺序从数据起始行连续重排行号
     * @param report 当前报表
     * @param system 预算方案
     * @param queryIndexInfo 当前方案的查询索引
     */
    public static void resetDetailReportRow(Report report, FundPlanSystem system, QueryIndexInfo<Object, ReportData> queryIndexInfo) {
        // Returns without change on any missing input, a non-detail template or a missing period
        // type.
        if (report == null || CollectionUtils.isEmpty(report.getReportDataList()) || report.getTemplate() == null
                || report.getTemplate().getTemplateType() == null || !report.getTemplate().getTemplateType().isDetail()
        || system == null || report.getReportPeriodType() == null) {
            return;
        }
        // A built index covers all data, auxiliary rows included, so they are renumbered as well.
        queryIndexInfo = queryIndexInfo != null ? queryIndexInfo : QueryIndexInfoMapGenerator.buildReportDataIndex(report.getReportDataList(), system, rd -> true);

        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = report.getTemplate().buildPageDimAndValGroup();
        List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
        List<List<Long>> pageDimValGroupList = pageDimAndValGroup.getRight();
        boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
        // First data row of each page group: the template's total rows plus its data start row,
        // which depends on whether detail periods exist.
        int pageDataStartRow = report.getTemplate().getTotalRow() + report.getTemplate().getDataStartRow(hasDetailPeriod);
        for (List<Long> pageDimValList : pageDimValGroupList) {
            List<Object> pageDimValObjList = pageDimValList.stream().map(item -> item).collect(Collectors.toList());
            DimensionInfoBean pageDimInfoBean = DimensionInfoBean.of(pageDimIdList, pageDimValObjList);
            List<ReportData> pageReportDataList = queryIndexInfo.findList(pageDimInfoBean);
            if (CollectionUtils.isEmpty(pageReportDataList)) {
                continue;
            }
            // Rows above zero are grouped in ascending order by a TreeMap; data at row 0 or below
            // keeps its row.
            Map<Integer, List<ReportData>> sortedRowMap = pageReportDataList.stream().filter(item -> item.getRow() > 0).collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toCollection(LinkedList::new)));
            // Each distinct original row gets the next line, closing gaps: with a start row of 4,
            // rows 6, 9 and 12 become 4, 5 and 6, and cells sharing a row keep sharing it.
            int line = pageDataStartRow;
            for (Map.Entry<Integer, List<ReportData>> entry : sortedRowMap.entrySet()) {
                List<ReportData> dataList = entry.getValue();
                for (ReportData data : dataList) {
                    data.setRow(line);
                    data.setDirty(Boolean.TRUE);
                }
                line ++;
            }
        }
    }

    /**
     * 将明细表行号，映射到本行的主维度值列表
     * @param book 当前明细报表模版
     * @return 行号 -> 本行主维度值列表
     */
    public static Map<Integer, List<Long>> createDetailReportPerRowMainDimValMap(Book book) {
        // Scans every cell of the sheet's two-dimensional array and groups the matching member
        // values by the cell's row.
        Sheet sheet = book.getSheet();
        Map<Integer, List<Long>> perRowMainDimValMap = new HashMap<>(sheet.getTwoDimCoord().length);
        // A cell counts when it is non-empty, of DATADIMS type, holds a Long value and is an F7
        // widget whose widget value is "fpm_member".
        Predicate<Cell> mainDimValCellPredicate = cell -> EmptyUtil.isNoEmpty(cell) && CellDimTypeEnum.DATADIMS == cell.getCellDimType() &&
                cell.getValue() instanceof Long && CellTypeEnum.F7WIDGET == cell.getCellType() && Objects.equals("fpm_member", cell.getWidgetValue());
        for (Cell[] colArray : sheet.getTwoDimCoord()) {
            for (Cell col : colArray) {
                if (mainDimValCellPredicate.test(col)) {
                    // Values are appended in scan order, so each row's list follows the order of
                    // the cells in the array.
                    List<Long> mainDimValList = perRowMainDimValMap.computeIfAbsent(col.getRow(), val -> new ArrayList<>(7));
                    mainDimValList.add((Long)col.getValue());
                }
            }
        }
        return perRowMainDimValMap;
    }

}
