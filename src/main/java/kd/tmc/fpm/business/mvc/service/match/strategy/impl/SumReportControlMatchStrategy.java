/*
 * Decorates another strategy. After it builds the match infos, each info's report org has its
 * parent members in the system's org dimension added as summary report orgs. As a result, the
 * default strategy's load also pulls rows from the parents' reports. Infos whose report org is not
 * a member of that dimension are left unchanged.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;

/**
 * description: 汇总报表
 * 把编报主体的各级上级组织作为汇总编报主体加入匹配信息，使汇总计划的数据也参与匹配
 */
public class SumReportControlMatchStrategy extends AbstractControlMatchStrategy {

    public SumReportControlMatchStrategy(IControlMatchStrategy controlMatchStrategy) {
        super(controlMatchStrategy);
    }

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        List<MatchInfo> matchInfoList = super.getMatchInfoList(matchParamList);
        for (MatchInfo matchInfo : matchInfoList) {
            Dimension orgDim = matchInfo.getFundPlanSystem().getMainDimensionByDimType(DimensionType.ORG);
            DimMember orgMember = orgDim.getDimMemberById(matchInfo.getReportOrgId());
            if (Objects.isNull(orgMember)) {
                continue;
            }
            // Example: org C under B under A gets the ids of B and A added, assuming
            // getAllParentMember returns the whole parent chain.
            orgMember.getAllParentMember().forEach(parent -> matchInfo.addSumReportOrgId(parent.getId()));
        }
        return matchInfoList;
    }
}
