/*
 * Base of a chain of period strategies. A strategy either builds its period-member lookup from the
 * plan system's main period dimension, or takes over the state of an upstream strategy. By default
 * it answers getReportGeneratePeriodList by delegating upstream. Subclasses override that method,
 * call super to get the upstream list, then enrich the returned items. reportPrepare,
 * fundPlanSystem and periodMemberMap are shared by reference along a chain built through the
 * copying constructor.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.IReportGeneratePeriodStrategy;

/**
 * <p>
 * 编报期间生成策略的抽象类，没有多余实现，主要提供构造方法。
 * </p>
 *
 */
public abstract class AbstractReportGeneratePeriodStrategy implements IReportGeneratePeriodStrategy {

    /**
     * 链式策略，所有未在当前策略处理的事情，由上级策略处理
     */
    private IReportGeneratePeriodStrategy reportGeneratePeriodStrategy;

    /**
     * 编报准备对象
     */
    protected ReportPrepare reportPrepare;
    /**
     * 预算体系
     */
    protected FundPlanSystem fundPlanSystem;

    /**
     * 期间成员集合
     */
    protected Map<Long, PeriodMember> periodMemberMap;

    /**
     * 默认的构造方法
     *
     * @param reportPrepare    编报准备
     * @param fundPlanSystem   预算体系
     */
    public AbstractReportGeneratePeriodStrategy(ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        // Both fields must be set before init, which reads fundPlanSystem. With this constructor
        // there is no upstream strategy, so the inherited list method throws unless a subclass
        // overrides it.
        this.reportPrepare = reportPrepare;
        this.fundPlanSystem = fundPlanSystem;

        init();
    }

    /**
     * 以传入的策略作为上级策略，并复用其编报准备、预算体系和期间成员集合
     *
     * @param abstractReportGeneratePeriodStrategy 上级策略
     */
    public AbstractReportGeneratePeriodStrategy(AbstractReportGeneratePeriodStrategy abstractReportGeneratePeriodStrategy) {
        reportGeneratePeriodStrategy = abstractReportGeneratePeriodStrategy;
        periodMemberMap = new HashMap<>(2);

        // These are plain reference assignments, so the downstream strategy works on the same
        // ReportPrepare, FundPlanSystem and map objects as its upstream, and no init runs here.
        reportPrepare = abstractReportGeneratePeriodStrategy.reportPrepare;
        fundPlanSystem = abstractReportGeneratePeriodStrategy.fundPlanSystem;
        periodMemberMap = abstractReportGeneratePeriodStrategy.periodMemberMap;
    }

    /**
     * 将上级策略，处理完后的结果作为自己策略的输入
     *
     * @param reportGeneratePeriodStrategy 上级策略
     * @param reportPrepare    编报准备
     * @param fundPlanSystem   预算体系
     */
    public AbstractReportGeneratePeriodStrategy(IReportGeneratePeriodStrategy reportGeneratePeriodStrategy, ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        this.reportGeneratePeriodStrategy = reportGeneratePeriodStrategy;
        this.reportPrepare = reportPrepare;
        this.fundPlanSystem = fundPlanSystem;

        init();
    }

    private void init() {
        // 初始化期间维度的元数据
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        // The map is keyed by member id. Every member of the period dimension is cast to
        // PeriodMember, so a member of another type fails with ClassCastException, and on
        // duplicate ids the first member met is kept.
        periodMemberMap = periodDim.getAllDimMemberList().stream()
                .map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

    }

    /**
     * 获取编报期间时，由顶层父类分发，子类只要实现上级策略没有处理的即可，上层优先级较高。
     */
    @Override
    public List<ReportGeneratePeriod> getReportGeneratePeriodList() {
        // 根据链接策略超类中的默认的调用，具体的策略可以只实现自己特别的实现逻辑，然后后续的调用仍然委派给父类
        if (Objects.nonNull(reportGeneratePeriodStrategy)) {
            return reportGeneratePeriodStrategy.getReportGeneratePeriodList();
        }
        // Reached only when no upstream strategy was given, as with the two-argument constructor.
        throw new UnsupportedOperationException();

    }
}
