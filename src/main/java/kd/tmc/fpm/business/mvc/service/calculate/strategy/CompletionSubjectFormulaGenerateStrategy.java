/*
 * Generates cell-level formulas for a plan report from the account settings of its template.
 * FormulaHelper completes each setting's formula against the subject dimension. Every combination
 * of members from the non-subject template dimensions then becomes one formula, whose left side
 * and operands are index-tree nodes for that combination with the account member swapped in.
 * Afterwards, manual-input accounts that are linked to an account with a period direction get
 * begin/end-of-term formulas. These tie each period's cell to the linked account's cell in the
 * previous period of the same level. Any data source other than a Report, or a template without a
 * subject dimension, yields no formulas.
 */
package kd.tmc.fpm.business.mvc.service.calculate.strategy;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.enums.BizFormulaTypeEnum;
import kd.tmc.fpm.business.mvc.service.calculate.FormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CompletionSubjectFormulaGenerateStrategy implements FormulaGenerateStrategy {
    @Override
    public List<ReportDataFormula> generateFormula(ReportCalculateDTO calculateDTO) {
        DimensionIndexTree customIndexTree = calculateDTO.getCustomIndexTree();
        ReportDataSource report = calculateDTO.getReport();
        FundPlanSystem system = calculateDTO.getSystem();
        // Only a Report exposes the template and the detail period scope used below; any other
        // data source produces an empty list.
        if (!(report instanceof Report)) {
            return Lists.newArrayListWithCapacity(0);
        }

        Report reportPlan = (Report) report;
        ReportTemplate template = reportPlan.getTemplate();
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // The non-subject dimensions, kept in template order, fix the column order of every member
        // combination built below.
        List<TemplateDim> allTemplateDimOutSubject = template.getAllTemplateDim().stream()
                .filter(item -> item.getDimType() != DimensionType.SUBJECTS)
                .collect(Collectors.toList());

        TemplateDim subjectTemplateDim = template.getAllTemplateDim().stream()
                .filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                .findFirst().orElse(null);
        if (subjectTemplateDim == null) {
            return Lists.newArrayListWithCapacity(0);
        }

        // The period dimension takes the report's detail period scope rather than the template's
        // member scope, so the combinations cover the report's own detail periods.
        List<List<Long>> tplDimScopeListS = allTemplateDimOutSubject.stream()
                .map(item -> {
                    if (item.getDimType() == DimensionType.PERIOD) {
                        return reportPlan.getDetailPeriodMemberScope();
                    }
                    return item.getMemberScope();
                }).collect(Collectors.toList());
        // Guava's cartesianProduct returns one immutable list per combination, ordered like the
        // scopes. For example, org scope [1,2] and period scope [10,11] give [1,10], [1,11],
        // [2,10], [2,11]. An empty scope in any dimension gives no combinations at all.
        List<List<Long>> descartes = Lists.cartesianProduct(tplDimScopeListS);
        List<Long> dimIdList = allTemplateDimOutSubject.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // The subject dimension id goes last to match the account member id appended to every
        // combination, so ids and members line up position by position in each DimensionInfoBean.
        dimIdList.add(subjectTemplateDim.getDimensionId());

        List<ReportDataFormula> result = new ArrayList<>(descartes.size());
        for (TemplateAccountSetting targetAcctSetting : accountSettings) {
            // A setting whose formula cannot be completed produces nothing.
            Formula formulaInfo = FormulaHelper.completeSettingFormulaBySystem(targetAcctSetting, subjectDim);
            if (formulaInfo == null) {
                continue;
            }
            List<ReportDataFormula> reportDataFormulas = buildFormulaByDescartesDimension(customIndexTree, descartes, dimIdList, targetAcctSetting, formulaInfo);
            if (CollectionUtils.isNotEmpty(reportDataFormulas)) {
                result.addAll(reportDataFormulas);
            }
        }

        //期初期末
        allTemplateDimOutSubject.add(subjectTemplateDim);
        this.findBeginOfTermFormula(allTemplateDimOutSubject, result, descartes, reportPlan, system, customIndexTree);
        return result;
    }

    /**
     * @param descartes            维度成员笛卡尔积
     */
    public List<ReportDataFormula> buildFormulaByDescartesDimension(DimensionIndexTree indexTree, List<List<Long>> descartes,
                                                                    List<Long> dimIdList, TemplateAccountSetting targetAcctSetting,
                                                                    Formula formulaInfo) {
        // Produces at most one formula per combination. The target account's cell is the left
        // side. Each account operand of the completed formula is resolved to the cell with the
        // same other members, and every other operator is copied as it is.
        ReportInputType inputType = targetAcctSetting.getInputType();
        BizFormulaTypeEnum bizFormulaTypeEnum = convertBizType(inputType);
        List<ReportDataFormula> formulaList = new ArrayList<>(descartes.size());
        Deque<IFormulaOperator> operator = formulaInfo.getOperator();
        for (List<Long> dimMemberS : descartes) {
            // The combination is copied because cartesianProduct lists are immutable and the last
            // slot is rewritten below.
            List<Object> targetMemberS = new ArrayList<>(dimMemberS);
            targetMemberS.add(targetAcctSetting.getAccountMemId());
            Deque<IFormulaOperator> finalOperator = new LinkedList<>();
            TreeNode leftTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, targetMemberS));
            // A combination is skipped when the target account has no node or no data for it.
            if (Objects.isNull(leftTreeNode) || CollectionUtils.isEmpty(leftTreeNode.getDataList())) continue;

            List<Object> dataList = leftTreeNode.getDataList();
            // Only the first data object of the node is bound as the formula's target.
            ReportData reportData = (ReportData) dataList.get(0);

            ReportDataFormula reportDataFormula = new ReportDataFormula();
            reportDataFormula.setReportData(reportData);

            Formula finalFormula = new Formula();
            FormulaOperationValUp<TreeNode> leftVal = new FormulaOperationValUp<>();
            leftVal.setName(leftTreeNode);
            finalFormula.setLeftValUp(leftVal);
            for (IFormulaOperator currOperator : operator) {
                if (currOperator instanceof FormulaOperationVal) {
                    FormulaOperationVal operationVal = (FormulaOperationVal) currOperator;
                    // Operand names hold account member ids as text, so a non-numeric name makes
                    // Long.valueOf throw.
                    Long childAcctMemId = Long.valueOf(operationVal.getName());
                    // Swapping only the last slot keeps every other dimension member. For example,
                    // combination [1,10], target 100 and formula 100 = 101 + 102 give left node
                    // [1,10,100] and operands [1,10,101] + [1,10,102].
                    targetMemberS.remove(targetMemberS.size() - 1);
                    targetMemberS.add(childAcctMemId);
                    TreeNode childrenTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, targetMemberS));
                    // An operand with no node in the tree is left out of finalOperator, while the
                    // operators around it are still copied.
                    if (Objects.isNull(childrenTreeNode)) continue;
                    FormulaOperationValUp<TreeNode> val = new FormulaOperationValUp<>();
                    val.setName(childrenTreeNode);
                    finalOperator.add(val);
                } else {
                    finalOperator.add(currOperator);
                }
                // The same finalOperator deque is set on every pass, so the formula holds the full
                // operand list once the loop ends.
                finalFormula.setOperator(finalOperator);
            }
            reportDataFormula.setFormula(finalFormula);
            reportDataFormula.setFormulaType(bizFormulaTypeEnum);
            formulaList.add(reportDataFormula);
        }
        return formulaList;
    }


    public void findBeginOfTermFormula(List<TemplateDim> dimList, List<ReportDataFormula> formulaList,
                                       List<List<Long>> descartes, Report report, FundPlanSystem system, DimensionIndexTree indexTree) {
        // Adds SUBJECT_BEGIN_END formulas to formulaList in place. For each manual-input account
        // that another account names as its associate, each combination's cell is paired with the
        // linking account's cell in the previous period of the same level. dimList must end with
        // the subject dimension, and descartes must hold the non-subject members in that same
        // order.
        ReportTemplate template = report.getTemplate();
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // 关联科目id -> 设置了期间方向的科目id
        Map<Long, Long> beginEndPeriodMap = memberList.stream().map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection())
                        && Objects.nonNull(accountMember.getAssociateAccount()))
                .collect(Collectors.toMap(accountMember -> accountMember.getAssociateAccount().getId(),
                        DimMember::getId, (k1, k2) -> k1));

        // With no linked accounts, no begin/end formula can exist.
        if (beginEndPeriodMap.isEmpty()) {
            return;
        }

        // Sorting by start date before grouping leaves each level's list in date order, which the
        // previous-period lookup depends on.
        List<PeriodMember> sortedPeriodList = ReportHelper.getAllPeriodMember(report).stream()
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());

        Map<Integer, List<PeriodMember>> levelMap = sortedPeriodList.stream()
                .collect(Collectors.groupingBy(DimMember::getLevel));
        Map<Long, Long> previousPeriodMap = new HashMap<>(levelMap.size());
        for (Map.Entry<Integer, List<PeriodMember>> period : levelMap.entrySet()) {
            List<PeriodMember> sameLevelSortedPeriodList = period.getValue();
            // Each period id maps to the id before it in its level, and the first period of each
            // level maps to 0L. For example, sorted ids [7,8,9] give 7→0, 8→7 and 9→8.
            Map<Long, Long> sameLevelPreviousPeriodMap = IntStream.range(0, sameLevelSortedPeriodList.size()).boxed()
                    .collect(Collectors.toMap(i -> sameLevelSortedPeriodList.get(i).getId(), i -> {
                        return i > 0 ? sameLevelSortedPeriodList.get(i - 1).getId() : 0L;
                    }));
            if (MapUtils.isNotEmpty(sameLevelPreviousPeriodMap)) {
                previousPeriodMap.putAll(sameLevelPreviousPeriodMap);
            }
        }

        // Only settings whose account is a key of the link map, that is an associate account, are
        // handled.
        List<TemplateAccountSetting> beginTermSettings = accountSettings.stream()
                .filter(Objects::nonNull)
                .filter(item -> beginEndPeriodMap.containsKey(item.getAccountMemId()))
                .collect(Collectors.toList());

        List<Long> dimIdList = dimList.stream()
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());

        for (TemplateAccountSetting accountSetting : beginTermSettings) {
            // Accounts with any input type other than manual input get no begin/end formula.
            if (accountSetting.getInputType() != ReportInputType.MANUAL_INPUT) {
                continue;
            }
            for (List<Long> dimMemberS : descartes) {
                List<Object> beginMemberIds = new ArrayList<>(dimMemberS);
                beginMemberIds.add(accountSetting.getAccountMemId());
                TreeNode leftTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, beginMemberIds));
                if (Objects.isNull(leftTreeNode) || CollectionUtils.isEmpty(leftTreeNode.getDataList())) {
                    continue;
                }

                List<Object> dataList = leftTreeNode.getDataList();
                ReportData reportData = (ReportData) dataList.get(0);
                List<Object> endMemberIds = new ArrayList<>(dimMemberS);
                // The right-hand cell uses the linked account that has a period direction, not the
                // setting's own account.
                endMemberIds.add(beginEndPeriodMap.get(accountSetting.getAccountMemId()));

                // Because the subject dimension is last in dimList, the period dimension's index
                // there is also its slot in the combination.
                int periodIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get());
                Long removePeriodId = (Long) endMemberIds.remove(periodIndex);
                // A formula is built only when the period has a recorded predecessor that passes
                // the non-empty check; that predecessor then replaces the period in the same slot.
                // For example, combination [1,8] for account 200 linked to 300 gives left node
                // [1,8,200] and right node [1,7,300].
                if (previousPeriodMap.containsKey(removePeriodId) && EmptyUtil.isNoEmpty(previousPeriodMap.get(removePeriodId))) {
                    endMemberIds.add(periodIndex, previousPeriodMap.get(removePeriodId));
                    TreeNode rightTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, endMemberIds));
                    if (Objects.isNull(rightTreeNode)) {
                        continue;
                    }

                    Formula finalFormula = new Formula();
                    FormulaOperationValUp<TreeNode> leftVal = new FormulaOperationValUp<>();
                    leftVal.setName(leftTreeNode);
                    finalFormula.setLeftValUp(leftVal);
                    Deque<IFormulaOperator> finalOperator = new LinkedList<>();
                    FormulaOperationValUp<TreeNode> rightVal = new FormulaOperationValUp<>();
                    rightVal.setName(rightTreeNode);
                    finalOperator.add(rightVal);
                    finalFormula.setOperator(finalOperator);
                    ReportDataFormula reportDataFormula = new ReportDataFormula();
                    reportDataFormula.setFormulaType(BizFormulaTypeEnum.SUBJECT_BEGIN_END);
                    reportDataFormula.setFormula(finalFormula);
                    reportDataFormula.setReportData(reportData);
                    formulaList.add(reportDataFormula);
                }
            }
        }
    }


    /**
     * Formula input maps to SUBJECT_CUSTOM; null and every other input type map to SUBJECT_SUM.
     */
    public BizFormulaTypeEnum convertBizType(ReportInputType inputType){
        if (inputType == null) {
            return BizFormulaTypeEnum.SUBJECT_SUM;
        }
        if(ReportInputType.FORMULA == inputType ){
            return BizFormulaTypeEnum.SUBJECT_CUSTOM;
        }
        return BizFormulaTypeEnum.SUBJECT_SUM;
    }
}
