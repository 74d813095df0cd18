/*
 * Shared base for balance query result generators: subclasses collect the matched report data for
 * each query detail, sum it into one record and turn that sum into an available amount. The amount
 * goes through a pluggable calculator, by default a unit converter wrapping
 * ReportDataAvailableAmtCalculate, which is fed an AvailableReportData built from the record, its
 * system and the detail's control strategy. A generator can also wrap another one, sharing its
 * context, accuracy flag, calculator and dimension cache and handing generate to it. Helpers
 * rewrite dimension values of a record in place and fail the query with a business exception when
 * nothing matched.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.openapi.balancequery.factory.AvailableReportDataFactory;
import kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.IAvailableAmtCalculate;
import kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.IBalanceQueryResultGenerator;
import kd.tmc.fpm.business.dataproc.openapi.model.AvailableReportData;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryDetailInfo;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.utils.LogFormatUtil;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public abstract class AbstractBalanceQueryResultGenerator implements IBalanceQueryResultGenerator {

    protected final Log logger = LogFactory.getLog(getClass());

    protected ControlContext controlContext;

    private final boolean accurate;

    /**
     * Wrapped generator; when set, generate delegates to it.
     */
    private AbstractBalanceQueryResultGenerator abstractBalanceQueryResultGenerator;

    protected IAvailableAmtCalculate<AvailableReportData> availableAmtCalculate;

    /**
     * Dimension and member lookup cache; it is shared by reference when one generator wraps
     * another, so lookups are reused.
     */
    protected DimensionInfoCacheManager dimensionInfoCacheManager;

    public AbstractBalanceQueryResultGenerator(ControlContext controlContext, boolean accurate) {
        // The default calculator converts the raw available amount into the base amount unit.
        this(controlContext, accurate, new AmountUnitConverterAvailableAmtCalculate());
    }

    public AbstractBalanceQueryResultGenerator(ControlContext controlContext, boolean accurate, IAvailableAmtCalculate<AvailableReportData> availableAmtCalculate) {
        this.controlContext = controlContext;
        this.accurate = accurate;
        this.availableAmtCalculate = availableAmtCalculate;
        this.dimensionInfoCacheManager = new DimensionInfoCacheManager();
    }

    /**
     * Wrapping constructor: the new instance reuses the wrapped generator's state instead of
     * building its own, including the same cache manager object.
     */
    public AbstractBalanceQueryResultGenerator(AbstractBalanceQueryResultGenerator abstractBalanceQueryResultGenerator) {
        this.abstractBalanceQueryResultGenerator = abstractBalanceQueryResultGenerator;
        this.controlContext = abstractBalanceQueryResultGenerator.controlContext;
        this.accurate = abstractBalanceQueryResultGenerator.accurate;
        this.availableAmtCalculate = abstractBalanceQueryResultGenerator.availableAmtCalculate;
        this.dimensionInfoCacheManager = abstractBalanceQueryResultGenerator.dimensionInfoCacheManager;
    }

    @Override
    public List<BalanceQueryDetailInfo> generate() {
        // Only wrapping instances have a delegate; a generator built with the other constructors
        // must override generate, or this throws UnsupportedOperationException.
        if (Objects.nonNull(abstractBalanceQueryResultGenerator)) {
            return abstractBalanceQueryResultGenerator.generate();
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAccurate() {
        return this.accurate;
    }

    protected void addReportDataListAndUpdateAvailableAmt(BalanceQueryDetailInfo balanceQueryDetailInfo, List<ReportData>  reportDataList) {
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // Copies every passed record into the matched list before the amount is updated.
        for (ReportData reportData : reportDataList) {
            balanceQueryDetailInfo.addMatchedReportData(reportData);
        }
        // The available amount is computed from the sum of the whole list, not from each record
        // separately.
        balanceQueryDetailInfo.updateAvailableAmt(calculateAvailableAmt(balanceQueryDetailInfo, reportDataList));
    }

    protected BigDecimal calculateAvailableAmt(BalanceQueryDetailInfo balanceQueryDetailInfo, List<ReportData> reportDataList) {
        // Collapses the list into one summed copy first; the list must not be empty, because
        // sumReportData reads its first element.
        return calculateAvailableAmt(balanceQueryDetailInfo, sumReportData(reportDataList));
    }

    protected BigDecimal calculateAvailableAmt(BalanceQueryDetailInfo balanceQueryDetailInfo, ReportData reportData) {
        // The system is taken from the record itself, not from the query detail.
        FundPlanSystem system = controlContext.getSystem(reportData.getSystemId());
        AvailableReportData availableReportData = AvailableReportDataFactory.getAvailableReportData(reportData, system, balanceQueryDetailInfo.getControlStrategyDetail());
        return availableAmtCalculate.calculate(availableReportData);
    }


    protected List<ReportData> mainReportData(List<ReportData> reportDataList) {
        // Splits the records by the main table flag. If any record is from the main table, only
        // those are returned, otherwise the non-main ones; an empty list gives null because
        // neither key exists.
        Map<Boolean, List<ReportData>> reportDataMap = reportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::isMainTable));
        return reportDataMap.getOrDefault(Boolean.TRUE, reportDataMap.get(Boolean.FALSE));
    }

    protected void check(BalanceQueryDetailInfo balanceQueryDetailInfo, DimensionInfoBean dimensionInfoBean, List<ReportData> reportDataList) {
        // An empty or missing list means no data matched this dimension combination, and the query
        // fails after its parameters are logged.
        if (EmptyUtil.isEmpty(reportDataList)) {
            // 打印参数到日志中
            FundPlanSystem system = controlContext.getSystem(balanceQueryDetailInfo.getSystemId());
            logger.info("体系：{}，维度组合:{}未匹配上数据，执行参数：{}", system.getName(), dimensionInfoBean, balanceQueryDetailInfo.getControlExecuteParam());

            String message = String.format(ResManager.loadKDString("体系【%1$s】维度组合【%2$s】未匹配上数据。", "AbstractBalanceQueryResultGenerator_1", "tmc-fpm-business"),
                    system.getName(),
                    LogFormatUtil.formatDimensionBeanInfo(dimensionInfoBean, system));
            throw new KDBizException(message);
        }
    }


    protected ReportData sumReportData(List<ReportData> reportDataList) {
        // The result is a copy of the first record, so the inputs are not changed; an empty list
        // throws IndexOutOfBoundsException here.
        ReportData reportData = getReportData(reportDataList.get(0));
        // The copy's amounts are cleared before adding, so the first record is counted once, not
        // twice; for example, records of 100 and 50 give 150, with both ids in the source id list.
        sum2ReportData(reportData, reportDataList);
        return reportData;
    }




    protected ReportData getReportData(ReportData reportData) {
        // 复制一份数据，并保留原数据的ID
        ReportData result = new ReportData(reportData);
        result.setId(reportData.getId());
        return result;
    }

    protected void sum2ReportData(ReportData targetReportData, List<ReportData> reportDataList) {
        sum2ReportData(targetReportData, reportDataList, true);
    }

    /**
     * With needClear false, the list is added on top of the target's existing amounts, which lets
     * callers accumulate across several calls.
     */
    protected void sum2ReportData(ReportData targetReportData, List<ReportData> reportDataList, boolean needClear) {
        if (needClear) {
            targetReportData.clearAmt();
        }

        reportDataList.forEach(rd -> sum2ReportData(targetReportData, rd));
    }

    protected void sum2ReportData(ReportData targetReportData, ReportData sourceReportData) {
        targetReportData.add(sourceReportData);
        // Source ids record which original records make up the sum.
        targetReportData.getSourceIdList().add(sourceReportData.getId());
    }


    protected void updatePeriodMemberForCurrentPeriod(ReportData reportData) {
        // Sets the period dimension to the record's own report period id.
        updateDimValue(reportData, reportData.getReportPeriodId(), td -> td.getDimType().isPeriodDim());
    }

    protected void updateSubjectId(ReportData reportData, Long subjectId) {
        updateDimValue(reportData, subjectId, td -> td.getDimType().isSubjectDim());
    }

    /**
     * Relies on the template dimension list and the value list being aligned by index; every
     * position whose dimension matches the predicate is overwritten, so a record with two matching
     * dimensions gets both set.
     */
    protected void updateDimValue(ReportData reportData, Long memberId, Predicate<TemplateDim> predicate) {
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dataDimValList = reportData.getDimValList();
        for (int i = 0; i < dimList.size(); i++) {
            if (predicate.test(dimList.get(i))) {
                dataDimValList.set(i, memberId);
            }
        }
    }

}
