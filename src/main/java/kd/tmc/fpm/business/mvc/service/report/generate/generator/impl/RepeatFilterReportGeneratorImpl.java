/*
 * Removes from the caller's list every generation request whose org and period already have a
 * stored report for its main template or for any of its child templates. It gathers all template
 * and period ids from the list and runs one query on fpm_report. It then indexes the rows in
 * memory and walks the list with an iterator, dropping matches in place. Callers see the effect
 * through the changed list; the returned result carries only an error message, and only when
 * nothing is left.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.generator.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateResult;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportOrgTemplateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.generator.IReportGenerator;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.business.utils.LogHelper;

/**
 * Description: 过滤已生成报表的模板
 */
public class RepeatFilterReportGeneratorImpl implements IReportGenerator {

    @Override
    public ReportGenerateResult generateReport(List<ReportGenerateInfo> reportGenerateInfoList) {

        // The query is narrowed by template and period only; the org is matched later in memory.
        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> reportPeriodIds = new HashSet<>(4);
        ReportGenerateResult reportGenerateResult = new ReportGenerateResult();
        for (ReportGenerateInfo reportGenerateInfo : reportGenerateInfoList) {
            ReportOrgTemplateInfo reportOrgTemplateInfo = reportGenerateInfo.getReportOrgTemplateInfo();
            templateIds.add(reportOrgTemplateInfo.getReportTemplate().getId());
            reportOrgTemplateInfo.getChildTemplateList().stream().map(ReportTemplate::getId).forEach(templateIds::add);
            reportPeriodIds.add(reportGenerateInfo.getReportGeneratePeriod().getPeriodMember().getId());
        }
        BitMap<Long, ReportInfo> reportInfoBitMap = queryGeneratedReportInfoBitMap(templateIds, reportPeriodIds);
        // With no stored reports nothing is removed, and the empty result is returned before the
        // check for an emptied list.
        if (reportInfoBitMap.isEmpty()) {
            // 无已生成的模型，直接返回结果
            return reportGenerateResult;
        }
        LogHelper logHelper = LogHelper.get(RepeatFilterReportGeneratorImpl.class);
        // An explicit iterator is used because entries are removed while the list is walked;
        // removing through the list inside a for-each loop would break the iteration.
        Iterator<ReportGenerateInfo> iterator = reportGenerateInfoList.iterator();
        while (iterator.hasNext()) {
            ReportGenerateInfo reportGenerateInfo = iterator.next();
            ReportOrgTemplateInfo reportOrgTemplateInfo = reportGenerateInfo.getReportOrgTemplateInfo();
            ReportGeneratePeriod reportGeneratePeriod = reportGenerateInfo.getReportGeneratePeriod();
            // The lookup key is the request's period and org ids. The template is tested
            // separately below because one request covers several templates.
            Set<Long> keys = ListHelper.asSet(reportGeneratePeriod.getPeriodMember().getId());
            keys.add(reportOrgTemplateInfo.getOrgMember().getId());
            Set<Long> templateIdSet = new HashSet<>(16);
            templateIdSet.add(reportOrgTemplateInfo.getReportTemplate().getId());
            reportOrgTemplateInfo.getChildTemplateList().stream().map(ReportTemplate::getId).forEach(templateIdSet::add);
            List<ReportInfo> reportInfoList = reportInfoBitMap.findList(keys);
            // Example: a request for org O1 and period P1 with main template T1 and child T2 is
            // dropped if a stored report for O1, P1 and T2 exists. A stored report for O1, P1 and
            // T3 does not count.
            Optional<ReportInfo> any = reportInfoList.stream().filter(reportInfo -> templateIdSet.contains(reportInfo.templateId)).findAny();
            if (any.isPresent()) {
                ReportInfo reportInfo = any.get();
                logHelper.logger("template:{} ,reportOrg:{}, reportPeriod:{} has generated report:{} "
                        , reportOrgTemplateInfo.getReportTemplate().getName(), reportOrgTemplateInfo.getOrgMember().getName()
                        , reportGeneratePeriod.getPeriodMember().getName(), reportInfo.reportId);
                // Removing the request from the caller's list is how the later steps in the chain
                // skip it.
                iterator.remove();
            }
        }
        logHelper.info();

        // Only a fully emptied list sets the error message; a partial removal leaves the result
        // without one.
        if (EmptyUtil.isEmpty(reportGenerateInfoList)) {
            reportGenerateResult.setErrorMsg(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成", "RepeatFilterReportGeneratorImpl_0", "tmc-fpm-business", new Object[0]));
        }
        return reportGenerateResult;
    }

    /**
     * Returns the stored reports for any of the given templates in any of the given periods. Each
     * one is indexed under the set of its org, period and template ids.
     */
    private BitMap<Long, ReportInfo> queryGeneratedReportInfoBitMap(Set<Long> templateIds, Set<Long> reportPeriodIds) {
        QFilter qFilter = new QFilter("template.id", "in", templateIds)
                .and("reportperiod", "in", reportPeriodIds);
        String selectFields = String.join(",", "id", "reportperiod", "reportorg", "template.id");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{qFilter});
        BitMap<Long, ReportInfo> reportInfoBitMap = new BitMap<>(16);
        for (DynamicObject dynamicObject: dynamicObjectCollection) {
            long reportId = dynamicObject.getLong("id");
            long reportPeriodId = dynamicObject.getLong("reportperiod");
            long reportOrgId = dynamicObject.getLong("reportorg");
            long templateId = dynamicObject.getLong("template.id");
            ReportInfo reportInfo = new ReportInfo(reportId, reportOrgId, reportPeriodId, templateId);
            // Keying on org, period and template together lets the caller query by a request's org
            // and period and then test the template itself against the value.
            reportInfoBitMap.addValue(ListHelper.asSet(reportInfo.reportOrgId, reportInfo.reportPeriodId, reportInfo.templateId), reportInfo);
        }
        return reportInfoBitMap;
    }

    /**
     * Holds only the ids of an fpm_report row that the duplicate check needs.
     */
    static class ReportInfo {
        private final Long reportId;
        private final Long reportOrgId;
        private final Long reportPeriodId;
        private final Long templateId;

        public ReportInfo(Long reportId, Long reportOrgId, Long reportPeriodId, Long templateId) {
            this.reportId = reportId;
            this.reportOrgId = reportOrgId;
            this.reportPeriodId = reportPeriodId;
            this.templateId = templateId;
        }
    }
}
