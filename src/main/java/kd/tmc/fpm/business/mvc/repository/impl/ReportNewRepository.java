/*
 * Loads report domain objects from the fpm_report entity by id, in three variants that share one
 * flow. Each variant queries the report head rows into a DataSet. It then resolves each row's
 * template backup through getTemplateBackMap and builds shared batch data with
 * ReportBatchDataMapHelper. Finally it converts every row with ReportPoNewConverter. The DataSet
 * is read twice, once through a copy inside getTemplateBackMap and once by the caller, and is
 * closed in a finally block. When more than one id is requested, each report gets its own deep
 * copy of its template, because several reports can share one loaded backup instance.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.helper.ReportBatchDataMapHelper;
import kd.tmc.fpm.business.mvc.converter.ReportPoNewConverter;
import kd.tmc.fpm.business.mvc.repository.dto.ReportBatchDataMapDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.common.property.ReportProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class ReportNewRepository {

    /**
     * 加载简单报表，总是加载模板
     *
     * @param reportIds  报表id
     * @param needProp report的属性
     * @return List<Report>
     */
    public static List<Report> loadSimpleReport(Collection<Long> reportIds, ReportNeedPropDTO needProp) {
        // Capacity follows the requested id count; ids with no matching row just produce fewer
        // reports.
        List<Report> result = new ArrayList<>(reportIds.size());
        DataSet dsReport = QueryServiceHelper.queryDataSet("loadSimpleReportData",
                "fpm_report", ReportProp.getBaseReportHeadProp(), new QFilter("id", "in", reportIds).toArray(), null);
        try {
            Map<Long, ReportTemplate> reportTemplateBakMap = new HashMap<>(8);
            // Sets the flag on the caller's needProp object itself, so the caller sees
            // needTemplate as true after this returns.
            needProp.setNeedTemplate(true);
            // Must run before initReportNeedPropDTO, because it fills reportTemplateBakMap (report
            // id to template), which the helper then receives.
            Map<Long, ReportTemplate> templateBakMap = getTemplateBackMap(dsReport, needProp, reportTemplateBakMap);
            ReportBatchDataMapDTO batchDataMap = ReportBatchDataMapHelper.initReportNeedPropDTO(dsReport, needProp, reportTemplateBakMap, Boolean.TRUE);
            for (Row row : dsReport) {
                Long templateBackId = row.getLong("templatebak.id");
                // The size passed is the number of requested ids, not rows found, so three
                // requested ids cause a copy even if only one row matches.
                ReportTemplate template = templateCopyIfNeed(templateBakMap.get(templateBackId), reportIds.size());
                Report report = ReportPoNewConverter.convertToSimpleReport(row, template, needProp, batchDataMap);
                result.add(report);
            }
        } finally {
            DataSetUtil.closeDataSet(dsReport);
        }
        return result;
    }

    /**
     * 加载报表全部数据
     *
     * @param reportIds  报表id
     * @return List<Report>
     */
    public static List<Report> loadReport(Collection<Long> reportIds) {
        // buildAll requests every property, including the template.
        return loadReport(reportIds, ReportNeedPropDTO.buildAll());

    }

    /**
     * 按数据需求加载报表
     *
     * @param reportIds  报表id
     * @param needProp   数据需求
     * @return List<Report>
     */
    public static List<Report> loadReport(Collection<Long> reportIds, ReportNeedPropDTO needProp) {
        List<Report> result = new ArrayList<>(reportIds.size());
        DataSet dsReport = QueryServiceHelper.queryDataSet("loadReportData",
                "fpm_report", ReportProp.getBaseReportHeadProp(), new QFilter("id", "in", reportIds).toArray(), null);
        try {
            Map<Long, ReportTemplate> reportTemplateBakMap = new HashMap<>(8);
            // If needProp does not ask for the template, this returns an empty map and leaves
            // reportTemplateBakMap empty, so a single-id load hands a null template to the
            // converter.
            Map<Long, ReportTemplate> templateBakMap = getTemplateBackMap(dsReport, needProp, reportTemplateBakMap);
            ReportBatchDataMapDTO batchDataMap = ReportBatchDataMapHelper.initReportNeedPropDTO(dsReport, needProp, reportTemplateBakMap, Boolean.FALSE);
            for (Row row : dsReport) {
                Long templateBackId = row.getLong("templatebak.id");
                ReportTemplate template = templateCopyIfNeed(templateBakMap.get(templateBackId), reportIds.size());
                Report report = ReportPoNewConverter.convertToReport(row, template, needProp, batchDataMap);
                result.add(report);
            }
        } finally {
            DataSetUtil.closeDataSet(dsReport);
        }
        return result;
    }

    /**
     * 按汇总模板用途加载报表，转换后恢复模板原用途
     *
     * @param reportIds  报表id
     * @return List<Report>
     */
    public static List<Report> loadReportWithAllDimension(Collection<Long> reportIds) {
        ReportNeedPropDTO needProp = ReportNeedPropDTO.buildAll();
        List<Report> result = new ArrayList<>(reportIds.size());
        DataSet dsReport = QueryServiceHelper.queryDataSet("loadReportWithAllDimension",
                "fpm_report", ReportProp.getBaseReportHeadProp(), new QFilter("id", "in", reportIds).toArray(), null);
        try {
            Map<Long, ReportTemplate> reportTemplateBakMap = new HashMap<>(8);
            Map<Long, ReportTemplate> templateBakMap = getTemplateBackMap(dsReport, needProp, reportTemplateBakMap);
            ReportBatchDataMapDTO batchDataMap = ReportBatchDataMapHelper.initReportNeedPropDTO(dsReport, needProp, reportTemplateBakMap, Boolean.FALSE);
            for (Row row : dsReport) {
                Long templateBackId = row.getLong("templatebak.id");
                ReportTemplate template = templateCopyIfNeed(templateBakMap.get(templateBackId), reportIds.size());
                // The converter sees the template marked SUMMARY, and the original use is put back
                // afterwards. For a single-id load, the template is the same instance held in
                // templateBakMap and reportTemplateBakMap, so without the restore it would stay
                // SUMMARY there.
                TemplateUseType templateUse = template.getTemplateUse();
                template.setTemplateUse(TemplateUseType.SUMMARY);
                Report report = ReportPoNewConverter.convertToReport(row, template, needProp, batchDataMap);
                template.setTemplateUse(templateUse);
                result.add(report);
            }
        } finally {
            DataSetUtil.closeDataSet(dsReport);
        }
        return result;
    }

    /**
     * reportId 强类型方法
     *
     * @param reportId 报表id
     * @return Report
     */
    public static Report loadReportWithAllDimension(long reportId) {
        List<Report> reports = loadReportWithAllDimension(Collections.singletonList(reportId));
        // Returns an empty Report rather than null when no row matches the id.
        return EmptyUtil.isNoEmpty(reports) ? reports.get(0) : new Report();
    }

    /**
     * 获取模板bak快照
     * @param dsReport      从报表上取出来的模板数据
     * @param needProp      数据需求
     * @return Map<Long, ReportTemplate>
     */
    private static Map<Long, ReportTemplate> getTemplateBackMap(DataSet dsReport, ReportNeedPropDTO needProp, Map<Long, ReportTemplate> reportTemplateBakMap) {
        if (needProp.isNeedTemplate()) {
            // 复制一份，避免游标用同一个位置（hasNext）
            DataSet dataSet = dsReport.copy();
            try {
                // Groups report ids by template backup id so that each backup is loaded once. For
                // example, reports 1 and 2 on backup 10 and report 3 on backup 11 give {10:[1,2],
                // 11:[3]}.
                Map<Long, Set<Long>> reportTemplateIdMap = new HashMap<>(8);
                for (Row row : dataSet) {
                    Set<Long> reportIds = reportTemplateIdMap.computeIfAbsent(row.getLong("templatebak.id"), d -> new HashSet<>(8));
                    reportIds.add(row.getLong("id"));
                }
                Map<Long, ReportTemplate> templateMap = new TemplateRepository().loadTemplateBakMap(reportTemplateIdMap.keySet());
                for (Map.Entry<Long, ReportTemplate> entry : templateMap.entrySet()) {
                    // Fans each loaded template out to every report using it; the example yields
                    // {1:T10, 2:T10, 3:T11}, with reports 1 and 2 sharing one instance. Reports
                    // whose backup was not returned by the loader get no entry.
                    Set<Long> reportIds = reportTemplateIdMap.get(entry.getKey());
                    reportIds.forEach(d -> {
                        ReportTemplate template = reportTemplateBakMap.put(d, entry.getValue());
                    });
                }
                // Keyed by backup id, unlike the reportTemplateBakMap out-parameter, which is
                // keyed by report id.
                return templateMap;
            } finally {
                DataSetUtil.closeDataSet(dataSet);
            }
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 报表数大于1，需要copy
     *
     * @param template      模板
     * @param size          报表数
     * @return ReportTemplate
     */
    private static ReportTemplate templateCopyIfNeed(ReportTemplate template, int size) {
        // With one report, the loaded instance is used directly. Otherwise a JSON round trip gives
        // an independent copy, so loading ids 1, 2 and 3 that all use backup 10 yields three
        // separate template objects.
        if (size <= 1) {
            return template;
        }
        return FpmSerializeUtil.deserializeJson(FpmSerializeUtil.serializeJson(template), ReportTemplate.class);
    }

}
