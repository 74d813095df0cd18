/*
 * Converts amounts held under each real currency into the report currency and adds them into rows
 * under a report-currency virtual member. After the inherited rebuild, the virtual member is moved
 * to the front of the currency dimension's member scope. Then each leaf whose key contains the
 * virtual member and which holds no data is filled by mergeDataByVirtualMember. That method looks
 * up the sibling leaf for every original currency and sums the converted amounts. The report data
 * list is then rebuilt from the leaves. When the header hides currencies, the per-currency rows
 * are emptied and the scope is cut to the virtual member alone.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 重新构建数据
 * 将各币种的数据按汇率换算后累加到报表货币虚拟成员
 *
 */
public class AnalysisReportDataRebuildService extends AbstractAnalysisReportDataBuildService{

    public AnalysisReportDataRebuildService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        super(abstractAnalysisReportDataBuildService);
    }

    @Override
    protected void rebuildData() {
        super.rebuildData();

        // 明细模板不需要重新构建
        if (analysisTemplate.getTemplateType().isDetail()) {
            return;
        }

        // The template must have a currency dimension: get() throws NoSuchElementException if none
        // matches. This lookup happens before the virtual-member check below.
        TemplateDim currencyDim = analysisTemplate.getAllTemplateDim().stream()
                .filter(td -> td.getDimType().isCurrencyDim())
                .findFirst().get();
        List<Long> memberScope = currencyDim.getMemberScope();

        if (EmptyUtil.isEmpty(this.reportCurrencyVirtualMemberId)) {
            return;
        }

        // The snapshot is taken before the virtual member is inserted, so the merge loop walks the
        // currencies originally in scope.
        Set<Long> originalScope = new HashSet<>(memberScope);

        // Removing before inserting keeps the virtual member at index 0 exactly once.
        memberScope.remove(this.reportCurrencyVirtualMemberId);
        memberScope.add(0, this.reportCurrencyVirtualMemberId);

        DimensionIndexTree indexTree = this.analysisReport.getIndexTree(this.system);

        List<TreeNode> leafList = indexTree.getLeafList();


        List<TreeNode> filterData = leafList.stream()
                .filter(treeNode -> {
                    DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
                    // 只保留包含报表货币虚拟成员的节点
                    return dimInfoBean.containsMemberId(this.reportCurrencyVirtualMemberId);
                })
                .collect(Collectors.toList());

        // 将各币种的数据合并到虚拟成员节点
        for (TreeNode node : filterData) {
            // The loop runs over a filtered copy, so clearing sibling currency lists inside the
            // merge does not change what is iterated.
            mergeDataByVirtualMember(currencyDim, originalScope, indexTree, node);
        }

        // Sibling lists emptied during the merge contribute nothing, so hidden currencies drop out
        // of the report data.
        List<ReportData> reportDataList =
                leafList.stream().map(TreeNode::getDataList)
                        .filter(Objects::nonNull)
                        .flatMap(Collection::stream)
                        .map(ReportData.class::cast)
                        .collect(Collectors.toList());

        this.analysisReport.setReportDataList(reportDataList);

        // Runs after the data list is rebuilt and trims the scope to the virtual member alone.
        if (!header.isDisplaycurrency()) {
            memberScope.removeIf(memberId ->
                    !Objects.equals(memberId, this.reportCurrencyVirtualMemberId)
            );
        }
    }

    /**
     * Fills one virtual-member leaf from its sibling leaves: one sibling per original currency,
     * each differing only in the currency slot.
     */
    private void mergeDataByVirtualMember(TemplateDim currencyDim, Set<Long> originalScope, DimensionIndexTree indexTree, TreeNode reportCurrencyTreeNode) {
        Long currencyDimDimensionId = currencyDim.getDimensionId();
        Dimension currencyDimension = this.system.getMainDimensionByDimensionId(currencyDimDimensionId);
        Map<Long, DimMember> currencyMemberMap = currencyDimension.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (k1,k2)->k1));

        List<Object> reportCurrencyTreeNodeDataList = reportCurrencyTreeNode.getDataList();
        // A node that already has data keeps it, and no sibling lists are cleared for it.
        if (EmptyUtil.isNoEmpty(reportCurrencyTreeNodeDataList)) {
            return;
        }


        DimensionInfoBean dimensionInfoBean = reportCurrencyTreeNode.getDimInfoBean();
        ReportData reportCurrencyRd = null;
        // The set's iteration order decides which currency's row becomes the template for the sum
        // row. It does not change the totals.
        for (Long currency : originalScope) {

            // Changes the node's own key in place to look up the sibling currency node; after the
            // loop the key is set back to the report-currency virtual member.
            dimensionInfoBean.replaceValueIfContains(currencyDimDimensionId, currency);
            TreeNode treeNode = indexTree.find(dimensionInfoBean);
            if (Objects.isNull(treeNode)) {
                continue;
            }

            List<Object> dataList = treeNode.getDataList();
            if (EmptyUtil.isEmpty(dataList)) {
                continue;
            }

            for (Object data : dataList) {
                if (!(data instanceof ReportData)) {
                    continue;
                }
                ReportData reportData = (ReportData) data;
                reportCurrencyRd = createReportCurrencyRdIfNeed(currency, reportCurrencyRd, reportData);
                if (reportCurrencyRd == null) {
                    continue;
                }
                // 按币种汇率换算后累加
                addAmount2ReportCurrency(reportCurrencyRd, reportData, currencyMemberMap.get(currency).getSourceId());
            }

            // 不显示原币的情况下，将原来的数据节点清理掉即可，虚拟币种节点使用合计后的值
            if (!this.header.isDisplaycurrency()) {
                // Clearing in place empties the sibling node's own list, which is later read when
                // the report data list is rebuilt.
                dataList.clear();
            }

        }
        dimensionInfoBean.replaceValueIfContains(currencyDimDimensionId, this.reportCurrencyVirtualMemberId);

        // The list is null only when the node never had one. An empty list is reused as it is.
        if (reportCurrencyTreeNodeDataList == null) {
            reportCurrencyTreeNodeDataList = new ArrayList<>(2);
            reportCurrencyTreeNode.setDataList(reportCurrencyTreeNodeDataList);
        }
        if (reportCurrencyRd != null) {
            reportCurrencyTreeNodeDataList.add(reportCurrencyRd);
        }
    }

    private void addAmount2ReportCurrency(ReportData reportCurrencyRd, ReportData reportData, Long currencyId) {
        reportCurrencyRd.addPlanAmt(calculateAmt(reportData.getPlanAmt(), currencyId));
        reportCurrencyRd.addLockAmt(calculateAmt(reportData.getLockAmt(), currencyId));
        reportCurrencyRd.addActAmt(calculateAmt(reportData.getActAmt(), currencyId));
        reportCurrencyRd.addReportPlanAmt(calculateAmt(reportData.getReportPlanAmt(), currencyId));
        reportCurrencyRd.addOriginalPlanAmt(calculateAmt(reportData.getOriginalPlanAmt(), currencyId));
        reportCurrencyRd.addPlanReferenceAmt(calculateAmt(reportData.getPlanReferenceAmt(), currencyId));
    }

    /**
     * Null or empty amounts count as zero, and a missing rate counts as 1. Each row is rounded to
     * two places with HALF_UP before summing. For example, 12.345 × 7.1 = 87.6495, which becomes
     * 87.65.
     */
    private BigDecimal calculateAmt(BigDecimal originalAmt, Long currencyId) {
        if (EmptyUtil.isEmpty(originalAmt)) {
            return BigDecimal.ZERO;
        }

        BigDecimal rate = this.analysisReport.getExchangeRateMap().getOrDefault(currencyId, BigDecimal.ONE);
        return originalAmt.multiply(rate)
                .divide(BigDecimal.ONE, 2, RoundingMode.HALF_UP);
    }

    /**
     * Copies the first currency row, puts the virtual member in place of the currency id, and
     * zeroes the amounts. If the currency id is absent, it returns null, so the caller skips that
     * row and tries the next.
     */
    private ReportData createReportCurrencyRdIfNeed(Long currency, ReportData reportCurrencyRd, ReportData reportData) {
        if (reportCurrencyRd == null) {
            reportCurrencyRd = new ReportData(reportData);
            int index = reportCurrencyRd.getDimValList().indexOf(currency);
            if (index == -1) {
                return null;
            }
            reportCurrencyRd.getDimValList().set(index, this.reportCurrencyVirtualMemberId);
            reportCurrencyRd.clearAmt();
        }
        return reportCurrencyRd;
    }
}
