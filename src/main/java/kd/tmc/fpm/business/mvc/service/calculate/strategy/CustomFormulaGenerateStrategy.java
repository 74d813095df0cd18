/*
 * Builds calculation formulas for report cells whose subject is set to formula input in the report
 * template. generateFormula finds those cells and passes each subject's formula text to
 * convertToExcelFunc. That method rewrites every "[id]" subject reference into a parenthesised sum
 * of the ids of matching report cells. It finds those cells through getDimensionInfoBean, which
 * copies the cell's own dimension coordinates with the subject swapped, and findAcctReportData,
 * which looks that coordinate up in the report's DimensionIndexTree. The rewritten text is handed
 * to FormulaHelper and tagged SUBJECT_CUSTOM.
 */
package kd.tmc.fpm.business.mvc.service.calculate.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import org.apache.commons.lang3.StringUtils;

/**
 * 预算项公式预算数取公式的策略类
 *
 */
public class CustomFormulaGenerateStrategy implements FormulaGenerateStrategy {

    private static final Log LOGGER = LogFactory.getLog(CustomFormulaGenerateStrategy.class);

    /**
     * Returns one ReportDataFormula per non-auxiliary cell whose subject has a non-empty FORMULA
     * setting and whose formula text converts to a non-empty string; every other cell is skipped,
     * so the list can be shorter than the report data list.
     */
    @Override
    public List<ReportDataFormula> generateFormula(ReportCalculateDTO calculateDTO) {
        ReportDataSource report = calculateDTO.getReport();
        FundPlanSystem system = calculateDTO.getSystem();
        ReportTemplate template = report.getTemplate();
        // Only FORMULA settings take part; null entries in the template's settings are dropped
        // first.
        List<TemplateAccountSetting> summaryAcctSettings = template.getAccountSettings().stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.FORMULA == item.getInputType())
                .collect(Collectors.toList());
        // Keyed by account member id; Collectors.toMap throws IllegalStateException if two FORMULA
        // settings share the same account member id.
        Map<Long, TemplateAccountSetting> accountSettingMap = summaryAcctSettings.stream()
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));
        Set<Long> accountSettingsId = accountSettingMap.keySet();
        DimensionIndexTree indexTree = report.getIndexTree(system);
        List<ReportData> reportDataList = report.getReportDataList();
        List<ReportDataFormula> result = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            // The subject dimension value is the account member id, and it is cast to Long both
            // for the lookup and for reading the formula.
            Object accountId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            if (Objects.isNull(accountId) || !accountSettingsId.contains((Long) accountId)) {
                continue;
            }
            String formulaStr = accountSettingMap.get((Long) accountId).getFormula();
            if (StringUtils.isEmpty(formulaStr)) {
                continue;
            }
            // Each subject reference is resolved against the index tree using this cell's other
            // dimension values, so the same formula text yields different cell ids for different
            // rows.
            String excelFunc = convertToExcelFunc(indexTree, formulaStr, reportData, reportDataList);
            if (StringUtils.isEmpty(excelFunc)) {
                continue;
            }
            Formula formula = FormulaHelper.getFormula(excelFunc, reportData);
            ReportDataFormula reportDataFormula = new ReportDataFormula();
            reportDataFormula.setFormulaType(BizFormulaTypeEnum.SUBJECT_CUSTOM);
            reportDataFormula.setReportData(reportData);
            reportDataFormula.setFormula(formula);
            result.add(reportDataFormula);
        }

        return result;
    }

    /**
     * Returns the formula text with each "[digits]" token replaced by "(id1+id2...)", listing the
     * ids of the cells found for that subject at this cell's coordinates, or "(0)" when none are
     * found; any other tokens stay as written.
     */
    private String convertToExcelFunc(DimensionIndexTree indexTree, String formula, ReportData reportData, List<ReportData> reportDataList) {
        // Parentheses are removed before splitting, and the signs inside a group that follows '-'
        // are negated, so "[1]-([2]+[3])" is read as "[1]-[2]-[3]".
        formula = TemplateAccountSetting.removeBrackets(formula);
        // The text is split on '+' and '-', and the matcher collects those signs in the same
        // left-to-right order, so signs.get(i) is the sign after token i.
        String regEx = "\\+|\\-";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(formula);
        String[] excelPostArr = p.split(formula);
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        for (int count = 0; count < excelPostArr.length; count++) {
            if (m.find()) {
                symbolArr.add(m.group());
            }
        }

        for (int i = 0; i < excelPostArr.length; i++) {
            String formulaItem = excelPostArr[i];
            // Only a bare bracketed integer counts as a subject reference; constants or other text
            // between the signs are never looked up.
            if (formulaItem.matches("^(\\[)[0-9]+(])$")) {
                String symbol = "+";
                if(i < symbolArr.size()) {
                    symbol = symbolArr.get(i);
                }
                // The digits inside the brackets are read as the referenced account member id.
                Long subjectId = Long.valueOf(formulaItem.replace("[", "").replace("]", ""));
                DimensionInfoBean dimensionInfoBean = getDimensionInfoBean(reportData, subjectId);

                List<ReportData> result = Lists.newArrayList();
                // A lookup failure is logged and leaves result empty, so the reference becomes
                // "(0)" instead of aborting the whole formula.
                try {
                    result = this.findAcctReportData(
                            indexTree,reportData,
                            dimensionInfoBean
                    );
                } catch (Exception e) {
                    LOGGER.warn("reportData:{}，childSubjectId:{}", reportData.getId(), subjectId, e);
                }
                // Example: if [101] matches cells 5 and 6 and [102] matches none, "[101]-[102]"
                // becomes "(5+6)-(0)"; the trailing '+' is deleted before the closing parenthesis.
                StringBuilder ids = new StringBuilder();
                if(CollectionUtils.isEmpty(result)) {
                    ids.append("(0)");
                } else {
                    ids.append("(");
                    for (ReportData data: result) {
                        ids.append(data.getId().toString()).append("+");
                    }
                    ids.deleteCharAt(ids.length()-1);
                    ids.append(")");
                }
                // String.replace replaces every occurrence, so a subject referenced twice is
                // resolved on its first appearance, and the later pass finds nothing left to
                // replace.
                formula = formula.replace(formulaItem, String.format("%s", ids));
            }
        }

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("convertToExcelFunc formula:{}", formula);
        }
        return formula;
    }

    /**
     * Returns the data attached to the tree node at the given coordinate, cast to ReportData; if
     * there is no node (logged) or the node holds no data, an empty list is returned.
     */
    private List<ReportData> findAcctReportData(DimensionIndexTree indexTree, ReportData reportData,
                                                DimensionInfoBean dimensionInfoBean) {
        List<ReportData> result = Lists.newArrayList();
        TreeNode treeNode = indexTree.find(dimensionInfoBean);
        if (treeNode != null) {
            List<Object> dataList = treeNode.getDataList();
            if (CollectionUtils.isNotEmpty(dataList)) {
                result = dataList.stream().map(item -> (ReportData) item).collect(Collectors.toList());
            }
        }else{
            LOGGER.warn("ReportService findAcctReportData tree node is null, reportData:{},dimId:{},targetDimValList:{}", reportData.getId(),
                    dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList());
        }
        return result;
    }

    /**
     * Copies the report cell's full dimension coordinate and replaces only the subject member with
     * the referenced account id, so period and every other dimension stay those of the cell being
     * calculated; get() throws if the cell has no subject dimension.
     */
    private DimensionInfoBean getDimensionInfoBean(ReportData reportData, Long childAcctMemId) {
        List<TemplateDim> dimList = reportData.getDimList();
        TemplateDim templateDim = dimList.stream()
                .filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
        DimensionInfoHelper.replaceDimValue(
                dimensionInfoBean, templateDim.getDimensionId(), childAcctMemId);
        return dimensionInfoBean;
    }
}
