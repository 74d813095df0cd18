package kd.tmc.fpm.business.mvc.service.impl;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * 报表查询服务
 */
public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);

    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);

    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);


    /**
     * 合并输入式数据，将输入式明细模板的数据合并为汇总节点数据
     *
     * @param system 体系
     * @param report 报表详情（数据需要合并）
     */
    private void mergeDetailInputReportData(FundPlanSystem system, Report report) {
        // Only main-table templates merge detail-input rows; other templates keep their rows
        // unchanged.
        if (!report.getTemplate().isMainTable()){
            return;
        }
        List<ReportData> resultReportData = new ArrayList<>(report.getReportDataList());
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        DimensionIndexTree indexTree = report.getIndexTree(system);
        ReportTemplate template = report.getTemplate();
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // Only subjects configured as detail input are merged. Rows without a subject value, or
        // with auxiliary info, are never merged.
        Set<Long> detailInputSubjects = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        List<ReportData> detailInputRdList = report.getReportDataList().stream().filter(item->!item.isAuxiliaryInfo())
                .filter(item -> {
                 Object subjectMemId = item.getDimValByDimensionId(subjectDim.getId());
                 if (subjectMemId == null){
                     return false;
                 }
                 return detailInputSubjects.contains((Long)subjectMemId);
         }).collect(Collectors.toList());

        // Collecting into a set collapses rows that share the same dimension bean, so each tree
        // node is summed only once.
        Set<DimensionInfoBean> dimBeanList = detailInputRdList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template))
                .collect(Collectors.toSet());
         for (DimensionInfoBean dimensionInfoBean : dimBeanList){
             TreeNode treeNode = indexTree.find(dimensionInfoBean);
             if (treeNode == null) {
                 logger.info("ReportBizService treeNode is null");
                 continue;
             }
             List<Object> dataList = treeNode.getDataList();
             if (CollectionUtils.isEmpty(dataList)) {
                 logger.info("ReportBizService treeNode dataList is empty");
                 continue;
             }
             // The copy constructor keeps the dimensions of the first cell, and clearAmt resets
             // its amounts, so the loop below sums every cell in the node, including the first,
             // exactly once. For example, cells with plan 10 and 15 give a merged plan of 25.
             ReportData sumReportData = new ReportData((ReportData) dataList.get(0));
             sumReportData.clearAmt();
             dataList.forEach(item -> {
                 ReportData reportData = (ReportData) item;
                 sumReportData.addPlanAmt(reportData.getPlanAmt());
                 sumReportData.addActAmt(reportData.getActAmt());
                 sumReportData.addLockAmt(reportData.getLockAmt());
                 sumReportData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                 sumReportData.addReportPlanAmt(reportData.getReportPlanAmt());
                 sumReportData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                 // remove relies on ReportData equality against the copy of the list taken at the
                 // start, so the original detail rows are dropped and only the summed row is kept.
                 resultReportData.remove(reportData);
             });
             resultReportData.add(sumReportData);
         }
        report.setReportDataList(resultReportData);
        // The cached index tree was built over the old data list and would point at removed rows,
        // so it is dropped here.
        report.clearIndexTree();
    }


    private List<ReportData> loadReferencePeriodReportData(FundPlanSystem system, Report report) {
        ReportTemplate template = report.getTemplate();

        PeriodMember referencePeriodMember = report.getReferencePeriodMember();

        //查询参考期间的报表
        ReportQDTO reportQDTO = new ReportQDTO();
        // The reference report is looked up by the first company member only, so the report must
        // have at least one company member.
        reportQDTO.setReportOrgId(((OrgMember) report.getCompanyMemberList().get(0)).getId());
        reportQDTO.setBodySysId(system.getId());
        reportQDTO.setReportPeriodId(referencePeriodMember.getId());

        List<Report> reports = reportRepo.loadSimpleReport(reportQDTO,
                prop -> prop.setNeedTemplate(true));
        if (CollectionUtils.isEmpty(reports)) {
            return Lists.newArrayListWithCapacity(0);
        }

        List<Long> reportIds = null;
        // A non-main-table report takes only the first non-main reference report whose subject
        // scope covers every subject of the current template. A main-table report takes all
        // main-table reference reports.
        if (!report.getTemplate().isMainTable()){
            List<TemplateDim> subjectDim = report.getTemplate().getAllTemplateDim().stream()
                    .filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                    .collect(Collectors.toList());
            Set<Long> subjectMemIds = subjectDim.stream().map(TemplateDim::getMemberScope).flatMap(Collection::stream).collect(Collectors.toSet());
            for (Report refReport : reports) {
                if (refReport.getTemplate().isMainTable()){
                    continue;
                }
               Optional<TemplateDim> subjectDimOp =  refReport.getTemplate().getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                        .findFirst();
               if (!subjectDimOp.isPresent()){
                   continue;
               }
               TemplateDim templateDim = subjectDimOp.get();
               boolean containsAll = templateDim.getMemberScope().containsAll(subjectMemIds);
               if (containsAll){
                   reportIds = Lists.newArrayList(refReport.getId());
                   break;
               }
            }
        } else {
            reportIds = reports.stream().filter(item->item.getTemplate().isMainTable()).map(Report::getId).collect(Collectors.toList());
        }

        if (CollectionUtils.isEmpty(reportIds)) {
            return Lists.newArrayListWithCapacity(0);
        }

        //查询参考期间报表的数据
        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        queryDTO.setReportIdS(reportIds);
        queryDTO.setEffectFlag(true);
        queryDTO.setMainTable(report.getTemplate().isMainTable());
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // The capacity is allTemplateDim.size() - 1 because the period dimension is skipped in the
        // loop and appended afterwards with the single reference period value.
        List<Dimension> dimIdList = new ArrayList<>(allTemplateDim.size() - 1);
        List<List<Object>> dimValList = new ArrayList<>(allTemplateDim.size() - 1);
        for (TemplateDim templateDim : allTemplateDim) {
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                continue;
            }
            //查询参考维度数据
            Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
            dimIdList.add(periodDim);
            dimValList.add(new ArrayList(templateDim.getMemberScope()));
        }
        //参考期间维度数据
        dimIdList.add(system.getMainDimensionByDimType(DimensionType.PERIOD));
        List<Object> periodValList = new ArrayList<>(1);
        periodValList.add(referencePeriodMember.getId());
        dimValList.add(periodValList);
        //补充自定义维度成员
        addCustomMemberIfNeed(dimIdList, dimValList);
        queryDTO.setReportPeriodId(referencePeriodMember.getId());
        queryDTO.setDimIdList(dimIdList);
        queryDTO.setDimValList(dimValList);
        //维度有成员时才加入查询维度
        queryDTO.setNeedDimIfValueIsNotEmpty(true);
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);
        if (CollectionUtils.isEmpty(resultList)) {
            return Lists.newArrayListWithCapacity(0);
        }
        List<ReportData> reportDataList = ReportHelper.convert(resultList);
        // Rows from several reference reports that share a dimension combination are collapsed
        // into one. Each amount is summed with nulls skipped, so an all-null group gives zero.
        Map<EvalDimensionCombination, List<ReportData>> dimValMap = reportDataList.stream().collect(Collectors.groupingBy(EvalDimensionCombination::getEvalDimensionCombinationByReportData));
        List<ReportData> finalAddReportDataList = new ArrayList<>(reportDataList.size());
        Collection<List<ReportData>> values = dimValMap.values();
        for (List<ReportData> currReportDataList : values) {
            ReportData needCopyData = currReportDataList.get(0);
            //计划
            BigDecimal reduce = currReportDataList.stream().map(ReportData::getPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            //实际
            BigDecimal actAmt = currReportDataList.stream().map(ReportData::getActAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            //锁定
            BigDecimal lockAmt = currReportDataList.stream().map(ReportData::getLockAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);

            BigDecimal reportPlanAmt = currReportDataList.stream().map(ReportData::getReportPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);

            BigDecimal originalPlanAmt = currReportDataList.stream().map(ReportData::getOriginalPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);

            BigDecimal planReferenceAmt = currReportDataList.stream().map(ReportData::getPlanReferenceAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);

            ReportData reportData = new ReportData(needCopyData);
            // The id of the first row in the group is kept. The row and column are set to zero so
            // that the merged cell carries no layout position from the reference report.
            reportData.setId(needCopyData.getId());
            //行列重置为0
            reportData.setRow(0);
            reportData.setCol(0);
            reportData.setPlanAmt(reduce);
            reportData.setLockAmt(lockAmt);
            reportData.setActAmt(actAmt);
            reportData.setReportPlanAmt(reportPlanAmt);
            reportData.setOriginalPlanAmt(originalPlanAmt);
            reportData.setPlanReferenceAmt(planReferenceAmt);
            finalAddReportDataList.add(reportData);
        }
        // Begin-of-term data must be derived from the aggregated reference rows before the
        // auxiliary rows are appended, because those auxiliary rows carry no end-of-term subjects.
        obtainBeginOfTermData(report, finalAddReportDataList, system);
        //取当前报表的显示属性列
        List<Long> auxIdList = template.getReportTypeList()
                .stream()
                .filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId()))
                .map(TemplateReportType::getAuxiliaryFieldList)
                .flatMap(Collection::stream)
                .map(AuxiliaryField::getId)
                .collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(auxIdList)){
            List<ReportData> refAuxDataList = queryRefAuxData(template,system,referencePeriodMember);
            // Reference auxiliary rows are added to the report directly and are also returned, so
            // callers that add the returned list again end up with those rows twice.
            report.getReportDataList().addAll(refAuxDataList);
            finalAddReportDataList.addAll(refAuxDataList);
        }
        return finalAddReportDataList;
    }

    /**
     * 补充自定义维度成员
     */
    protected void addCustomMemberIfNeed(List<Dimension> dimensionList, List<List<Object>> dimValList){
        // Every custom dimension receives the same combined list of member ids across all custom
        // dimensions, so each one's filter is widened to the union. For example, {1,2} and {3}
        // both become {1,2,3}.
        List<Object> allCusMemberId = new ArrayList<>();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension =  dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()){
                allCusMemberId.addAll(dimValList.get(i));
            }
        }
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension =  dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()){
                dimValList.set(i,allCusMemberId);
            }
        }

    }

    /**
     * 获取期初余额数据
     */
    private void obtainBeginOfTermData(Report report, List<ReportData> finalAddReportDataList, FundPlanSystem system) {
        //非初始化、且是常规规划
        if (report.getInitFlag() || report.getReportPlanType() != ReportPlanType.REPORTPLAN) {
            return;
        }
        ReportTemplate template = report.getTemplate();
        //手工输入科目
        Set<Long> manualInputSubjects = template.getAccountSettings().stream().filter(i -> ReportInputType
                .isManualInput(i.getInputType().getNumber())).map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
        //期末和期初的科目映射关系
        Map<Long, Long> endToBeginOfTermMap = DimensionInfoHelper.getAutoPlanAmtBeginEndSubjectReverseMap(system);
        if (endToBeginOfTermMap.isEmpty()) {
            return;
        }
        List<ReportData> endOfTermDataList = finalAddReportDataList.stream().filter(reportData1 -> {
            Long dimVal = (Long) reportData1.getDimValByDimType(DimensionType.SUBJECTS);
            //期末科目
            return endToBeginOfTermMap.containsKey(dimVal);
        }).collect(Collectors.toList());
        //期间
        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream().map(PeriodMember.class::cast).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        // Periods are sorted by start date so the earliest one receives the carried-over opening
        // balance; an empty period list makes get(0) throw.
        PeriodMember firstPeriodMember = sortedPeriodList.get(0);
        for (ReportData reportData : endOfTermDataList) {
            //参考期间可能没数据
            if (reportData.getActAmt() == null) {
                continue;
            }
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            List<Object> targetDimValList = new ArrayList<>(dimValList);
            // The subject and period values are swapped in place at their template positions so
            // the rebuilt list keeps the same order as dimList; removing and re-adding at the same
            // index preserves that order.
            int accountIndex = dimList.indexOf(dimList.stream().filter(item->item.getDimType()== DimensionType.SUBJECTS).findFirst().get());
            // The subject value is cast to Long, so a missing subject dimension on this row makes
            // findFirst().get() throw NoSuchElementException rather than skip the row.
            Long removeId = (Long) targetDimValList.remove(accountIndex);
            Long beginId = endToBeginOfTermMap.get(removeId);
            //期初科目不是手工输入科目则跳过
            if (!manualInputSubjects.contains(beginId)) {
                continue;
            }

            targetDimValList.add(accountIndex,beginId);
            //期初期间放到所有期间的头部
            int periodIndex =  dimList.indexOf(dimList.stream().filter(item->item.getDimType()== DimensionType.PERIOD).findFirst().get());
            targetDimValList.remove(periodIndex);
            targetDimValList.add(periodIndex,firstPeriodMember.getId());
            Optional<ReportData> first = report.getReportDataList().stream()
                    .filter(item -> item.getDimValList().size() == targetDimValList.size() && new HashSet<>(item.getDimValList()).containsAll(targetDimValList))
                    .findFirst();
            // An existing begin-of-term cell in the current report only has its plan amount
            // overwritten with the reference period's actual amount; other amounts on it are left
            // as they were.
            if (first.isPresent()){
                ReportData targetReportData = first.get();
                targetReportData.setPlanAmt(reportData.getActAmt());
                continue;
            }
            //期初科目
            ReportData newReportData = new ReportData();
            newReportData.setActAmt(BigDecimal.ZERO);
            newReportData.setPlanAmt(reportData.getActAmt());
            newReportData.setLockAmt(BigDecimal.ZERO);
            newReportData.setOriginalPlanAmt(BigDecimal.ZERO);
            newReportData.setOffsetAmt(BigDecimal.ZERO);
            newReportData.setReportPlanAmt(BigDecimal.ZERO);
            newReportData.setVersion(1);
            newReportData.setDimValList(targetDimValList);
            newReportData.setReportPeriodId(((PeriodMember) report.getPeriodMemberList().get(0)).getId());
            newReportData.setAmountUnit(report.getTemplate().getAmountUnit());
            newReportData.setMainTable(report.getTemplate().isMainTable());
            newReportData.setCol(0);
            newReportData.setRow(0);
            newReportData.setDimList(dimList);
            report.getReportDataList().add(newReportData);
        }
    }

    @Override
    public List<ReportData> queryRefAuxData(ReportTemplate template,
                                            FundPlanSystem system,
                                            PeriodMember referencePeriodMember) {
        ReportDataQueryObject auxDataQueryDTO = new ReportDataQueryObject();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // The column dimensions are left out of the auxiliary query, so only row and page
        // dimensions filter it; the period value comes from setReportPeriodId.
        int size = allTemplateDim.size() - template.getColDimList().size();
        List<Dimension> dimIdList = new ArrayList<>(size);
        List<List<Object>> dimValList = new ArrayList<>(size);
        for (TemplateDim templateDim : allTemplateDim) {
            if (templateDim.getLocation() == DimLocation.COL) {
                continue;
            }
            //查询参考维度数据
            Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
            dimIdList.add(periodDim);
            dimValList.add(new ArrayList(templateDim.getMemberScope()));
        }
        auxDataQueryDTO.setReportPeriodId(referencePeriodMember.getId());
        auxDataQueryDTO.setMainTable(template.isMainTable());
        auxDataQueryDTO.setDimIdList(dimIdList);
        auxDataQueryDTO.setDimValList(dimValList);
        auxDataQueryDTO.setEffectFlag(true);
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(auxDataQueryDTO);
        // The query returns all data, and only the auxiliary-info rows are kept.
        resultList.removeIf(result -> !result.isAuxiliaryInfo());
        return ReportHelper.convert(resultList);
    }

    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(Long reportId, MetricHeader metricHeader) {
        return loadReportNotContRefData(reportId, false, metricHeader);
    }

    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(Long reportId, boolean isSplit, MetricHeader metricHeader) {
        try {
            Report report = reportRepo.loadReport(reportId);
            FundPlanSystem system = dimRepo.loadSystem(report.getSystemId());
            logger.info("报表初始化标识，{},{}", report.getId(), report.getInitFlag());
            // Rolling data is loaded only for non-initial reports. It must be appended before
            // merging so that rolled detail rows are summed as well.
            if (!report.getInitFlag()) {
                FpmOperateResult<List<ReportData>> rollDataResult = loadRollReportData(report, system, false);
                if (!rollDataResult.isSuccess()) {
                    return FpmOperateResult.error(rollDataResult.getMessageList());
                }
                report.getReportDataList().addAll(rollDataResult.getData());
            }
            // Merging must come before splitting, so that splitting works on the summed rows.
            mergeDetailInputReportData(system, report);
            if (isSplit) {
                MetricValueUtils.splitMetric(report);
            }
            return FpmOperateResult.success(report);
        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }

    @Override
    public FpmOperateResult<Report> loadReportByParam(ReportQueryParamDTO queryParamDTO) {
        FpmAssertUtil.isNotNull(queryParamDTO, "param dto is null");
        FpmAssertUtil.isNotNull(queryParamDTO.getReportId(), "param report id is null");
        Long reportId = queryParamDTO.getReportId();
        Boolean queryRefData = queryParamDTO.getQueryRefData();
        Boolean queryRollData = queryParamDTO.getQueryRollData();
        Report report = reportRepo.loadReport(reportId);
        FundPlanSystem system = null;
        // A system passed in by the caller is used as is, which avoids reloading it.
        if ((system = queryParamDTO.getSystem()) == null) {
            system = dimRepo.loadSystem(report.getSystemId());
        }
        // queryRollData and queryRefData are Boolean values that are auto-unboxed, so a null flag
        // throws NullPointerException.
        if (queryRollData) {
            FpmOperateResult<Report> rollDataResult = loadRollDataAndAutoPlanAmt(report, system);
            if (!rollDataResult.isSuccess()) {
                return FpmOperateResult.error(rollDataResult.getMessageList());
            }
        }
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        // Reference data is loaded only when it is requested and the report has a reference
        // period. It has to come before the merge so that reference rows are merged too.
        if (queryRefData && Objects.nonNull(referencePeriodMember)) {
            //(1)查询参考期间报表
            List<ReportData> reportData = loadReferencePeriodReportData(system, report);
            report.getReportDataList().addAll(reportData);
        }

        mergeDetailInputReportData(system, report);
        trySplitReportData(report, queryRefData);
        //明细模板需要时添加科目流向列
        TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(report.getTemplate(), system);
        return FpmOperateResult.success(report);
    }

}
