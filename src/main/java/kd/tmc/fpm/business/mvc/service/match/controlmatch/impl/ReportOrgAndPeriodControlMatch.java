/*
 * Splits each incoming group into one group per period for the document's report org, plus extra
 * groups for each summary org. It does this by querying the group's index with the org and period
 * dimension values filled in, and it drops any combination that has no rows. An empty period set
 * fails at once with a period-dimension exception. If no group survives, the error message lists
 * the plan system, the rule number, the org name and the names of the period members. Otherwise
 * the success result carries the new groups.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportPeriodHelper;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 描述:此处为对应编报主体计划期间数据过滤匹配
 */
public class ReportOrgAndPeriodControlMatch extends AbstractControlMatch {

    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        //过滤匹配
        Set<Long> periodMemIds = matchInfo.getPeriodMemIds();
        //没有期间成员直接返回期间维度匹配问题
        FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
        // The period dimension is resolved before the empty check because that exception names it.
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        if (EmptyUtil.isEmpty(periodMemIds)) {
            return error(new MatchException(matchInfo, periodDim));
        }
        Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        List<GroupReportData> groupReportDataListResult = new ArrayList<>(16);
        for (GroupReportData groupReportData : groupReportDataList) {
            QueryIndexInfo<Long, ReportData> queryIndexInfo = groupReportData.getQueryIndexInfo(fundPlanSystem);
            // 需要期间和组织同时进行匹配组合后查找数据
            Set<Long> sumReportOrgIds = new HashSet<>(matchInfo.getSumReportOrgIds());
            for (Long periodMemId : periodMemIds) {
                // Each period starts from a fresh copy of the group's dimension info, so the org
                // and period set for one period do not carry into the next.
                DimensionInfoBean copy = groupReportData.getDimensionInfoBean().copy();
                copy.addDimensionInfo(orgDim.getId(), matchInfo.getReportOrgId());
                copy.addDimensionInfo(periodDim.getId(), periodMemId);
                List<ReportData> reportDataList = queryIndexInfo.findList(copy);
                //如果扫描没有数据，直接跳过，其他异常交给后面
                if (EmptyUtil.isEmpty(reportDataList)) {
                    continue;
                }
                groupReportDataListResult.add(new GroupReportData(matchInfo.getReportOrgId(), periodMemId, copy, reportDataList));
                //添加组织汇总行
                for (Long sumReportOrgId : sumReportOrgIds) {
                    DimensionInfoBean sumCopy = groupReportData.getDimensionInfoBean().copy();
                    sumCopy.addDimensionInfo(orgDim.getId(), sumReportOrgId);
                    sumCopy.addDimensionInfo(periodDim.getId(), periodMemId);
                    List<ReportData> sumReportDataList = queryIndexInfo.findList(sumCopy);
                    if (EmptyUtil.isEmpty(sumReportDataList)) {
                        continue;
                    }
                    // Summary groups are built with 0 as their report org id, and the real summary
                    // org is set separately.
                    GroupReportData sumGroupReportData = new GroupReportData(0L, periodMemId, sumCopy, sumReportDataList);
                    sumGroupReportData.setSumReportOrgId(sumReportOrgId);
                    groupReportDataListResult.add(sumGroupReportData);
                }
            }
        }
        //返回结果校验
        if (EmptyUtil.isEmpty(groupReportDataListResult)) {
            // Keeps only the period members that are in the document's period set. get(0) relies
            // on at least one of those ids being a member of the period dimension.
            List<PeriodMember> dimMemberList = periodDim.getAllDimMemberList().stream()
                    .filter(p -> matchInfo.getPeriodMemIds().contains(p.getId()))
                    .map(PeriodMember.class::cast).collect(Collectors.toList());
            PeriodMember periodMember = dimMemberList.get(0);
            //找到匹配的账期
            ReportPeriodType reportType = fundPlanSystem.getReportTypeList().stream().filter(reportPeriodType ->
                    Objects.equals(periodMember.getPeriodTypeId(), reportPeriodType.getReportPeriodId())).findFirst().get();
            //校验账期类型
            String periodNames = dimMemberList.stream().filter(p -> ReportPeriodHelper.periodTypeEqual(reportType, p.getPeriodType()))
                    .map(DimMember::getName).collect(Collectors.joining(","));
            //对应编报主体计划期间无数据
            String msg = String.format(ResManager.loadKDString("体系【%1$s】业务取数规则【%2$s】业务单据对应编报主体【%3$s】计划期间【%4$s】无生效的资金计划，请检查计划编制情况",
                    "ReportOrgAndPeriodControlMatch_0", "tmc-fpm-business", new Object[0])
                    , fundPlanSystem.getName(),
                    matchInfo.getMatchRule().getNumber(),
                    orgDim.getDimMemberById(matchInfo.getReportOrgId()).getName(),
                    periodNames);
            return error(new MatchException(matchInfo, msg, MatchException.MatchErrorType.MATCH_NO_DATA));
        }
        return success(groupReportDataListResult);
    }

}
