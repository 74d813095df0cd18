/*
 * Resolves the summary parameter configuration for a report, sets up snapshots of it and links
 * those snapshots to reports. When an enabled report already has a config snapshot id, the
 * configuration is read from that snapshot through the sum plan repository. Otherwise it falls
 * back to the configuration loaded by system id and report period id. One variant also prunes leaf
 * organisation nodes whose subordinate reports were not summed, looking up their orgs in
 * fpm_report. New snapshots are converted into fpm_summaryconfig_snp objects and saved, and the
 * snapshot id is written onto reports through the data save service.
 */
package kd.tmc.fpm.business.service.sumreport.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigSnapshot;
import kd.tmc.fpm.business.helper.ReportPlanSumHelper;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 汇总表参数配置相关 application 层接口服务实现
 **/
public class SummaryConfigServiceImpl implements ISummaryConfigService {


    /**
     * Used only to log how many reports a snapshot sync covers.
     */
    private static Log logger = LogFactory.getLog(SummaryConfigServiceImpl.class);

    /**
     * Serves both snapshot-based and system-based configuration lookups for every read method
     * here.
     */
    private ISumPlanRepository iSumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    /**
     * Used only by syncSnapshotToReport to write snapshot ids onto report rows.
     */
    private IDataSaveService iDataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);

    @Override
    public SumPlanParamConfig getSummaryParamConfig(Long reportId) {
        // Delegates entirely to the helper; unlike the Report overload, no assertions are made
        // here.
        return ReportPlanSumHelper.getSummaryParamConfig(reportId);
    }

    @Override
    public SumPlanParamConfig getSummaryParamConfig(Report report) {
        // Status, system id and period type are all read below, so they are asserted first; the
        // report number fills the error messages.
        FpmAssertUtil.isNotNull(report, ResManager.loadKDString("报表不存在。", "SummaryConfigServiceImpl_1", "tmc-fpm-business", new Object[0]));
        FpmAssertUtil.isNotNull(report.getReportStatus(), String.format(ResManager.loadKDString("报表【%1$s】的报表状态不存在。", "SummaryConfigServiceImpl_2", "tmc-fpm-business", new Object[0]), report.getNumber()));
        FpmAssertUtil.isNotNull(report.getSystemId(), String.format(ResManager.loadKDString("报表【%1$s】的体系ID不存在。", "SummaryConfigServiceImpl_3", "tmc-fpm-business", new Object[0]), report.getNumber()));
        FpmAssertUtil.isNotNull(report.getReportPeriodType(), String.format(ResManager.loadKDString("报表【%1$s】的编报类型不存在。", "SummaryConfigServiceImpl_4", "tmc-fpm-business", new Object[0]), report.getNumber()));
        // The snapshot is used only for an ENABLE report with a non-empty snapshot id; any other
        // report, such as a non-enabled one, gets the configuration for its system id and period
        // id.
        if (report.getReportStatus() == ReportStatus.ENABLE && !EmptyUtil.isEmpty(report.getSumParamConfigSnapshotId())) {
            return iSumPlanRepository.getSumPlanParamConfigBySnapshotId(report.getSumParamConfigSnapshotId());
        }
        return iSumPlanRepository.loadSumConfigBySystem(report.getSystemId(), report.getReportPeriodType().getReportPeriodId());
    }

    @Override
    public SumPlanParamConfig getSummaryParamConfigWithoutNoneUpperSumOrg(Long reportId) {
        // A missing report fails here with an id-based message, because the overload can only
        // report by number.
        Report report = ReportPlanSumHelper.loadSimpleReport(reportId);
        FpmAssertUtil.isNotNull(report,
                String.format(ResManager.loadKDString("ID【%1$s】的报表不存在。", "SummaryConfigServiceImpl_0", "tmc-fpm-business", new Object[0]), reportId));
        return getSummaryParamConfigWithoutNoneUpperSumOrg(report);
    }

    @Override
    public SumPlanParamConfig getSummaryParamConfigWithoutNoneUpperSumOrg(Report report) {
        FpmAssertUtil.isNotNull(report, ResManager.loadKDString("报表不存在。", "SummaryConfigServiceImpl_1", "tmc-fpm-business", new Object[0]));
        FpmAssertUtil.isNotNull(report.getReportStatus(), String.format(ResManager.loadKDString("报表【%1$s】的报表状态不存在。", "SummaryConfigServiceImpl_2", "tmc-fpm-business", new Object[0]), report.getNumber()));
        FpmAssertUtil.isNotNull(report.getSystemId(), String.format(ResManager.loadKDString("报表【%1$s】的体系ID不存在。", "SummaryConfigServiceImpl_3", "tmc-fpm-business", new Object[0]), report.getNumber()));
        FpmAssertUtil.isNotNull(report.getReportPeriodType(), String.format(ResManager.loadKDString("报表【%1$s】的编报类型不存在。", "SummaryConfigServiceImpl_4", "tmc-fpm-business", new Object[0]), report.getNumber()));
        // Pruning happens only on this snapshot path; the system-based fallback below returns the
        // configuration unpruned.
        if (report.getReportStatus() == ReportStatus.ENABLE && !EmptyUtil.isEmpty(report.getSumParamConfigSnapshotId())) {
            SumPlanParamConfig sumPlanParamConfig = iSumPlanRepository.getSumPlanParamConfigBySnapshotId(report.getSumParamConfigSnapshotId());
            // 去除未上报汇总的叶子组织节点
            if (report instanceof SumPlanReport) {
                // Only a SumPlanReport carries sub-report sum records; any other Report type gets
                // the snapshot configuration unchanged.
                SumPlanReport sumPlanReport = (SumPlanReport) report;
                // Keeps only sub-reports whose sum status is SUM, meaning they were reported up
                // for summarising.
                Set<Long> upperSumReportIdSet = sumPlanReport.getSunReportSumRecordList().stream()
                        .filter(item -> item.getSumStatus() == SunReportSumStatus.SUM)
                        .map(SumPlanReport.SunReportSumRecord::getSunReportId).collect(Collectors.toSet());
                // Converts the summed sub-report ids into their report org ids, because
                // configuration nodes are keyed by org member id.
                DynamicObjectCollection upperSumReportDyColl = QueryServiceHelper.query("fpm_report",
                        String.join(",", "id", "reportorg.id"), new QFilter[]{new QFilter("id", "in", upperSumReportIdSet)});
                Set<Long> upperSumReportOrgIdSet = upperSumReportDyColl.stream().map(dy -> dy.getLong("reportorg.id")).collect(Collectors.toSet());
                // This is the configuration's own list, so the removals below change the returned
                // object in place.
                List<SumPlanParamConfigInfo> sumPlanParamConfigInfoList = sumPlanParamConfig.getConfigInfoList();
                // A node is pruned when it is not a sum audit node, has a parent, has no children
                // and its org is not among the summed orgs. Example: parent A has leaves B and C,
                // and only B's report was summed, so C's org id is collected.
                Set<Long> nonUpperSumLeafReportOrgIdSet = sumPlanParamConfigInfoList.stream()
                        .filter(item -> !item.isSumAuditNode())
                        // 非根节点
                        .filter(item -> EmptyUtil.isNoEmpty(item.getParentId()))
                        // 叶子节点
                        .filter(item -> EmptyUtil.isEmpty(item.getChildren()))
                        // 未上报汇总
                        .filter(item -> !upperSumReportOrgIdSet.contains(item.getOrgMemberId()))
                        .map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toSet());
                // An iterator is used so entries can be removed while walking the list. Matching
                // top-level entries are dropped, and each surviving entry also has matching direct
                // children removed from its children list.
                Iterator<SumPlanParamConfigInfo> iterator = sumPlanParamConfigInfoList.iterator();
                while (iterator.hasNext()) {
                    SumPlanParamConfigInfo currParamConfigInfo = iterator.next();
                    if (nonUpperSumLeafReportOrgIdSet.contains(currParamConfigInfo.getOrgMemberId())) {
                        iterator.remove();
                        continue;
                    }
                    if (CollectionUtils.isNotEmpty(currParamConfigInfo.getChildren())) {
                        currParamConfigInfo.getChildren().removeIf(item -> nonUpperSumLeafReportOrgIdSet.contains(item.getOrgMemberId()));
                    }
                }
            }
            return sumPlanParamConfig;
        }
        return iSumPlanRepository.loadSumConfigBySystem(report.getSystemId(), report.getReportPeriodType().getReportPeriodId());
    }

    @Override
    public SumPlanParamConfigSnapshot getSummaryParamConfigSnapshot(Long snapshotId) {
        // The cast assumes the repository returns a snapshot instance for a snapshot id; any other
        // type throws ClassCastException.
        return (SumPlanParamConfigSnapshot) iSumPlanRepository.getSumPlanParamConfigBySnapshotId(snapshotId);
    }

    @Override
    public SumPlanParamConfig getNewestEnableSummaryParamConfig(Long systemId, Long reportTypeId) {
        // Same lookup the report-based methods fall back to when no usable snapshot exists.
        return iSumPlanRepository.loadSumConfigBySystem(systemId, reportTypeId);
    }

    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystems(Collection<Long> systemIds, Collection<Long> reportTypeIds) {
        // Delegates to the repository with a fixed false third argument.
        return iSumPlanRepository.loadSumConfigBySystems(systemIds, reportTypeIds, false);
    }

    @Override
    public Long generateSnapshot(SumPlanParamConfig sumPlanParamConfig) {
        // Builds a fresh snapshot object and copies the configuration's fields into it with the
        // converter. It then links the snapshot back to the source configuration through
        // summaryconfig.
        DynamicObject snapshotDy = TmcDataServiceHelper.newDynamicObject("fpm_summaryconfig_snp");
        ConverterUtils.convertWithArgs(DynamicObject.class, sumPlanParamConfig, snapshotDy, true);
        snapshotDy.set("summaryconfig", sumPlanParamConfig.getId());
        SaveServiceHelper.save(new DynamicObject[]{snapshotDy});
        // The id is read from the object after saving and returned as the snapshot id.
        return snapshotDy.getLong("id");
    }

    @Override
    public void syncSnapshotToReport(Long configSnapshotId, Collection<Long> reportIds) {

        // Both checks fail before anything is logged or updated, so an empty id collection never
        // reaches the update.
        FpmAssertUtil.isNotNull(configSnapshotId, ResManager.loadKDString("汇总参数配置快照ID，不可为空。", "SummaryConfigServiceImpl_5", "tmc-fpm-business", new Object[0]));
        FpmAssertUtil.isNotEmpty(reportIds, ResManager.loadKDString("待同步汇总参数配置快照的的报表，不可为空。", "SummaryConfigServiceImpl_6", "tmc-fpm-business", new Object[0]));

        logger.info("待同步汇总参数配置快照 {} 的报表数量：{}", configSnapshotId, reportIds.size());

        // The report ids are copied into a list for the update. For each report id t, the callback
        // appends the snapshot id and then t to the parameter list d, and the update receives the
        // parameters in that order.
        iDataSaveService.update(IDataSaveService.Constants.REPORT_SUMMARY_PARAM_CONFIG_SNAPSHOT_UPDATE,
                new ArrayList<>(reportIds),
                (t, d) -> {
                    d.add(configSnapshotId);
                    d.add(t);
                });
    }
}
