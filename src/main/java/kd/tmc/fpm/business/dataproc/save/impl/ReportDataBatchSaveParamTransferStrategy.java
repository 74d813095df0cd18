/*
 * Runs as a one-shot object: process fills result, report and fundPlanSystem, and the caller then
 * reads them through the getters. Nothing is written to the database; only the in-memory report
 * data of the loaded report is changed. Lookups run in order and stop at the first missing system,
 * org, period, template or report, or at a report whose template is not a main table, each with
 * its own error code. Rows are handled in order: each is checked against the report's status and
 * then matched to one report data by member ids, so rows before a failing row stay changed in
 * memory.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveObject;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.utils.AmountUnitUtils;

/**
 * Turns a batch save request (codes) into the report it writes to and its changed report data:
 * finds the system, template, report org and period by their codes, then the report, then for
 * each row the report data of its dimension members, and sets the row's metric amounts on it (in
 * the data's amount unit).
 */
public class ReportDataBatchSaveParamTransferStrategy {

    /** metrics that only a report in the saved (stage) bill status takes */
    private static final Set<TemplateMetricType> PLAN_METRICS = EnumSet.of(TemplateMetricType.PLANAMT,
            TemplateMetricType.PLANREFERENCEAMT, TemplateMetricType.REPORTPLANAMT, TemplateMetricType.ORIGINALPLANAMT);

    /** metrics that only an effective report takes */
    private static final Set<TemplateMetricType> EXECUTE_METRICS = EnumSet.of(TemplateMetricType.LOCKAMT,
            TemplateMetricType.ACTMAT);

    private final IDimensionRepository dimensionRepository = new DimensionRepository();

    private final IReportRepository reportRepository = new ReportRepository();

    /**
     * Null until process runs; every return path of process sets it before leaving.
     */
    private FpmResponse<Void> result;

    /**
     * Set only once the report is found; it stays null when process stops earlier, and it keeps
     * the changes of earlier rows when a later row fails.
     */
    private Report report;

    /**
     * Set right after the system is found; findMember and transferData read it, so they only work
     * after that point.
     */
    private FundPlanSystem fundPlanSystem;

