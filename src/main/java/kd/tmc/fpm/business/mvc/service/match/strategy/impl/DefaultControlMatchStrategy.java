/*
 * Prepares match data. Match infos come straight from the match params, and groups are built per
 * fund plan system. For each system, it loads the rows of effective reports for every report org,
 * summary report org and period asked for by that system's match infos. It then creates one group
 * per distinct non-null currency, each seeded with the currency dimension and all sharing the same
 * row list. Systems with no rows get no groups.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * 默认数据准备：由匹配参数解析匹配信息；加载匹配信息涉及的生效编制数据，按体系和币别分组
 */
public class DefaultControlMatchStrategy implements IControlMatchStrategy {

    private final IReportRepository reportRepository = new ReportRepository();

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        return MatchInfo.getInstance(matchParamList);
    }

    @Override
    public List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList) {
        List<GroupReportData> groupReportDataList = new ArrayList<>(16);
        // LinkedHashMap keeps systems in order of first appearance, and the first match info of
        // each system supplies its FundPlanSystem object.
        Map<Long, List<MatchInfo>> systemMatchInfoMap = matchInfoList.stream()
                .collect(Collectors.groupingBy(matchInfo -> matchInfo.getFundPlanSystem().getId(), LinkedHashMap::new, Collectors.toList()));
        for (List<MatchInfo> systemMatchInfoList : systemMatchInfoMap.values()) {
            FundPlanSystem system = systemMatchInfoList.get(0).getFundPlanSystem();
            List<ReportData> reportDataList = loadReportData(system, systemMatchInfoList);
            if (EmptyUtil.isEmpty(reportDataList)) {
                continue;
            }
            // 每个币别一个分组，分组维度从币别开始
            Long currencyDimId = system.getMainDimensionByDimType(DimensionType.CURRENCY).getId();
            // Example: currencies 1, 1, 2 and null give two groups. A system whose infos all lack
            // a currency gets none, and the order of the currency groups is not fixed because they
            // come from a set.
            Set<Long> currencyIds = systemMatchInfoList.stream().map(MatchInfo::getCurrencyId)
                    .filter(Objects::nonNull).collect(Collectors.toSet());
            for (Long currencyId : currencyIds) {
                DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
                dimensionInfoBean.addDimensionInfo(currencyDimId, currencyId);
                // Every group of a system is given the same row list object.
                groupReportDataList.add(new GroupReportData(0L, 0L, dimensionInfoBean, reportDataList));
            }
        }
        return groupReportDataList;
    }

    /**
     * 加载体系下编报主体（含汇总编报主体）与期间范围内生效报表的编制数据
     */
    private List<ReportData> loadReportData(FundPlanSystem system, List<MatchInfo> matchInfoList) {
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        for (MatchInfo matchInfo : matchInfoList) {
            orgIds.add(matchInfo.getReportOrgId());
            orgIds.addAll(matchInfo.getSumReportOrgIds());
            periodIds.addAll(matchInfo.getPeriodMemIds());
        }
        // With no periods there is nothing to query, so an empty list is returned before the
        // database is touched.
        if (EmptyUtil.isEmpty(periodIds)) {
            return new ArrayList<>(0);
        }
        // Matches reports of this system for any listed org and period that are in effective plan
        // status. Only ids are read here; the full reports come from the repository.
        QFilter qFilter = new QFilter("bodysys", "=", system.getId())
                .and("reportorg", "in", orgIds)
                .and("reportperiod", "in", periodIds)
                .and("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue());
        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report", "id", new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(reports)) {
            return new ArrayList<>(0);
        }
        // The set removes duplicate ids before the reports are loaded.
        Set<Long> reportIds = reports.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Reports whose row list is null are skipped, and the remaining rows are flattened in the
        // order the repository returns them.
        return reportRepository.loadReport(reportIds).stream()
                .map(Report::getReportDataList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }
}
