/*
 * Builds subject-sum formulas for summary accounts in a fund plan report. For each non-auxiliary
 * report cell whose subject value belongs to a SUMMARY template account, it keeps the cell's other
 * dimension values and swaps in each child account's member id. It then looks those coordinates up
 * in the report's dimension index tree and passes the parent cell plus every found child cell to
 * FormulaHelper. A child whose lookup fails or finds nothing is logged and skipped. A parent with
 * no child data gets no formula.
 */
package kd.tmc.fpm.business.mvc.service.calculate.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.mvc.enums.BizFormulaTypeEnum;
import kd.tmc.fpm.business.mvc.service.calculate.FormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * <p>父现金流项, 父项应等于各子项数据合计</p>
 */
public class SummaryFormulaGenerateStrategy implements FormulaGenerateStrategy {

    /**
     * Records lookup failures and child accounts that have no data; these are logged rather than
     * raised, so the generated formulas can silently cover fewer children.
     */
    private static final Log LOGGER = LogFactory.getLog(SummaryFormulaGenerateStrategy.class);

    /**
     * @param calculateDTO 计算传参
     * @return 科目合计公式
     */
    @Override
    public List<ReportDataFormula> generateFormula(ReportCalculateDTO calculateDTO) {

        ReportDataSource report = calculateDTO.getReport();
        FundPlanSystem system = calculateDTO.getSystem();
        ReportTemplate template = report.getTemplate();
        // 获取汇总科目
        List<TemplateAccountSetting> summaryAcctSettings = template.getAccountSettings()
                .stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.SUMMARY == item.getInputType())
                .collect(Collectors.toList());
        // 模版科目map
        Map<Long, TemplateAccountSetting> accountSettingMap = summaryAcctSettings.stream()
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));

        DimensionIndexTree indexTree = report.getIndexTree(system);
        List<ReportData> reportDataList = report.getReportDataList();
        // There is at most one formula per report cell, so the data list size is the upper bound.
        List<ReportDataFormula> result = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            // 是辅助数据
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            // 科目维度Id
            Object accountId = reportData.getDimValByDimType(DimensionType.SUBJECTS);
            // 公式数据过滤
            if (Objects.isNull(accountId)) {
                continue;
            }
            // 模版设置
            TemplateAccountSetting templateAccountSetting = accountSettingMap.get((Long) accountId);
            // accountSettingMap holds only SUMMARY settings, so any cell whose account is not a
            // summary account stops here. Building that map with toMap throws
            // IllegalStateException if two summary settings share an account member id.
            if (Objects.isNull(templateAccountSetting)) {
                continue;
            }
            // 子科目数据
            List<ReportData> coords = findChildReportData(reportData, templateAccountSetting, indexTree);
            // This covers a summary account with no children, and also one whose children all
            // yielded no cells. Neither case gets an empty formula.
            if (EmptyUtil.isEmpty(coords)) {
                continue;
            }
            // The parent cell is the formula target and coords are its addends. For parent P with
            // children C1 and C2, coords are the cells found at C1 and at C2 with P's other
            // coordinates.
            Formula formula = FormulaHelper.getFormula(reportData, coords);
            ReportDataFormula reportDataFormula = new ReportDataFormula();
            // Later steps can tell these formulas apart from other generated kinds by the
            // SUBJECT_SUM type.
            reportDataFormula.setFormulaType(BizFormulaTypeEnum.SUBJECT_SUM);
            reportDataFormula.setReportData(reportData);
            reportDataFormula.setFormula(formula);
            result.add(reportDataFormula);
        }
        return result;
    }

    /**
     * 查找各子科目对应的报表数据
     */
    private List<ReportData> findChildReportData(ReportData reportData, TemplateAccountSetting acctSetting, DimensionIndexTree indexTree) {
        List<TemplateAccountSetting> children = acctSetting.getChildren();
        // A leaf summary setting has nothing to add up, so the caller skips it.
        if (children == null || children.size() == 0) {
            return Collections.emptyList();
        }
        // One child can contribute several cells, because a tree node may hold more than one data
        // item.
        List<ReportData> coords = new ArrayList<>(children.size());
        for (TemplateAccountSetting childAcctSetting : children) {
            // 子科目Id
            Long childAcctMemId = childAcctSetting.getAccountMemId();
            // This starts as an empty list so that when the lookup throws, addAll below adds
            // nothing for this child.
            List<ReportData> result = Lists.newArrayList();
            // 获取维度信息
            DimensionInfoBean dimensionInfoBean = getDimensionInfoBean(reportData, childAcctMemId);
            // 查找子节点数据
            try {
                // The catch is per child, so one failing child does not abort the other children
                // or the whole report.
                result = findAcctReportData(indexTree, reportData, dimensionInfoBean);
            } catch (Exception e) {
                // 查找失败时记录日志, 跳过该子科目
                LOGGER.warn("reportData:{}，childSubjectId:{}", reportData.getId(), childAcctMemId, e);
            }
            if (CollectionUtils.isEmpty(result)) {
                LOGGER.info("计划编制id：{},计划科目id：{}", reportData.getId(), childAcctMemId);
            }
            // result is never null here: the lookup returns either a fresh list or a collected
            // one.
            coords.addAll(result);
        }
        return coords;
    }

    private List<ReportData> findAcctReportData(DimensionIndexTree indexTree, ReportData reportData,
                                                DimensionInfoBean dimensionInfoBean) {
        // 查找末节点
        List<ReportData> result = Lists.newArrayList();
        // The search uses the parent's full coordinates with only the subject replaced, so it
        // matches child cells in the same slice as the parent.
        TreeNode treeNode = indexTree.find(dimensionInfoBean);
        if (treeNode != null) {
            List<Object> dataList = treeNode.getDataList();
            if (CollectionUtils.isNotEmpty(dataList)) {
                // Node items are cast to ReportData; any other item type would throw
                // ClassCastException.
                result = dataList
                        .stream()
                        .map(item -> (ReportData) item)
                        .collect(Collectors.toList());
            }
        } else {
            // A missing node is not an error here. The empty result makes the caller log the child
            // and move on.
            LOGGER.warn("ReportService findAcctReportData tree node is null, reportData:{},dimId:{},targetDimValList:{}", reportData.getId(), dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList());
        }
        return result;
    }

    /**
     * The cell's dimension list must contain a SUBJECTS dimension; otherwise findFirst().get()
     * throws NoSuchElementException, and findChildReportData does not catch it.
     */
    private DimensionInfoBean getDimensionInfoBean(ReportData reportData, Long childAcctMemId) {
        // 维度列表
        List<TemplateDim> dimList = reportData.getDimList();
        // 科目维度
        TemplateDim templateDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        // A dimension info built from the parent cell; only its subject value is overwritten next,
        // so all other dimension values stay those of the parent.
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
        // 替换科目维度值
        DimensionInfoHelper.replaceDimValue(dimensionInfoBean, templateDim.getDimensionId(), childAcctMemId);
        return dimensionInfoBean;
    }
}
