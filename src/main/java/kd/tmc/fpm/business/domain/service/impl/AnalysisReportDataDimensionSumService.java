/*
 * Rolls report data up the member hierarchy of chosen dimensions. The inherited rebuild runs
 * first. Then, for each dimension registered with addSumDimension, every leaf of the report's
 * index tree is visited from the deepest member level upward. Any leaf whose member has child
 * members, and which holds no data yet, gets one new row holding the summed amounts of its
 * children's leaves. The sum is built by the consumer that getSumAction returns, using
 * createIfNeed and addAmount2ReportCurrency. Finally, the report data list is rebuilt from all
 * leaves, so it includes the new rows.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class AnalysisReportDataDimensionSumService extends AbstractAnalysisReportDataBuildService{
    // 需要合计的维度
    private List<Long> sumDimensionIds = new ArrayList<>(4);

    public AnalysisReportDataDimensionSumService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        super(abstractAnalysisReportDataBuildService);
    }

    /**
     * Returns this so several dimensions can be chained before the build runs. Ids are appended in
     * call order, and the dimensions are summed in that order.
     */
    public AnalysisReportDataDimensionSumService addSumDimension(Long dimensionId) {
        sumDimensionIds.add(dimensionId);
        return this;
    }

    @Override
    protected void rebuildData() {
        // The inherited rebuild must run first so the index tree leaves hold the data that gets
        // summed.
        super.rebuildData();

        // 合计维度为空，不合计直接返回
        if (EmptyUtil.isEmpty(sumDimensionIds)) {
            return;
        }

        // 明细模板不进行合计，直接返回
        if (analysisTemplate.getTemplateType().isDetail()) {
            return;
        }


        DimensionIndexTree indexTree = this.analysisReport.getIndexTree(system);
        List<TreeNode> leafList = indexTree.getLeafList();

        // 逐个维度进行合计
        for (Long dimensionId : sumDimensionIds) {
            Dimension orgDimension = this.system.getMainDimensionByDimensionId(dimensionId);
            List<DimMember> allDimMemberList = orgDimension.getAllDimMemberList();
            // Members keyed by id. If an id repeats, the first member wins.
            Map<Long, DimMember> dimMemberMap = allDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (k1,k2)->k1));
            Consumer<TreeNode> sumAction = getSumAction(orgDimension, dimMemberMap);
            // 需要先从子节点开始计算，保证正确性
            leafList.stream().sorted(Comparator.comparing(treeNode -> {
                DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
                Object member = dimInfoBean.getMemberByDimensionId(orgDimension.getId());
                if (EmptyUtil.isEmpty(member)) {
                    return 1;
                }
                DimMember dimMember = dimMemberMap.get(member);
                if (Objects.isNull(dimMember)) {
                    return 1;
                }
                return -dimMember.getLevel();
            })).forEach(sumAction);
        }

        // 将合计后的数据重新放置到reportDataList
        List<ReportData> reportDataList =
                leafList.stream().map(TreeNode::getDataList)
                        .filter(Objects::nonNull)
                        .flatMap(Collection::stream)
                        .map(ReportData.class::cast)
                        .collect(Collectors.toList());

        // The list is rebuilt from every leaf, including new sum rows. Each entry is cast to
        // ReportData, so every entry must be one.
        this.analysisReport.setReportDataList(reportDataList);
    }

    /**
     * The parent-to-children map is built once per dimension and shared by every call of the
     * returned consumer. Members without a parent id add no entry.
     */
    public Consumer<TreeNode> getSumAction(Dimension orgDimension, Map<Long, DimMember> dimMemberMap) {
        Long orgDimensionId = orgDimension.getId();

        DimensionIndexTree indexTree = this.analysisReport.getIndexTree(this.system);

        // 构建父子映射
        Map<Long, Set<Long>> parentChildrenMap =
                dimMemberMap.values().stream()
                        .filter(dimMember -> EmptyUtil.isNoEmpty(dimMember.getParentId()))
                        .collect(Collectors.groupingBy(DimMember::getParentId,
                                Collectors.mapping(DimMember::getId, Collectors.toSet())));

        return treeNode -> {
            DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
            Object memberId = dimInfoBean.getMemberByDimensionId(orgDimensionId);
            if (EmptyUtil.isEmpty(memberId)) {
                return;
            }

            DimMember dimMember = dimMemberMap.get(memberId);
            if (Objects.isNull(dimMember)) {
                return;
            }

            // 存在父成员依赖
            if (!parentChildrenMap.containsKey(memberId)) {
                return;
            }
            Set<Long> childrenId = parentChildrenMap.get(memberId);
            if (EmptyUtil.isEmpty(childrenId)) {
                return;
            }

            // A null list is replaced by a new list attached to the node, so the sum row added at
            // the end is kept.
            List<Object> currentNodeDataList = treeNode.getDataList();
            if (Objects.isNull(currentNodeDataList)) {
                currentNodeDataList = new ArrayList<>(2);
                treeNode.setDataList(currentNodeDataList);
            }

            ReportData sumRd = null;

            if (!EmptyUtil.isEmpty(currentNodeDataList)) {
                sumRd = (ReportData) currentNodeDataList.get(0);
            }

            // 已有数据的节点不再合计
            if (sumRd != null) {
                return;
            }

            // The copy leaves the node's own key untouched. On each pass, the same dimension slot
            // is overwritten with the next child id, to find the leaf that differs only in this
            // dimension.
            DimensionInfoBean copy = dimInfoBean.copy();
            for (Long childId : childrenId) {
                copy.replaceValueIfContains(orgDimensionId, childId);

                TreeNode orgLeafNode = indexTree.find(copy);
                if (Objects.isNull(orgLeafNode)) {
                    continue;
                }

                List<Object> dataList = orgLeafNode.getDataList();
                if (EmptyUtil.isEmpty(dataList)) {
                    continue;
                }

                // The first ReportData found seeds the sum row. If that row's dimension values
                // lack the child id, createIfNeed returns null, the row adds nothing, and the next
                // row tries again.
                for (Object data : dataList) {
                    if (!(data instanceof ReportData)) {
                        continue;
                    }
                    ReportData rd = (ReportData) data;
                    sumRd = createIfNeed(sumRd, rd, childId, memberId);
                    if (sumRd == null) {
                        continue;
                    }
                    addAmount2ReportCurrency(sumRd, rd);
                }

            }


            // A row is added only when at least one child row was seeded and summed. Otherwise the
            // node stays empty.
            if (sumRd != null) {
                currentNodeDataList.add(sumRd);
            }
        };
    }

    /**
     * Adds all six amounts as they are, with no currency conversion, since children share the
     * parent's currency.
     */
    private void addAmount2ReportCurrency(ReportData sumRd, ReportData childRd) {
        sumRd.addPlanAmt(childRd.getPlanAmt());
        sumRd.addLockAmt(childRd.getLockAmt());
        sumRd.addActAmt(childRd.getActAmt());
        sumRd.addReportPlanAmt(childRd.getReportPlanAmt());
        sumRd.addOriginalPlanAmt(childRd.getOriginalPlanAmt());
        sumRd.addPlanReferenceAmt(childRd.getPlanReferenceAmt());
    }

    /**
     * Returns an existing sum row unchanged. Otherwise it copies the child row, swaps the child id
     * for the parent id, and zeroes the amounts. For example, dimension values [12, 5] with child
     * 12 and parent 10 become [10, 5] with zero amounts.
     */
    private ReportData createIfNeed(ReportData sumRd, ReportData rd, Long orgId, Object parentId) {
        if (sumRd != null) {
            return sumRd;
        }
        sumRd = new ReportData(rd);
        int index = rd.getDimValList().indexOf(orgId);
        if (index == -1) {
            return null;
        }
        sumRd.getDimValList().set(index, parentId);

        sumRd.clearAmt();
        return sumRd;
    }
}
