/*
 * Picks the period members to report on. It looks up the enabled report period type named by the
 * report preparation and keeps that type's members, sorted by start date. It returns, wrapped in
 * ReportGeneratePeriod items, up to count members whose date range contains a reference date one
 * frequency unit ahead of today. It stands at the root of a chain, so it overrides the list method
 * and never delegates upstream.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.FixedFrequencyType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;

/**
 * <p>
 * 默认的编报期间的生成策略，主要过滤期间维度和时间维度，作为下一级的策略输入
 * </p>
 *
 */
public class DefaultFixFrequencyGeneratePeriodStrategy extends AbstractReportGeneratePeriodStrategy {

    /**
     * 编报数量，需要准备几期的编报
     */
    private final int count;

    /**
     * logger
     */
    private final static Log logger = LogFactory.getLog(DefaultFixFrequencyGeneratePeriodStrategy.class);

    /**
     * 默认生成1期编报
     *
     * @param reportPrepare  编报准备
     * @param fundPlanSystem 预算体系
     */
    public DefaultFixFrequencyGeneratePeriodStrategy(ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        this(reportPrepare, fundPlanSystem, 1);
    }

    public DefaultFixFrequencyGeneratePeriodStrategy(ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem, int count) {
        super(reportPrepare, fundPlanSystem);
        // count caps the result. For count 0 one member is still returned, since the size check
        // runs after the first add, and a negative count makes the ArrayList constructor throw.
        this.count = count;
    }

    @Override
    public List<ReportGeneratePeriod> getReportGeneratePeriodList() {
        Long reportPeriodId = reportPrepare.getReportPeriodId();
        // Only the first enabled type whose report period id equals the preparation's is used, and
        // finding none is a business error, not an empty result.
        Optional<ReportPeriodType> first = fundPlanSystem.getReportTypeList().stream()
                .filter(ReportPeriodType::isEnable)
                .filter(periodType -> Objects.equals(periodType.getReportPeriodId(), reportPeriodId))
                .findFirst();
        if (!first.isPresent()) {
            logger.warn("体系：【{}】，编报类型id：{}，不可用或已删除。", fundPlanSystem.getName(), reportPeriodId);
            // 体系：“某体系”不存在当前可用的编报类型。
            String errorMsg = String.format(ResManager.loadKDString("体系【%1$s】不存在当前可用的编报类型。",
                            "DefaultFixFrequencyGeneratePeriodStrategy_0", "tmc-fpm-business", new Object[0]),
                    fundPlanSystem.getName());
            throw new KDBizException(errorMsg);
        }

        // 默认的期间类型
        ReportPeriodType reportPeriodType = first.get();

        // 体系下当前编报类型的期间成员，并按照期间的开始时间进行升序
        List<PeriodMember> sortedPeriodMemberList = periodMemberMap.values().stream()
                .filter(periodMember -> Objects.equals(periodMember.getPeriodTypeId(), reportPeriodId))
                .filter(periodMember -> Objects.equals(periodMember.getPeriodType(), reportPeriodType.getPeriodType()))
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());

        // When no member matches both the period type id and the period type, the method returns
        // empty, and downstream steps then have nothing to enrich.
        if (EmptyUtil.isEmpty(sortedPeriodMemberList)) {
            // 【体系：{}，编报准备：{}不存在可用的期间成员】，直接返回，程序优化点记录入日志
            logger.info("体系：{}，编报准备：{}不存在可用的期间成员", fundPlanSystem.getName(), reportPrepare.getNumber());
            return Collections.emptyList();
        }

        // 开始日期固定频率的类型
        FixedFrequencyType fixedFrequencyStartType = reportPrepare.getFixedFrequencyStartType();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.getCurrentDate());

        // 提前一个周期
        int calendarFieldType = fixedFrequencyStartType.getCalendarFieldType();
        // The reference date is today moved one unit of the start frequency ahead, then set to 1
        // in its date field. If those fields are month and day of month, a current date of 15
        // March gives 1 April.
        calendar.add(calendarFieldType, 1);

        // 将天设置为1号
        int calendarDateFieldType = fixedFrequencyStartType.getCalendarDateFieldType();
        calendar.set(calendarDateFieldType, 1);

        logger.info("即将生成：{}个的编报期间", count);
        List<ReportGeneratePeriod> reportGeneratePeriodList = new ArrayList<>(count);
        Date date = calendar.getTime();
        for (PeriodMember periodMember : sortedPeriodMemberList) {
            Date endDate = periodMember.getEndDate();
            // Both bounds are inclusive: a member is kept only when start <= reference date <=
            // end, so members lying wholly before or after it are skipped.
            if (endDate.before(date)) {
                continue;
            }
            Date startDate = periodMember.getStartDate();
            if (startDate.after(date)) {
                continue;
            }
            reportGeneratePeriodList.add(new ReportGeneratePeriod(periodMember));
            // Since every kept member must contain the same reference date, more than one is
            // returned only when member ranges overlap there.
            if (reportGeneratePeriodList.size() >= count) {
                break;
            }
        }

        String periodNames = reportGeneratePeriodList.stream().map(ReportGeneratePeriod::getPeriodMember)
                .map(DimMember::getName).collect(Collectors.joining("、"));
        logger.info("实际生成的编报期间个数：{}，编报期间名称:{}", reportGeneratePeriodList.size(), periodNames);
        return reportGeneratePeriodList;
    }
}
