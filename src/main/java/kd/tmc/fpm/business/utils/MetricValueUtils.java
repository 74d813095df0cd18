/*
 * Reads and writes the six preset amount fields of report data rows by metric type, evaluates
 * metric formulas whose variables are those amounts, and reshapes report rows between a merged
 * form and a split form. In the merged form one row holds all amounts; in the split form there is
 * one row per metric member. The fillMetricValMap overloads walk a template's metrics and store
 * each metric's value keyed by metric id. getMetricValue, setMetricValue and switchType are the
 * switch tables that tie metric types and formula tokens to amount getters and setters.
 * splitMetric adds the metric dimension and member id to per-member copies, mergeMetric groups
 * rows by their non-metric dimensions and folds them back, and the last methods add differences or
 * increments into a target row after converting between amount units.
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.BatchSaveSDKReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.repository.impl.DimMemberRepository;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * Stateless static helpers; the logger is the only field and is used only by computeByExpress.
 */
public class MetricValueUtils {

    private static Log logger = LogFactory.getLog(MetricValueUtils.class);

    /**
     * Delegates with isReference false, so only the template's own metrics are filled.
     */
    public static void fillMetricValMap(ReportData reportData, Report report) {
        fillMetricValMap(reportData, report, false);
    }

    /**
     * A null report or template leaves the map untouched. With isReference true, the values come
     * from the reference metric members of the report types whose id equals the report's period
     * id; a member with a formula gets the formula evaluated on this row, any other member gets
     * the raw amount for its preset type. With isReference false, each template metric gets the
     * raw amount for its type and formulas are ignored.
     */
    public static void fillMetricValMap(ReportData reportData, Report report, boolean isReference) {
        if (EmptyUtil.isEmpty(report) || EmptyUtil.isEmpty(report.getTemplate())) {
            return;
        }
        ReportTemplate reportTemplate = report.getTemplate();
        if (isReference) {
            // Every report type matching the period id contributes its list, so two matching types
            // yield the concatenation of both lists.
            List<MetricMember> metrics = reportTemplate.getReportTypeList().stream().filter(
                            rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId()))
                    .map(TemplateReportType::getReferencePosList)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            for (MetricMember metric : metrics) {
                String formula = metric.getValStr();
                // The formula is evaluated against the same row whose map is being filled, so its
                // variables read this row's six amount fields.
                if (EmptyUtil.isNoEmpty(formula)) {
                    reportData.putMetricVal(metric.getId(), evalMetricValue(formula, reportData));
                } else {
                    reportData.putMetricVal(metric.getId(), getMetricValue(metric.getTemplateMetricType(), reportData));
                }
            }
        } else {
            List<TemplateMetric> metrics = reportTemplate.getMetrics();
            // A null or empty metric list means there is nothing to fill.
            if (EmptyUtil.isEmpty(metrics)) {
                return;
            }
            for (TemplateMetric metric : metrics) {
                MetricMember metricMember = metric.getMetricMember();
                reportData.putMetricVal(metricMember.getId(), getMetricValue(metricMember.getTemplateMetricType(), reportData));
            }
        }

    }

    /**
     * A null template returns early; the empty id list makes the overload below fill only the
     * template's own metrics.
     */
    public static void fillMetricValMap(ReportDataQueryResult reportDataQueryResult, ReportTemplate reportTemplate) {
        if (EmptyUtil.isEmpty(reportTemplate)) {
            return;
        }
        fillMetricValMap(reportDataQueryResult, reportTemplate, Collections.emptyList());
    }

    /**
     * Builds an id lookup of the template metrics plus the reference metrics of every report type,
     * with no period filter. When metricIds is non-empty, only ids present in that lookup are
     * filled and unknown ids are ignored; when it is empty, only the template's own metrics are
     * filled and reference metrics are skipped.
     */
    public static void fillMetricValMap(ReportDataQueryResult reportDataQueryResult, ReportTemplate reportTemplate, List<Long> metricIds) {
        List<TemplateMetric> metrics = reportTemplate.getMetrics();
        if (EmptyUtil.isEmpty(metrics)) {
            return;
        }

        List<MetricMember> metricMemberList = metrics.stream().map(TemplateMetric::getMetricMember).collect(Collectors.toList());
        List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
        if (EmptyUtil.isNoEmpty(reportTypeList)) {
            // The null filter lets report types without a reference list be skipped instead of
            // failing in flatMap.
            metricMemberList.addAll(reportTypeList.stream()
                    .map(TemplateReportType::getReferencePosList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList()));
        }
        // On a duplicate id the first entry is kept, and template metrics come first, so a
        // template metric wins over a reference metric with the same id.
        Map<Long, MetricMember> metricMemberMap = metricMemberList.stream()
                .collect(Collectors.toMap(MetricMember::getId, Function.identity(), (a, b) -> a));
        if (CollectionUtils.isEmpty(metricMemberMap)) {
            return;
        }
        List<MetricMember> metricMembers;
        if (EmptyUtil.isNoEmpty(metricIds)) {
            // Iteration follows the HashMap built by toMap, not the order of metricIds.
            metricMembers = metricMemberMap.entrySet().stream()
                    .filter(entry -> metricIds.contains(entry.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
        } else {
            metricMembers = metrics.stream().map(TemplateMetric::getMetricMember).collect(Collectors.toList());
        }
        for (MetricMember metricMember : metricMembers) {
            // convert runs inside the loop, once per metric member; only raw amounts by preset
            // type are stored here, formulas are not evaluated.
            reportDataQueryResult.putMetricVal(metricMember.getId(),
                    getMetricValue(metricMember.getTemplateMetricType(), convert(reportDataQueryResult)));
        }
    }

    /**
     * A null type, or any type outside the six amount types (such as CUSTOM), yields
     * BigDecimal.ZERO.
     */
    public static Object getMetricValue(TemplateMetricType type, ReportData reportData) {
        if (EmptyUtil.isEmpty(type)) {
            return BigDecimal.ZERO;
        }
        switch (type) {
            case PLANAMT:
                return reportData.getPlanAmt();
            case ORIGINALPLANAMT:
                return reportData.getOriginalPlanAmt();
            case REPORTPLANAMT:
                return reportData.getReportPlanAmt();
            case PLANREFERENCEAMT:
                return reportData.getPlanReferenceAmt();
            case ACTMAT:
                return reportData.getActAmt();
            case LOCKAMT:
                return reportData.getLockAmt();
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * Copies the source row's single value into the target's amount field chosen by the type;
     * mergeMetric uses this to fold a split row back into the merged row. A null or unmapped type
     * leaves the target unchanged.
     */
    public static void setMetricValue(TemplateMetricType type, ReportData sourceData, ReportData targetData) {
        if (type == null) return;
        switch (type) {
            case PLANAMT:
                targetData.setPlanAmt(sourceData.getBigDecimalValue());
                break;
            case ORIGINALPLANAMT:
                targetData.setOriginalPlanAmt(sourceData.getBigDecimalValue());
                break;
            case REPORTPLANAMT:
                targetData.setReportPlanAmt(sourceData.getBigDecimalValue());
                break;
            case PLANREFERENCEAMT:
                targetData.setPlanReferenceAmt(sourceData.getBigDecimalValue());
                break;
            case ACTMAT:
                targetData.setActAmt(sourceData.getBigDecimalValue());
                break;
            case LOCKAMT:
                targetData.setLockAmt(sourceData.getBigDecimalValue());
                break;
            default:
                break;
        }
    }

    /**
     * Despite its name, sourceData is the row being written. The value passes through
     * CommonUtils.getValueIfNull before any field is set; a null or unmapped type writes nothing.
     */
    public static void setMetricValue(TemplateMetricType type, ReportDataQueryResult sourceData, BigDecimal value) {
        if (type == null) return;
        value = CommonUtils.getValueIfNull(value);
        switch (type) {
            case PLANAMT:
                sourceData.setPlanAmt(value);
                break;
            case ORIGINALPLANAMT:
                sourceData.setOriginalPlanAmt(value);
                break;
            case REPORTPLANAMT:
                sourceData.setReportPlanAmt(value);
                break;
            case PLANREFERENCEAMT:
                sourceData.setPlanReferenceAmt(value);
                break;
            case ACTMAT:
                sourceData.setActAmt(value);
                break;
            case LOCKAMT:
                sourceData.setLockAmt(value);
                break;
            default:
                break;
        }
    }

    /**
     * Same mapping as the overload above, for a ReportData row: the value passes through
     * CommonUtils.getValueIfNull, then the field for the type is set.
     */
    public static void setMetricValue(TemplateMetricType type, ReportData sourceData, BigDecimal value) {
        if (type == null) return;
        value = CommonUtils.getValueIfNull(value);
        switch (type) {
            case PLANAMT:
                sourceData.setPlanAmt(value);
                break;
            case ORIGINALPLANAMT:
                sourceData.setOriginalPlanAmt(value);
                break;
            case REPORTPLANAMT:
                sourceData.setReportPlanAmt(value);
                break;
            case PLANREFERENCEAMT:
                sourceData.setPlanReferenceAmt(value);
                break;
            case ACTMAT:
                sourceData.setActAmt(value);
                break;
            case LOCKAMT:
                sourceData.setLockAmt(value);
                break;
            default:
                break;
        }
    }

    /**
     * Checks each token by plain substring, so a token contained inside a longer token is also
     * reported whenever the longer one appears. The result follows enum declaration order, and a
     * null formula throws.
     */
    public static List<ReportValueFormulaTypeEnum> splitFormulaBaseMetricType(String formula) {
        List<ReportValueFormulaTypeEnum> metricTypeList = new ArrayList<>(5);
        for (ReportValueFormulaTypeEnum formulaTypeEnum : ReportValueFormulaTypeEnum.values()) {
            if (formula.contains(formulaTypeEnum.getValue())) {
                metricTypeList.add(formulaTypeEnum);
            }
        }
        return metricTypeList;
    }

    /**
     * Evaluates a formula against one row by binding each token found in the text to the row's
     * matching amount. ArithmeticException and FormulaException become zero; any other Throwable,
     * Errors included, is rethrown as KDBizException carrying only the message. A Double result
     * that is NaN or infinite also becomes zero, while every other result, whatever its type, is
     * returned unchanged.
     */
    public static Object evalMetricValue(String formula, ReportData reportData) {
        // Sign pairs are normalized before parsing, so "a--b" is parsed as "a+b" and "a+-b" as
        // "a-b".
        formula = handleNum(formula);
        Expr expr = FormulaEngine.parseFormula(formula);
        Map<String, Object> variableMap = new HashMap<>(16);

        for (ReportValueFormulaTypeEnum formulaTypeEnum : ReportValueFormulaTypeEnum.values()) {
            String formulaType = formulaTypeEnum.getValue();
            // The search runs on the normalized text; tokens absent from it get no variable.
            if (formula.contains(formulaType)) {
                // Enum constants that fall to the default branch are bound to zero.
                BigDecimal value = BigDecimal.ZERO;
                switch (formulaTypeEnum) {
                    case PRE_QUOTA:
                        value = reportData.getLockAmt();
                        break;
                    case PLAN_QUOTA:
                        value = reportData.getPlanAmt();
                        break;
                    case ORIGIN_QUOTA:
                        value = reportData.getOriginalPlanAmt();
                        break;
                    case REPORT_QUOTA:
                        value = reportData.getReportPlanAmt();
                        break;
                    case EXECUTED_QUOTA:
                        value = reportData.getActAmt();
                        break;
                    case PLAN_TEM_QUOTA:
                        value = reportData.getPlanReferenceAmt();
                        break;
                    default:
                        break;
                }
                // Variables are keyed by the token text itself, which is the name the parsed
                // expression refers to.
                variableMap.put(formulaType, value);
            }
        }
        Object result;
        try {
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (Throwable ex) {
            if (ex instanceof ArithmeticException) {
                result = BigDecimal.ZERO;
            } else if (ex instanceof FormulaException) {
                result = BigDecimal.ZERO;
            } else {
                throw new KDBizException(ex.getMessage());
            }
        }
        // For example, a double division by zero yields Infinity, which is returned here as zero.
        if (result instanceof Double) {
            if (Double.isNaN((Double) result)) {
                return BigDecimal.ZERO;
            } else if (Double.isInfinite((Double) result)) {
                return BigDecimal.ZERO;
            }
        }

        return result;
    }

    // Collapses "--" into "+" and "+-" into "-".
    public static String handleNum(String formula) {
        // Worked example: for "a+-b", at the '-' the previous input char is '+', so the '+'
        // already appended is removed and '-' appended, giving "a-b".
        StringBuilder formulaBuilder = new StringBuilder();
        for (int i = 0; i < formula.length(); i++) {
            // The check reads the previous char of the input, not the builder's last char. Index 0
            // is skipped, so a leading '-' is always kept, and only a '-' can trigger a rewrite,
            // so "-+" stays as it is.
            if (i > 0 && formula.charAt(i) == '-') {
                if (formula.charAt(i - 1) == '-') {
                    formulaBuilder.deleteCharAt(formulaBuilder.length() - 1);
                    formulaBuilder.append('+');
                    continue;
                } else if (formula.charAt(i - 1) == '+') {
                    formulaBuilder.deleteCharAt(formulaBuilder.length() - 1);
                    formulaBuilder.append('-');
                    continue;
                }
            }
            formulaBuilder.append(formula.charAt(i));
        }
        formula = formulaBuilder.toString();
        return formula;
    }

    /**
     * Wraps the single result in a list and returns the first converted row.
     */
    private static ReportData convert(ReportDataQueryResult reportDataQueryResult) {
        return kd.tmc.fpm.business.helper.ReportHelper.convert(Collections.singletonList(reportDataQueryResult)).get(0);
    }

    /**
     * Returns the first member of the system's main metric dimension whose preset type equals
     * type, or null if none matches. The cast assumes every member of that dimension is a
     * MetricMember.
     */
    public static MetricMember getMetricMember(FundPlanSystem system, TemplateMetricType type) {

        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        Optional<MetricMember> first = metricDim.getAllDimMemberList().stream().map(MetricMember.class::cast)
                .filter(metricMember -> metricMember.getTemplateMetricType() == type).findFirst();
        return first.orElse(null);
    }

    /**
     * A type with no matching member reaches the overload below as null and yields zero.
     */
    public static BigDecimal computeByExpress(FundPlanSystem system, TemplateMetricType type,
                                              Map<TemplateMetricType, String> param) {

        return computeByExpress(getMetricMember(system, type), param);

    }

    /**
     * Evaluates the member's formula with variables taken from param, which is keyed by metric
     * type and holds decimal strings. Unlike evalMetricValue, the formula is not run through
     * handleNum. A param string that is not a valid decimal makes the BigDecimal constructor throw
     * before the try block.
     */
    public static BigDecimal computeByExpress(MetricMember metricMember, Map<TemplateMetricType, String> param) {
        if (metricMember == null) {
            return BigDecimal.ZERO;
        }
        String valStr = metricMember.getValStr();
        logger.info("MetricValueUtils.computeByExpress \u6267\u884c\u516c\u5f0f\uff1a{}", valStr);
        Expr expr = FormulaEngine.parseFormula(valStr);
        // param.size() is only an initial capacity; the loop may bind more or fewer variables.
        Map<String, Object> variableMap = new HashMap<>(param.size());

        for (ReportValueFormulaTypeEnum formulaTypeEnum : ReportValueFormulaTypeEnum.values()) {
            String formulaType = formulaTypeEnum.getValue();
            if (valStr.contains(formulaType)) {
                // switchType turns the token into the param key. For example, a PLAN_QUOTA token
                // with PLANAMT mapped to "120.5" binds 120.5, and a missing key binds 0.
                String value = param.getOrDefault(switchType(formulaTypeEnum), String.valueOf(BigDecimal.ZERO));
                variableMap.put(formulaType, new BigDecimal(value));
            }
        }
        Object result;
        try {
            // The same error rule as evalMetricValue applies: arithmetic and formula errors give
            // zero, and anything else becomes KDBizException.
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (Throwable ex) {
            if (ex instanceof ArithmeticException) {
                result = BigDecimal.ZERO;
            } else if (ex instanceof FormulaException) {
                result = BigDecimal.ZERO;
            } else {
                throw new KDBizException(ex.getMessage());
            }
        }
        logger.info("MetricValueUtils.computeByExpress \u8ba1\u7b97\u7ed3\u679c\uff1a{}", result);

        // Converting through toString gives a Double 0.1 the decimal "0.1" rather than its binary
        // expansion; a null result becomes zero.
        return result == null ? BigDecimal.ZERO : new BigDecimal(result.toString());
    }

    /**
     * Uses the same token-to-amount pairs as the switch in evalMetricValue; any other token maps
     * to CUSTOM, which is then used as the param key.
     */
    public static TemplateMetricType switchType(ReportValueFormulaTypeEnum typeEnum) {
        switch (typeEnum) {
            case PRE_QUOTA:
                return TemplateMetricType.LOCKAMT;
            case PLAN_QUOTA:
                return TemplateMetricType.PLANAMT;
            case ORIGIN_QUOTA:
                return TemplateMetricType.ORIGINALPLANAMT;
            case REPORT_QUOTA:
                return TemplateMetricType.REPORTPLANAMT;
            case EXECUTED_QUOTA:
                return TemplateMetricType.ACTMAT;
            case PLAN_TEM_QUOTA:
                return TemplateMetricType.PLANREFERENCEAMT;
            default:
                return TemplateMetricType.CUSTOM;
        }
    }

    /**
     * Loads the listed metric members and replaces the report's rows with their split form.
     */
    public static void splitMetric(Report report, List<Long> metricMemberIds) {
        DynamicObjectCollection metricDOS = new DimMemberRepository().queryMetricDimMembers(metricMemberIds, null);
        splitReportMetric(report, metricDOS);
    }

    /**
     * Same load as above, but returns the split list without touching any report.
     */
    public static List<ReportData> splitMetric(List<ReportData> reportDataList, ReportTemplate reportTemplate, List<Long> metricMemberIds) {
        DynamicObjectCollection metricDOS = new DimMemberRepository().queryMetricDimMembers(metricMemberIds, null);
        return splitMetric(reportDataList, reportTemplate, metricDOS);
    }

    /**
     * A null id filter combined with a single system id loads every metric member of that system.
     */
    public static DynamicObjectCollection queryMetricMemberBySystemId(Long systemId) {
        return new DimMemberRepository().queryMetricDimMembers(null, Collections.singletonList(systemId));
    }


    /**
     * Splits using every metric member of the report's system.
     */
    public static void splitMetric(Report report) {
        splitReportMetric(report, queryMetricMemberBySystemId(report.getSystemId()));
    }

    /**
     * Replaces the report's row list with the split list; the old list is no longer referenced by
     * the report.
     */
    public static void splitReportMetric(Report report, DynamicObjectCollection metricDOS) {
        report.setReportDataList(splitMetric(report.getReportDataList(), report.getTemplate(), metricDOS));
    }

    /**
     * Rows that have auxiliary values or are flagged auxiliary pass through as they are. Every
     * other row becomes one copy per metric member, so one row with three members gives three
     * rows, and no members gives no rows. Each copy carries a single value, computed from the
     * member's formula when it has one and otherwise from its preset amount.
     */
    private static List<ReportData> splitMetric(List<ReportData> reportDataList,
                                                ReportTemplate reportTemplate,
                                                DynamicObjectCollection metricDOS) {
        List<ReportData> newReportDataList = new ArrayList<>();
        for (ReportData reportData : reportDataList) {
            if (MapUtils.isNotEmpty(reportData.getAuxiliaryValMap()) || reportData.isAuxiliaryInfo()) {
                newReportDataList.add(reportData);
            } else {
                for (DynamicObject metricDO : metricDOS) {
                    // The amounts are zeroed after copying so each split row carries only its own
                    // value.
                    ReportData currReportData = new ReportData(reportData);
                    zeroReportDataAmt(currReportData);
                    // Fresh lists, so the metric dimension appended below lands on this copy only.
                    currReportData.setDimList(new ArrayList<>(reportData.getDimList()));
                    currReportData.setDimValList(new ArrayList<>(reportData.getDimValList()));
                    newReportDataList.add(currReportData);

                    // The preset type is looked up by its stored number; the formula text comes
                    // from a separate field.
                    TemplateMetricType type = ITypeEnum.getByNumber(metricDO.getString("metricpresettype"), TemplateMetricType.class);
                    String formula = metricDO.getString("computeformulavalue_tag");
                    if (EmptyUtil.isNoEmpty(formula)) {
                        // The formula reads the original row, because the copy's amounts were just
                        // zeroed.
                        currReportData.setBigDecimalValueOrDefault(evalMetricValue(formula, reportData));
                    } else {
                        currReportData.setValue(MetricValueUtils.getMetricValue(type, reportData));
                    }
                    // Appending the metric dimension and the member id makes copies of one row
                    // differ only by metric.
                    currReportData.getDimList().add(reportTemplate.getMetricTplDim());
                    currReportData.getDimValList().add(metricDO.getLong("id"));
                    // Only the PLANAMT copy is given the source row's id and source id list, which
                    // lets mergeMetric recover them later.
                    if (type == TemplateMetricType.PLANAMT) {
                        currReportData.setId(reportData.getId());
                        if (EmptyUtil.isNoEmpty(reportData.getSourceIdList())) {
                            currReportData.setSourceIdList(reportData.getSourceIdList());
                        }
                    }
                }
            }
        }
        return newReportDataList;
    }


    /**
     * Clears all six amount fields; the single value set afterwards is untouched here.
     */
    private static void zeroReportDataAmt(ReportData reportData) {
        reportData.setPlanAmt(BigDecimal.ZERO);
        reportData.setActAmt(BigDecimal.ZERO);
        reportData.setPlanReferenceAmt(BigDecimal.ZERO);
        reportData.setOriginalPlanAmt(BigDecimal.ZERO);
        reportData.setLockAmt(BigDecimal.ZERO);
        reportData.setReportPlanAmt(BigDecimal.ZERO);
    }

    /**
     * Merges using every metric member of the report's system.
     */
    public static void mergeMetric(Report report) {
        mergeMetric(report, queryMetricMemberBySystemId(report.getSystemId()));
    }

    /**
     * Groups rows by their combination of non-metric dimensions and keeps one result row per
     * group. Group order follows the map built by groupingBy, so the row order may change. For
     * example, a PLANAMT row worth 100 and an ACTMAT row worth 30 in one group give a single row
     * with planAmt 100, actAmt 30 and the PLANAMT row's id.
     */
    public static void mergeMetric(Report report, DynamicObjectCollection metricDOS) {
        Map<List<Object>, List<ReportData>> collect = report.getReportDataList().stream()
                .collect(Collectors.groupingBy(reportData ->
                         Collections.singletonList(EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, t -> t.getDimType() != DimensionType.METRIC))));
        List<ReportData> newReportDataList = new ArrayList<>(collect.size());
        // toMap throws IllegalStateException on duplicate member ids. The keys are Long, so
        // containsKey below matches only a Long dimension value.
        Map<Object, String> metricPresetTypeMap = metricDOS.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("metricpresettype")));
        for (List<ReportData> rdList : collect.values()) {
            // The result is preferably a row that already has an id, else the first row; being a
            // group member itself, its fields are overwritten as the loop folds.
            ReportData result = rdList.stream().filter(reportData -> reportData.getId() != null).findFirst().orElseGet(() -> rdList.get(0));
            boolean dirty = false;
            for (ReportData data : rdList) {
                // The group is marked dirty if any one of its rows is dirty.
                if (data.isDirty() != null && data.isDirty()) {
                    dirty = true;
                }
                Object dimVal = data.getDimValByDimType(DimensionType.METRIC, null);
                // A row without a metric value sets both the plan and original plan amounts from
                // its value.
                if (EmptyUtil.isEmpty(dimVal)) {
                    result.setPlanAmt(data.getBigDecimalValue());
                    result.setOriginalPlanAmt(data.getBigDecimalValue());
                    continue;
                }
                // Rows whose metric member is not in the loaded set add nothing to the result.
                if (metricPresetTypeMap.containsKey(dimVal)) {
                    TemplateMetricType type = ITypeEnum.getByNumber(metricPresetTypeMap.get(dimVal), TemplateMetricType.class);
                    setMetricValue(type, data, result);
                    // The PLANAMT row provides the merged row's id and copies of its dimension
                    // lists.
                    if (type == TemplateMetricType.PLANAMT) {
                        result.setId(data.getId());
                        result.setDimValList(new ArrayList<>(data.getDimValList()));
                        result.setDimList(new ArrayList<>(data.getDimList()));
                    }
                }
            }
            result.setDirty(dirty);
            newReportDataList.add(result);
        }
        report.setReportDataList(newReportDataList);
    }

    /**
     * For each listed type, adds the SDK row's new amount minus its old amount to the target,
     * converted from the source's unit to the target's unit. For example, a plan of 150 against an
     * old plan of 100 adds 50, after unit conversion. The LOCKAMT case also adds the actual-amount
     * difference, and types with no case are ignored.
     */
    public static void updateSDKReportDataDiffAmt(List<TemplateMetricType> metricTypeList, ReportData targetData,
                                                  BatchSaveSDKReportData sourceData) {
        for (TemplateMetricType metricType : metricTypeList) {
            switch (metricType) {
                case PLANAMT:
                    BigDecimal addAmt = sourceData.getPlanAmt().subtract(sourceData.getOldPlanAmt());
                    targetData.addPlanAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
                case ORIGINALPLANAMT:
                    addAmt = sourceData.getOriginalPlanAmt().subtract(sourceData.getOldOriginalPlanAmt());
                    targetData.addOriginalPlanAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
                case REPORTPLANAMT:
                    addAmt = sourceData.getReportPlanAmt().subtract(sourceData.getOldReportPlanAmt());
                    targetData.addReportPlanAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
                case PLANREFERENCEAMT:
                    addAmt = sourceData.getPlanReferenceAmt().subtract(sourceData.getOldPlanReferenceAmt());
                    targetData.addPlanReferenceAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
                case ACTMAT:
                    addAmt = sourceData.getActAmt().subtract(sourceData.getOldActAmt());
                    targetData.addActAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
                case LOCKAMT:
                    addAmt = sourceData.getLockAmt().subtract(sourceData.getOldLockAmt());
                    targetData.addLockAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    addAmt = sourceData.getActAmt().subtract(sourceData.getOldActAmt());
                    targetData.addActAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
            }
        }
    }

    /**
     * Same shape as updateSDKReportDataDiffAmt but adds the source amounts whole instead of
     * differences; LOCKAMT again also adds the actual amount.
     */
    public static void incrementalUpdateReportDataAmt(List<TemplateMetricType> metricTypeList,
                                                      ReportData targetData, ReportData sourceData) {
        for (TemplateMetricType metricType : metricTypeList) {
            switch (metricType) {
                case PLANAMT:
                    BigDecimal addAmt = sourceData.getPlanAmt();
                    targetData.addPlanAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
                case ORIGINALPLANAMT:
                    addAmt = sourceData.getOriginalPlanAmt();
                    targetData.addOriginalPlanAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
                case REPORTPLANAMT:
                    addAmt = sourceData.getReportPlanAmt();
                    targetData.addReportPlanAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
                case PLANREFERENCEAMT:
                    addAmt = sourceData.getPlanReferenceAmt();
                    targetData.addPlanReferenceAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
                case ACTMAT:
                    addAmt = sourceData.getActAmt();
                    targetData.addActAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
                case LOCKAMT:
                    addAmt = sourceData.getLockAmt();
                    targetData.addLockAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    addAmt = sourceData.getActAmt();
                    targetData.addActAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()),
                            AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    break;
            }
        }
    }

    /**
     * Dividing by one only rescales to 4 decimals with HALF_UP, so 0.123456 becomes 0.1235 and 12
     * becomes 12.0000; a null amount, or isPercent false, returns the amount unchanged.
     */
    public static BigDecimal transferScaleIfPercent(boolean isPercent, BigDecimal amt) {
        if (isPercent && Objects.nonNull(amt)) {
            return amt.divide(BigDecimal.ONE, 4, RoundingMode.HALF_UP);
        }
        return amt;
    }

    /**
     * Keeps the members of the system's main metric dimension whose preset type is one of the six
     * amount types, in the dimension's member order; CUSTOM members are excluded.
     */
    public static List<MetricMember> listAllBaseMetricMember(FundPlanSystem fundPlanSystem) {
        Dimension metricDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC);
        return metricDim.getAllDimMemberList().stream().map(item -> (MetricMember) item)
                .filter(item -> item.getTemplateMetricType() == TemplateMetricType.PLANREFERENCEAMT
                        || item.getTemplateMetricType() == TemplateMetricType.PLANAMT
                        || item.getTemplateMetricType() == TemplateMetricType.REPORTPLANAMT
                        || item.getTemplateMetricType() == TemplateMetricType.ORIGINALPLANAMT
                        || item.getTemplateMetricType() == TemplateMetricType.LOCKAMT
                        || item.getTemplateMetricType() == TemplateMetricType.ACTMAT
                ).collect(Collectors.toList());
    }
}
