/*
 * Checks that stored summary plan reports still equal the upward sum of their child reports. For
 * each period in the inspection range and each summary org, it loads the stored summary report and
 * the child reports marked SUM. It re-sums the children into an empty copy through the sum plan
 * service and compares lock and actual amounts cell by cell. Every mismatch adds a pending
 * AmtExceptionInfo to the given log. Only lock and actual metrics are re-summed, and cells whose
 * subject has a period direction are not compared.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InspectionCompareType;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtExceptionInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.LogFormatUtil;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;

public class SumPlanCompareHandler {

    private final Log logger = LogFactory.getLog(SumPlanCompareHandler.class);

    /**
     * Repository and sum plan service are fetched once when the handler is constructed.
     */
    private final IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);

    private final ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);




    /**
     * Entries are appended to log directly. Failed re-sums, missing reports and missing cells are
     * only written to the logger.
     */
    public void doHandle(AmtConsistencyLog log, InspectContext inspectContext){

        // 1. 获取组织为汇总节点的组织集合
        List<OrgMember> sumOrgMemberList = inspectContext.getOrgMemberList().stream().filter(OrgMember::isSum).collect(Collectors.toList());
        // With no summary org in the context there is nothing to check.
        if(CollectionUtils.isEmpty(sumOrgMemberList)){
            return;
        }

        FundPlanSystem system = inspectContext.getSystem();
        // Duplicate member ids keep the first member, as in DataPackageHandler.
        Map<Object, DimMember> dimMemberMap = system.getMainDimList().stream().map(Dimension::getAllDimMemberList).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        // 2. 科目中期初、期末的数据，不需要重新计算
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // Every subject member is cast to AccountMember. Each member with a non-null period
        // direction becomes a lookup key on the subject dimension alone, so it later matches every
        // re-summed cell with that subject.
        List<DimensionInfoBean> beginEndDimensionInfoBeans = memberList.stream().map(AccountMember.class::cast).filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection())).map(member -> DimensionInfoBean.of(Collections.singletonList(subjectDim.getId()), Collections.singletonList(member.getId()))).collect(Collectors.toList());

        // 3. 检查汇总的时间范围
        InspectDateRange inspectDateRange = inspectContext.getInspectDateRange();
        Set<Long> allPeriodMemberIdList = inspectDateRange.getAllPeriodMemberIdList();

        // 4. 所需要检查的指标，重新向上汇总时，固定取这几个指标
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // Every metric member is cast to MetricMember. Only the lock and actual metric members are
        // passed to the re-sum, so other metrics stay empty in the copy.
        List<MetricMember> metricMembers = metricDim.getAllDimMemberList().stream().map(item -> (MetricMember) item).filter(item -> item.getTemplateMetricType() == TemplateMetricType.LOCKAMT || item.getTemplateMetricType() == TemplateMetricType.ACTMAT).collect(Collectors.toList());

        // 5. 做上级汇总，重新计算汇总表的值
        for(Long periodId : allPeriodMemberIdList){
            // 汇总计算
            for(OrgMember sumOrgMember : sumOrgMemberList){
                // 5.1 找到要检查的汇总表id
                List<QFilter> qFilterList = new ArrayList<>(4);
                // The four filters select the summary plan report of this org, system and period.
                qFilterList.add(new QFilter("reportorg", "=", sumOrgMember.getId()));
                qFilterList.add(new QFilter("bodysys", "=", system.getId()));
                qFilterList.add(new QFilter("reportperiod", "=", periodId));
                qFilterList.add(new QFilter("reportplantype", "=", ReportPlanType.SUMPLAN.getNumber()));

                DynamicObjectCollection reportIdColl = QueryServiceHelper.query("fpm_report", "id", qFilterList.toArray(new QFilter[0]));
                if(CollectionUtils.isEmpty(reportIdColl)){
                    logger.info("找不到汇总表id，编报主体：{}，体系：{}，期间：{}", sumOrgMember.getName() + sumOrgMember.getId(), system.getNumber(), periodId);
                    continue;
                }

                // If more than one report matches, only the first id is checked.
                long sumReportId = reportIdColl.get(0).getLong("id");

                // 5.2 加载汇总表及其已汇总的下级表
                SumPlanReport sumPlanReport = (SumPlanReport) reportRepository.loadReportWithAllDimension(sumReportId);
                // Only children whose sum record status is SUM are re-summed; other children do
                // not count toward the expected totals.
                Set<Long> subSumReportIdSet = sumPlanReport.getSunReportSumRecordList().stream().filter(sunReportSumRecord -> sunReportSumRecord.getSumStatus() == SunReportSumStatus.SUM).map(SumPlanReport.SunReportSumRecord::getSunReportId).collect(Collectors.toSet());
                List<Report> subReports = reportRepository.loadReportWithAllDimension(subSumReportIdSet);

                // 5.3 生成用于向上汇总的汇总表
                SumPlanReport sumPlanReportReSum = copySumPlanReport(sumPlanReport);

                // 5.4 重新向上汇总
                FpmOperateResult<SumPlanUpdateInfo> sumResult = sumPlanService.sumPlanReportUpper(subReports, sumPlanReportReSum, system, metricMembers);

                // A failed re-sum skips this report without adding any exception entry.
                if(!sumResult.isSuccess()){
                    continue;
                }

                // 5.5 再次构建索引
                SumPlanReport sumReportResult = sumResult.getData().getSumPlanReport();
                // The index is built over the re-summed cells and is used both to find matching
                // cells and to collect opening and closing cells.
                QueryIndexInfo<Object, ReportData> queryIndexInfo = sumReportResult.getQueryIndexInfo(system);

                // 5.6 找出期初、期末的数据
                Set<Long> beginEndReportDataIds = beginEndDimensionInfoBeans.stream()
                                .map(queryIndexInfo::findList)
                                .flatMap(Collection::stream)
                                .map(ReportData::getId)
                                .collect(Collectors.toSet());

                // 5.7 执行比对
                for(ReportData reportData : sumPlanReport.getReportDataList()){
                    // 5.7.1 寻找要比较的
                    DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
                    // The stored cell's dimension combination looks up its re-summed counterpart.
                    // A cell absent from the re-sum is logged and not reported as an exception.
                    ReportData reportDataReSum = queryIndexInfo.findOne(dimensionInfoBean);
                    if(reportDataReSum == null){
                        logger.info("找不到维度：{}，reportDataId：{}", LogFormatUtil.formatRDDimensionValue(reportData, dimMemberMap), reportData.getId());
                        continue;
                    }

                    // The check uses the re-summed cell's id because the set was built from the
                    // re-summed index.
                    if(beginEndReportDataIds.contains(reportDataReSum.getId())){
                        logger.info("跳过期初期末数据，数据维度：{}，reportDataId：{}", LogFormatUtil.formatRDDimensionValue(reportData, dimMemberMap), reportData.getId());
                        continue;
                    }

                    //5.7.2 执行比对

                    boolean lockAmtIsEq = reportData.getLockAmt().compareTo(reportDataReSum.getLockAmt()) == 0;
                    // compareTo ignores scale, so 5.0 and 5.00 are equal and produce no entry.
                    boolean actAmtIsEq = reportData.getActAmt().compareTo(reportDataReSum.getActAmt()) == 0;

                    if(lockAmtIsEq && actAmtIsEq){
                        continue;
                    }

                    // A cell differing in both amounts produces two entries, one for pre-occupy
                    // and one for actual occupy.
                    if (!lockAmtIsEq) {
                        logger.info("与末级组织预占额度累加不一致，汇总表额度{}；末级组织计算所得额度{}，reportDataId；[{}]", reportData.getLockAmt(), reportDataReSum.getLockAmt(), reportData.getId());
                        String errorInfo = String.format(ResManager.loadKDString("与末级组织%s额度累加不一致",
                                "AmountConsistencyInspectService_2", "tmc-fpm-business"),
                            InspectionCompareType.PRE_OCCUPY.getDesc());
                        AmtExceptionInfo sumExceptionInfo = createSumExceptionInfo(reportData, errorInfo, dimMemberMap);
                        log.getAmtExceptionInfoList().add(sumExceptionInfo);
                    }
                    if (!actAmtIsEq) {
                        logger.info("与末级组织实占额度累加不一致，汇总表额度{}；末级组织计算所得额度{}，reportDataId；[{}]", reportData.getActAmt(), reportDataReSum.getActAmt(), reportData.getId());
                        String errorInfo = String.format(ResManager.loadKDString("与末级组织%s额度累加不一致",
                                "AmountConsistencyInspectService_2", "tmc-fpm-business"),
                            InspectionCompareType.ACTUAL_OCCUPY.getDesc());
                        AmtExceptionInfo sumExceptionInfo = createSumExceptionInfo(reportData, errorInfo, dimMemberMap);
                        log.getAmtExceptionInfoList().add(sumExceptionInfo);
                    }
                }
            }
        }
    }

    /**
     * Builds a pending-repair entry from the stored cell, using the same fields as
     * DataPackageHandler's entries.
     */
    private AmtExceptionInfo createSumExceptionInfo(ReportData reportData, String errorInfo, Map<Object, DimMember> dimMemberMap) {
        AmtExceptionInfo amtExceptionInfo = new AmtExceptionInfo();
        amtExceptionInfo.setDimensionCombo(LogFormatUtil.formatRDDimensionValue(reportData, dimMemberMap));
        amtExceptionInfo.setRepairResult(InspectionRepairResult.PENDING);
        amtExceptionInfo.setReportId(reportData.getReportId());
        amtExceptionInfo.setErrorInfo(errorInfo);
        amtExceptionInfo.setPeriodId(reportData.getReportPeriodId());
        // The org dimension value is cast to Long, so it must be a Long or null.
        amtExceptionInfo.setOrgId((Long) reportData.getDimValByDimType(DimensionType.ORG));
        amtExceptionInfo.setReportDataId(reportData.getId());
        return amtExceptionInfo;
    }

    /**
     * Copies the report's identity, period, status, type, template and company members, with
     * process status set to SAVE. The re-sum then works on this copy, and the loaded report keeps
     * its stored values for the comparison.
     */
    private SumPlanReport copySumPlanReport(SumPlanReport sumPlanReport) {
        SumPlanReport report = new SumPlanReport();
        report.setId(sumPlanReport.getId());
        report.setName(sumPlanReport.getName());
        report.setNumber(sumPlanReport.getNumber());
        report.setInitFlag(sumPlanReport.getInitFlag());
        report.setProcessStatus(ReportProcessStatus.SAVE);
        report.setReportPeriodId(sumPlanReport.getReportPeriodId());
        report.setReportStatus(sumPlanReport.getReportStatus());
        report.setReportPlanType(sumPlanReport.getReportPlanType());
        report.setTemplate(sumPlanReport.getTemplate());
        report.setCompanyMemberList(sumPlanReport.getCompanyMemberList());
        // The data and sum record lists start empty, with the original sizes used only as
        // capacity, so every value in the copy comes from the re-sum.
        report.setReportDataList(new ArrayList<>(sumPlanReport.getReportDataList().size()));
        report.setSunReportSumRecordList(new ArrayList<>(sumPlanReport.getSunReportSumRecordList().size()));
        return report;
    }
}
