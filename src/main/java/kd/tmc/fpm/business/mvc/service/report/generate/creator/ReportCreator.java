/*
 * Builds Report objects for one report type of a fund plan system. The constructor resolves the
 * report type and keeps the enabled period members of that type, sorted by start date, together
 * with an id-to-position map. createReport uses that position to take a run of consecutive periods
 * and fills a new report from the backup template and the generation period. It attaches a
 * reference period when the template's report type names one. Report ids come from a cached batch
 * held in the instance, so each call consumes one id from shared state.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.creator;

import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.ReportPeriodHelper;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * 报表创建器
 */
public class ReportCreator {

    /**
     * 体系
     */
    private final FundPlanSystem fundPlanSystem;

    /**
     * 可用的期间, 按照期间开始时间排序
     */
    private final List<PeriodMember> periodMemberList;

    /**
     * 报表周期
     */
    private final ReportPeriodType reportPeriodType;
    /**
     * 期间顺序索引MAP
     */
    private final Map<Long, Integer> periodMemberIndexMap;
    /**
     * 期间维度
     */
    private final Dimension periodDim;

    /**
     * id 集合
     */
    private final LinkedList<Long> idList;

    public ReportCreator(FundPlanSystem fundPlanSystem, Long reportTypeId) {
        this.fundPlanSystem = fundPlanSystem;
        List<ReportPeriodType> periodTypes = fundPlanSystem.getReportTypeList();

        Optional<ReportPeriodType> first = periodTypes.stream()
                .filter(rt -> Objects.equals(reportTypeId, rt.getReportPeriodId()))
                .findFirst();
        if (!first.isPresent()) {
            throw new KDBizException("reportTypeId:" + reportTypeId + " is not exists");
        }

        this.idList = new LinkedList<>();
        // Assigned before the period stream below, because isPeriodType reads it during filtering.
        this.reportPeriodType = first.get();
        this.periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);

