/*
 * Runs the submit operation for summary plans: for each plan it counts the subordinate report
 * plans and subordinate summary plans, writes those counts back, saves the plans, and then marks
 * the linked original reports as committed. Configuration is loaded once for the whole batch and
 * looked up per plan by a "system_reportType" key. Subordinate organizations come from the
 * configuration tree under the plan's own organization, split into summary-audit nodes and plain
 * nodes. The report ids gathered from every plan's "originalreportids" field feed the final status
 * update. The whole run is wrapped in a trace span, and each step adds a tag to it.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * The three service fields are created once per instance and shared by every plan in a process
 * call.
 */
public class ReportSumPlanSubmitService extends AbstractTmcBizOppService {
    private ISumPlanBizService bizService = new SumPlanBizServiceImpl();
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();;
    private IDataSaveService dataSaveService = new DataSaveServiceImpl();


    /**
     * Adds the fields that process reads or writes, so that the loaded plans carry them, including
     * the four counters set before saving.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("originalreportids");
        selector.add("bodysys");
        selector.add("reporttype");
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("subplannum");
        selector.add("subsumplannum");
        selector.add("reportedplannum");
        selector.add("unreportedplannum");
        return selector;
    }

    /**
     * An empty or null batch returns at once, so nothing is saved or updated.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        CommonUtils.trace(ReportSumPlanSubmitService.class.getSimpleName(), span -> {
            if (EmptyUtil.isEmpty(dynamicObjects)) {
                return null;
            }

            span.addTag("query sumPlanParamConfig");
            // 按照 body system 和 reporttype 进行分组
            Map<String, SumPlanParamConfig> sumPlanParamConfigMap = getSumPlanParamConfigs(dynamicObjects);
            // Collects the ids of all original reports across the batch; the fpm_report status
            // update after the loop uses them.
            List<Long> reportPkIds = new ArrayList<>(2);

            // 统计该汇总方案对应的下级汇总方案及上报方案的总数、已上报数和未上报数
            for (DynamicObject dynamicObject : dynamicObjects) {
                // A plan with no original report ids is skipped entirely: no cancel call, no
                // counters and no ids collected.
                String originalreportids = dynamicObject.getString("originalreportids");
                if (EmptyUtil.isEmpty(originalreportids)) {
                    continue;
                }
                // The field is a comma-separated id list; any entry that is not a plain number
                // makes Long.valueOf throw and ends the run before anything is saved.
                String[] reportIds = originalreportids.split(",");
                Long[] reports = new Long[reportIds.length];
                for (int i = 0; i < reportIds.length; i++) {
                    reports[i] = Long.valueOf(reportIds[i]);
                };
                span.addTag("execute innerCancelAmt");
                // Called once per plan that has original reports, before the configuration lookup,
                // so it runs even when no configuration matches.
                bizService.innerCancelAmt((Long) dynamicObject.getPkValue());

                // Ids are collected before the configuration check, so a plan without
                // configuration still has its reports committed.
                reportPkIds.addAll(Arrays.asList(reports));
                String systemId = dynamicObject.getDynamicObject("bodysys").getPkValue().toString();
                String reportTypeId = dynamicObject.getDynamicObject("reporttype").getPkValue().toString();
                // The key must match the format built in getSumPlanParamConfigs, for example
                // system 100 and report type 7 give "100_7".
                String key = String.join("_", systemId, reportTypeId);
                // 获取配置
                if (!sumPlanParamConfigMap.containsKey(key)) {
                    // 配置不存在,则不再继续查询
                    continue;
                }
                // 查询下级
                SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigMap.get(key);
                // Only configuration nodes whose organization equals this plan's organization are
                // used as roots for finding subordinates.
                Long reportOrgId = (Long) dynamicObject.getDynamicObject("reportorg").getPkValue();
                // 获取该汇总方案的公司的所有下级公司
                List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
                // 下级上报方案及下级汇总方案的所属组织
                Set<Long> orgSubPlan = new HashSet<>(2);
                Set<Long> orgSubSumPlan = new HashSet<>(2);
                // getAllChildren is taken from each matching node; nodes flagged as summary-audit
                // nodes go to the summary set, all others to the report-plan set.
                for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                    if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                        continue;
                    }
                    // 寻找汇总方案所属组织
                    List<SumPlanParamConfigInfo> paramConfigInfos = sumPlanParamConfigInfo.getAllChildren();
                    for (SumPlanParamConfigInfo paramConfigInfo : paramConfigInfos ) {
                        if (paramConfigInfo.isSumAuditNode()) {
                            orgSubSumPlan.add(paramConfigInfo.getOrgMemberId());
                            continue;
                        }
                        orgSubPlan.add(paramConfigInfo.getOrgMemberId());
                    }
                }

                // Subordinate summary plans are matched by organization, period and system only;
                // the plan type is not filtered here, unlike getSubReports.
                QFilter sumQFilter = new QFilter("reportorg", "in", orgSubSumPlan);
                sumQFilter.and("reportperiod", "=", dynamicObject.getDynamicObject("reportperiod").getLong("id"));
                sumQFilter.and("bodysys", "=", dynamicObject.getDynamicObject("bodysys").getLong("id"));
                span.addTag("query down level report sum count");
                DynamicObjectCollection subSumPlans =  QueryServiceHelper.query("fpm_reportplansum",
                        "id,planstatus,billno",
                        new QFilter[]{sumQFilter});

                span.addTag("query down level report plan count");
                DynamicObjectCollection subReports = getSubReports(dynamicObject, orgSubPlan);
                // 查询已提交汇总方案和已上报上报方案
                long reportPlanCount= subReports.stream()
                        .filter(c -> ReportPlanStatusEnum.REPORTING.getValue().equals(c.getString("planstatus"))
                                || ReportPlanStatusEnum.EFFECTIVE.getValue().equals(c.getString("planstatus"))).count();
                long reportLLSumCount= subSumPlans.stream()
                        .filter(c -> ReportPlanStatusEnum.REPORTING.getValue().equals(c.getString("planstatus"))
                                || ReportPlanStatusEnum.EFFECTIVE.getValue().equals(c.getString("planstatus"))).count();
                int totalReport = (int) reportPlanCount +  (int) reportLLSumCount;
                // Example: 3 subordinate reports with 2 reported and 2 subordinate summaries with
                // 1 reported give reportedplannum 3 and unreportedplannum 5 - 3 = 2.
                int totalUnReport = subReports.size() + subSumPlans.size() - totalReport;
                dynamicObject.set("subplannum", subReports.size());
                dynamicObject.set("subsumplannum", subSumPlans.size());
                dynamicObject.set("reportedplannum", totalReport);
                dynamicObject.set("unreportedplannum", totalUnReport);
            }

            span.addTag("save sumRecords");
            // All plans in the batch are saved, including skipped ones, which keep their previous
            // counter values.
            TmcDataServiceHelper.save(dynamicObjects);

            OperateOption operateOption = OperateOption.create();
            // This option is built but not passed to any call in this method.
            operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
            String selectFields = String.join(",","billstatus","id");
            span.addTag("load report plan");
            DynamicObjectCollection reportPO = QueryServiceHelper.query("fpm_report",
                    selectFields,
                    new QFilter[]{new QFilter("id", "in", reportPkIds)});
            List<Object> updateIdList = new ArrayList<>(reportPO.size());
            for (DynamicObject report : reportPO) {
                // Only reports whose billstatus is exactly "A" are moved; reports in any other
                // status are left as they are.
                if ("A".equals(report.getString("billstatus"))) {
                    updateIdList.add(report.getLong("id"));
                }
            }
            if (EmptyUtil.isNoEmpty(updateIdList)) {
                span.addTag("submit report plan");
                // For each id the callback fills the update parameters in order: the COMMITTED
                // status number first, then the id.
                dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_SUBMIT_STATUS_UPDATE, updateIdList, (t,d) -> {
                    d.add(BillStatus.COMMITTED.getNumber());
                    d.add(t);
                });
            }
            return null;
        });
    }
    /**
     * Returns the id and planstatus of report plans of type REPORTPLAN in the given plan's system
     * and period whose organization is in the given set.
     */
    public DynamicObjectCollection getSubReports(DynamicObject load, Set<Long> orgSubordinate) {
        // 获取下级组织的上报方案信息
        QFilter qFilter = new QFilter("bodysys", "=", load.getLong("bodysys.id"));
        qFilter.and("reportperiod", "=", load.getLong("reportperiod.id"));
        qFilter.and("reportorg", "in", orgSubordinate);
        qFilter.and("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fpm_report",
                "id,planstatus"
                , new QFilter[]{qFilter});
        return dynamicObjects;
    }

