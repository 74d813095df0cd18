/*
 * Builds readable log strings for a fund plan system's report data rows, dimension info beans and
 * index tree nodes. Most methods look up dimension member ids, turn them into member names joined
 * with "/", and then add the row's amount fields. The list forms of formatReportData and
 * formatDimensionBeanInfo do the work, and the single-item overloads wrap their argument in a
 * singleton list. checkRepeatData builds a dimension index tree for a report and formats the first
 * group of rows that land on the same node. formatReportDataByFilter loads the system from the
 * first row, and the one-argument formatReportData reads member names from fpm_member.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class LogFormatUtil {

    /**
     * 格式化报表数据行
     *
     * @param reportData 报表数据行
     * @param fundPlanSystem 资金计划体系
     * @return 格式化后的报表数据行(维度值/维度值planAmt:100,reportPlanAmt:120...)
     */
    public static String formatReportData(ReportData reportData, FundPlanSystem fundPlanSystem) {
        // The result ends with "\r\n", like every row the list form writes.
        return formatReportData(Collections.singletonList(reportData), fundPlanSystem);
    }
    /**
     * Returns the formatted rows of the first tree node that holds more than one row after the
     * current row is added, or "" when no such node appears. Only that first duplicate group is
     * reported, because the loop returns as soon as it finds one.
     */
    public static String checkRepeatData(Report report, FundPlanSystem fundPlanSystem) {
        IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createReportDataStrategy(report, fundPlanSystem);
        DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
        DimensionIndexTree indexTree = generator.build();
        // 从indexTree中查到值相同的
        for (ReportData reportData : report.getReportDataList()) {
            // These two lists are filled in step, so the dimension id at position k pairs with the
            // member value at position k. This needs getDimValList to line up index for index with
            // getDimList.
            List<Long> dimIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> dimMemIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> prepareDatas = reportData.getDimValList();
            for (int inx = 0; inx < reportData.getDimList().size(); inx++) {
                TemplateDim templateDim = reportData.getDimList().get(inx);
                // Detail dimensions are left out of the key, so two rows that differ only in
                // detail dimensions count as duplicates.
                if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                    dimIdList.add(templateDim.getDimensionId());
                    dimMemIdList.add(prepareDatas.get(inx));
                }
            }
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            dimensionInfoBean.setDimensionIdList(dimIdList);
            dimensionInfoBean.setMemberIdList(dimMemIdList);
            // When no node matches the key, find gives null and the row is skipped.
            TreeNode node = indexTree.find(dimensionInfoBean);
            if (node != null) {
                // addData builds up rows on the tree node. The tree is local to this call, so it
                // is thrown away afterwards.
                node.addData(reportData);
                // Example: two rows share the key [dim 1 → member 10, dim 2 → member 20]. The
                // second row makes the node's list size 2, so both rows are formatted and
                // returned.
                if (!CollectionUtils.isEmpty(node.getDataList()) && node.getDataList().size() > 1) {
                    List<ReportData> repeatData = node.getDataList().stream().map(item -> (ReportData) item).collect(Collectors.toList());
                    return formatReportData(repeatData, fundPlanSystem);
                }
            }
        }
        // No node collected two rows.
        return "";
    }

    /**
     * 格式化报表数据
     *
     * @param reportDataList 报表数据列表
     * @param fundPlanSystem 资金计划体系
     * @return 格式化后的报表数据列表
     */
    public static String formatReportData(List<ReportData> reportDataList, FundPlanSystem fundPlanSystem) {
        // Rows share one StringBuilder, and each row becomes one "\r\n"-terminated line of names
        // and amounts.
        StringBuilder sb = new StringBuilder();
        for (ReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dataDimValList = reportData.getDimValList();
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (!templateDim.isDetailDim()) {
                    Long dimensionId = templateDim.getDimensionId();
                    // The value at index i is cast to Long, so every non-detail dimension value
                    // must be a Long member id. Ids that no member matches add no name.
                    Dimension dimension = fundPlanSystem.getMainDimensionByDimensionId(dimensionId);
                    DimMember dimMember = dimension.getDimMemberById((Long) dataDimValList.get(i));
                    if (dimMember != null) {
                        sb.append(dimMember.getName()).append("/");
                    }
                }
            }
            // 删除最后一个"/"
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            // toPlainString prints the amount without an exponent, so 1E+3 is written as 1000.
            // There is no separator between the last name and "planAmt", which gives
            // "A/BplanAmt:100,reportPlanAmt:120,...".
            sb.append("planAmt:").append(CommonUtils.getValueIfNull(reportData.getPlanAmt()).toPlainString()).
                    append(",reportPlanAmt:").append(CommonUtils.getValueIfNull(reportData.getReportPlanAmt()).toPlainString()).
                    append(",originalPlanAmt:").append(CommonUtils.getValueIfNull(reportData.getOriginalPlanAmt()).toPlainString()).
                    append(",offsetAmt:").append(CommonUtils.getValueIfNull(reportData.getOffsetAmt()).toPlainString()).
                    append(",lockAmt:").append(CommonUtils.getValueIfNull(reportData.getLockAmt()).toPlainString()).
                    append(",holdLockAmt:").append(CommonUtils.getValueIfNull(reportData.getHoldLockAmt()).toPlainString()).
                    append(",actAmt:").append(CommonUtils.getValueIfNull(reportData.getActAmt()).toPlainString()).
                    append(",holdActAmt:").append(CommonUtils.getValueIfNull(reportData.getHoldActAmt()).toPlainString()).
                    append(",reportDataId:").append(reportData.getId()).
                    append(",reportId:").append(reportData.getReportId());
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public static String formatDimensionBeanInfo(DimensionInfoBean dimensionInfoBean, FundPlanSystem system) {
        return formatDimensionBeanInfo(Collections.singletonList(dimensionInfoBean), system);
    }

    public static String formatDimensionBeanInfo(List<DimensionInfoBean> dimensionInfoBeanList, FundPlanSystem system) {
        StringBuilder sb = new StringBuilder();
        // Maps each member id to its member across all main dimensions. Dimensions with a null
        // member list are skipped, and when an id repeats the first member is kept. The lookup
        // below uses only the member id, and the dimension id list supplies only the loop length.
        Map<Long, DimMember> dimMemberMap = system.getMainDimList().stream().map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        for (DimensionInfoBean dimensionInfoBean : dimensionInfoBeanList) {
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            for (int i = 0; i < dimensionIdList.size(); i++) {
                // memberIdList is read up to the size of dimensionIdList, so it must be at least
                // that long and hold Long values. Unknown ids add nothing.
                DimMember dimMember = dimMemberMap.get((Long) memberIdList.get(i));
                if (!Objects.isNull(dimMember)) {
                    sb.append(dimMember.getName()).append("/");
                }
            }
            sb.append("\r\n");
        }
        // 删除末尾的换行符
        if (sb.length() > 0) {
            // This removes only the final character, which is the '\n' of the last "\r\n". The
            // '\r' and each line's trailing "/" remain.
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 过滤报表数据
     *
     * @param sourceData 报表数据
     * @param filter     过滤条件
     */
    public static String formatReportDataByFilter(List<ReportData> sourceData, Predicate<ReportData>... filter) {
        // The system comes from the first row's system id. sourceData must therefore be non-empty
        // (get(0) throws otherwise), and all rows are formatted against that one system.
        FundPlanSystem system = new DimensionRepository().loadSystem(sourceData.get(0).getSystemId());
        // All predicates are joined with and. When no predicate is passed, orElse keeps every row.
        List<ReportData> res = sourceData.stream()
                .filter(
                        Arrays.stream(filter).reduce(Predicate::and).orElse(t -> true)
                )
                .collect(Collectors.toList());
        return formatReportData(res, system);
    }

    /**
     * Nodes that have no dimension info bean are dropped before formatting.
     */
    public static String getPaths(List<TreeNode> treeNodeList, FundPlanSystem fundPlanSystem) {
        List<DimensionInfoBean> dimensionInfoBeanList = treeNodeList.stream().map(TreeNode::getDimInfoBean)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return formatDimensionBeanInfo(dimensionInfoBeanList, fundPlanSystem);
    }

    /**
     * 格式化报表数据的维度信息
     *
     * @param reportData  格式化目标的数据
     * @param dimMemberMap 维度值缓存
     * @return 维度信息
     */
    public static String formatRDDimensionValue(ReportData reportData, Map<Object, DimMember> dimMemberMap) {
        // Returns "" for a null row or an empty member map.
        if (reportData == null || EmptyUtil.isEmpty(dimMemberMap)) {
            return "";
        }
        // The map is keyed by the raw dimension values, so the key types must match exactly.
        // Example: values [1, 2, 3] where only 1 and 3 are in the map give "N1/N3"; null values
        // are skipped too.
        return reportData.getDimValList().stream()
                .filter(Objects::nonNull)
                .map(dimMemberMap::get)
                .filter(Objects::nonNull)
                .map(DimMember::getName)
                .collect(Collectors.joining("/"));
    }
    /**
     * Builds a small text table from one row: a header of dimension names, a dashed line, then
     * member names and planAmt. It queries fpm_member once for all of the row's values.
     */
    public static String formatReportData(ReportData reportData) {
        StringBuilder print = new StringBuilder("-------------------------------------------");
        print.append("\n\t");
        List<TemplateDim> dimList = reportData.getDimList();
        for (TemplateDim templateDim : dimList) {
            print.append("|").append(templateDim.getDimensionName()).append("|");
        }
        print.append("| planAmt |");
        print.append("\n\t");
        // The dashed line has two dashes per dimension plus one more pair for the planAmt column,
        // whatever the width of the names.
        for (int i = 0; i < dimList.size(); i++) {
            print.append("——");
        }
        print.append("——");
        print.append("\n\t");
        List<Object> dimValList = reportData.getDimValList();
        // Every value in the row, including values that are not Long, goes into the "in" filter of
        // a single query.
        DynamicObjectCollection memberResult = QueryServiceHelper.query("fpm_member", "id,name",
                new QFilter[]{
                        new QFilter("id", "in", dimValList)
                });
        Map<Long, String> memMap = memberResult.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("name")));
        for (Object memId : dimValList) {
            // A value that is not a Long is printed as it is instead of being looked up.
            if (!(memId instanceof Long)) {
                print.append("|").append(memId).append("|");
                continue;
            }
            // A Long id that the query did not return gives null, which appends as the text
            // "null".
            String name = memMap.get((Long) memId);
            print.append("|").append(name).append("|");
        }
        print.append("|").append(reportData.getPlanAmt()).append("|");
        return print.toString();
    }
}
