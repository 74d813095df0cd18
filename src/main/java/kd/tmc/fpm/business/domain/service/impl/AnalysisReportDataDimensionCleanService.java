/*
 * Adds a cleanup pass to the dimension-sum rebuild that empties the data of descendant members
 * wherever a parent member in a summed dimension has data of its own. rebuildData runs the
 * inherited rebuild first. Only if the report asks for cleaning does it turn summing on, rebuild
 * the report's index tree and run doRebuildData(false) again, and during that pass getSumAction
 * supplies the per-node cleanup. The parent node keeps its data, while nodes found for its
 * children, grandchildren and deeper members have their data lists cleared.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class AnalysisReportDataDimensionCleanService extends AnalysisReportDataDimensionSumService {

    public AnalysisReportDataDimensionCleanService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        super(abstractAnalysisReportDataBuildService);
    }

    @Override
    protected void rebuildData() {
        super.rebuildData();
        //不需要删除直接返回
        if (!analysisReport.needClean()) {
            return;
        }
        analysisReport.setNeedSum(true);

        analysisReport.rebuildTree(system);
        doRebuildData(false);
    }

    @Override
    public Consumer<TreeNode> getSumAction(Dimension orgDimension, Map<Long, DimMember> dimMemberMap) {
        Long orgDimensionId = orgDimension.getId();
        // Cleanup applies only when the report needs cleaning and this dimension is one of its
        // summed dimensions; otherwise a no-op consumer is returned.
        if (analysisReport.needClean() && analysisReport.getSumDimensionIds().contains(orgDimensionId)) {
            DimensionIndexTree indexTree = analysisReport.getIndexTree(system);
            // Maps each parent id to its child ids; members without a parent id are left out, so
            // appearing as a key here is what marks a member as a parent.
            Map<Long, Set<Long>> parentChildrenMap = dimMemberMap.values().stream()
                    .filter(dimMember -> EmptyUtil.isNoEmpty(dimMember.getParentId()))
                    .collect(Collectors.groupingBy(DimMember::getParentId, Collectors.mapping(DimMember::getId, Collectors.toSet())));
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
                //非父节点不进行清理操作
                if (!parentChildrenMap.containsKey(memberId)) {
                    return;
                }
                List<Object> currentNodeDataList = treeNode.getDataList();
                if (EmptyUtil.isEmpty(currentNodeDataList)) {
                    return;
                }
                clearData(orgDimensionId, indexTree, parentChildrenMap, treeNode, dimInfoBean, memberId);
            };
        } else {
            return t -> {
            };
        }
    }

    /**
     * Clears the data of every descendant of memberId found in the index tree. For parent P with
     * children C1 and C2, where C1 has child G, the node for P keeps its data, while the nodes for
     * C1, C2 and G are emptied.
     */
    private void clearData(Long orgDimensionId, DimensionIndexTree indexTree, Map<Long, Set<Long>> parentChildrenMap, TreeNode treeNode, DimensionInfoBean dimInfoBean, Object memberId) {
        Set<Long> childrenId = parentChildrenMap.get(memberId);
        if (EmptyUtil.isEmpty(childrenId)) {
            return;
        }
        // Works on a copy so the current node's own dimension info is not changed; the copy's
        // member for this dimension is reset to each child in turn.
        DimensionInfoBean copy = dimInfoBean.copy();
        for (Long childId : childrenId) {
            copy.replaceValueIfContains(orgDimensionId, childId);
            TreeNode orgLeafNode = indexTree.find(copy);
            // Recursion starts from the original dimension info and runs before the null check, so
            // grandchildren are still cleared when a child's own node is not in the tree.
            clearData(orgDimensionId, indexTree, parentChildrenMap, orgLeafNode, dimInfoBean, childId);
            if (Objects.isNull(orgLeafNode)) {
                continue;
            }
            List<Object> dataList = orgLeafNode.getDataList();
            if (EmptyUtil.isEmpty(dataList)) {
                continue;
            }
            // Clears the node's list in place, so anything else holding that list also sees it
            // emptied.
            dataList.clear();
        }
    }
}
