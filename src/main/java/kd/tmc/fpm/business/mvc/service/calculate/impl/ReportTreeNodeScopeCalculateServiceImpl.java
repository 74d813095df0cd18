/*
 * Calculates the scope cells against the custom dimension index tree rather than by data id. Each
 * scope cell is located as a tree node through its main dimension info.
 * ReportTreeNodeFormulaManager then applies the bare formulas to those nodes, and the data held by
 * the returned nodes is flattened back into report data. An empty scope or an empty result ends
 * early with an empty list, and a missing index tree fails the assertion.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.calculate.AbstractCalculateService;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections.CollectionUtils;

public class ReportTreeNodeScopeCalculateServiceImpl extends AbstractCalculateService {
    private static final Log LOGGER = LogFactory.getLog(ReportTreeNodeScopeCalculateServiceImpl.class);

    @Override
    protected <T extends ReportData> List<T> executeCalculate(ReportCalculateDTO calculateDTO, List<ReportDataFormula> formulaResult) {
        List<ReportData> scopeData = calculateDTO.getScopeData();
        if (CollectionUtils.isEmpty(scopeData)) {
            LOGGER.warn("scope date is empty, stop calculate");
            return Lists.newArrayListWithCapacity(0);
        }

        DimensionIndexTree indexTree = calculateDTO.getCustomIndexTree();
        // The tree is only required after the empty-scope check, so an empty scope never reaches
        // this assertion.
        FpmAssertUtil.isNotNull(indexTree, "index tree is null");
        // Each scope cell maps to exactly one lookup result, so the list has one entry per scope
        // cell, in scope order.
        List<TreeNode> treeNodeList = scopeData.stream()
                .map(item -> {
                    DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getMainDimensionInfoBean(item);
                    return indexTree.find(dimensionInfoBean);
                }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(treeNodeList)) {
            return Lists.newArrayListWithCapacity(0);
        }
        // Only the formulas are passed on; the report data that each ReportDataFormula carries is
        // not used in this path.
        List<Formula> formulaList = formulaResult.stream()
                .map(ReportDataFormula::getFormula)
                .collect(Collectors.toList());
        ReportTreeNodeFormulaManager formulaManager = new ReportTreeNodeFormulaManager(formulaList);
        List<TreeNode> treeNodes = formulaManager.updateData(treeNodeList);
        if (CollectionUtils.isEmpty(treeNodes)) {
            return Lists.newArrayListWithCapacity(0);
        }
        // A node can hold several data objects; all of them are flattened in node order, and
        // anything that is not ReportData is dropped.
        List<ReportData> updateResult = treeNodes.stream().map(TreeNode::getDataList).flatMap(Collection::stream)
                .filter(i -> i instanceof ReportData)
                .map(i -> (ReportData) i)
                .collect(Collectors.toList());
        return (List<T>) updateResult;
    }
}