        // Members are cast to PeriodMember and kept only when their period type id matches the
        // report type id, they are enabled and their period type is compatible. They are then
        // ordered by start date so that neighbouring positions are neighbouring periods.
        this.periodMemberList = periodDim.getAllDimMemberList().stream()
                .map(PeriodMember.class::cast)
                .filter(periodMember -> Objects.equals(reportTypeId, periodMember.getPeriodTypeId()))
                .filter(DimMember::isEnable)
                .filter(this::isPeriodType)
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());

        // Maps each member id to its position in the sorted list; for example, the member with the
        // third earliest start date maps to 2.
        this.periodMemberIndexMap = new HashMap<>(this.periodMemberList.size());
        for (int i = 0; i < this.periodMemberList.size(); i++) {
            this.periodMemberIndexMap.put(this.periodMemberList.get(i).getId(), i);
        }
    }

    /**
     * An exact period type match passes; a MONTH_WEEK report type also accepts YEAR_WEEK members,
     * and any other mismatch is rejected.
     */
    private boolean isPeriodType(PeriodMember periodMember) {
        PeriodType periodType = this.reportPeriodType.getPeriodType();
        PeriodType periodMemberPeriodType = periodMember.getPeriodType();
        if (Objects.equals(periodType, periodMemberPeriodType)) {
            return true;
        }

        boolean isMonthWeek = PeriodType.MONTH_WEEK == this.reportPeriodType.getPeriodType();
        if (isMonthWeek) {
            return Objects.equals(PeriodType.MONTH_WEEK, periodMemberPeriodType)
                    || Objects.equals(PeriodType.YEAR_WEEK, periodMemberPeriodType);
        }

        return false;
    }

    /**
     * 创建报表
     *
     * @param reportGenerateInfo info
     * @param backUpTemplate     template
     * @return report
     */
    public Report createReport(ReportGenerateInfo reportGenerateInfo, ReportTemplate backUpTemplate) {
        ReportGeneratePeriod reportGeneratePeriod = reportGenerateInfo.getReportGeneratePeriod();
        //获取当前时点的期间, 以及报表类型, 根据存在的情况是 根据 期间 获取 可以生成的时点
        Long periodMemberId = reportGeneratePeriod.getPeriodMember().getId();

        //获取当前期间的索引
        Integer index = this.periodMemberIndexMap.get(periodMemberId);
        // A period that the constructor filtered out, for being disabled or of another type, has
        // no index and is rejected here.
        if (index == null) {
            throw new KDBizException("periodMemberId:" + periodMemberId + "is not enabled or not exists");
        }

        //滚动周期
        Integer rollNum = this.reportPeriodType.isRoll() ? reportPeriodType.getRollNum() : 1;

        // Takes rollNum periods starting at the current one. For example, index 4 with a rolling
        // count of 3 yields positions 4, 5 and 6, while a non-rolling type yields only position 4.
        // Index plus rollNum must not exceed the list size, or subList throws.
        List<PeriodMember> reportPeriodMemList = this.periodMemberList.subList(index, index + rollNum);

        ReportTemplate reportTemplate = reportGenerateInfo.getReportOrgTemplateInfo().getReportTemplate();

        OrgMember orgMember = reportGenerateInfo.getReportOrgTemplateInfo().getOrgMember();

        // The concrete class follows the source template's use, while the plan type below follows
        // the backup template's use. A use other than SUMMARY or PLANING leaves the plan type
        // unset.
        Report report = reportTemplate.getTemplateUse().isPlan() ? new Report() : new SumPlanReport();

        setId(report);
        // System, template and name come from the backup template, whereas the dates, rate date
        // and rate table come from the generation period.
        report.setSystemId(backUpTemplate.getSystemId());
        report.setTemplate(backUpTemplate);
        report.setReportPeriodType(this.reportPeriodType);
        report.setPeriodMemberList(reportPeriodMemList);
        report.setCompanyMemberList(Collections.singletonList(orgMember));
        report.setCloseDate(reportGeneratePeriod.getEndDate());
        report.setExchangeRateDate(reportGeneratePeriod.getRateDate());
        report.setExchangeRateTableId(reportGeneratePeriod.getRateTableId());
        report.setName(backUpTemplate.getName());
        report.setStartDate(reportGeneratePeriod.getStartDate());

        TemplateUseType templateUse = backUpTemplate.getTemplateUse();

        if (templateUse == TemplateUseType.SUMMARY) {
            report.setReportPlanType(ReportPlanType.SUMPLAN);
        } else if (templateUse == TemplateUseType.PLANING) {
            report.setReportPlanType(ReportPlanType.REPORTPLAN);
        }

        //如果不是主表则需要设置父模板的id
        if (!backUpTemplate.isMainTable()) {
            // For a backup table that is not the main table, the parent template id points at the
            // source template.
            report.setParentTemplateId(reportTemplate.getId());
        }

        List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();

        Optional<TemplateReportType> first = reportTypeList.stream()
                .filter(item -> Objects.equals(item.getReportTypeId(), this.reportPeriodType.getReportPeriodId()))
                .findFirst();

        // Without a matching template report type, or with an empty reference type id, the report
        // is returned without reference period data.
        if (first.isPresent()) {
            TemplateReportType templateReportType = first.get();

            Long referenceReportTypeId = templateReportType.getReferenceReportTypeId();

            if (EmptyUtil.isEmpty(referenceReportTypeId)) {
                return report;
            }

            ReportPeriodType referencePeriodType = fundPlanSystem.getPeriodTypeByPeriodTypeId(referenceReportTypeId);

            report.setReferencePeriodType(referencePeriodType);

            // The reference is computed from the first period of the rolled range.
            PeriodMember periodMember = buildReferencePeriodMemberInfo(referencePeriodType, reportPeriodMemList.get(0));
            report.setReferencePeriodMember(periodMember);
        }

        return report;
    }

    /**
     * Ids are taken from a local queue refilled in batches of 10, so calls 1, 11, 21 and so on
     * fetch a new batch before handing out an id.
     */
    private void setId(Report report) {
        if (this.idList.isEmpty()) {
            Deque<Long> deque = CommonUtils.batchGenerateIds(10);
            while (!deque.isEmpty()) {
                this.idList.add(deque.poll());
            }
        }
        report.setId(this.idList.removeFirst());
    }

    /**
     * 构建参照期间
     *
     * @param referencePeriodType 期间类型
     * @param periodMember        期间
     * @return PeriodMember
     */
    private PeriodMember buildReferencePeriodMemberInfo(ReportPeriodType referencePeriodType, PeriodMember periodMember) {
        // A missing reference type is raised as a business error rather than returning null.
        if (referencePeriodType == null) {
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型", "ReportService_6", "tmc-fpm-business"));
        }

        //如果期间一样,则需要获取当前的索引-1即可
        if (Objects.equals(referencePeriodType.getReportPeriodId(), reportPeriodType.getReportPeriodId())) {

            // With the same type, the reference is the previous entry in the sorted list. Index 5
            // gives the member at 4, and the first member, at index 0, has no predecessor, so null
            // is returned.
            Integer index = this.periodMemberIndexMap.get(periodMember.getId());

            if (index > 0) {
                return this.periodMemberList.get(index - 1);
            }

            return null;
        }

        // Otherwise picks the enabled member with the latest start date before the given period,
        // among members of the reference period type; null if none exists.
        return this.periodDim.getAllDimMemberList().stream()
                .map(PeriodMember.class::cast)
                .filter(DimMember::isEnable)
                .filter(p -> ReportPeriodHelper.periodTypeEqual(
                        referencePeriodType, p.getPeriodType()
                ))
                .filter(DimMember::isEnable)
                .filter(o -> o.getStartDate().compareTo(periodMember.getStartDate()) < 0)
                .sorted(Comparator.comparing(PeriodMember::getStartDate).reversed())
                .limit(1L)
                .findFirst()
                .orElse(null);
    }


}
