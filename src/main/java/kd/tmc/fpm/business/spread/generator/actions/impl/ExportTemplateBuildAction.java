/*
 * Builds the column header tree used when a report is exported, and returns the cells of that tree
 * as a flat list. Template dimensions are walked in order, and each non-virtual one gets a header
 * node. A base-data dimension gets two child nodes for number and name. At most one expanded
 * dimension takes a subtree built by the inherited buildReportDimTree. Every other visible header
 * is padded down to a shared depth. After the walk, the period virtual-node helpers and the
 * rowColInfo rebuild reshape the tree, which is then stored as the template model's column tree on
 * the inherited reportModel.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcVirtualTreeNode;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 导出专用报表实体构建
 *
 */
public class ExportTemplateBuildAction extends ReportTemplateBuildV2Action {
    /**
     * The system and report are handed to the parent; buildDetailColDimValListForTree later reads
     * the parent's system, report, reportModel and hasDetailPeriod state.
     */
    public ExportTemplateBuildAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }

    /*
     * 构建平铺展示的列维度树
     */
    @Override
    protected List<ReportCalcVal> buildDetailColDimValListForTree(List<TemplateDim> dimList) {
        // The root only acts as a container: the headers become its direct children, and only its
        // descendants are returned.
        ReportCalcValTreeNode colRoot = new ReportCalcValTreeNode();
        List<Dimension> systemDimList = system.getDimList();
        // Collectors.toMap throws IllegalStateException if the system holds two dimensions with
        // the same id.
        Map<Long, Dimension> systemDimMap = systemDimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));

        // 取第一个非虚拟的平铺展开维度
        Optional<TemplateDim> first = dimList.stream().filter(dim -> !dim.isViDim()).filter(TemplateDim::isExpand).findFirst();
        // Supplies the children of the expanded header; it stays an empty list unless an expanded
        // dimension exists, and then it is pointed at that dimension's built subtree.
        Supplier<List<ReportCalcValTreeNode>> supplier = Collections::emptyList;
        // Counts header rows, starting at 1 for the dimension-name row itself; it sets how deep
        // non-expanded headers are padded.
        int maxDepth = 1;

        // 可见的基础资料维度需要展示编码和名称两层
        Optional<TemplateDim> dataBaseDimOptional = dimList.stream()
                .filter(c -> DetailDataType.BASEDATA == c.getDetailDataType())
                .filter(TemplateDim::isVisible).findFirst();

        // 没有展开维度但存在基础资料维度时，深度加1
        if (!first.isPresent() && dataBaseDimOptional.isPresent()){
            // Example: there is no expanded dimension and one visible base-data dimension, so
            // maxDepth becomes 2, and the number/name row fits under every header.
            maxDepth++;
        }

        if (first.isPresent()) {
            // 展开列构建树
            ReportCalcValTreeNode node = new ReportCalcValTreeNode();
            // The subtree is built under a throwaway node, so its children can later be handed to
            // the expanded header through the supplier.
            buildReportDimTree(Collections.singletonList(first.get()), 0, 1, node, null, DimLocation.COL, 0);

            // 遍历子节点 计数
            List<ReportCalcValTreeNode> children = node.getChildren();
            // Depth is measured only along the first child at each level, so every branch of the
            // built subtree is assumed to be equally deep. Example: years with month children give
            // 1 → 2 → 3.
            while (EmptyUtil.isNoEmpty(children)){
                ReportCalcValTreeNode anyChild = children.get(0);
                children = anyChild.getChildren();
                maxDepth++;
            }
            supplier = node::getChildren;
        }
        // Tracks the dimension already expanded, starting at 0L; a second expanded dimension
        // reaches the exception below.
        Long expandedDimensionId = 0L;
        for (TemplateDim currDim : dimList) {
            if (skipVirtualDim(currDim)){
                // 跳过虚拟维度
                continue;
            }
            // This can be null when the template refers to a dimension that is not in the system;
            // the must-input and detail-type checks below are all null-guarded.
            Dimension dimension = systemDimMap.get(currDim.getDimensionId());

            ReportCalcValTreeNode treeNode = new ReportCalcValTreeNode();
            treeNode.setDimensionName(currDim.getDimensionName());
            treeNode.setDimensionId(currDim.getDimensionId());
            treeNode.setDisplayVal(currDim.getDimensionName());
            treeNode.setValue(currDim.getDimensionId());

            // 设置维度头必填
            if (Objects.nonNull(dimension) && dimension.isMustInput()){
                treeNode.setDisplayType(DisplayTypeEnum.MUSTRECORD);
            }
            // 设置值类型
            ReportValueType reportValueType = new ReportValueType();
            reportValueType.setReportCellType(ReportCellType.TEXT);
            // The same ReportValueType instance is set on the cell before the counterparty branch
            // changes it, so those later changes still reach this cell.
            treeNode.getCalcVal().setValueType(reportValueType);
            // 维度头是否虚拟取决于模板维度
            treeNode.getCalcVal().setVirtualCell(currDim.isViDim());

            // 计划金额维度跳过取值
            if (Objects.nonNull(dimension) && dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                treeNode.setSkipVal(true);
            }
            // 往来类型维度：按枚举扩展值构造多选值类型
            if (Objects.nonNull(dimension) && dimension.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE) {
                reportValueType.setReportCellType(ReportCellType.MUTI_BASE_DATA);
                // Turns the enum's JSON array of key/value objects into a map from each "value"
                // string to its "key" string; this map becomes the multi-select value type's
                // option set.
                List<JSONObject> extValList = JSONArray.parseArray(DetailDimType.CONNTERPARTY_TYPE.getExtVal().toString(), JSONObject.class);
                Map<String, Object> extMap = new HashMap<>(extValList.size());
                for (JSONObject o : extValList) {
                    extMap.put(o.getString("value"),o.getString("key"));
                }
                reportValueType.setValue(extMap);
            }
            // 是否存在基础资料维度（基础资料拆分为编码和名称两列）
           boolean hasDetailDimDataBase = isHasDetailDimDataBase(currDim, treeNode, maxDepth);

            if (currDim.isExpand()) {
                // 仅允许一个展开维度
                if (EmptyUtil.isNoEmpty(expandedDimensionId)){
                    throw new KDBizException(String.format(ResManager.loadKDString("模板【%1$s】列维信息配置错误：仅允许一个列成员平铺展开, 请检查",
                            "ExportTemplateBuildAction_0", "tmc-fpm-business"), report.getTemplate().getNumber()));
                }
                expandedDimensionId = currDim.getDimensionId();
                // The expanded header takes the subtree's children and is marked skip-value, so it
                // acts only as a grouping header.
                treeNode.setChildren(supplier.get());
                treeNode.setSkipVal(true);
            } else {
                // 当前维度不展示，跳过
                if (!currDim.isVisible()) {
                    // Invisible non-expanded dimensions are dropped here; any base-data children
                    // added to treeNode above are dropped with it.
                    continue;
                }
                if (!hasDetailDimDataBase){
                    // 补齐子节点到最大深度
                    createChildren(treeNode, maxDepth, 1);
                }
            }
            colRoot.addChild(treeNode);
        }
        if (first.isPresent()) {
            TemplateDim templateDim = first.get();
            // Only an expanded period dimension gets virtual-node handling; other expanded
            // dimensions go straight to the rowColInfo rebuild.
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                // 临时将期间维度层次+1
                templateDim.setLevel(templateDim.getLevel() + 1);
                addVirtualNodeForPeriodHasDetailIfNeed(colRoot, Collections.singletonList(first.get()), DimLocation.COL);
                replaceDetailPeriodWithVirtualNode(colRoot, Collections.singletonList(first.get()), DimLocation.COL);
                // 处理完成后，重置成template中的维度设置
                templateDim.setLevel(templateDim.getLevel() - 1);
            }
        }

        // 根据tree，重新初始化rowColInfo
        rebuildRowColInfo(colRoot, DimLocation.COL);
        // 移除多余的虚拟节点，并重新设置rowColInfo（包含colSpan信息）
        removeVirtualNodeAndRebuildRowColSpan(colRoot, DimLocation.COL);

        // The finished tree is stored on the report model; the return value lists the calc values
        // of every descendant of the root.
        reportModel.getTemplateModel().setColTree(new ReportCalcTree(colRoot));
        return colRoot.getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
    }

    /**
     * 为包含合计的明细数据期间维度添加虚拟节点。
     * <p>
     *     虚拟节点插在期间维度下最后一个子合计节点与其孩子之间
     * </p>
     *
     * @param colRoot 构建下来的tree
     * @param dimList 模板中的维度列表
     * @param location 维度的位置
     */
    @Override
    protected void addVirtualNodeForPeriodHasDetailIfNeed(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
        // Returns early unless the location is COL, detail periods are shown (the inherited
        // hasDetailPeriod), and the COL period dimension includes sums; otherwise the tree is left
        // unchanged.
        if (location != DimLocation.COL) {
            // 仅处理列维度
            return;
        }
        if (!hasDetailPeriod){
            // 只有展示明细数据，才需要处理
            return;
        }
        Optional<TemplateDim> first = dimList.stream().filter(dim -> dim.getLocation() == location)
                .filter(dim -> dim.getDimType() == DimensionType.PERIOD)
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        TemplateDim templateDim = first.get();
        if (!templateDim.isIncludeSum()) {
            // 只有包含合计的数据期间维度才需要处理
            return;
        }
        // Level is only checked when the loop is entered and is never changed inside it. A level
        // of 1 or less skips the search, and nothing is changed.
        int level = templateDim.getLevel();
        List<ReportCalcValTreeNode> periodParentNodes = Collections.emptyList();
        List<ReportCalcValTreeNode> tempChildren = colRoot.getChildren();
        // Works down the tree one layer at a time, flattening all children of the current layer.
        // It stops at the first layer holding nodes of the period dimension, or when a layer is
        // empty.
        while(level > 1 && CollectionUtils.isNotEmpty(tempChildren)){
            periodParentNodes = tempChildren.stream()
                    .filter(Objects::nonNull)
                    .filter(rcv -> rcv.getCalcVal() != null)
                    .filter(rcv -> Objects.equals(templateDim.getDimensionId(), rcv.getCalcVal().getDimensionId()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(periodParentNodes)) {
                // 父节点找到了， break继续后续逻辑
                break;
            }
            // 父节点尚没有找到，下层节点
            tempChildren = tempChildren.stream().map(ReportCalcValTreeNode::getChildren)
                    .flatMap(Collection::stream).collect(Collectors.toList());
        }
        // The last child of each period node is taken as its subtotal node; a period node with no
        // children would throw IndexOutOfBoundsException at the get call.
        for (ReportCalcValTreeNode periodNode : periodParentNodes) {
            List<ReportCalcValTreeNode> periodAndSubSumNode = periodNode.getChildren();
            ReportCalcValTreeNode subSumNode = periodAndSubSumNode.get(periodAndSubSumNode.size() - 1);
            if (ReportCalcVirtualTreeNode.class.isInstance(subSumNode)){
                // 虚拟节点跳过
                continue;
            }

            List<ReportCalcValTreeNode> children = subSumNode.getChildren();
            // Clearing the children and then re-adding puts the virtual node in as the subtotal's
            // only child. Example: subtotal S with children [a, b] becomes S → V → [a, b].
            subSumNode.setChildren(null);
            ReportCalcVirtualTreeNode virtualTreeNode = new ReportCalcVirtualTreeNode();
            subSumNode.addChild(virtualTreeNode);
            virtualTreeNode.setChildren(children);
        }
    }

    /**
     * 是否存在基础资料维度设置
     *
     * @param currDim 当前维度
     * @param treeNode 树节点
     * @param max 最大树层级
     *
     * @return true/false
     */
    private boolean isHasDetailDimDataBase(TemplateDim currDim, ReportCalcValTreeNode treeNode, int max){
        // Returns true only for base-data dimensions. In that case it has already attached a
        // number node and a name node, in that order, each padded from level 2 down to max.
        boolean hasDetailDimDataBase = false;
        if (currDim.getDetailDataType() == DetailDataType.BASEDATA){
            hasDetailDimDataBase = true;
            // 构造基础资料维度树结构
            ReportCalcValTreeNode valNum = new ReportCalcValTreeNode();
            valNum.setDimensionName("BD_NUMBER");
            valNum.setDimensionId(currDim.getDimensionId());
            valNum.setDisplayVal(ResManager.loadKDString("编码", "ExportTemplateBuildAction_1", "tmc-fpm-business"));
            valNum.setDisplayType(DisplayTypeEnum.NUMBER);
            // 设置child
            createChildren(valNum,max,2);

            ReportCalcValTreeNode valName = new ReportCalcValTreeNode();
            valName.setDimensionName("BD_NAME");
            valName.setDimensionId(currDim.getDimensionId());
            valName.setDisplayVal(ResManager.loadKDString("名称", "ExportTemplateBuildAction_2", "tmc-fpm-business"));

            treeNode.addChild(valNum);
            treeNode.addChild(valName);
            createChildren(valName,max,2);
        }
        return hasDetailDimDataBase;
    }
}
