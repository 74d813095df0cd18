/*
 * Runs the inner chain first, then drops summary-template requests whose summary org has a child
 * org with an effective planning report in the same period. It maps each child org of the summary
 * orgs to its parent orgs. It then queries effective main-table planning reports for those
 * children and periods, and indexes each hit under its parents plus the period. Matching summary
 * requests are removed from the caller's list, and one combined message naming the periods and
 * summary orgs is added to the result.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.generator.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateResult;
import kd.tmc.fpm.business.mvc.service.report.generate.generator.IReportGenerator;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * Description: 过滤已生效的报表
 */
public class ReportEffectedFilterGeneratorImpl extends AbstractReportGenerator {

    public ReportEffectedFilterGeneratorImpl(FundPlanSystem fundPlanSystem, IReportGenerator reportGenerator) {
        super(fundPlanSystem, reportGenerator);
    }

    public ReportEffectedFilterGeneratorImpl(AbstractReportGenerator abstractReportGenerator) {
        super(abstractReportGenerator);
    }

    public ReportEffectedFilterGeneratorImpl(FundPlanSystem fundPlanSystem) {
        // Without an explicit inner generator, duplicate requests are filtered out before this
        // step runs.
        super(fundPlanSystem, new RepeatFilterReportGeneratorImpl());
    }


    /**
     * 报表已生效的过滤
     * 1. 查询可生成的报表
     * 2. 过滤存在已生效的下级报表的汇总报表，只要编报中心、编报期间存在已生效的相同，即不生成计划
     * @param reportGenerateInfoList 模板生成计划信息列表
     */
    @Override
    public ReportGenerateResult generateReport(List<ReportGenerateInfo> reportGenerateInfoList) {
        // Runs first so that requests already removed by the inner step are not examined here.
        ReportGenerateResult reportGenerateResult = super.generateReport(reportGenerateInfoList);

        // A separate list is collected so that removing from the caller's list below does not
        // disturb this loop.
        List<ReportGenerateInfo> generateInfoList = reportGenerateInfoList.stream()
                .filter(reportGenerateInfo -> reportGenerateInfo.getReportOrgTemplateInfo().getReportTemplate().getTemplateUse().isSummary())
                .collect(Collectors.toList());
        // Requests that do not use a summary template are never filtered by this step.
        if (EmptyUtil.isEmpty(generateInfoList)) {
            return reportGenerateResult;
        }
        Map<Long, Set<Long>> childParentOrgIdMap = new HashMap<>(16);
        Set<Long> reportPeriodIds = new HashSet<>(16);
        for (ReportGenerateInfo reportGenerateInfo : generateInfoList) {
            OrgMember orgMember = reportGenerateInfo.getReportOrgTemplateInfo().getOrgMember();
            // Example: summary org S with children C1 and C2 yields C1 to {S} and C2 to {S}. A
            // child listed under two summary orgs collects both parents.
            orgMember.getAllChildMember().stream()
                    .map(DimMember::getId)
                    .forEach(cId -> childParentOrgIdMap.computeIfAbsent(cId, k -> new HashSet<>(16)).add(orgMember.getId()));
            reportPeriodIds.add(reportGenerateInfo.getReportGeneratePeriod().getPeriodMember().getId());
        }
        BitMap<Long, Long> effectedReportBitMap = getEffectedReportBitMap(childParentOrgIdMap, reportPeriodIds);
        if (effectedReportBitMap.isEmpty()) {
            return reportGenerateResult;
        }
        Set<String> periodNames = new LinkedHashSet<>(16);
        Set<String> sumOrgNames = new LinkedHashSet<>(16);
        for (ReportGenerateInfo reportGenerateInfo : generateInfoList) {
            Long reportPeriodId = reportGenerateInfo.getReportGeneratePeriod().getPeriodMember().getId();
            Long orgId = reportGenerateInfo.getReportOrgTemplateInfo().getOrgMember().getId();
            // Looks up by this request's period and summary org. In the example above, an
            // effective report for C1 in period P makes the request for S in P match.
            Long one = effectedReportBitMap.findOne(ListHelper.asSet(reportPeriodId, orgId));
            if (EmptyUtil.isEmpty(one)) {
                continue;
            }
            // Removing the request from the caller's list keeps the later steps from building it.
            reportGenerateInfoList.remove(reportGenerateInfo);
            periodNames.add(reportGenerateInfo.getReportGeneratePeriod().getPeriodMember().getName());
            sumOrgNames.add(reportGenerateInfo.getReportOrgTemplateInfo().getOrgMember().getName());
        }
        // Both sets grow together, so this check only skips the case where nothing was removed.
        if (EmptyUtil.isNoEmpty(periodNames) && EmptyUtil.isNoEmpty(sumOrgNames)) {
            //%1$s当期存在已生效的下级编报主体资金计划单据，暂不生成汇总主体“%2$s”的汇总单据。
            String message = String.format(ResManager.loadKDString("%1$s当期存在已生效的下级编报主体资金计划单据，暂不生成汇总主体“%2$s”的汇总单据。"
                    , "ReportEffectedFilterGeneratorImpl_0", "tmc-fpm-business", new Object[0])
                    , String.join("、", periodNames), String.join("、", sumOrgNames));
            // The message is registered under key 0 rather than under a particular org.
            reportGenerateResult.getOrRegister(0L)
                    .addMessage(message);
        }

        return reportGenerateResult;
    }

    /**
     * Only effective planning reports on a main-table template count. The org filter uses the
     * child org ids, not the summary orgs themselves.
     */
    private BitMap<Long, Long> getEffectedReportBitMap(Map<Long, Set<Long>> childParentOrgIdMap, Set<Long> reportPeriodIds) {
        String selectFields = String.join(",", "id", "reportperiod", "reportorg");
        Set<Long> allChildren = childParentOrgIdMap.keySet();
        String mainTableProp = String.join(".", "template", "ismaintable");
        String reportPlanUse = String.join(".", "template", "templateuses");
        QFilter qFilter = new QFilter("reportorg", "in", allChildren)
                .and("reportperiod", "in", reportPeriodIds)
                .and(mainTableProp, "=", true)
                .and(reportPlanUse, "=", TemplateUseType.PLANING.getNumber())
                .and("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{qFilter});
        BitMap<Long, Long> bitMap = new BitMap<>(16);
        for (DynamicObject dynamicObject: dynamicObjects) {
            long reportId = dynamicObject.getLong("id");
            long reportPeriodId = dynamicObject.getLong("reportperiod");
            long reportOrgId = dynamicObject.getLong("reportorg");
            // Copies the parent set so that adding the period id does not change the shared map
            // entry.
            Set<Long> parentOrgIds = new HashSet<>(childParentOrgIdMap.getOrDefault(reportOrgId, Collections.emptySet()));
            // Org and period ids share one key set, matching the two-id lookup in generateReport.
            parentOrgIds.add(reportPeriodId);
            bitMap.addValue(parentOrgIds, reportId);
        }
        return bitMap;
    }
}
