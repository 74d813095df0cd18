/*
 * Gives each batch of reports, meaning all reports of one system in one period, a snapshot of the
 * summary parameter config that best fits it. Enabled body systems are paged five at a time, then
 * each enabled report type row of a system, then that pair's enabled period members fifty at a
 * time. Per system and report type pair, two maps are shared across all its periods: configs
 * loaded once under a "systemId#reportTypeId" key, and config id to snapshot id so each config is
 * snapshotted once. Two instance counters gather totals over the whole run and are logged at the
 * end.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;

import org.apache.commons.lang3.tuple.MutablePair;

public class SummaryConfigSnapshotInitialUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(SummaryConfigSnapshotInitialUpgradeServiceImpl.class);

    /**
     * Used for the three service steps: loading configs for a system and report type, generating a
     * snapshot from a config, and writing a snapshot id onto reports.
     */
    private ISummaryConfigService iSummaryConfigService = new SummaryConfigServiceImpl();

    private static final int DEFAULT_SYSTEM_PAGE_SIZE = 5;

    private static final int DEFAULT_PERIOD_PAGE_SIZE = 50;

    /**
     * Counts every report passed to the snapshot sync. It is never reset, so calling the upgrade
     * twice on one instance adds to the earlier total.
     */
    private int upgradeReportSize = 0;

    /**
     * Counts distinct configs snapshotted, summed over all system and report type pairs; never
     * reset either.
     */
    private int initialSnapshotSize = 0;

    @Override
    public void updateData() {
        long beginTime = System.currentTimeMillis();
        boolean withExc = false;
        // One new transaction spans the whole run, and closing the handle ends it whether or not
        // an exception was thrown.
        try (TXHandle tx = TX.requiresNew()) { // 总的事务
            try {

                logger.info("SummaryConfigSnapshotInitialUpgradeServiceImpl start upgrade...");

                initialSummaryConfigSnapshot();

                logger.info("SummaryConfigSnapshotInitialUpgradeServiceImpl end upgrade...");

            } catch (Exception e) {
                // An exception is logged and not rethrown; the flag only picks which elapsed-time
                // message the finally block writes.
                withExc = true;
                logger.error("SummaryConfigSnapshotInitialUpgradeServiceImpl Exception", e);
            } finally {
                long endTime = System.currentTimeMillis();
                if (withExc) {
                    logger.info(String.format("SummaryConfigSnapshotInitialUpgradeServiceImpl Exception take up time ：%sms", endTime - beginTime));
                } else {
                    logger.info(String.format("SummaryConfigSnapshotInitialUpgradeServiceImpl no Exception take up time ：%sms", endTime - beginTime));
                }
            }
        }
    }

    /**
     * 初始化汇总参数快照
     */
    public void initialSummaryConfigSnapshot() {
        // Keyset paging: each page asks for ids above the last seen id, ordered by id, at most
        // five rows. For example, if a page returns ids 3, 7, 9, 12, 15, the next asks for id >
        // 15. The loop ends on the first empty page.
        Long lastSystemId = 0L;
        String entryReportTypeIdProp = "applyrereportentry.rerporttype.id";
        String entryReportTypeStatusProp = "applyrereportentry.rereporttypestatus";
        while (true) {
            QFilter pageFilter = new QFilter("id", QCP.large_than, lastSystemId);
            QFilter qFilter = new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue());
            DynamicObjectCollection systemDyColl = QueryServiceHelper.query("fpm_bodysysmanage", "id", new QFilter[]{pageFilter, qFilter}, "id", DEFAULT_SYSTEM_PAGE_SIZE);
            if (EmptyUtil.isEmpty(systemDyColl)) {
                break;
            }
            lastSystemId = systemDyColl.get(systemDyColl.size() - 1).getLong("id");
            List<Long> systemIdList = systemDyColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

            // Re-queries the same page of systems, keeping only report type entries whose status
            // equals the lowercase name of the enable value. Each returned row pairs a system id
            // with one report type id, so a system can yield several rows.
            qFilter = new QFilter("id", QCP.in, systemIdList)
                    .and(entryReportTypeStatusProp, QCP.equals, BaseEnableEnum.ENABLE.name().toLowerCase());
            systemDyColl = QueryServiceHelper.query("fpm_bodysysmanage", String.join(",", "id", entryReportTypeIdProp),
                    qFilter.toArray(), "id");
            for (DynamicObject systemDy : systemDyColl) {
                Long systemId = systemDy.getLong("id");
                Long reportTypeId = systemDy.getLong(entryReportTypeIdProp);

                // Fresh maps for each system and report type pair. Loaded configs and generated
                // snapshots are reused across that pair's periods but never across pairs.
                Map<String, List<SumPlanParamConfig>> sumPlanParamConfigMap = Maps.newHashMapWithExpectedSize(8);
                Map<Long, Long> config2SnapshotMap = Maps.newHashMapWithExpectedSize(8);
                initialSnapshotByPerPeriod(systemId, reportTypeId, sumPlanParamConfigMap, config2SnapshotMap);
                initialSnapshotSize += config2SnapshotMap.size();
            }
        }
        logger.info("汇总参数快照初始化完成，初始化快照数量：{}，同步报表数量：{}", initialSnapshotSize, upgradeReportSize);
    }

    /**
     * 以单个期间为单位初始化快照
     */
    private void initialSnapshotByPerPeriod(Long systemId, Long reportTypeId,
                                            Map<String, List<SumPlanParamConfig>> sumPlanParamConfigMap,
                                            Map<Long, Long> config2SnapshotMap) {
        // Same keyset paging as the system loop, over enabled period dimension members of this
        // system and report type, fifty per page.
        Long lastPeriodMemberId = 0L;
        while (true) {
            QFilter pageFilter = new QFilter("id", QCP.large_than, lastPeriodMemberId);
            QFilter qFilter = new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue())
                    .and("dimtype", QCP.equals, DimensionType.PERIOD.getNumber())
                    .and("bodysystem", QCP.equals, systemId)
                    .and("reporttype", QCP.equals, reportTypeId);
            DynamicObjectCollection periodMemberDyColl = QueryServiceHelper.query("fpm_member", "id",
                    new QFilter[]{pageFilter, qFilter}, "id", DEFAULT_PERIOD_PAGE_SIZE);
            if (EmptyUtil.isEmpty(periodMemberDyColl)) {
                break;
            }
            lastPeriodMemberId = periodMemberDyColl.get(periodMemberDyColl.size() - 1).getLong("id");
            for (DynamicObject periodMemberDy : periodMemberDyColl) {
                Long periodMemberId = periodMemberDy.getLong("id");
                initialSnapshotBySameBatchReport(systemId, reportTypeId, periodMemberId, sumPlanParamConfigMap, config2SnapshotMap);
            }
        }
    }

    /**
     * 初始化快照：以同批次报表为单位
     */
    private void initialSnapshotBySameBatchReport(Long systemId, Long reportTypeId, Long reportPeriodId,
                                                  Map<String, List<SumPlanParamConfig>> sumPlanParamConfigMap,
                                                  Map<Long, Long> config2SnapshotMap) {
        String sumEntrySumOrgReportIdProp = "sumentry.sumorgreportid";
        String sumEntrySumStatusProp = "sumentry.sumstatus";
        // Selecting sum entry fields gives one row per sum entry, so a report with several entries
        // appears more than once in the result.
        QFilter qFilter = new QFilter("bodysys", QCP.equals, systemId).and("reportperiod", QCP.equals, reportPeriodId);
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report",
                String.join(",",
                        "id", "planstatus", "reportorg.id", "reportplantype",
                        "summaryconfigsnp", sumEntrySumOrgReportIdProp, sumEntrySumStatusProp
                ),
                new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(reportDyColl)) {
            return;
        }

        // 没有启用的报表
        boolean noneExistEnableReport = reportDyColl.stream().map(dy -> dy.getString("planstatus"))
                .noneMatch(planStatus -> Objects.equals(ReportStatus.ENABLE.getVal(), planStatus));
        if (noneExistEnableReport) {
            return;
        }

        // 所有启用的报表已经有快照了
        boolean allEnableReportExistSnapshot = reportDyColl.stream()
                .filter(dy -> Objects.equals(ReportStatus.ENABLE.getVal(), dy.getString("planstatus")))
                .map(dy -> dy.getLong("summaryconfigsnp")).allMatch(EmptyUtil::isNoEmpty);
        if (allEnableReportExistSnapshot) {
            return;
        }

        // Example key "12#34"; computeIfAbsent loads configs only on the first period of this
        // pair. An empty list means no config can be chosen, so the batch is skipped.
        String mapKey = systemId + "#" + reportTypeId;
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanParamConfigMap.computeIfAbsent(mapKey, val ->
                iSummaryConfigService.loadSumConfigBySystems(Collections.singletonList(systemId), Collections.singletonList(reportTypeId)));
        if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            return;
        }

        // Duplicate rows for the same report id, caused by entry flattening, collapse to the first
        // row's org.
        Map<Long, Long> report2OrgMap = reportDyColl.stream().collect(Collectors.toMap(key -> key.getLong("id"), val -> val.getLong("reportorg.id"), (a, b) -> a));
        // 所有汇总报表的组织
        Set<Long> sumReportOrgSet =
                reportDyColl.stream()
                        .filter(dy -> Objects.equals(ReportPlanType.SUMPLAN.getNumber(), dy.getString("reportplantype")))
                        .map(dy -> dy.getLong("reportorg.id"))
                        .collect(Collectors.toSet());
        // 所有报告报表的组织
        Set<Long> planReportOrgSet =
                reportDyColl.stream()
                        .filter(dy -> Objects.equals(ReportPlanType.REPORTPLAN.getNumber(), dy.getString("reportplantype")))
                        .map(dy -> dy.getLong("reportorg.id"))
                        .collect(Collectors.toSet());
        // 所有上报到当前汇总报表的汇总报表，标记统计
        Set<Long> upperSumReportIdSet =
                reportDyColl.stream()
                        .filter(dy -> Objects.equals(ReportPlanType.SUMPLAN.getNumber(), dy.getString("reportplantype")))
                        .filter(dy -> Objects.equals(SunReportSumStatus.SUM.getNumber(), dy.getString(sumEntrySumStatusProp)))
                        .map(dy -> dy.getLong(sumEntrySumOrgReportIdProp))
                        .collect(Collectors.toSet());

        // 按匹配度降序排列
        PriorityQueue<MutablePair<SumPlanParamConfig, Integer>> matchingDegreePQ =
                new PriorityQueue<>(sumPlanParamConfigList.size(), (a, b) -> {
                    // Higher degree sorts first. Degrees range from 0 to 4, so the subtraction
                    // cannot overflow. On equal degree an enabled config beats a disabled one, and
                    // then the larger id wins.
                    int degree = b.getRight() - a.getRight();
                    if (degree != 0) {
                        return degree;
                    }
                    // 参数之间的匹配度都是相同的，比较启用状态和主键
                    if (b.getLeft().isEnable() && !a.getLeft().isEnable()) {
                        return 1;
                    }
                    if (a.getLeft().isEnable() && !b.getLeft().isEnable()) {
                        return -1;
                    }
                    return b.getLeft().getId().compareTo(a.getLeft().getId());
                });
        // Scores each config by how many of four checks it passes in order, stopping at the first
        // failure. For example, a config passing the first two checks but missing one plan org is
        // offered with degree 2. Empty org sets pass their check, because allMatch on an empty
        // stream is true.
        for (SumPlanParamConfig sumPlanParamConfig : sumPlanParamConfigList) {
            int degree = 0;
            // 参数中配置的组织成员业务主键和配置信息的映射关系
            Map<Long, SumPlanParamConfigInfo> configInfoMap = sumPlanParamConfig.getConfigInfoList()
                    .stream()
                    .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));

            // 参数是否包含所有的SUM节点
            boolean allSumReportOrgInConfig = sumReportOrgSet.stream()
                    .allMatch(orgId -> configInfoMap.containsKey(orgId) && configInfoMap.get(orgId).isSumAuditNode());
            if (!allSumReportOrgInConfig) {
                MutablePair<SumPlanParamConfig, Integer> pair = MutablePair.of(sumPlanParamConfig, degree);
                matchingDegreePQ.offer(pair);
                continue;
            }

            degree++;
            // 参数是否包含所有上报到当前SUM的SUM节点
            boolean upperSumReportOrgAllInConfig = upperSumReportIdSet.stream()
                    .map(report2OrgMap::get)
                    .allMatch(orgId -> Objects.nonNull(orgId) && configInfoMap.containsKey(orgId));
            if (!upperSumReportOrgAllInConfig) {
                MutablePair<SumPlanParamConfig, Integer> pair = MutablePair.of(sumPlanParamConfig, degree);
                matchingDegreePQ.offer(pair);
                continue;
            }

            degree++;
            // 参数是否包含所有的报告节点
            boolean allPlanReportOrgInConfig = planReportOrgSet.stream()
                    .allMatch(orgId -> configInfoMap.containsKey(orgId) && !configInfoMap.get(orgId).isSumAuditNode());
            if (!allPlanReportOrgInConfig) {
                MutablePair<SumPlanParamConfig, Integer> pair = MutablePair.of(sumPlanParamConfig, degree);
                matchingDegreePQ.offer(pair);
                continue;
            }

            degree++;
            // 配置中的SUM节点是否都存在注册报表
            boolean allConfigSumReportOrgInReport = configInfoMap.keySet().stream()
                    .filter(orgId -> configInfoMap.get(orgId).isSumAuditNode())
                    .allMatch(sumReportOrgSet::contains);
            if (!allConfigSumReportOrgInReport) {
                MutablePair<SumPlanParamConfig, Integer> pair = MutablePair.of(sumPlanParamConfig, degree);
                matchingDegreePQ.offer(pair);
                continue;
            }

            degree++;
            MutablePair<SumPlanParamConfig, Integer> pair = MutablePair.of(sumPlanParamConfig, degree);
            matchingDegreePQ.offer(pair);
        }

        // 匹配度最高的参数
        SumPlanParamConfig matchedConfig = matchingDegreePQ.peek().getLeft();
        // One snapshot per config id within this pair. Later periods that pick the same config
        // reuse the id already generated.
        Long snapshotId = config2SnapshotMap.computeIfAbsent(matchedConfig.getId(),
                val -> iSummaryConfigService.generateSnapshot(matchedConfig));

        // Every report of the batch receives the snapshot, including ones that are not enabled or
        // already had a snapshot, and all of them are counted.
        Set<Long> reportIdSet = report2OrgMap.keySet();
        iSummaryConfigService.syncSnapshotToReport(snapshotId, reportIdSet);
        upgradeReportSize += reportIdSet.size();
    }
}