    public void process(ReportDataBatchSaveParam saveParam) {
        // The system is looked up by its number, and only its id is read.
        DynamicObject system = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id",
                new QFilter[]{new QFilter("number", "=", saveParam.getSystemCode())});
        // An unknown system code ends the run with this error before any other lookup.
        if (system == null) {
            result = FpmResponse.error(FpmErrorCodeEnum.REPORT_ORG_NO_MAPPING_SYSTEM);
            return;
        }
        fundPlanSystem = dimensionRepository.loadSystem(system.getLong("id"));
        // Org and period are looked up before the combined check below; a null code gives null
        // here instead of throwing.
        DimMember orgMember = findMember(DimensionType.ORG, saveParam.getReportOrgCode());
        DimMember periodMember = findMember(DimensionType.PERIOD, saveParam.getReportPeriodCode());
        // The template must match both the code and the system, so the same template number in
        // another system is not found.
        DynamicObject template = QueryServiceHelper.queryOne("fpm_template", "id", new QFilter[]{
                new QFilter("number", "=", saveParam.getTemplateCode()).and(new QFilter("model", "=", fundPlanSystem.getId()))});
        // Any of the three missing gives the same error, so the caller cannot tell which code was
        // wrong.
        if (orgMember == null || periodMember == null || template == null) {
            result = FpmResponse.error(FpmErrorCodeEnum.NON_EXIST_REPORT);
            return;
        }
        DynamicObject reportRow = QueryServiceHelper.queryOne("fpm_report", "id,billstatus,planstatus", new QFilter[]{
                new QFilter("bodysys", "=", fundPlanSystem.getId())
                        .and(new QFilter("template", "=", template.getLong("id")))
                        .and(new QFilter("reportorg", "=", orgMember.getId()))
                        .and(new QFilter("reportperiod", "=", periodMember.getId()))});
        if (reportRow == null) {
            result = FpmResponse.error(FpmErrorCodeEnum.NON_EXIST_REPORT);
            return;
        }
        // The queried row gives only the id and the statuses; the full report with its data list
        // is loaded here.
        report = reportRepository.loadReport(reportRow.getLong("id"));
        // Only reports on a main-table template are written.
        if (!report.getTemplate().isMainTable()) {
            result = FpmResponse.error(FpmErrorCodeEnum.ONLY_MAIN_REPORT);
            return;
        }
        // The statuses come from the queried row, not from the loaded report.
        boolean stage = BillStatus.STAGE.getNumber().equals(reportRow.getString("billstatus"));
        boolean effective = ReportStatus.getByVal(reportRow.getString("planstatus")) == ReportStatus.ENABLE;
        for (ReportDataBatchSaveObject saveObject : saveParam.getBatchSaveData()) {
            for (ReportDataBatchSaveObject.MetricMember metric : saveObject.getMetricMembers()) {
                // All metrics of a row are checked before anything is changed for it, so a row
                // with a bad metric changes nothing; e.g. PLANAMT on a report that is not in the
                // stage status stops the run here.
                if (PLAN_METRICS.contains(metric.getTemplateMetricType()) && !stage) {
                    result = FpmResponse.error(FpmErrorCodeEnum.NO_SAVE_STS_NO_PLAN_AMT);
                    return;
                }
                // A metric in neither set passes both checks and is later ignored by
                // setMetricAmount.
                if (EXECUTE_METRICS.contains(metric.getTemplateMetricType()) && !effective) {
                    result = FpmResponse.error(FpmErrorCodeEnum.NO_EFFECT_STS_NO_PRE_AMT);
                    return;
                }
            }
            // The first failing row stops the loop; the rows before it stay changed on the report.
            Optional<FpmErrorCodeEnum> error = transferData(saveObject);
            if (error.isPresent()) {
                result = FpmResponse.error(error.get());
                return;
            }
        }
        // A success carries no data; the caller reads the changed report through getReport.
        result = FpmResponse.success(null);
    }

    /**
     * Sets the row's metric amounts on the report data of its members; the error when a member is
     * unknown, not a leaf, or has no report data.
     */
    private Optional<FpmErrorCodeEnum> transferData(ReportDataBatchSaveObject saveObject) {
        // The linked map fixes the order in which dimension ids and member ids are built below;
        // the two lists must stay index-paired for matches.
        Map<DimensionType, String> codes = new LinkedHashMap<>(8);
        codes.put(DimensionType.CURRENCY, saveObject.getCurrencyCode());
        codes.put(DimensionType.SUBJECTS, saveObject.getSubjectCode());
        codes.put(DimensionType.PERIOD, saveObject.getEntryPeriodCode());
        codes.put(DimensionType.COMPANY, saveObject.getCompanyCode());
        codes.put(DimensionType.SETTLEMENT_TYPE, saveObject.getSettleTypeCode());
        List<Long> memberIds = new ArrayList<>(8);
        List<Long> dimensionIds = new ArrayList<>(8);
        for (Map.Entry<DimensionType, String> code : codes.entrySet()) {
            // A null code leaves that dimension out of the match; with every code null and no
            // custom codes, any report data matches and the first one is used.
            if (code.getValue() == null) {
                continue;
            }
            DimMember member = findMember(code.getKey(), code.getValue());
            if (member == null) {
                return Optional.of(FpmErrorCodeEnum.NON_EXIST_DIM_MEMBER);
            }
            // Amounts may only go to leaf members, so a known parent member is also an error.
            if (!member.isLeaf()) {
                return Optional.of(FpmErrorCodeEnum.INVALID_NON_LEAF_DIM_MEMBER);
            }
            memberIds.add(member.getId());
            // Uses the id of the system's main dimension of that type, the same dimension that
            // findMember searched.
            dimensionIds.add(fundPlanSystem.getMainDimensionByDimType(code.getKey()).getId());
        }
        List<Dimension> customDims = new ArrayList<>(3);
        // Custom dimensions are taken in the order of the system's dimension list: custom code 1
        // goes to the first of them, 2 to the second, 3 to the third.
        fundPlanSystem.getDimList().stream().filter(dim -> dim.getDimType() == DimensionType.CUSTOM).forEach(customDims::add);
        String[] customCodes = {saveObject.getCustom1Code(), saveObject.getCustom2Code(), saveObject.getCustom3Code()};
        // Stops at the smaller of three and the number of custom dimensions; e.g. with two custom
        // dimensions, custom3Code is never read.
        for (int i = 0; i < customCodes.length && i < customDims.size(); i++) {
            if (customCodes[i] == null) {
                continue;
            }
            String customCode = customCodes[i];
            // Unlike the main dimensions, custom members are not checked for being leaves.
            Optional<DimMember> member = customDims.get(i).getAllDimMemberList().stream()
                    .filter(m -> Objects.equals(m.getNumber(), customCode)).findFirst();
            if (!member.isPresent()) {
                return Optional.of(FpmErrorCodeEnum.NON_EXIST_DIM_MEMBER);
            }
            memberIds.add(member.get().getId());
            dimensionIds.add(customDims.get(i).getId());
        }
        // The first report data whose value in each collected dimension equals the member id is
        // used; dimensions that were not collected are not compared.
        Optional<ReportData> reportData = report.getReportDataList().stream()
                .filter(rd -> matches(rd, dimensionIds, memberIds)).findFirst();
        if (!reportData.isPresent()) {
            // No data for these members means the report's template has no such combination.
            return Optional.of(FpmErrorCodeEnum.NON_EXIST_TEMPLATE_DIM_MEMBER);
        }
        for (ReportDataBatchSaveObject.MetricMember metric : saveObject.getMetricMembers()) {
            // Each amount is converted from its metric's own unit to the unit of the matched data
            // before it is set.
            BigDecimal amount = AmountUnitUtils.convertAmt(metric.getAmountUnit(), reportData.get().getAmountUnit(), metric.getAmount());
            setMetricAmount(reportData.get(), metric.getTemplateMetricType(), amount);
        }
        return Optional.empty();
    }

    /**
     * True when, for each index i, the data's value in dimensionIds[i] equals memberIds[i]; empty
     * lists match any data.
     */
    private static boolean matches(ReportData reportData, List<Long> dimensionIds, List<Long> memberIds) {
        for (int i = 0; i < dimensionIds.size(); i++) {
            // Objects.equals, so a data with no value (null) for a dimension never equals a
            // non-null member id.
            if (!Objects.equals(reportData.getDimValByDimensionId(dimensionIds.get(i)), memberIds.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the amount into the field that matches the metric type, replacing the value that was
     * there.
     */
    private static void setMetricAmount(ReportData reportData, TemplateMetricType type, BigDecimal amount) {
        switch (type) {
            case PLANAMT:
                reportData.setPlanAmt(amount);
                break;
            case PLANREFERENCEAMT:
                reportData.setPlanReferenceAmt(amount);
                break;
            case REPORTPLANAMT:
                reportData.setReportPlanAmt(amount);
                break;
            case ORIGINALPLANAMT:
                reportData.setOriginalPlanAmt(amount);
                break;
            case LOCKAMT:
                reportData.setLockAmt(amount);
                break;
            case ACTMAT:
                reportData.setActAmt(amount);
                break;
            // Other metric types are ignored, so their amounts are dropped without an error.
            default:
                break;
        }
    }

    /**
     * The member of the system's dimension of the type with the code; null when there is none.
     */
    private DimMember findMember(DimensionType dimensionType, Object code) {
        // Searches all members of the system's main dimension of that type, comparing each
        // member's number with code.toString().
        Dimension dimension = fundPlanSystem.getMainDimensionByDimType(dimensionType);
        // A missing main dimension or a null code gives null, which the callers turn into a
        // not-found error.
        if (dimension == null || code == null) {
            return null;
        }
        return dimension.getAllDimMemberList().stream()
                .filter(member -> Objects.equals(member.getNumber(), code.toString())).findFirst().orElse(null);
    }

    /**
     * Null when process has not run.
     */
    public FpmResponse<Void> getResult() {
        return result;
    }

    public Report getReport() {
        return report;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }
}
