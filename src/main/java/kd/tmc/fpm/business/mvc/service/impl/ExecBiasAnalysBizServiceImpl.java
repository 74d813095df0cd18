/*
 * Loads execution bias analysis records and the plan report or summary plan report behind them. It
 * trims each report to its current period and a chosen metric set, then hands it to the domain
 * ExecBiasAnalysService to transfer. The record's source bill type decides whether report loading
 * or summary plan loading runs, and either loader receives the source bill id as its report id.
 * When no metric members are given, defaultMetricMemberIds supplies enabled base and analyse
 * metric members of the report's system. The collaborators in the fields are created once per
 * instance and shared by every method.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IExecBiasAnalysService;
import kd.tmc.fpm.business.domain.service.impl.ExecBiasAnalysService;
import kd.tmc.fpm.business.mvc.repository.IExecBiasAnalysRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ExecBiasAnalysRepository;
import kd.tmc.fpm.business.mvc.service.IExecBiasAnalysBizService;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 执行偏差分析Service类
 **/

public class ExecBiasAnalysBizServiceImpl implements IExecBiasAnalysBizService {

    private static Log logger = LogFactory.getLog(ExecBiasAnalysBizServiceImpl.class);
    private IExecBiasAnalysRepository repository = new ExecBiasAnalysRepository();
    private IReportBizService reportBizService = new ReportBizService();
    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();
    private IExecBiasAnalysService service = new ExecBiasAnalysService();
    /**
     * Unlike the collaborators above, which are constructed directly, the report repository is
     * obtained from the service factory; only delete uses it.
     */
    private IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);


    /**
     * Loads the record by id, then attaches its source report. A REPORT source gets a plan report
     * loaded without reference data, and a SUMPLAN source gets the summary plan report list. Any
     * other type returns the record with neither attached. A failed sub-load turns into an error
     * result that carries that load's messages.
     */
    @Override
    public FpmOperateResult<ExecBiasAnalys> load(Long id) {
        ExecBiasAnalys execBiasAnalys = repository.load(id);
        // The source bill id is used as the report id for both source types.
        Long reportId = execBiasAnalys.getSourcebill();
        if(execBiasAnalys.getSourceBillType() == SourceBillType.REPORT){
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportNotContRefData(reportId,null);
            if(!reportFpmOperateResult.isSuccess()){
                return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
            }
            Report report = reportFpmOperateResult.getData();
            // Null metric ids are passed here, whereas the loadReport overload below always
            // supplies a list.
            service.transfer(report,null);
            execBiasAnalys.setReport(report);
        }else if(SourceBillType.SUMPLAN == execBiasAnalys.getSourceBillType()){
            FpmOperateResult<SumPlanRecord> sumPlanFpmOperateResult = sumPlanBizService.loadWithReport(reportId);
            if(!sumPlanFpmOperateResult.isSuccess()){
                return FpmOperateResult.error(sumPlanFpmOperateResult.getMessageList());
            }
            SumPlanRecord sumPlanRecord = sumPlanFpmOperateResult.getData();
            // Expects at least one summary report. Only the first one is transferred, but the
            // whole list is attached to the record.
            SumPlanReport sumPlanReport = sumPlanRecord.getSumPlanReportList().get(0);
            service.transfer(sumPlanReport,null);
            execBiasAnalys.setSumPlanReportList(sumPlanRecord.getSumPlanReportList());
        }
        return FpmOperateResult.success(execBiasAnalys);
    }

    /**
     * Prepares a plan report for bias display in this order: clear the reference period, narrow
     * the periods to the current one, choose metrics, split the metrics, then transfer.
     */
    @Override
    public FpmOperateResult<Report> loadReport(Long reportId, FundPlanSystem system,MetricHeader metricHeader){
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportNotContRefData(reportId,null);
        if(!reportFpmOperateResult.isSuccess()){
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        Report report = reportFpmOperateResult.getData();
        // Clearing both reference fields leaves the report with no comparison period.
        report.setReferencePeriodType(null);
        report.setReferencePeriodMember(null);
        // Example: a report with three period members ends with a one-element list holding the
        // current report period, while a report with one member is left unchanged.
        if(report.getPeriodMemberList().size() > 1){
            report.setPeriodMemberList(Collections.singletonList(report.getCurrentReportPeriod()));
        }
        // 未指定指标时使用默认指标
        List<Long> metricMemberIds = (metricHeader != null && CollectionUtils.isNotEmpty(metricHeader.getMetricMemberIds()))?
                metricHeader.getMetricMemberIds():defaultMetricMemberIds(report.getSystemId());
        // The split and the transfer use the same metric id list, whether it came from the header
        // or from the defaults.
        MetricValueUtils.splitMetric(report,metricMemberIds);
        service.transfer(report,metricMemberIds);
        return FpmOperateResult.success(report);
    }

    /**
     * Delegates unchanged to the domain service; load calls that service directly with null metric
     * ids.
     */
    @Override
    public void transfer(Report report,List<Long> metricMemberIds) {
        service.transfer(report,metricMemberIds);
    }

    /**
     *
     * 方案开启偏差分析时默认展示:基础指标、分析指标中的计划类、执行类指标
     *
     * */

    @Override
    public List<Long> defaultMetricMemberIds(Long systemId) {
        // Builds one filter that ANDs five conditions on fpm_member: the given system, the metric
        // dimension type, a base or analyse metric type, a plan, actual or execute amount preset,
        // and enabled. Only the id field is loaded.
        QFilter filter = new QFilter("bodysystem","=",systemId);
        filter.and("dimtype", "=", DimensionType.METRIC.getNumber());
        filter.and("metrictype", "in",
                Arrays.asList(new String[] {MetricMemberTypeEnum.BASE.getValue(),
                        MetricMemberTypeEnum.ANALYSE.getValue()}));
        filter.and("metricpresettype", "in",
                Arrays.asList(new String[] {TemplateMetricType.PLANAMT.getCode(),
                        TemplateMetricType.ACTMAT.getCode(), TemplateMetricType.EXECUTEAMT.getCode()}));
        filter.and("enable", "=", "1");
        DynamicObject[] metricMembers = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{filter});
        // Each loaded row contributes its id, kept in load order.
        return Arrays.stream(metricMembers).map(c -> c.getLong("id")).collect(Collectors.toList());
    }
    /**
     * Delegates to the report service's three-argument overload with true as the flag. Unlike the
     * other loadReport, this one does no period trimming, metric split or transfer.
     */
    @Override
    public FpmOperateResult<Report> loadReport(Long reportId, MetricHeader metricHeader) {
        return reportBizService.loadReportNotContRefData(reportId,true,metricHeader);
    }

    /**
     * 删除报表关联的辅助数据
     */
    @Override
    public FpmOperateResult<Void> delete(Report report) {
        // Removes only the auxiliary data tied to the report, then returns success without
        // checking an outcome.
        reportRepository.deleteAuxDataList(report);
        return FpmOperateResult.success();
    }

    /**
     * Mirrors loadReport for summary plans: it loads without reference data, trims the first
     * summary report, then splits and transfers its metrics. It returns the whole record, so
     * callers still receive every summary report.
     */
    @Override
    public FpmOperateResult<SumPlanRecord> loadSumReport(Long reportId, FundPlanSystem system, SumPlanHeader sumPlanHeader) {
        FpmOperateResult<SumPlanRecord> sumPlanFpmOperateResult = sumPlanBizService.loadWithOutReference(reportId,system,sumPlanHeader);

        if(!sumPlanFpmOperateResult.isSuccess()){
            return FpmOperateResult.error(sumPlanFpmOperateResult.getMessageList());
        }
        // Only the first summary report is prepared. It is changed in place, so the record
        // returned at the end carries these changes.
        SumPlanReport sumPlanReport = sumPlanFpmOperateResult.getData().getSumPlanReportList().get(0);
        sumPlanReport.setReferencePeriodMember(null);
        sumPlanReport.setReferencePeriodType(null);
        if(sumPlanReport.getPeriodMemberList().size() > 1){
            sumPlanReport.setPeriodMemberList(Collections.singletonList(sumPlanReport.getCurrentReportPeriod()));
        }
        // 未指定指标时使用默认指标
        List<Long> metricMemberIds = (sumPlanHeader != null && CollectionUtils.isNotEmpty(sumPlanHeader.getMetricMemberIds()))?
                sumPlanHeader.getMetricMemberIds():defaultMetricMemberIds(sumPlanReport.getSystemId());
        MetricValueUtils.splitMetric(sumPlanReport,metricMemberIds);
        service.transfer(sumPlanReport,metricMemberIds);
        return FpmOperateResult.success(sumPlanFpmOperateResult.getData());
    }

}
