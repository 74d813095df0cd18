/*
 * Writes planning report data and its metric amounts into the report store along several entry
 * paths. The interface path, saveReportData(ReportDataSaveObject), checks the supplied dimension
 * and metric members and finds the target report by ID, by a sum-plan record, or by system,
 * template, period and organisation. It then writes amounts into matching rows of the report's
 * main and child tables, recalculates them and saves them. The Report-based saves assign missing
 * row IDs, load the current "fpm_report" entity, let reportEntrySaveService copy header, entry,
 * remark and source-ID data into it, and persist it. The parameter-based batch save validates and
 * converts its input, then recalculates, saves and runs an upper sum inside one transaction.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.dataproc.save.impl.ReportDataBatchSaveParamTransferStrategy;
import kd.tmc.fpm.business.dataproc.save.impl.ReportDataBatchSaveParamValidator;
import kd.tmc.fpm.business.dataproc.save.impl.ReportDataBatchUpperSumService;
import kd.tmc.fpm.business.dataproc.save.impl.ReportEntrySaveServiceImpl;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataServiceImpl;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainSubReport;
import kd.tmc.fpm.business.domain.model.sumplan.ReportKey;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.impl.FpmTracer;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.enums.SyncLogType;
import kd.tmc.fpm.olap.model.ShrekSyncLog;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;
import kd.tmc.fpm.olap.service.log.impl.SyncLogSaveServiceImpl;

public class ReportDataSaveService implements IReportDataSaveService {
    /**
     * Shared by all instances; the log messages record which main and child reports were matched,
     * changed or skipped.
     */
    private static Log logger = LogFactory.getLog(ReportDataSaveService.class);

    /**
     * Every collaborator is created per instance at construction, so two service instances share
     * no repository or service state.
     */
    private IReportRepository reportRep = new ReportRepository();
    private ISumPlanRepository sumPlanRep = new SumPlanRepository();
    private ITemplateRepository templateRep = new TemplateRepository();
    private IReportService reportService = new ReportService();
    private IDimensionRepository dimensionRepository = new DimensionRepository();
    private SyncLogSaveService syncLogSaveService = new SyncLogSaveServiceImpl();
    /**
     * The entry saver is wrapped in SyncShrekReportDataServiceImpl, and
     * saveReport4BatchSaveReportData casts this field back to that type to call syncReport.
     * Assigning any other implementation here makes that cast throw ClassCastException.
     */
    private IReportEntrySaveService reportEntrySaveService = new SyncShrekReportDataServiceImpl(new ReportEntrySaveServiceImpl());
    private IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    /**
     * Resolved through the service factory and used only by saveReportData(Report), to store
     * report relations keyed by the source IDs the entry save returns.
     */
    private final IInOutCollectSaveService iInOutCollectSaveService = FpmServiceFactory.getBizService(IInOutCollectSaveService.class);



    /**
     * 添加报表数据
     * @param saveObject
     * @return
     */
    @Override
    public FpmOperateResult<Boolean> saveReportData(ReportDataSaveObject saveObject) {
        // Every check returns an error result instead of throwing. They run in this order:
        // dimension members, required header fields, report lookup, metric members, leaf subject,
        // report status. Only after all pass are rows written through updateReportDataAmt.
        logger.info("保存报表数据");
        Long reportId = saveObject.getReportId();
        Long reportDataId = saveObject.getReportDataId();
        Long systemId = saveObject.getSystemId();
        Long templateId = saveObject.getTemplateId();
        String templateName = saveObject.getTemplateName();
        Long reportPeriodId = saveObject.getReportPeriodId();
        Long reportOrgId = saveObject.getReportOrgId();
        Long companyId = saveObject.getCompanyId();
        Long entryPeriodId = saveObject.getEntryPeriodId();
        Long subjectId = saveObject.getSubjectId();
        Long settleTypeId = saveObject.getSettleTypeId();
        Long currencyId = saveObject.getCurrencyId();
        FundPlanSystem system = dimensionRepository.loadSystem(systemId);
        // 校验维度信息是否正确
        Map<Long, String> dimensionMap = new HashMap<>(2);
        // Each non-empty dimension ID must exist in "fpm_member", and its name is kept only to
        // build the not-found message later. A null ID is skipped here and later acts as a
        // wildcard when rows are matched.
        if(EmptyUtil.isNoEmpty(companyId)){
            DynamicObject company = TmcDataServiceHelper.loadSingle(companyId, "fpm_member");
            if(EmptyUtil.isEmpty(company)){
                // The error message shows the raw ID that failed to load, because no name exists
                // for it.
                return FpmOperateResult.error(String.format(ResManager.loadKDString("接入失败。维度信息异常，无法在体系中找到对应的公司维度“%s”。", "ReportDataSaveService_0", "tmc-fpm-business", new Object[0]), companyId));
            }
            dimensionMap.put(companyId, company.getString("name"));
        }
        if(EmptyUtil.isNoEmpty(entryPeriodId)){
            DynamicObject entryPeriod = TmcDataServiceHelper.loadSingle(entryPeriodId, "fpm_member");
            if(EmptyUtil.isEmpty(entryPeriod)){
                return FpmOperateResult.error(String.format(ResManager.loadKDString("接入失败。维度信息异常，无法找到对应的期间维度“%s”。", "ReportDataSaveService_1", "tmc-fpm-business", new Object[0]), entryPeriodId));
            }
            dimensionMap.put(entryPeriodId, entryPeriod.getString("name"));
        }
        if(EmptyUtil.isNoEmpty(subjectId)){
            DynamicObject subject = TmcDataServiceHelper.loadSingle(subjectId, "fpm_member");
            if(EmptyUtil.isEmpty(subject)){
                return FpmOperateResult.error(String.format(ResManager.loadKDString("接入失败。维度信息异常，无法在体系中找到对应的计划科目维度“%s”。", "ReportDataSaveService_2", "tmc-fpm-business", new Object[0]),  subjectId));
            }
            dimensionMap.put(subjectId, subject.getString("name"));
        }
        if(EmptyUtil.isNoEmpty(settleTypeId)){
            DynamicObject settleType = TmcDataServiceHelper.loadSingle(settleTypeId, "fpm_member");
            if(EmptyUtil.isEmpty(settleType)){
                return FpmOperateResult.error(String.format(ResManager.loadKDString("接入失败。维度信息异常，无法在体系中找到对应的结算维度“%s”。", "ReportDataSaveService_3", "tmc-fpm-business", new Object[0]), settleTypeId));
            }
            dimensionMap.put(settleTypeId, settleType.getString("name"));
        }
        if(EmptyUtil.isNoEmpty(currencyId)){
            DynamicObject currency = TmcDataServiceHelper.loadSingle(currencyId, "fpm_member");
            if(EmptyUtil.isEmpty(currency)){
                return FpmOperateResult.error(String.format(ResManager.loadKDString("接入失败。维度信息异常，体系中找不到对应的币种维度“%s”。", "ReportDataSaveService_4", "tmc-fpm-business", new Object[0]), currencyId));
            }
            dimensionMap.put(currencyId, currency.getString("name"));
        }
        // Without a report ID, the report must be found from its header fields. This needs a
        // template ID or name, plus the system, report period and report organisation.
        if(reportId == null){
            if(templateId == null && EmptyUtil.isEmpty(templateName)){
                return FpmOperateResult.error( ResManager.loadKDString("模板ID和模板名称不能同时为空。", "ReportDataSaveService_5", "tmc-fpm-business", new Object[0]));
            }
            if(systemId == null || reportPeriodId == null || reportOrgId == null){
                return FpmOperateResult.error( ResManager.loadKDString("请完善单据ID和体系、模板、编报主体、编报期间。", "ReportDataSaveService_6", "tmc-fpm-business", new Object[0]));
            }
        }

        Report report = null;
        SumPlanRecord sumPlanRecord = null;
        // A given ID is first tried as a plan report. Only when no report loads is the same ID
        // loaded as a sum-plan record, so at most one of report and sumPlanRecord is set from here
        // on.
        if(reportId != null) {
            Set<Long> reportIds = new HashSet<>(1);
            reportIds.add(reportId);
            List<Report> reportList = getReport(reportIds, t->t.setNeedTemplate(true));
            if(EmptyUtil.isNoEmpty(reportList)) {
                report = reportList.get(0);
            }
            if(EmptyUtil.isEmpty(report)) {
                // 按汇总处理单据ID加载
                sumPlanRecord = sumPlanRep.load(reportId);
            }
        } else {
            // A template name is used only when no template ID was given; it is resolved to an ID
            // before the report lookup.
            if(templateId == null) {
                ReportTemplate template = templateRep.loadTemplate(templateName);
                if(EmptyUtil.isEmpty(template)) {
                    return FpmOperateResult.error( ResManager.loadKDString("模板名称不存在。", "ReportDataSaveService_7", "tmc-fpm-business", new Object[0]));
                }
                templateId = template.getId();
            }
            // The template is requested with the report because the leaf-subject check below reads
            // its account settings.
            List<Report> reportList = loadReport(systemId, templateId, reportPeriodId, reportOrgId, t->t.setNeedTemplate(true));
            if(EmptyUtil.isNoEmpty(reportList)) {
                report = reportList.get(0);
            }
        }
        // This fails when neither a report nor a sum-plan record could be found for the given
        // identifiers.
        if(EmptyUtil.isEmpty(report) && EmptyUtil.isEmpty(sumPlanRecord)) {
            return FpmOperateResult.error( ResManager.loadKDString("计划编制和汇总编制均无法使用。", "ReportDataSaveService_8", "tmc-fpm-business", new Object[0]));
        }

        // 校验度量值是否正确
        List<ReportDataSaveObject.MetricMember> metricMembers = saveObject.getMetricMembers();
        // An empty or missing metric list is rejected before any metric lookup is done.
        if (EmptyUtil.isEmpty(metricMembers)){
            return FpmOperateResult.error( ResManager.loadKDString("请填写“度量值列表”。", "ReportDataSaveService_9", "tmc-fpm-business", new Object[0]));
        }
        // Maps metric number to member, keeping only enabled members. On a duplicate number the
        // first member wins, and a disabled member's number is reported as not existing.
        Map<String, MetricMember> sysMetricMemberMap =
            system.getMainDimensionByDimType(DimensionType.METRIC).getAllDimMemberList(MetricMember.class)
                .stream().filter(DimMember::isEnable).
                collect(Collectors.toMap(c -> c.getNumber(), Function.identity(), (a, b) -> a));

        // Collects the system names of all checked metrics, for use in the leaf-subject error
        // message.
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("度量值：","ReportDataSaveService_10", "tmc-fpm-business", new Object[0])); 
        StringBuilder notAllowUpdateField = new StringBuilder();
        // Each input metric is looked up by number. The caller's objects are then filled with the
        // metric type and template metric type, which setReportDataAmt and the status checks read
        // later. The first metric that fails a type check ends the call.
        for (ReportDataSaveObject.MetricMember metricMember : metricMembers) {
            MetricMember sysMetricMember = sysMetricMemberMap.get(metricMember.getNumber());
            if(EmptyUtil.isEmpty(sysMetricMember)) {
                return FpmOperateResult.error(String.format(ResManager.loadKDString("度量值“%s”不存在。", "ReportDataSaveService_11", "tmc-fpm-business", new Object[0]), metricMember.getName()));
            }
            // 拼度量类型值
            metricMember.setMetrictype(sysMetricMember.getMetricType().getValue());
            metricMember.setTemplateMetricType(sysMetricMember.getTemplateMetricType());
            sb.append(String.format("【%s】", sysMetricMember.getName()));

            // 把不支持写入的度量加入到不可修改字段信息中
            if(Arrays.asList(TemplateMetricType.PLANREFERENCEAMT, TemplateMetricType.REPORTPLANAMT, TemplateMetricType.ORIGINALPLANAMT).contains(sysMetricMember.getTemplateMetricType())) {
                // Read-only metric types are collected rather than returned at once, so when the
                // loop completes the error names every such metric together.
                notAllowUpdateField.append(String.format("【%s】", metricMember.getName()));
            }

            // 计划表只支持基础度量，汇总处理单据不支持基础度量
            if(EmptyUtil.isNoEmpty(report) && MetricMemberTypeEnum.BASE != sysMetricMember.getMetricType()
            ) {
                return FpmOperateResult.error(String.format(ResManager.loadKDString("数据接入失败。度量值：%s的度量类型不是基础度量，无法接入计划表。", "ReportDataSaveService_15", "tmc-fpm-business", new Object[0]),  metricMember.getName()));
            }
            // A plan report accepts only base metrics and a sum-plan record accepts only non-base
            // ones. Since only one of the two is set, exactly one of these checks applies.
            if(EmptyUtil.isNoEmpty(sumPlanRecord) && MetricMemberTypeEnum.BASE == sysMetricMember.getMetricType()) {
                return FpmOperateResult.error(String.format(ResManager.loadKDString("数据接入失败。汇总处理单据不支持接口更新%s的数据。", "ReportDataSaveService_16", "tmc-fpm-business", new Object[0]), metricMember.getName()));
            }
        }

        // Reached only when every metric passed the type checks; any read-only metric still
        // rejects the whole request.
        if(EmptyUtil.isNotBlank(notAllowUpdateField)){
            return FpmOperateResult.error(String.format(ResManager.loadKDString("接入失败。%s记录不支持写入更新。", "ReportDataSaveService_17", "tmc-fpm-business", new Object[0]), notAllowUpdateField));
        }

        // For a sum-plan record, its first sum-plan report becomes the target. If it has none,
        // nothing can be written and the call fails.
        if(sumPlanRecord != null && EmptyUtil.isNoEmpty(sumPlanRecord.getSumPlanReportList())) {
            report = sumPlanRecord.getSumPlanReportList().get(0);
        }
        // Also covers a sum-plan record whose report list is empty.
        if(report == null) {
            return FpmOperateResult.error( ResManager.loadKDString("计划编制和汇总编制均无法使用。", "ReportDataSaveService_8", "tmc-fpm-business", new Object[0]));
        }

        List<TemplateAccountSetting> subjects = null;

        // Leaf subjects are account settings with no children; only these may be targeted by an
        // explicit subject ID.
        if(report != null){
            // 获取叶子节点的计划科目
            ReportTemplate template = report.getTemplate();
            if (template != null) {
                subjects = template.getAccountSettings()
                                .stream().filter(subject -> EmptyUtil.isEmpty(subject.getChildren()))
                                .collect(Collectors.toList());
            }
        }

        // The subject check runs only when a subject ID was given. A subject that is missing from
        // the template, or that is not a leaf, fails with the collected metric names.
        if(subjectId !=null){
            Optional<TemplateAccountSetting> settingOptional = Optional.empty();
            if (subjects != null) {
                settingOptional = subjects.stream().filter(c -> subjectId.equals(c.getAccountMemId())).findFirst();
            }
            if(!settingOptional.isPresent()){
                return FpmOperateResult.error(String.format(ResManager.loadKDString("接入失败。仅支持通过接口更新叶子节点的维度组合下的%s记录。", "ReportDataSaveService_18", "tmc-fpm-business", new Object[0]), sb));
            }
        }
        // Status rules apply per base metric. A plan amount needs process status SAVE, and lock or
        // actual amounts are refused when the report status is DISABLE.
        if(report != null) {
            for (ReportDataSaveObject.MetricMember metricMember : metricMembers) {
                if(MetricMemberTypeEnum.BASE.getValue().equals(metricMember.getMetrictype())) {
                    if(TemplateMetricType.PLANAMT == metricMember.getTemplateMetricType()
                        && ReportProcessStatus.SAVE != report.getProcessStatus()) {
                        return FpmOperateResult.error(String.format(ResManager.loadKDString("计划编制单据“%1$s”为非暂存状态，不支持接口写入“计划额度”数据。", "ReportDataSaveService_20", "tmc-fpm-business", new Object[0]), report.getNumber()));
                    }

                    if(Arrays.asList(TemplateMetricType.LOCKAMT, TemplateMetricType.ACTMAT).contains(metricMember.getTemplateMetricType())
                            && ReportStatus.DISABLE == report.getReportStatus()) {
                        return FpmOperateResult.error(String.format(ResManager.loadKDString("计划编制单据“%1$s”非生效状态，不支持接口写入“预占用额度”“已执行额度”数据。", "ReportDataSaveService_23", "tmc-fpm-business", new Object[0]), report.getNumber()));
                    }
                }
            }

            // updateReportDataAmt returns null on success and an error result when no row matched,
            // so a non-null value is passed straight back.
            FpmOperateResult<Boolean> dimensionSb = updateReportDataAmt(reportDataId, companyId, entryPeriodId, subjectId, settleTypeId, currencyId, dimensionMap, report, metricMembers);
            if (dimensionSb != null) {
                return dimensionSb;
            }
        }
        return FpmOperateResult.success(true);
    }

    /**
     * Reloads the target report with its template, company and period members, which
     * groupMainSubReport needs to pair main and child tables. For each group, each child is
     * handled before the main, and the main is saved last. Groups processed before a returned
     * error have already been saved by then.
     */
    private FpmOperateResult<Boolean> updateReportDataAmt(Long reportDataId, Long companyId, Long entryPeriodId, Long subjectId, Long settleTypeId, Long currencyId, Map<Long, String> dimensionMap, Report report, List<ReportDataSaveObject.MetricMember> metricMembers) {
        Set<Long> reportIds = new HashSet<>(1);
        reportIds.add(report.getId());
        List<Report> reportList = getReport(reportIds, t->{
            t.setNeedTemplate(true);
            t.setNeedCompanyMember(true);
            t.setNeedPeriodMember(true);
        });

        // The system is loaded from the report rather than from the caller's system ID, so
        // sum-plan reports use their own system.
        FundPlanSystem system = dimensionRepository.loadSystem(report.getSystemId());
        // 按主子表关系分组
        List<MainSubReport> mainSubReportList = groupMainSubReport(reportList);
        for (MainSubReport mainSubReport : mainSubReportList) {

            // The reports in the group are reloaded through reportRep.loadReport. The instances
            // from this map, not those used for grouping, are the ones changed and saved below.
            List<Report> reports = reportRep.loadReport(mainSubReport.getReportIds());
            // 获取主表
            Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
            Report mainReport = reportMap.get(mainSubReport.getMainReport().getId());
            List<Report> childReports = mainSubReport.getChildReports();
            // Only logs; with no children, the loop below does nothing and only the main report's
            // own rows are written.
            if(EmptyUtil.isEmpty(childReports)) {
                logger.info("主表【{} {}】没有核定子表数据", mainReport.getNumber(), mainReport.getName());
            }
            // Set when any child or the main report has a changed row; if it stays false, the
            // group fails with a not-found error.
            boolean needSaveMain = false;
            // For each child, subSubData is called before its rows change and sumSubData after, so
            // the pair brackets the write. This lets the main report take in the child's values as
            // they stand after recalculation.
            for (Report childReport : childReports) {
                // 子表数据
                Report subReport = reportMap.get(childReport.getId());

                // 清除原子表数据
                reportService.subSubData(mainReport, subReport, system);
                // 更新子表数据
                List<ReportData> updatedReportDataList = updateReportData(companyId, entryPeriodId, subjectId, settleTypeId, currencyId, subReport, reportDataId, metricMembers);
                // A child with no matching row has its contribution added back and is not saved
                // again.
                if(EmptyUtil.isEmpty(updatedReportDataList)) {
                    logger.info("子表【{} {}】数据没有发生改变", subReport.getNumber(), subReport.getName());
                    reportService.sumSubData(mainReport, subReport, system);
                    continue;
                }
                // 计算子表
                reportService.calcFormulaData(subReport, system, updatedReportDataList);
                // 重构主体树
                reportService.reBuildReportData(subReport);
                // 汇总子表
                reportService.sumSubData(mainReport, subReport, system);
                // A child is saved only when at least one of its rows was written.
                reportRep.saveReport(subReport);
                needSaveMain = true;
            }

            // 更新主表数据
            List<ReportData> updatedReportDataList = updateReportData(companyId, entryPeriodId, subjectId, settleTypeId, currencyId, mainReport, reportDataId, metricMembers);
            // The main report's own rows are matched with the same row ID or dimension filter as
            // the children.
            if(EmptyUtil.isNoEmpty(updatedReportDataList)) {
                logger.info("主表【{} {}】数据发生改变，改变数据：【{}】", mainReport.getNumber(), mainReport.getName(), updatedReportDataList.stream().collect(Collectors.toMap(ReportData::getId, ReportData::getOriginalPlanAmt)));
                needSaveMain = true;
            }
            // Builds the message from the dimension names joined with "/", including a trailing
            // slash. With company "A" and currency "B" it reads "A/B/", in HashMap iteration order
            // rather than input order.
            if(!needSaveMain) {
                StringBuilder dimensionSb = new StringBuilder();
                dimensionMap.forEach((t, u)->{
                    dimensionSb.append(u);
                    dimensionSb.append("/");
                });
                return FpmOperateResult.error(String.format(ResManager.loadKDString("数据接入失败。无法在计划表中找到对应维度组合“%s”下的记录，无法执行写入。", "ReportDataSaveService_24", "tmc-fpm-business", new Object[0]), dimensionSb));
            }
            // The main report is recalculated in full, with no updated-row list, because child
            // sums may have changed rows other than the directly written ones.
            reportService.calcFormulaData(mainReport, system);

            // 重构主体树
            reportService.reBuildReportData(mainReport);
            // The main report is saved once per group, after all its children.
            reportRep.saveReport(mainReport);
        }
        // Null is the success signal to saveReportData.
        return null;
    }

    /**
     * Only base-type metrics are written into the row; other metric types are left alone.
     * Returns whether any metric was written.
     */
    private boolean setReportDataAmt(List<ReportDataSaveObject.MetricMember> metricMembers, ReportData reportData ){
        boolean written = false;
        for (ReportDataSaveObject.MetricMember metricMember : metricMembers) {
            if(MetricMemberTypeEnum.BASE.getValue().equals(metricMember.getMetrictype())) {
                // The template metric type was filled in by saveReportData. It tells
                // MetricValueUtils which value on the row receives planAmt.
                MetricValueUtils.setMetricValue(metricMember.getTemplateMetricType(), reportData, metricMember.getPlanAmt());
                written = true;
            }
        }
        return written;
    }

    /**
     * Returns the rows that were actually written. With a row ID, only that row in this report can
     * match, so an ID belonging to the main report matches nothing in its children. Without an ID,
     * each non-null dimension ID must equal the row's value and null IDs match anything. For
     * example, with only company 100 and currency 7 given, every row with that company and
     * currency is written, whatever its period, subject or settlement type.
     */
    private List<ReportData> updateReportData(Long companyId, Long entryPeriodId, Long subjectId, Long settleTypeId, Long currencyId, Report report, Long reportDataId, List<ReportDataSaveObject.MetricMember> metricMembers) {
        List<ReportData> updatedReportDataList = new ArrayList<>(64);
        List<ReportData> reportDataList = report.getReportDataList();
        if(reportDataId != null) {
            Optional<ReportData> first = report.getReportDataList().stream().filter(item -> item.getId().equals(reportDataId)).findFirst();
            // The row counts as updated only if at least one base metric was written into it.
            if (first.isPresent() && setReportDataAmt(metricMembers, first.get())) {
                updatedReportDataList.add(first.get());
            }
        }
        else {
            for (ReportData reportData : reportDataList) {
                boolean companyExists = false;
                boolean entryPeriodExists = false;
                boolean subjectExists = false;
                boolean settleTypeExists = false;
                boolean currencyExists = false;
                // The values are compared with Long.equals, so a row matches only when its stored
                // dimension value is a Long with the same value. A stored Integer or String with
                // the same digits never matches.
                Object companyDimVal = reportData.getDimValByDimType(DimensionType.COMPANY, null);
                Object periodVal = reportData.getDimValByDimType(DimensionType.PERIOD, null);
                Object subjectVal = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
                Object settlementVal = reportData.getDimValByDimType(DimensionType.SETTLEMENT_TYPE, null);
                Object currencyVal = reportData.getDimValByDimType(DimensionType.CURRENCY, null);
                if(companyId !=null){
                    if(companyId.equals(companyDimVal)) {
                        companyExists = true;
                    }
                }else {
                    companyExists = true;
                }
                if(entryPeriodId!=null){
                    if(entryPeriodId.equals(periodVal)) {
                        entryPeriodExists = true;
                    }
                }else {
                    entryPeriodExists = true;
                }

                if(subjectId!=null){
                    if(subjectId.equals(subjectVal)) {
                        subjectExists = true;
                    }
                }else {
                    subjectExists = true;
                }

                if(settleTypeId!=null){
                    if(settleTypeId.equals(settlementVal)) {
                        settleTypeExists = true;
                    }
                }else {
                    settleTypeExists = true;
                }

                if(currencyId!=null){
                    if(currencyId.equals(currencyVal)) {
                        currencyExists = true;
                    }
                }else {
                    currencyExists = true;
                }
                // Because of short-circuit evaluation, setReportDataAmt runs only on rows whose
                // dimensions all match, and other rows stay untouched.
                if(companyExists && entryPeriodExists && subjectExists && settleTypeExists && currencyExists
                        && setReportDataAmt(metricMembers, reportData)) {
                    updatedReportDataList.add(reportData);
                }
            }
        }
        return updatedReportDataList;
    }

    /**
     * 将查询到的数据按配置关系进行分组
     * @param reportList
     * @return
     */
    public List<MainSubReport> groupMainSubReport(List<Report> reportList) {
        // Splits reports into main and child tables by their template, so every report must come
        // with its template loaded. Children are first matched against mains in the list; any left
        // over look up their parent in the repository.
        Map<Boolean, List<Report>> groupMainSubReportMap = reportList.stream()
            .collect(Collectors.groupingBy(r -> r.getTemplate().isMainTable()));

        List<Report> subReportList = groupMainSubReportMap.getOrDefault(false, Collections.emptyList());
        List<Report> mainReportList = groupMainSubReportMap.getOrDefault( true, Collections.emptyList());

        Map<Long, List<Report>> groupBySubTemReportMap =  subReportList.stream()
            .collect(Collectors.groupingBy(r -> r.getTemplate().getId()));
        //分为有主有子的
        List<MainSubReport> mainSubReportList = new ArrayList<>(8);

        // Each main report takes, as children, reports whose template is the child template of a
        // detail-input account setting. The child's first company member must also have the same
        // ID as the main's first company member.
        for (Report mainReport : mainReportList) {

            ReportTemplate mainTemplate = mainReport.getTemplate();
            List<OrgMember> mainReportOrgList = mainReport.getCompanyMemberList();
            List<TemplateAccountSetting> accountSettings = mainTemplate.getAccountSettings();
            //有的明细录入 并且 主表类目与子表模板关联
            Set<Long> childTemplateIds = accountSettings.
                stream().filter(as -> as.getInputType() == ReportInputType.DETAIL_INPUT && EmptyUtil.isNoEmpty(as.getChildTemplateId()))
                .map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toSet());
            MainSubReport mainSubReport = new MainSubReport(mainReport);
            for (Long childTemplateId : childTemplateIds) {
                if (!groupBySubTemReportMap.containsKey(childTemplateId)) {
                    logger.info("对查询到的子表按模板分组:{}后没有找到子模板：{}", groupBySubTemReportMap, groupBySubTemReportMap.keySet(), childTemplateId);
                    continue;
                }
                //只能使用迭代器删除  forEach 会ConcurrentModificationException
                List<Report> subReports = groupBySubTemReportMap.get(childTemplateId);
                logger.info("主表：{},找到子模板:{}下的可能子表:{}", mainReport.getNumber(), childTemplateId, subReports.stream().map(Report::getNumber).collect(Collectors.joining(";")));
                Iterator<Report> iterator = subReports.iterator();
                while (iterator.hasNext()) {
                    Report next = iterator.next();
                    List<OrgMember> subReportOrgList = next.getCompanyMemberList();
                    // A report with no company members on either side is never matched here.
                    if (EmptyUtil.isNoEmpty(mainReportOrgList) && EmptyUtil.isNoEmpty(subReportOrgList)) {
                        logger.info("主表：{}，编报主体：{}，子表：{}，编报主体：{}", mainReport.getNumber(), mainReportOrgList.get(0).getName(), next.getNumber(), subReportOrgList.get(0).getName());
                        if (Objects.equals(mainReportOrgList.get(0).getId(), subReportOrgList.get(0).getId())) {
                            mainSubReport.addChildReport(next);
                            logger.info("主表：{}，找到子表：{}", mainReport.getNumber(), next.getNumber());
                            // A matched child is removed from its template bucket and from the
                            // flat child list. This stops it from being matched to a second main
                            // or sent to the parent lookup below.
                            iterator.remove();
                            subReportList.remove(next);
                        }
                    }
                }

                // An emptied bucket is dropped from the template map.
                if (EmptyUtil.isEmpty(subReports)) {
                    groupBySubTemReportMap.remove(childTemplateId);
                }
            }
            // Every main report yields a group, even one with no matched children.
            mainSubReportList.add(mainSubReport);
        }
        //表示都有主表且设置穿透子表的情况
        if (EmptyUtil.isEmpty(subReportList)) {
            return mainSubReportList;
        }
        //已经找过了的主表直接放这里
        Map<ReportKey,MainSubReport> mainSubReportMap = new HashMap<>(16);
        //传递的数据可能没有捎带主表，这时候就需要去查询主表，查询子表单据的条件模板、业务主体、期间找到主表。
        for (Report subReport : subReportList) {
            logger.info("开始为子表：{}查找主表", subReport.getNumber());
            List<OrgMember> companyMemberList = subReport.getCompanyMemberList();
            // Children without a company member cannot form a parent key and are left out of every
            // group.
            if(EmptyUtil.isEmpty(companyMemberList)) {
                continue;
            }
            // The parent key is the first company ID, the first period ID and the child's parent
            // template ID. The period list must therefore hold at least one member.
            Long orgId = companyMemberList.get(0).getId();
            ReportKey reportKey = new ReportKey(orgId, subReport.getPeriodMemberList().get(0).getId(), subReport.getParentTemplateId());
            //按主表维度缓存，同一个主表只查询一次
            MainSubReport mainSubReport = mainSubReportMap.computeIfAbsent(reportKey, k -> new MainSubReport(reportRep.queryParentReport(reportKey.getOrgId(), reportKey.getPeriodId(),
                    reportKey.getTemplateId())));
            // When no parent is found, the key is removed. A later child with the same key queries
            // the repository again instead of reusing the empty result.
            if(Objects.isNull(mainSubReport.getMainReport())){
                //都没有主表，移出分组
                mainSubReportMap.remove(reportKey);
                continue;
            }
            logger.info("子表：{}，找到主表：{}", subReport.getNumber(), mainSubReport.getMainReport().getNumber());
            // Children sharing a key share one group, so the parent is queried only once for all
            // of them.
            mainSubReport.addChildReport(subReport);
        }
        // Groups found through parent lookup come after the main-led groups, in HashMap order.
        mainSubReportList.addAll(mainSubReportMap.values());
        return mainSubReportList;
    }

    /**
     * 获取报表
     * @param systemId
     * @param templateId
     * @param reportPeriodId
     * @param reportOrgId
     * @param consumer
     * @return
     */
    public List<Report> loadReport(Long systemId, Long templateId, Long reportPeriodId, Long reportOrgId, Consumer<ReportNeedPropDTO> consumer) {
        // The four fields together select the report. Only the ID of the loaded row is used, and
        // the full report is then built through getReport; no match gives an empty list.
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        qFilter.and("templatebak", "=", templateId);
        qFilter.and("reportperiod", "=", reportPeriodId);
        qFilter.and("reportorg", "=", reportOrgId);
        DynamicObject report = TmcDataServiceHelper.loadSingle("fpm_report", "id", new QFilter[]{qFilter});
        if (report == null) {
            return Collections.emptyList();
        }
        Set<Long> reportIds = new HashSet<>(1);
        reportIds.add(report.getLong("id"));
        return getReport(reportIds, consumer);
    }

    /**
     * 获取报表
     * @param reportIds
     * @param consumer
     * @return
     */
    private List<Report> getReport(Set<Long> reportIds, Consumer<ReportNeedPropDTO> consumer) {
        // The consumer sets which related data to load on a fresh DTO; a null consumer leaves the
        // DTO's defaults.
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        if(EmptyUtil.isNoEmpty(consumer)) {
            consumer.accept(reportNeedPropDTO);
        }
        return reportRep.loadSimpleReport(reportIds, reportNeedPropDTO);
    }

    /**
     * 保存报表数据
     *
     * @param report
     * @return FpmOperateResult<Boolean>
     */
    @Override
    public FpmOperateResult<Boolean> saveReportData(Report report) {
        // The span is closed by try-with-resources, and its tags mark each phase. The steps must
        // run in this order: IDs first so new rows have keys, then header, entries, remarks and
        // source IDs, which reuse the entry step's DataSaveResult, then relations, then the save.
        try(IFpmTraceSpan span = FpmTracer.get().createSpan(ReportDataSaveService.class.getSimpleName())) {
            span.addTag("Get Report");
            // 获取当前报表下科目表数据
            List<ReportData> reportDataList = report.getReportDataList();
            span.addTag("Set id");
            // 设置Id
            setIdIfNeed(reportDataList);
            span.addTag("load dbData");
            // 载入最新的表单对象
            DynamicObject reportPO = TmcDataServiceHelper.loadSingle(report.getId(), "fpm_report");
            span.addTag("Handling differences");
            // 更新子表头字段
            reportEntrySaveService.updateReportHead(report, reportPO);
            // 处理分录数据差异
            DataSaveResult dataSaveResult = reportEntrySaveService.saveOrUpdateReportData(reportDataList, reportPO);
            // Remark and source-ID entries read dataSaveResult, so they must follow
            // saveOrUpdateReportData.
            reportEntrySaveService.saveOrUpdateRemarkEntry(reportDataList, dataSaveResult, reportPO);
            reportEntrySaveService.saveOrUpdateSourceIdEntry(reportDataList, dataSaveResult,reportPO);
            // Relations are stored only on this path; updateReport and the list-based batch save
            // skip this step.
            iInOutCollectSaveService.saveOrUpdateReportRelation(new ArrayList<>(dataSaveResult.getSourceIdAndIdMap().keySet()), dataSaveResult);
            // 保存表单
            reportRep.save(reportPO);

            // Success is returned whenever no exception was thrown; failures in any step propagate
            // to the caller.
            return FpmOperateResult.success(true);
        }
    }

    /**
     * 更新报表
     * @param report
     */
    @Override
    public void updateReport(Report report) {
        // Follows the same sequence as saveReportData(Report) but without tracing or the
        // report-relation step.
        List<ReportData> reportDataList = report.getReportDataList();
        setIdIfNeed(reportDataList);
        // 载入最新的表单对象
        DynamicObject reportPO = TmcDataServiceHelper.loadSingle(report.getId(), "fpm_report");
        // 更新子表头字段
        reportEntrySaveService.updateReportHead(report, reportPO);
        // 处理分录数据差异
        DataSaveResult dataSaveResult = reportEntrySaveService.saveOrUpdateReportData(reportDataList, reportPO);
        reportEntrySaveService.saveOrUpdateRemarkEntry(reportDataList, dataSaveResult, reportPO);
        reportEntrySaveService.saveOrUpdateSourceIdEntry(reportDataList, dataSaveResult, reportPO);
        // 保存表单
        reportRep.save(reportPO);
    }

    /**
     * 批量更新表单
     * @param report
     */
    @Override
    public void batchUpdateReport(List<Report> report) {
        // Each report is loaded and saved on its own, so an exception leaves earlier reports
        // saved.
        report.forEach(this::updateReport);
    }

    /**
     * 保存行数据
     * @param reportDataList
     * @param systemId
     */
    @Override
    public void saveReportData(List<ReportData> reportDataList, Long systemId) {
        // Rows whose IDs already exist in storage are updated; all others are inserted. For
        // example, five rows with two lacking IDs and two of the three IDs found: two rows are
        // updated and removed, and three are inserted. Two new IDs are generated, and the row with
        // the unknown ID keeps it.
        if(EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        int count = 0;
        // The size only sets the set's initial capacity.
        Set<Long> reportDataIds = new HashSet<>(reportDataList.size() / 2);
        for (ReportData reportData : reportDataList) {
            if(EmptyUtil.isEmpty(reportData.getId())) {
                count++;
                continue;
            }
            reportDataIds.add(reportData.getId());
        }
        // 查询行数据是否已存在的，存在执行修改
        if(EmptyUtil.isNoEmpty(reportDataIds)) {

            List<ReportData> existsReportDataList = reportDataQueryService.queryReportData(t->{
                t.setIdList(new ArrayList<>(reportDataIds));
            });
            if(EmptyUtil.isNoEmpty(existsReportDataList)) {
                Set<Long> existsReportDataIds = existsReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
                List<ReportData> updateReportDataList = reportDataList.stream().filter(rd -> existsReportDataIds.contains(rd.getId())).collect(Collectors.toList());
                reportEntrySaveService.updateReportData(updateReportDataList, systemId);
                // The caller's list is changed here; on return it holds only the rows that were
                // passed to insertion.
                reportDataList.removeAll(updateReportDataList);
            }
        }
        if(EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // count was taken before updated rows were removed. Rows without an ID are never in the
        // update list, so exactly count IDs are needed.
        Deque<Long> batchGenerateIds = CommonUtils.batchGenerateIds(count);
        for (ReportData reportData : reportDataList) {
            if(EmptyUtil.isEmpty(reportData.getId())) {
                reportData.setId(batchGenerateIds.poll());
            }
        }
        reportEntrySaveService.saveReportData(reportDataList, systemId);
    }

    /**
     * 批量保存表单数据
     * @param reportList
     * @return FpmOperateResult<Boolean>
     */
    @Override
    public FpmOperateResult<Boolean> batchSaveReportData(List<Report> reportList) {
        // All entities are loaded in one call and saved in one SaveServiceHelper.save call. Every
        // report's entries are therefore prepared before anything is written.
        try(IFpmTraceSpan span = FpmTracer.get().createSpan(ReportDataSaveService.class.getSimpleName())) {
            List<DynamicObject> reportPOList = new ArrayList<>();

            span.addTag("load dbData");
            Set<Long> reportIdList = reportList.stream().map(Report::getId).collect(Collectors.toSet());
            // 载入表单对象
            DynamicObject[] reportPOArray = TmcDataServiceHelper.load(reportIdList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("fpm_report"));
            // Keys come from the entity primary key cast to Long, matching the Report IDs used for
            // lookup below.
            Map<Long, DynamicObject> reportPOMapById = Arrays.stream(reportPOArray).collect(Collectors.toMap(k -> (Long) k.getPkValue(), Function.identity()));

            // 开始处理表单数据
            reportList.forEach(report -> {
                span.addTag("Get Report");
                // 获取当前报表下科目表数据
                List<ReportData> reportDataList = report.getReportDataList();
                span.addTag("Set id");
                // 设置Id
                setIdIfNeed(reportDataList);
                DynamicObject reportPO = reportPOMapById.get(report.getId());
                span.addTag("Handling differences");
                // 更新子表头字段
                reportEntrySaveService.updateReportHead(report, reportPO);
                // 处理分录数据差异
                DataSaveResult dataSaveResult = reportEntrySaveService.saveOrUpdateReportData(reportDataList, reportPO);
                reportEntrySaveService.saveOrUpdateRemarkEntry(reportDataList, dataSaveResult, reportPO);
                reportEntrySaveService.saveOrUpdateSourceIdEntry(reportDataList, dataSaveResult,reportPO);
                reportPOList.add(reportPO);
            });

            // 进行批量保存
            SaveServiceHelper.save(reportPOList.toArray(new DynamicObject[0]));

            return FpmOperateResult.success(true);
        }
    }

    /**
     * Generates all missing IDs with one DB call, or none when no row lacks an ID, and hands them
     * out in list order. Rows given a new ID are marked dirty; rows that already had an ID keep
     * their flag.
     */
    private void setIdIfNeed(List<ReportData> reportDataList){
        List<ReportData> nullIdList = reportDataList.stream().filter(item -> item.getId() == null).collect(Collectors.toList());
        int count = nullIdList.size();
        Deque<Long> idQueue = new LinkedList<>();
        if(count > 0){
            long[] idArr = DB.genGlobalLongIds(count);
            for (long id : idArr) {
                idQueue.offer(id);
            }
        }
        for (ReportData reportData : nullIdList) {
            reportData.setId(idQueue.poll());
            reportData.setDirty(true);
        }
    }
    
    /**
     * 专门用于接口保存数据的场景，保存完数据直接刷新汇总表单
     *
     * @param saveParam
     * @return
     */
    @Override
    public FpmResponse<Void> batchSaveReportData(ReportDataBatchSaveParam saveParam) {
        // Validation and conversion each end the call with their own result on failure. The
        // converted report and system then drive recalculation, saving and the upper sum.
        try (IFpmTraceSpan span = FpmTracer.get().createSpan(ReportDataSaveService.class.getSimpleName())) {
            span.addTag("param validate");
            
            ReportDataBatchSaveParamValidator validator = new ReportDataBatchSaveParamValidator();
            validator.process(saveParam);
            
            if (!validator.getResult()
                
                .isSuccess()) {
                return validator.getResult();
            }
            
            span.addTag("param transfer and save db");
            ReportDataBatchSaveParamTransferStrategy transferStrategy = new ReportDataBatchSaveParamTransferStrategy();
            transferStrategy.process(saveParam);
            
            if (!transferStrategy.getResult()
                
                .isSuccess()) {
                return transferStrategy.getResult();
            }
            
            Report report = transferStrategy.getReport();
            FundPlanSystem fundPlanSystem = transferStrategy.getFundPlanSystem();
            
            span.addTag("data write");
            
            // 更新本地数据库
            // 获取需要汇总的度量
            Set<TemplateMetricType> templateMetricTypeSet =
                saveParam.getBatchSaveData()
                
                    .stream()
                    .map(data -> data.getMetricMembers())
                    .flatMap(Collection::stream)
                    .map(member -> member.getTemplateMetricType())
                    .collect(Collectors.toSet());
            // Limits the upper sum to the system's metric members whose template metric type
            // appears in the input. Every member of the metric dimension is cast to MetricMember.
            List<MetricMember> metricMembers =
                fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC)
                    
                    .getAllDimMemberList()
                    .stream()
                    .map(member -> (MetricMember)member)
                    .filter(metricMember -> templateMetricTypeSet.contains(metricMember.getTemplateMetricType()))
                    .collect(Collectors.toList());
            
            // The report save and the upper sum share one transaction. An exception from either is
            // caught here, logged, and the transaction is marked for rollback.
            try (TXHandle tx = TX.required()) {
                try {
                    // The report must be saved before the upper sum, which starts from this
                    // report.
                    saveReport4BatchSaveReportData(report, fundPlanSystem);
                    span.addTag("report upper sum");
                    ReportDataBatchUpperSumService planingReportUpperSumDealService =
                        new ReportDataBatchUpperSumService(report, fundPlanSystem, metricMembers);
                    planingReportUpperSumDealService.upperSum();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    tx.markRollback();
                }
            }
            
            return FpmResponse.success(null);
        }
        
    }
    
    /**
     * The report is calculated, rebuilt and checked before saving. A failed save throws
     * KDBizException with its messages joined by commas, which the caller's catch turns into a
     * rollback.
     */
    private void saveReport4BatchSaveReportData(Report report, FundPlanSystem system) {
        //计算报表
        reportService.calculateReport(report, system);
        //单据内数据重构
        reportService.reBuildReportData(report, system);
        //数据校验
        ReportHelper.checkReportDataAmt(report);
        
        //保存报表数据
        FpmOperateResult<Boolean> saveResult = saveReportData(report);
        
        // The sync runs only after a successful save, and it reaches the wrapper through the cast
        // on reportEntrySaveService.
        if (!saveResult.isSuccess()) {
            throw new KDBizException(String.join(",", saveResult.getMessageList()));
        }
        // 同步到Shrek，接口数据需要刷新
        ((SyncShrekReportDataServiceImpl)reportEntrySaveService).syncReport(report.getId());

    }

    /**
     * Appends one WAIT_SYNC log per ID to the caller's list, each tagged with the system ID and
     * the "fpm_report" entity name and the given log type.
     */
    private static void setSyncLog(Long systemId, Set<Long> ids, List<ShrekSyncLog> logList, SyncLogType logType) {
        for (Long id : ids) {
            ShrekSyncLog log = new ShrekSyncLog();
            log.setSystemId(systemId);
            log.setEntityId(id);
            log.setEntityName("fpm_report");
            log.setLogType(logType);
            log.setSyncStatus(ShrekSyncStatus.WAIT_SYNC);
            logList.add(log);
        }
    }
}
