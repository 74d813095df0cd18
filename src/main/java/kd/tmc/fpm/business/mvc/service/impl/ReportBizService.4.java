package kd.tmc.fpm.business.mvc.service.impl;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);

    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);

    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);

    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    private IReportDataSaveService reportDataSaveService;

    private IDataSaveService dataSaveService;

    private ReportCalculateService scopeCalculateService;


    private FpmOperateResult<Report> loadRollDataAndAutoPlanAmt(Report report, FundPlanSystem system) {
        // An already initialised report gets no rolled data and no automatic plan amounts.
        if (report.getInitFlag()) {
            return FpmOperateResult.success();
        }

        // The result of the caller ignores this method's error result, so a failed roll load still
        // lets creation continue.
        FpmOperateResult<List<ReportData>> rollDataResult = this.loadRollReportData(report, system, false);
        if (!rollDataResult.isSuccess()) {
            return FpmOperateResult.error(rollDataResult.getMessageList());
        }

        report.getReportDataList().addAll(rollDataResult.getData());

        //自动带入计划数|自动计划金额
        if (!CollectionUtils.isEmpty(report.getReportDataList())) {
            PeriodMember firstPeriod = ReportHelper.getFirstPeriod(report);
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            Map<Long, Long> beginEndSubjectMap = DimensionInfoHelper.getBeginEndSubjectMap(system, false);
            List<ReportData> reportDataList = report.getReportDataList();
            // Rows whose subject has a begin/end mapping and that fall in the first period get
            // their amounts cleared before the begin/end recalculation refills them.
            reportDataList.stream().filter(item -> {
                Object dimVal = item.getDimValByDimensionId(subjectDim.getId());
                if (!(dimVal instanceof Long)) {
                    return false;
                }
                boolean offAutoPlanAmt = !beginEndSubjectMap.containsKey((Long) dimVal);
                if (offAutoPlanAmt) {
                    return false;
                }
                Object periodId = item.getDimValByDimType(DimensionType.PERIOD);
                if (!(periodId instanceof Long)) {
                    return false;
                }
                return Objects.equals(periodId, firstPeriod.getId());
            }).forEach(ReportData::clearAmt);

            Set<Long> beginEndSet = new HashSet<>(16);
            beginEndSubjectMap.forEach((k, v) -> {
                beginEndSet.add(k);
                beginEndSet.add(v);
            });

            List<ReportData> beginEndData = reportDataList.stream().filter(item -> {
                Object dimVal = item.getDimValByDimensionId(subjectDim.getId());
                // The cast fails if a subject value is present but not a Long; null passes and
                // simply does not match.
                return beginEndSet.contains((Long) dimVal);
            }).collect(Collectors.toList());

            if (!EmptyUtil.isEmpty(beginEndData)) {
                ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
                reportCalculateDTO.setReport(report);
                reportCalculateDTO.setSystem(system);
                reportCalculateDTO.setScopeData(beginEndData);
                scopeCalculateService.calculateReport(reportCalculateDTO);
            }
        }

        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system) {
        return this.loadRollReportData(report, system, false);
    }


    @Override
    public FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system, boolean isSplit) {

        List<ReportData> reportDataList = new ArrayList<>(16);

        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        ReportTemplate template = report.getTemplate();

        logger.info("计划编制滚动编报-是否滚动数据查询，{}|{}", reportPeriodType.isRoll(), template.getTemplateUse() == TemplateUseType.PLANING);

        //仅滚动的计划编制模板支持滚动数据
        if (!reportPeriodType.isRoll() || (template.getTemplateUse() != TemplateUseType.PLANING)) {
            return FpmOperateResult.success(reportDataList);
        }

        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

        PeriodMember currPeriod = periodMemberList.get(0);

        List<PeriodMember> periodDimMemberList = periodDim.getMemberList(PeriodMember.class);
        PeriodType periodType = reportPeriodType.getPeriodType();
        List<PeriodMember> reportPeriodMemList = new ArrayList<>(8);
        for (PeriodMember periodMember : periodDimMemberList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
            // Month-week reports also look at year-week members under the same report period.
            if (PeriodType.MONTH_WEEK == periodType) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
            }
        }

        // The previous period is the latest report-period member that starts strictly before the
        // first period of this report; none means there is nothing to roll from.
        Optional<PeriodMember> prePeriodOp = reportPeriodMemList.stream().filter(item -> item.getStartDate().compareTo(currPeriod.getStartDate()) < 0)
                .max(Comparator.comparing(PeriodMember::getStartDate));
        logger.info("存在上一期间，则需要查询滚动数据，{}", prePeriodOp.isPresent());

        if (prePeriodOp.isPresent()) {

            DimensionIndexTree indexTree = report.getIndexTree(system);

            ReportDataQueryObject queryDTO = new ReportDataQueryObject();
            // Only effective data of the same organisation template and first company is read from
            // the previous period.
            queryDTO.setEffectFlag(true);
            PeriodMember prePeriodMember = prePeriodOp.get();
            queryDTO.setOrgTemplateId(template.getCopyId());
            queryDTO.setReportOrgId(((OrgMember) report.getCompanyMemberList().get(0)).getId());
            queryDTO.setReportPeriodId(prePeriodMember.getId());
            queryDTO.setSplit(isSplit);

            // 编制金额的指标设置记录也需要加上
            TemplateDim metricTplDim = template.getMetricTplDim();
            if (EmptyUtil.isNoEmpty(metricTplDim)) {
                queryDTO.setMetricMemberScope(metricTplDim.getMemberScope());
            }

            List<Dimension> dimIdList = new ArrayList<>(1);
            dimIdList.add(periodDim);
            // Fixed templates also restrict the query to the accounts configured in the template.
            if (template.getTemplateType() == TemplateType.FIXED) {
                dimIdList.add(subjectDim);
            }
            queryDTO.setDimIdList(dimIdList);

            ReportPeriodType reportType = report.getReportPeriodType();
            List<List<Object>> dimValList = new ArrayList<>(1);

            List<Object> periDimValList;
            if (Objects.nonNull(reportType.getDetailPeriodType())) {
                if (!report.isRollContainsDetail()) {
                    // Without rolled detail, the first period member is left out of the query and
                    // only the later ones are fetched.
                    periDimValList = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId).collect(Collectors.toList());
                } else {
                    periDimValList = periodMemberList.stream().map(DimMember::getAllChildMember)
                            .flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
                }
            } else {
                periDimValList = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
            }

            dimValList.add(periDimValList);

            if (template.getTemplateType() == TemplateType.FIXED) {
                List<Object> accountIdList = template.getAccountSettings().stream().map(item -> item.getAccountMemId()).collect(Collectors.toList());
                dimValList.add(accountIdList);
            }

            queryDTO.setDimValList(dimValList);

            List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);

            //过滤掉计划金额为零的数据
            resultList = resultList.stream().filter(item -> !NumberUtils.equals(item.getPlanAmt(), BigDecimal.ZERO)).collect(Collectors.toList());

            List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            // 这里需要过滤掉明细录入的数据
            Set<Long> detailInputSubjectIds = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType()).map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
            // On a main table, rows touching any detail-input subject are dropped, since those
            // amounts come from detail entry.
            if (template.isMainTable() && !CollectionUtils.isEmpty(detailInputSubjectIds)) {
                resultList = resultList.stream().filter(item -> item.getDimValList().stream().filter(Objects::nonNull).noneMatch(detailInputSubjectIds::contains)).collect(Collectors.toList());
            }

            for (ReportDataQueryResult reportDataQueryResult : resultList) {
                List<Object> currDimValList = reportDataQueryResult.getDimValList();

                // 将metric模板维度也放进去获取
                if (EmptyUtil.isNoEmpty(metricTplDim)) {
                    // This runs once per result row and appends to the list returned by the
                    // template, so the metric dimension can be added many times; findFirst keeps
                    // the lookup result unchanged.
                    allTemplateDim.add(metricTplDim);
                }

                List<TemplateDim> dimList = new ArrayList<>(reportDataQueryResult.getDimIdList().size());
                for (Long dimId : reportDataQueryResult.getDimIdList()) {
                    // Throws if a returned dimension id has no matching template dimension, since
                    // get() is called on an empty Optional.
                    TemplateDim templateDim = allTemplateDim.stream().filter(item -> dimId.equals(item.getDimensionId())).findFirst().get();
                    dimList.add(templateDim);
                }

                //查询的数据已经存在当期的方案中，则不需要滚动
                if (template.getTemplateType() == TemplateType.FIXED) {
                    // For fixed templates a previous-period row is skipped when the current index
                    // tree already holds data at the same dimension values; the metric dimension
                    // only counts in the key when splitting.
                    TreeNode treeNode = indexTree.find(DimensionInfoHelper.getDimensionInfoBean(dimList, currDimValList, td -> {
                        if (isSplit) {
                            //拆分时包含计量维度
                            return true;
                        }
                        return td.getDimType() != DimensionType.METRIC;
                    }));
                    if (Objects.nonNull(treeNode) && (!CollectionUtils.isEmpty(treeNode.getDataList()))) {
                        continue;
                    }
                }

                ReportData reportData = new ReportData();
                reportData.setActAmt(reportDataQueryResult.getActAmt());
                reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
                reportData.setLockAmt(reportDataQueryResult.getLockAmt());
                reportData.setOriginalPlanAmt(reportDataQueryResult.getOriginalPlanAmt());
                reportData.setOffsetAmt(reportDataQueryResult.getOffsetAmt());
                reportData.setReportPlanAmt(reportDataQueryResult.getReportPlanAmt());
                // The rolled row carries the previous version plus one, e.g. version 3 in the
                // earlier period becomes 4.
                reportData.setVersion(reportDataQueryResult.getVersion() + 1);
                reportData.setBigDecimalValueOrDefault(reportDataQueryResult.getBigDecimalValue());
                reportData.setDimValList(currDimValList);
                // Rolled data is re-anchored to the first period of the current report, not the
                // period it was read from.
                reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
                reportData.setMainTable(template.isMainTable());
                reportData.setCol(reportDataQueryResult.getCol());
                reportData.setRow(reportDataQueryResult.getRow());
                reportData.setSourceIdList(reportDataQueryResult.getSourceIdList());
                reportData.setDimList(dimList);
                reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());
                reportData.setAuxiliaryValMap(reportDataQueryResult.getAuxiliaryValMap());
                reportData.setAuxiliaryInfo(!CollectionUtils.isEmpty(reportDataQueryResult.getAuxiliaryValMap()));
                reportDataList.add(reportData);
            }

            // The index tree was built from this report's data before the rolled rows were added,
            // so it is cleared to be rebuilt on next use.
            report.clearIndexTree();
        }
        if (template.getTemplateType() == TemplateType.DETAIL) {
            rollDataResetPosition(reportDataList, template, reportPeriodType.getDetailPeriodType() != null);
        }
        return FpmOperateResult.success(reportDataList);
    }

    /**
     * Packs rows of a detail template upward per page group: starting at the first data row after
     * the total rows, each distinct row number present is moved to the next free row, so rows 12,
     * 15, 20 with start 10 become 10, 11, 12.
     */
    private void rollDataResetPosition(List<ReportData> reportDataList, ReportTemplate template, boolean hasDetailPeriod) {
        Report tempReport = new Report();
        tempReport.setReportDataList(reportDataList);
        int dataStartRow = template.getDataStartRow(hasDetailPeriod);
        //跳过合计行
        dataStartRow += template.getTotalRow();
        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
        List<Long> pageDimList = pageDimAndValGroup.getLeft();
        List<List<Long>> right = pageDimAndValGroup.getRight();
        for (List<Long> pageDimIdList : right) {
            List<Object> pageDimValList = pageDimIdList.stream().map(item -> (Object) item).collect(Collectors.toList());
            List<ReportData> currPageDataList = tempReport.getReportDataByDimInfo(pageDimList, pageDimValList);
            int currPageMinRow = dataStartRow;
            // A TreeMap keeps rows in ascending order so the compaction preserves their relative
            // order.
            Map<Integer, List<ReportData>> rowAndDataMap = currPageDataList.stream().collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toList()));
            Iterator<Map.Entry<Integer, List<ReportData>>> iterator = rowAndDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<ReportData>> next = iterator.next();
                Integer row = next.getKey();
                List<ReportData> currRowDataList = next.getValue();
                // Rows are only ever moved up, never down.
                if (row > currPageMinRow) {
                    for (ReportData reportData : currRowDataList) {
                        reportData.setRow(currPageMinRow);
                    }
                }
                currPageMinRow++;
            }
        }
    }

    @Override
    public void batchSubmitReport(Set<Long> reportIds) {
        FpmAssertUtil.isNotEmpty(reportIds, "reportIds is empty");
        List<Report> reports = reportRepo.loadReportWithAllDimension(reportIds);
        if (CollectionUtils.isEmpty(reports)) {
            return;
        }
        FundPlanSystem system = dimRepo.loadSystem(reports.get(0).getSystemId());
        handleDetailReports(reports, system);
        handleFixedReport(reports, system);
    }

    /**
     * Sub-tables already initialised only refresh their zero flag; initialised main tables
     * regenerate empty data and save; otherwise the report is built, calculated, summed to
     * parents, marked initialised and saved.
     */
    private void handleFixedReport(List<Report> reports, FundPlanSystem system) {
        List<Report> reportList = reports.stream().filter(item -> !item.getTemplate().getTemplateType().isDetail()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportList)) {
            return;
        }
        for (Report report : reportList) {
            if ((!report.getTemplate().isMainTable()) && report.getInitFlag()) {
                setZeroReport(report);
                updateZeroReport(report.getId(), report.isZeroReport());
                continue;
            }

            if (report.getTemplate().isMainTable() && report.getInitFlag()) {
                reportService.genEmptyReportData(report, system, false);
                setZeroReport(report);
                reportDataSaveService.saveReportData(report);
                continue;
            }

            createReportData(report, system);
            reportService.calculateReport(report, system);
            reportService.reBuildReportData(report, system);
            sumDataToParent(report, system);
            if (EmptyUtil.isEmpty(report.getInformantErId())) {
                // The submitting user becomes the informant only when none is set yet.
                report.setInformantErId(RequestContext.get().getCurrUserId());
                report.setInformanStr(RequestContext.get().getUserName());
            }
            report.setInitFlag(Boolean.TRUE);
            setZeroReport(report);
            reportDataSaveService.saveReportData(report);
        }
    }

    /**
     * Detail reports are handled before fixed ones. For a first submission the rolled rows are
     * cleared and summed to parents, then the report is saved with no data rows and flagged as a
     * zero report.
     */
    private void handleDetailReports(List<Report> reports, FundPlanSystem system) {
        List<Report> detailReport = reports.stream().filter(item -> item.getTemplate().getTemplateType().isDetail()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(detailReport)) {
            return;
        }
        detailReport.forEach(item -> {
            if (item.getInitFlag()) {
                setZeroReport(item);
                updateZeroReport(item.getId(), item.isZeroReport());
                return;
            }
            FpmOperateResult<List<ReportData>> operateResult = this.loadRollReportData(item, system);
            List<ReportData> dataList = operateResult.getData();
            if (!CollectionUtils.isEmpty(dataList)) {
                dataList.forEach(ReportData::clearAmt);
                item.setReportDataList(dataList);
                sumDataToParent(item, system);
            }
            item.setInitFlag(Boolean.TRUE);
            item.setInformantErId(RequestContext.get().getCurrUserId());
            item.setInformanStr(RequestContext.get().getUserName());
            item.setReportDataList(Lists.newArrayList());
            item.setZeroReport(true);
            reportDataSaveService.saveReportData(item);
        });

    }

    /**
     * A report with no rows, or whose rows all have a zero plan amount, counts as a zero report.
     */
    private void setZeroReport(Report report) {
        List<ReportData> reportDataList = report.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            report.setZeroReport(true);
            return;
        }

        Optional<ReportData> any = reportDataList.stream().filter(rd -> !NumberUtils.equalsZero(rd.getPlanAmt())).findAny();
        report.setZeroReport(!any.isPresent());
    }

    private void updateZeroReport(Long reportId, boolean zeroReport) {
        dataSaveService.updateAndCheckResult(
                () -> "update t_fpm_report set fzeroreport=? where fid= ?",
                Collections.singletonList(reportId),
                (t, d) -> {
                    // Parameters follow the placeholder order: the flag first, then the report id.
                    d.add(zeroReport ? "1" : "0");
                    d.add(t);
                });
    }

    private void createReportData(Report report, FundPlanSystem system) {
        // Rolled and reference-period data are loaded before empty data is generated, so
        // generation fills only what is still missing.
        loadRollDataAndAutoPlanAmt(report, system);

        if (Objects.nonNull(report.getReferencePeriodMember())) {
            loadReferencePeriodReportData(system, report);
        }

        reportService.genEmptyReportData(report, system);
    }

    @Override
    public FpmOperateResult<Boolean> saveReport(Report report, FundPlanSystem system) {
        logger.info(String.format("报表保存，%s", report.getId()));
        // All steps of a save run in one transaction; any exception rolls it back and is returned
        // as an error result instead of being thrown.
        try (TXHandle tx = TX.required()) {
            try {
                replaceMainTableData(report, system);
                reportService.calculateReport(report, system);
                reportService.reBuildReportData(report, system);
                // The plan amounts are checked after calculation so the checked values are the
                // ones that get saved.
                ReportHelper.checkReportDataAmt(report);//校验报表计划金额
                sumDataToParent(report, system);
                return reportDataSaveService.saveReportData(report);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

}
