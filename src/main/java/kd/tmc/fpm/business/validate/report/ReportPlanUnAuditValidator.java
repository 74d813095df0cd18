/*
 * Checks a batch of plan-compilation reports before they are un-audited and attaches an error
 * message to each entity that must not proceed, instead of throwing. validate first builds a
 * lookup of summary-plan processes keyed by "periodId.orgId". It then rejects reports that are
 * being changed or have a bias-analysis record, and for fixed-template main tables it walks the
 * report org's parent members to find linked summary reports and their approved quotas. After that
 * come the distributed-transaction check and validateOther, which looks only at entities still
 * without errors.
 */
package kd.tmc.fpm.business.validate.report;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.helper.ReportMutexHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections4.CollectionUtils;

public class ReportPlanUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Obtained once per validator instance; used only to load org-type dimensions inside validate.
     */
    private IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list with every field read below, including paths such as
        // reportorg.id and templatebak that are dereferenced later.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("changestatus");
        selector.add("reportperiod");
        selector.add("bodysys");
        selector.add("billno");
        selector.add("reportorg");
        selector.add("templatebak");
        selector.add("declaredeadline");
        selector.add("name");
        selector.add("parenttemplate.id");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        try (IFpmTracer tracer = IFpmTracer.getInstance()) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportPlanUnAuditValidator.class.getSimpleName())) {
                span.addTag("UnAuditValidator-getSumPlanMap");
                // Keys have the form "periodId.orgId" and values are summary-plan process ids; for
                // example, period 10 and org 5 give the key "10.5".
                Map<String, Long> sumMap = this.getSumPlanMap(extendedDataEntities);
                List<Long> reportId = Arrays.stream(extendedDataEntities).map(i -> i.getDataEntity().getLong("id")).collect(Collectors.toList());
                //存在执行计划偏差分析记录的单据不能反审核
                Set<Long> existExecIdSet = null;
                // One query covers the whole batch; if it returns nothing, existExecIdSet stays
                // null, which is why the check below guards with isNotEmpty.
                DynamicObjectCollection existExecId = QueryServiceHelper.query("fpm_execbiasanalys", "sourcebill",
                        new QFilter[]{new QFilter("sourcebill", "in", reportId)});
                if (CollectionUtils.isNotEmpty(existExecId)) {
                    existExecIdSet = existExecId.stream().map(item -> item.getLong("sourcebill")).collect(Collectors.toSet());
                }
                // 单据与其上级汇总编报的对应关系
                Map<ExtendedDataEntity, List<Long>> map = new HashMap<>(16);
                // 维度
                Map<Long, Dimension> dimensionMap = Maps.newHashMapWithExpectedSize(4);
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    span.addTag("UnAuditValidator-forI");
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String changeStatus = dataEntity.getString("changestatus");
                    // Adding an error does not stop the loop body, so one entity can collect
                    // several messages from the checks that follow.
                    if (ReportPlanChangeStatusEnum.CHANGING.getValue().equals(changeStatus)) {
                        // 计划调整中，不允许反审核操作
                        String errorMessage = ResManager.loadKDString("计划调整中，不允许反审核。",
                                "ReportPlanUnAuditValidator_0", "tmc-fpm-business");
                        this.addErrorMessage(extendedDataEntity, errorMessage);
                    }

                    if (CollectionUtils.isNotEmpty(existExecIdSet) && existExecIdSet.contains(dataEntity.getLong("id"))) {
                        String errorMessage = ResManager.loadKDString("已生成执行计划偏差分析记录，不允许反审核。",
                                "ReportPlanUnAuditValidator_4", "tmc-fpm-business");
                        this.addErrorMessage(extendedDataEntity, errorMessage);
                    }
                    span.addTag("UnAuditValidator-loadDimension");
                    // Caches dimensions by id so reports sharing a dimension load it once; if
                    // loadDimension returns null, computeIfAbsent stores nothing and the next
                    // report with that id loads again.
                    Dimension orgDim = dimensionMap.computeIfAbsent(dataEntity.getLong("reportorg.dimension.id"), val -> dimensionRepository.loadDimension(dataEntity.getLong("reportorg.dimension.id"), DimensionType.ORG));
                    List<Long> list = new ArrayList<>(16);
                    //判断上级汇总单据是否存在
                    if (orgDim != null) {
                        DimMember dimMemberByDimId = orgDim.getDimMemberByDimId(DimMember.class, dataEntity.getLong("reportorg.id"));
                        if (dimMemberByDimId != null) {
                            // Probes sumMap with the report's period and each ancestor org; for
                            // example, org 5 with parents 3 and 1 in period 10 tries "10.3" and
                            // "10.1", and each hit adds a summary process id.
                            dimMemberByDimId.getAllParentMember().forEach(parentMember -> {
                                String string = dataEntity.getString("reportperiod.id") + "." + parentMember.getId();
                                if (null != sumMap.get(string)) {
                                    list.add(sumMap.get(string));
                                }
                            });
                        }
                    }
                    // Reports with no summary above them skip the template test and never enter
                    // map, so they face no summary-state checks.
                    if (CollectionUtils.isEmpty(list)) {
                        continue;
                    }
                    DynamicObject templateObj = dataEntity.getDynamicObject("templatebak");
                    if (Objects.isNull(templateObj)) {
                        continue;
                    }
                    TemplateType templateType = TemplateType.getByNumber(templateObj.getString("templatetype"));
                    // Read as a Boolean and unboxed in the condition below, so only fixed-type
                    // main-table templates are recorded.
                    Boolean isMainTable = templateObj.getBoolean("ismaintable");
                    if (Objects.nonNull(templateType) && templateType.isFixed() && isMainTable) {
                        map.put(extendedDataEntity, list);
                    }
                }
                // 查询上级汇总单据
                if (map.size() > 0) {
                    span.addTag("UnAuditValidator-loadSumReport");
                    List<Long> list = new ArrayList<>(16);
                    // Flattens the summary process ids of all recorded reports into one list so a
                    // single query serves the batch.
                    map.entrySet().stream().forEach(entry -> list.addAll(entry.getValue()));
                    // originalreportids is compared against string forms of the ids.
                    QFilter qFilter = new QFilter("originalreportids", "in", list.stream().map(String::valueOf).collect(Collectors.toList()));
                    DynamicObjectCollection load = QueryServiceHelper.query("fpm_reportplansum", String.join(",", "id", "originalreportids", "billno", "billstatus"), qFilter.toArray());
                    // 上级汇总单据编号，非暂存
                    Map<Long, String> sumReportBillNoMap = load.stream().filter(row -> !BillStatusEnum.STAGE.getCode().equals(row.getString("billstatus"))).collect(Collectors.toMap(row -> row.getLong("originalreportids"), row -> row.getString("billno")));
                    //原始明细id与上级汇总id对应关系
                    Map<Long, Long> originIdMap = load.stream().collect(Collectors.toMap(row -> row.getLong("originalreportids"), row -> row.getLong("id")));
                    // 构建错误信息
                    for (Map.Entry<ExtendedDataEntity, List<Long>> data : map.entrySet()) {
                        // Holds the bill numbers of this report's non-staged summaries; the
                        // message prints the list in List.toString form, e.g. "[S01, S02]".
                        List<String> collect = new ArrayList<>();
                        data.getValue().forEach(originId -> {
                            if (sumReportBillNoMap.containsKey(originId)) {
                                collect.add(sumReportBillNoMap.get(originId));
                            }
                        });
                        if (CollectionUtils.isNotEmpty(collect)) {
                            this.addErrorMessage(data.getKey(), String.format(ResManager.loadKDString("操作失败，计划编制单据“%1$s”所关联的上级汇总单据“%2$s”存在非暂存状态，暂不允许进行反审核操作。",
                                    "ReportPlanUnAuditValidator_1", "tmc-fpm-business"), data.getKey().getDataEntity().getString("billno"), collect));
                        }else {
                            // Reached only when no linked summary is non-staged; process ids with
                            // no summary row map to null elements in idList.
                            List<Long> idList = data.getValue().stream().map(originIdMap::get).collect(Collectors.toList());
                            QFilter approvedFilter = new QFilter("reportid", "in", idList);
                            // Any approved-quota record on one of those summary reports blocks the
                            // un-audit.
                            if (TmcDataServiceHelper.exists("fpm_approvedplanquota", new QFilter[]{approvedFilter})) {
                                String errorMessage = ResManager.loadKDString("反审核失败，上级汇总编报主体本期已进行了下级计划额度的核定修改，暂不支持反审核处理，请确认。其中，若需要调整上报额度，可在上级汇总层级进行直接核定修改。",
                                        "ReportPlanUnAuditValidator_2", "tmc-fpm-business");
                                this.addErrorMessage(data.getKey(), errorMessage);
                            }
                        }
                    }

                }

                // 反审核的分布式事务校验
                validatePositiveTxLock(extendedDataEntities);

                //其他校验
                validateOther(extendedDataEntities);
            }
            // Prints the collected trace after the span has closed.
            tracer.print();
        }
    }

    /**
     * 反审核的其他校验：申报截止时间、子报表对应主表的状态、报表的预占或实占记录。
     * 当前时间超过申报截止时间时，不允许反审核。
     */
    private void validateOther(ExtendedDataEntity[] extendedDataEntities) {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // Entities that already failed are skipped, so each gets at most one message from this
            // method, and the costlier lookups run only for the rest.
            if (getFalseDataEntities().contains(extendedDataEntity)) {
                continue;
            }
            // 判断申报截止日期和时间
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Date closeDate = dataEntity.getDate("declaredeadline");
            // A deadline earlier than now fails the report; the continue skips the remaining
            // checks for it.
            if (closeDate.compareTo(new Date()) < 0) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前时间已超过资金计划单据的申报截止时间，非”可申报“状态下资金计划记录暂不支持反审核操作，请确认后再操作！",
                        "ReportPlanUnAuditValidator_11", "tmc-fpm-business"));
                continue;
            }
            // Only sub tables (ismaintable false) need their main report checked; main tables go
            // straight to the occupation check.
            boolean mainTable = dataEntity.getBoolean(String.join(".", "templatebak", "ismaintable"));
            if (!mainTable) {
                // Returns null when no main report matches org, period and parent template.
                Report mainReport = getMainReport(dataEntity);
                if (mainReport == null) {
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("报表【%1$s】的主表数据已删除，请确认。",
                            "ReportPlanUnAuditValidator_10", "tmc-fpm-business"), dataEntity.getString("name")));
                    continue;
                }
                // An empty string means the sub report passed; any text is the reason it failed.
                String message = subReportUnAuditCheck(dataEntity, mainReport);
                if (EmptyUtil.isNoEmpty(message)) {
                    this.addErrorMessage(extendedDataEntity, message);
                    continue;
                }
            }
            // 报表已存在预占或实占记录时，不允许反审核
            long reportId = dataEntity.getLong("id");
            // Looks for one live row in t_fpm_executeplan (fdeleteflag '0') whose freportdataid
            // belongs to a t_fpm_reportdatamain entry of this report; the report id is passed as a
            // bound parameter.
            try(DataSet dataSet = DB.queryDataSet("validateControlRecordExists", DBRouteConst.TMC, "select top 1 a.fid from t_fpm_executeplan a where exists (select fentryid from t_fpm_reportdatamain b where a.freportdataid=b.fentryid and b.fid=?) and a.fdeleteflag='0'", new Object[]{reportId})) {
                if (dataSet.hasNext()) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("报表已存在预占或实占记录，不允许反审核。",
                            "ReportPlanUnAuditValidator_12", "tmc-fpm-business"));
                }
            }
        }
    }

    /**
     * 检验子报表是否能够反审核
     * 1.检查主表是否正在编辑中
     * 2.主表已提交/已审核时，需先撤销主表
     * 3.主表已生效时，需先反审核主表
     * @param dataEntity 子报表
     * @param mainReport 主报表
     * @return 提示语，不为空则为不能反审核
     */
    private String subReportUnAuditCheck(DynamicObject dataEntity, Report mainReport) {
        // The checks run in order and the first hit wins: edit lock, then submitted or audited,
        // then effective.
        String reportName = dataEntity.getString("name");
        // 首先判断主表是否被申请锁，如果已经被申请，则需要返回提示
        if (ReportMutexHelper.mainReportLockValidator(mainReport.getId())) {
            return String.format(ResManager.loadKDString("【%1$s】所对应的%2$s主表正在编辑中，退出主表编辑方可反审核本报表！",
                    "ReportPlanUnAuditValidator_13", "tmc-fpm-business"), reportName, mainReport.getName());
        }
        if (mainReport.getProcessStatus() == ReportProcessStatus.SUBMIT || mainReport.getProcessStatus() == ReportProcessStatus.AUDIT) {
            return String.format(ResManager.loadKDString("【%1$s】所关联的主表【%2$s】已提交/已审核，请先撤销对应的主表后，再做反审核处理。",
                    "ReportPlanUnAuditValidator_14", "tmc-fpm-business"), reportName, mainReport.getName());
        } else if(mainReport.getReportStatus() == ReportStatus.ENABLE){
            return String.format(ResManager.loadKDString("【%1$s】所关联的主表【%2$s】计划状态为“已生效”，请先反审核对应的主表后，再做反审核处理。",
                    "ReportPlanUnAuditValidator_15", "tmc-fpm-business"), reportName, mainReport.getName());
        }
        // Empty means no blocking condition; the caller tests it with EmptyUtil.isNoEmpty.
        return "";
    }

    /**
     * 根据单据信息获取对应主报表
     * @param dataEntity 子报表
     * @return 主报表
     */
    private Report getMainReport(DynamicObject dataEntity) {
        // The main report shares the sub report's org and period, and its template is the sub
        // report's parent template.
        List<QFilter> qFilterList = new ArrayList<>(3);
        qFilterList.add(new QFilter("reportorg.id", "=", dataEntity.getLong("reportorg.id")));
        qFilterList.add(new QFilter("reportperiod.id", "=", dataEntity.getLong("reportperiod.id")));
        qFilterList.add(new QFilter("template.id", "=", dataEntity.getLong("parenttemplate.id")));
        String selectFields = String.join(",", "id", "billstatus", "planstatus", "name");
        // queryOne yields null when nothing matches, which the caller reports as a deleted main
        // report.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_report", selectFields, qFilterList.toArray(new QFilter[0]));
        if (dynamicObject == null) {
            return null;
        }
        // Fills only id, both statuses and name, which is all subReportUnAuditCheck reads.
        Report mainReport = new Report();
        mainReport.setId(dynamicObject.getLong("id"));
        mainReport.setReportStatus(ReportStatus.getByVal(dynamicObject.getString("planstatus")));
        mainReport.setProcessStatus(ReportProcessStatus.getStatusByVal(dynamicObject.getString("billstatus")));
        mainReport.setName(dynamicObject.getString("name"));
        return mainReport;
    }

    private Map<String, Long> getSumPlanMap(ExtendedDataEntity[] extendedDataEntities) {
        //查出所有期间数据
        Set<Long> collect = Arrays.stream(extendedDataEntities).map(e -> e.getDataEntity().getLong("reportperiod.id")).collect(Collectors.toSet());
        // The business systems are collected from every entity, so a batch may span several
        // "bodysys" values.
        Set<Long> bodySysIds = Arrays.stream(extendedDataEntities).map(e -> e.getDataEntity().getLong("bodysys.id")).collect(Collectors.toSet());
        // Restricts to the batch's business systems and periods and to the SUMPLAN plan type.
        QFilter qFilter = new QFilter("bodysys", "in", bodySysIds);
        qFilter.and("reportperiod", "in", collect);
        qFilter.and(new QFilter("reportplantype", "=", ReportPlanType.SUMPLAN.getNumber()));
        // Only the process id, period and org are needed to build the lookup keys.
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_report_process", String.join(",", "id", "reportperiod.id", "reportorg.id"), qFilter.toArray());
        Map<String, Long> map = new HashMap<>(16);
        for (DynamicObject dy : load) {
            // Builds the key in the same "periodId.orgId" form that validate uses when probing
            // parent orgs.
            String string = new StringBuilder(dy.getString("reportperiod.id")).append(".").append(dy.getString("reportorg.id")).toString();
            // If two processes share a period and org, the later row overwrites the earlier one.
            map.put(string, dy.getLong("id"));
        }
        return map;
    }


    /**
     * 校验 分布式事务锁；
     * 发现分布式事务，正向业务中，有互斥时，需要进行判断，需要时设置错误信息；
     *
     * @param extendedDataEntities 单据业务数据信息
     */
    private void validatePositiveTxLock(ExtendedDataEntity[] extendedDataEntities) {

        // 查找可能存在的互斥业务 ID
        List<String> businessIdList = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getLong("id"))
                .map(String::valueOf)
                .collect(Collectors.toList());
        // An empty batch needs no transaction lookup.
        if (businessIdList.isEmpty()) {
            return;
        }

        // Returns the subset of the given ids that still have unfinished distributed transactions.
        List<String> lockBusinessIds = TxCheckUtil.loadUnfinishedTx(businessIdList);
        if (!lockBusinessIds.isEmpty()) {
            // 只有在存在互斥名单时，才执行互斥校验逻辑
            // 只对这些 "可能有互斥" 的对象，遍历互斥判断，添加错误消息，避免对全部遍历
            Set<String> lockBusinessIdSet = new HashSet<>(lockBusinessIds);

            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                Long reportId = dataEntity.getLong("id");

                // Ids are compared in string form, matching how they were sent to
                // loadUnfinishedTx.
                if (!lockBusinessIdSet.contains(String.valueOf(reportId))) {
                    continue;
                }

                this.addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("操作失败，计划编制单据 %1$s 还在分布式事务中，不能操作。",
                                "ReportPlanUnAuditValidator_3", "tmc-fpm-business"),
                                dataEntity.getString("billno"))
                );
            }
        }
    }
}
