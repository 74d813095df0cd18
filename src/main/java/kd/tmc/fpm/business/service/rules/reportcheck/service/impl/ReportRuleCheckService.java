package kd.tmc.fpm.business.service.rules.reportcheck.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimensionMember;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.IReportVerifyRuleRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.service.rules.reportcheck.service.IReportRuleCheck;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.MetricValueUtils;

/**
 * Checks reports against the verify rules of their system and report type: each rule's value
 * formula is evaluated over the cells of the check side and of the checked side, and the two
 * values are compared by the rule's relation within its tolerance.
 */
public class ReportRuleCheckService implements IReportRuleCheck {

    private final IReportVerifyRuleRepository ruleRepository = FpmServiceFactory.getBizService(IReportVerifyRuleRepository.class);
    private final IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);

    /** member id to its parent id (0 at the root), read once per service */
    private final Map<Long, Long> parentMap = new HashMap<>(16);

    @Override
    public List<ReportRuleCheckDTO> initRuleCheck(ReportRuleCheckParamDTO paramDTO) {
        List<ReportRuleCheckDTO> checks = new ArrayList<>(16);
        // With no reports, the empty list returns before the rule checks are stored on paramDTO.
        if (EmptyUtil.isEmpty(paramDTO.getVerifyReports())) {
            return checks;
        }
        for (VerifyReport report : paramDTO.getVerifyReports()) {
            ReportRuleCheckDTO check = new ReportRuleCheckDTO();
            check.setReportId(report.getId());
            check.setNumber(report.getNumber());
            check.setSystemId(report.getSystemId());
            check.setOrgId(report.getOrgMember().getId());
            check.setOrgName(report.getOrgMember().getName());
            check.setReportPeriodId(report.getPeriodMember().getId());
            check.setReportPeriodName(report.getPeriodMember().getName());
            check.setReportTypeId(report.getPeriodMember().getPeriodTypeId());
            // A template without a type leaves the check's template type unset.
            if (report.getTemplate().getTemplateType() != null) {
                check.setTemplateType(report.getTemplate().getTemplateType().getNumber());
            }
            check.setDataSource(report);
            check.setDataSourceType(paramDTO.getDataSourceType());
            check.setFromCommit(paramDTO.isFromCommit());
            check.setBatchCommit(paramDTO.isBatchCommit());
            check.setReportManagerJson(paramDTO.getReportManagerJson());
            // Rules are loaded and filtered once per report.
            check.setVerifyRules(loadRuleAndFilter(check));
            // A report no rule applies to needs no check.
            if (!check.getVerifyRules().isEmpty()) {
                checks.add(check);
            }
        }
        paramDTO.setRuleChecks(checks);
        return checks;
    }

    /**
     * Keeps the rules whose template range holds the report's template (when the rule limits
     * templates) and whose org scope holds the report's org or one of its parents.
     */
    @Override
    public List<ReportVerifyRule> loadRuleAndFilter(ReportRuleCheckDTO checkDTO) {
        // Rules are loaded for the system and report type only; the filters below narrow them to
        // the template and org.
        List<ReportVerifyRule> rules = ruleRepository.load(checkDTO.getSystemId(), Collections.singletonList(checkDTO.getReportTypeId()));
        // With no data source or template the id is null. A rule limiting templates then passes
        // only if its range contains null.
        Long templateId = checkDTO.getDataSource() == null || checkDTO.getDataSource().getTemplate() == null
                ? null : checkDTO.getDataSource().getTemplate().getId();
        return rules.stream()
                .filter(rule -> !rule.isTemplateCheck() || (rule.getTemplateRange() != null && rule.getTemplateRange().contains(templateId)))
                .filter(rule -> EmptyUtil.isEmpty(rule.getOrgScope()) || isWithin(checkDTO.getOrgId(), rule.getOrgScope()))
                .collect(Collectors.toList());
    }

    @Override
    public List<ReportVerifyRuleNotifyDTO> ruleCheck(ReportRuleCheckDTO checkDTO) {
        // Rules already filtered when the check was built are reused. An empty list means no
        // rules; only null triggers a load.
        List<ReportVerifyRule> rules = checkDTO.getVerifyRules() == null ? loadRuleAndFilter(checkDTO) : checkDTO.getVerifyRules();
        List<ReportVerifyRuleNotifyDTO> notifies = new ArrayList<>(rules.size());
        // Cells loaded per report for this call only, so rules reading the same report load it
        // once.
        Map<Long, List<ReportData>> dataByReport = new HashMap<>(4);
        for (ReportVerifyRule rule : rules) {
            Long checkReportId = sideReportId(checkDTO, rule, rule.getCheckReportTypeId());
            Long checkedReportId = sideReportId(checkDTO, rule, rule.getCheckedReportTypeId());
            // A side whose report does not exist yet cannot be compared.
            if (checkReportId == null || checkedReportId == null) {
                continue;
            }
            // The check side uses getValueFormula and the checked side getValuedFormula.
            BigDecimal checkValue = sideValue(reportData(checkDTO, checkReportId, dataByReport), rule, rule.getCheckDimensions(), rule.getValueFormula());
            BigDecimal checkedValue = sideValue(reportData(checkDTO, checkedReportId, dataByReport), rule, rule.getCheckedDimensions(), rule.getValuedFormula());
            // A null tolerance means the values must compare exactly. A negative one counts as its
            // size.
            BigDecimal tolerance = rule.getTolerance() == null ? BigDecimal.ZERO : rule.getTolerance().abs();
            // A notice is raised only when the relation fails.
            if (!holds(rule.getDataVerifyRel(), checkValue.subtract(checkedValue), tolerance)) {
                notifies.add(notify(checkDTO, rule, checkValue, checkedValue));
            }
        }
        return notifies;
    }

    @Override
    public List<ReportVerifyRule> loadRule(Long id, Long dimMemberId) {
        List<VerifyReport> reports = reportRepository.getReportForVerifyRule(Collections.singletonList(id));
        if (reports.isEmpty()) {
            return new ArrayList<>(0);
        }
        ReportRuleCheckDTO check = new ReportRuleCheckDTO();
        // Only the first report found is used.
        VerifyReport report = reports.get(0);
        check.setSystemId(report.getSystemId());
        check.setReportTypeId(report.getPeriodMember().getPeriodTypeId());
        check.setDataSource(report);
        // The member given names the org the rules are wanted for; without it, the report's org.
        check.setOrgId(dimMemberId != null ? dimMemberId : report.getOrgMember().getId());
        return loadRuleAndFilter(check);
    }

    /**
     * The report a side reads: the report checked, unless a between-table rule names another
     * report type for the side; then the report of that type for the same system and org whose
     * period covers the checked report's period, or null when there is none.
     */
    private Long sideReportId(ReportRuleCheckDTO checkDTO, ReportVerifyRule rule, Long sideReportTypeId) {
        // The side reads the checked report unless the rule is between tables and names a
        // different, non-zero report type for the side.
        if (ReportVerifyCheckTypeEnum.getByCode(rule.getCheckType()) != ReportVerifyCheckTypeEnum.BETWEEN_TABLE
                || sideReportTypeId == null || sideReportTypeId == 0L || sideReportTypeId.equals(checkDTO.getReportTypeId())) {
            return checkDTO.getReportId();
        }
        // A missing period leaves the side without a report, and the rule is skipped.
        DynamicObject period = QueryServiceHelper.queryOne("fpm_member", "id,startdate,enddate",
                new QFilter("id", "=", checkDTO.getReportPeriodId()).toArray());
        if (period == null) {
            return null;
        }
        // The other report must cover the checked period. For example, a yearly report running
        // January to December covers a March report, since its start is on or before 1 March and
        // its end on or after 31 March.
        QFilter filter = new QFilter("bodysys", "=", checkDTO.getSystemId())
                .and("reportorg", "=", checkDTO.getOrgId())
                .and("reportperiod.reporttype.id", "=", sideReportTypeId)
                .and("reportperiod.startdate", "<=", period.getDate("startdate"))
                .and("reportperiod.enddate", ">=", period.getDate("enddate"));
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "id", filter.toArray());
        return report == null ? null : report.getLong("id");
    }

    /**
     * The cells of a report: those of the data source when it is the report checked and carries
     * them, else those loaded from the store (once per report).
     */
    private List<ReportData> reportData(ReportRuleCheckDTO checkDTO, Long reportId, Map<Long, List<ReportData>> dataByReport) {
        // The checked report's cells come from the data source in hand, without a load, when it
        // carries them.
        if (reportId.equals(checkDTO.getReportId()) && checkDTO.getDataSource() != null
                && checkDTO.getDataSource().getReportDataList() != null) {
            return checkDTO.getDataSource().getReportDataList();
        }
        return dataByReport.computeIfAbsent(reportId, id -> reportRepository.loadReport(id).getReportDataList());
    }

    /**
     * The sum, over the cells in the rule's member scope that hold the side's members, of the
     * side's value formula (the plan amount when the formula is empty).
     */
    private BigDecimal sideValue(List<ReportData> dataList, ReportVerifyRule rule,
                                 List<ReportVerifyRuleDimension> sideDimensions, String formula) {
        BigDecimal sum = BigDecimal.ZERO;
        for (ReportData data : dataList) {
            // A cell counts only when it lies in the rule's member scope and holds the side's
            // members.
            if (!inScope(data, rule.getMemberScope()) || !holdsMembers(data, sideDimensions)) {
                continue;
            }
            // An empty formula takes the plan amount. A null value adds nothing.
            BigDecimal value = EmptyUtil.isEmpty(formula) ? data.getPlanAmt()
                    : CommonUtils.getBigDecimalValue(MetricValueUtils.evalMetricValue(formula, data));
            sum = sum.add(value == null ? BigDecimal.ZERO : value);
        }
        return sum;
    }

    /**
     * Whether, for each dimension of the scope, the cell's member is one of its members or lies
     * under one; a dimension the cell does not have is passed over.
     */
    private boolean inScope(ReportData data, Map<Long, List<Long>> memberScope) {
        // No scope passes every cell.
        if (memberScope == null) {
            return true;
        }
        for (Map.Entry<Long, List<Long>> scope : memberScope.entrySet()) {
            Object member = data.getDimValByDimensionId(scope.getKey());
            // A member that is not a Long, as when the cell lacks the dimension, passes. So does a
            // dimension with an empty member list.
            if (member instanceof Long && EmptyUtil.isNoEmpty(scope.getValue()) && !isWithin((Long) member, scope.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the cell holds, in each dimension the side names with members, one of those members.
     */
    private boolean holdsMembers(ReportData data, List<ReportVerifyRuleDimension> sideDimensions) {
        if (sideDimensions == null) {
            return true;
        }
        for (ReportVerifyRuleDimension dimension : sideDimensions) {
            if (EmptyUtil.isEmpty(dimension.getMemberParams())) {
                continue;
            }
            Object member = data.getDimValByDimensionId(dimension.getDimensionId());
            boolean held = dimension.getMemberParams().stream()
                    .map(ReportVerifyRuleDimensionMember::getDimensionMemberId)
                    .anyMatch(id -> Objects.equals(id, member));
            if (!held) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the member is one of the scope or a descendant of one, walking the parents stored.
     */
    private boolean isWithin(Long memberId, List<Long> scope) {
        Long current = memberId;
        // The walk ends at a null or 0 parent, the root.
        while (current != null && current != 0L) {
            if (scope.contains(current)) {
                return true;
            }
            // Parents are read from fpm_member once per service and kept for its life. A member
            // not found is stored as 0, which ends the walk.
            current = parentMap.computeIfAbsent(current, id -> {
                DynamicObject member = QueryServiceHelper.queryOne("fpm_member", "id,parent.id", new QFilter("id", "=", id).toArray());
                return member == null ? 0L : member.getLong("parent.id");
            });
        }
        return false;
    }

    /**
     * Whether the difference (check value minus checked value) keeps the relation, a difference
     * within the tolerance counting as equal.
     */
    private boolean holds(String relation, BigDecimal diff, BigDecimal tolerance) {
        // A null relation is taken as equality.
        String rel = relation == null ? "=" : relation.trim();
        // For example, with check 100, checked 97 and tolerance 5 the difference is 3. "=", ">="
        // and "<=" then hold, while ">", "<" and "!=" fail.
        switch (rel) {
            case ">":
                return diff.compareTo(tolerance) > 0;
            case ">=":
                return diff.compareTo(tolerance.negate()) >= 0;
            case "<":
                return diff.compareTo(tolerance.negate()) < 0;
            case "<=":
                return diff.compareTo(tolerance) <= 0;
            case "!=":
            case "<>":
                return diff.abs().compareTo(tolerance) > 0;
            // Covers "=" and any relation text not listed above.
            default:
                return diff.abs().compareTo(tolerance) <= 0;
        }
    }

    private ReportVerifyRuleNotifyDTO notify(ReportRuleCheckDTO checkDTO, ReportVerifyRule rule,
                                             BigDecimal checkValue, BigDecimal checkedValue) {
        ReportVerifyRuleNotifyDTO notify = new ReportVerifyRuleNotifyDTO();
        notify.setRuleId(rule.getId());
        notify.setRuleNumber(rule.getNumber());
        notify.setRuleName(rule.getName());
        notify.setExpression(rule.getExpression());
        notify.setCheckEffect(rule.getCheckEffect());
        notify.setReportId(checkDTO.getReportId());
        notify.setReportNumber(checkDTO.getNumber());
        notify.setOrgName(checkDTO.getOrgName());
        notify.setReportPeriodName(checkDTO.getReportPeriodName());
        notify.setCheckValue(checkValue);
        notify.setCheckedValue(checkedValue);
        return notify;
    }
}