    /**
     * Builds the lookup map that process uses, keyed by system id and type id joined with "_".
     */
    private Map<String, SumPlanParamConfig> getSumPlanParamConfigs(DynamicObject[] sumPlans) {
        if (EmptyUtil.isEmpty(sumPlans)) {
            return Collections.emptyMap();
        }

        // 获取体系
        Long systemId = (Long) sumPlans[0].getDynamicObject("bodysys").getPkValue();
        // 获取方案类型
        Set<Long> reportTypeIds = Arrays.stream(sumPlans)
                .map(dy -> dy.getDynamicObject("reporttype"))
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toSet());
        // Configurations are loaded once for all distinct report type ids in the batch.
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(systemId, reportTypeIds, true);
        Map<String, SumPlanParamConfig> sumPlanParamConfigMap = new HashMap<>(sumPlanParamConfigList.size());
        for (SumPlanParamConfig sumPlanParamConfig : sumPlanParamConfigList) {
            List<Long> reportPeriodTypeIdS = sumPlanParamConfig.getReportPeriodTypeIdS();
            // A configuration is registered under each id from getReportPeriodTypeIdS; putIfAbsent
            // keeps the first configuration listed when two share a key.
            for (Long reportTypeId : reportPeriodTypeIdS) {
                String key = String.join("_", String.valueOf(systemId), String.valueOf(reportTypeId));
                sumPlanParamConfigMap.putIfAbsent(key, sumPlanParamConfig);
            }
        }
        return sumPlanParamConfigMap;
    }
}
