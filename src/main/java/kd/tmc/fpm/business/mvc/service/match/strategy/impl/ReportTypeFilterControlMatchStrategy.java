/*
 * Narrows match results to the periods of report types that the control time of each fund plan
 * system lists as controlled and that are enabled, but only for an occupy operation; any other
 * operation just splits the results per report type. The delegate is wrapped in
 * PeriodFilterDisableReportTypeControlMatchStrategy, so disabled types are removed first in both
 * cases. Results of a system with no control time or an empty controlled list keep their periods.
 * The controlContext supplies both the operation type and each system's control time.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.helper.ReportPeriodHelper;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;

import org.apache.commons.collections4.MapUtils;

/**
 * description: 报表类型过滤
 * 预占时根据控制时间中受控且启用的报表类型过滤
 */
public class ReportTypeFilterControlMatchStrategy extends AbstractControlMatchStrategy {


    // 提供控制上下文
    private ControlContext controlContext;

    public ReportTypeFilterControlMatchStrategy(IControlMatchStrategy controlMatchStrategy,
                                                ControlContext controlContext) {
        // Wrapping the delegate here puts the disabled-report-type filter before this one, for
        // occupy and non-occupy calls alike.
        super(new PeriodFilterDisableReportTypeControlMatchStrategy(controlMatchStrategy));
        this.controlContext = controlContext;
    }

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        List<MatchInfo> matchInfoList = super.getMatchInfoList(matchParamList);
        // The operation check comes after the delegate call, so non-occupy results are already
        // free of disabled report types when they are split.
        if (!controlContext.getPlanExecuteOpType().isOccupy()) {
            // 如果不是预占的话，不走这块逻辑，但是报表类型还是要拆分的
            return matchInfoList.stream()
                    .map(MatchInfo::splitWithReportType)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }
        // key为期间id，value为期间维度
        Map<Long, PeriodMember> periodMemberMap = matchInfoList.stream()
                .map(MatchInfo::getFundPlanSystem)
                .map(system -> system.getMainDimensionByDimType(DimensionType.PERIOD))
                .map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        // 依据控制时间先进行报表类型过滤
        for (MatchInfo matchInfo : matchInfoList) {
            // The lookup built above maps period id to PeriodMember over every result's system,
            // keeping the first member on a duplicate id; each period id of a result must be found
            // there, or the filters below get a null member.
            FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
            // 获取控制时间
            Long systemId = fundPlanSystem.getId();
            // Control time is looked up per result by system id; null means the system sets none,
            // and that result keeps every period.
            ControlTime controlTime = controlContext.getControlTime(systemId);
            if (Objects.isNull(controlTime)) {
                continue;
            }
            List<Long> controlledReportTypeIds = controlTime.getControledReportTypeIds();
            // An empty controlled list likewise leaves the result as it is, rather than removing
            // its periods.
            if (EmptyUtil.isEmpty(controlledReportTypeIds)) {
                continue;
            }
            // 获取可用的报表类型
            Map<Long, ReportPeriodType> reportPeriodTypeMap = fundPlanSystem.getReportTypeList()
                    .stream()
                    .filter(reportPeriodType -> controlledReportTypeIds.contains(reportPeriodType.getReportPeriodId()))
                    .filter(ReportPeriodType::isEnable)
                    .collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, Function.identity(), (a, b) -> a));

            // This ends the whole call, not only this result: if any system reached here has
            // controlled types but none of them enabled, every result, including ones already
            // filtered, is discarded and an immutable empty list is returned.
            if (MapUtils.isEmpty(reportPeriodTypeMap)) {
                // 没有受控且启用的报表类型，返回空集合
                return Collections.emptyList();
            }
            // 根据期间id过滤期间，在可以用的期间类型之内过滤
            Set<Long> periodMemIds = matchInfo.getPeriodMemIds()
                    .stream().map(periodMemberMap::get)
                    // 保留可以用的报表类型里的期间
                    .filter(periodMember -> reportPeriodTypeMap.containsKey(periodMember.getPeriodTypeId()))
                    // 相同报表类型
                    .filter(periodMember -> {
                        // The containsKey filter above guarantees this get finds a type. Example:
                        // controlled {7} with type 7 enabled keeps a member of type 7 when
                        // periodTypeEqual is true and drops a member of type 8.
                        ReportPeriodType reportPeriodType = reportPeriodTypeMap.get(periodMember.getPeriodTypeId());
                        return ReportPeriodHelper.periodTypeEqual(reportPeriodType, periodMember.getPeriodType());
                    })
                    .map(DimMember::getId)
                    .collect(Collectors.toSet());
            // A new set replaces the old one instead of editing it, and it may be empty when no
            // period survives.
            matchInfo.setPeriodMemIds(periodMemIds);
        }
        // 拆分报表类型
        return matchInfoList.stream()
                .map(MatchInfo::splitWithReportType)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }


}
