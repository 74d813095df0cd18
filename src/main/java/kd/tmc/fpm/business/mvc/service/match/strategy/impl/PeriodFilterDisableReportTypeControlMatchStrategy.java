/*
 * Removes from each match result the period ids whose period type is not an enabled report type of
 * that result's fund plan system, or whose member period type does not equal that report type by
 * ReportPeriodHelper.periodTypeEqual. It takes the delegate's results, builds one lookup from
 * period id to PeriodMember across all systems, and caches each system's enabled report types by
 * system id for the loop. The MatchInfo objects are changed in place and returned without
 * splitting, so the two wrapping subclasses do the split afterwards.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.helper.ReportPeriodHelper;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;

/**
 * description: 过滤禁用的报表类型
 */
public class PeriodFilterDisableReportTypeControlMatchStrategy extends AbstractControlMatchStrategy{

    public PeriodFilterDisableReportTypeControlMatchStrategy(IControlMatchStrategy controlMatchStrategy) {
        super(controlMatchStrategy);
    }

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        List<MatchInfo> matchInfoList = super.getMatchInfoList(matchParamList);
        // key为体系id，value为启用的报表类型
        Map<Long, Map<Long, ReportPeriodType>> systemEnableReportTypeMap = new HashMap<>(16);
        // key为期间id，value为期间维度
        Map<Long, PeriodMember> periodMemberMap = matchInfoList.stream()
                .map(MatchInfo::getFundPlanSystem)
                .map(system -> system.getMainDimensionByDimType(DimensionType.PERIOD))
                .map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // 过滤掉禁用的报表类型
        for (MatchInfo matchInfo : matchInfoList) {
            // Enabled report types are computed once per system id and reused for later results of
            // the same system, keyed by report period id with the first kept on duplicates.
            FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
            Set<Long> periodMemIds = matchInfo.getPeriodMemIds();
            // Results with no period ids have nothing to filter and are skipped before the cache
            // is touched.
            if(EmptyUtil.isEmpty(periodMemIds)){
                continue;
            }
            // 获取可用的报表类型
            Map<Long, ReportPeriodType> reportTypeMap = systemEnableReportTypeMap.computeIfAbsent(fundPlanSystem.getId(),k->
                    fundPlanSystem.getReportTypeList().stream().filter(ReportPeriodType::isEnable)
                            .collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, Function.identity(), (a, b) -> a))
            );
            // 根据期间id过滤期间
            periodMemIds.removeIf(id->{
                // Every period id must belong to some system's period dimension; a miss gives null
                // here and the next line would throw.
                PeriodMember periodMember = periodMemberMap.get(id);
                // 保留可以用的报表类型里的期间
                if(!reportTypeMap.containsKey(periodMember.getPeriodTypeId())){
                    // The period type is not an enabled report type of this system, so removeIf
                    // drops the id.
                    return true;
                }
                // 是否相同报表类型
                ReportPeriodType reportPeriodType = reportTypeMap.get(periodMember.getPeriodTypeId());
                // The id is kept only when the enabled report type and the member's own period
                // type compare equal. Example: a member of type 5 survives only if type 5 is
                // enabled and periodTypeEqual returns true.
                return !ReportPeriodHelper.periodTypeEqual(reportPeriodType, periodMember.getPeriodType());
            });
        }
        // This is the same list the delegate returned, with period id sets trimmed; a result may
        // now hold an empty period set.
        return matchInfoList;
    }
}
