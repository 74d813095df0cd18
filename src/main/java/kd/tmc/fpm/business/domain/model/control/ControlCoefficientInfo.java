/*
 * Works out the control limit for one report data cell, either as the coefficient itself or as a
 * percentage of the summed plan amounts of related cells. Constructors fix whether calculation is
 * needed and load those cells without duplicate ids. The first getter call computes and caches the
 * result, and a flag holds that cache until a forced recalculation.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class ControlCoefficientInfo {

    private static final Log logger = LogFactory.getLog(ControlCoefficientInfo.class);

    private Long reportDataId;
    /*
     * 控制系数
     * */
    private BigDecimal controlCoefficient;

    /*
     * 计算后数值
     * */
    private BigDecimal calculateData;

    /*
     * 参与计算的数据对象
     * */
    private List<ReportData> reportDataList;

    /**
     * Ids already added, used to keep reportDataList free of duplicates.
     */
    private Set<Long> reportDataIds;

    /**
     * Set once calculateData has run, so the getters return the cached value until asked to
     * recalculate.
     */
    private boolean calculate;

    private boolean needCalculate;

    public ControlCoefficientInfo(Long reportDataId, BigDecimal controlCoefficient) {
        this(reportDataId, controlCoefficient, null, false);
    }

    public ControlCoefficientInfo(Long reportDataId, BigDecimal controlCoefficient, boolean needCalculate) {
        this(reportDataId, controlCoefficient, null, needCalculate);
    }

    public ControlCoefficientInfo(Long reportDataId, BigDecimal controlCoefficient, List<ReportData> reportDataList) {
        this(reportDataId, controlCoefficient, reportDataList, true);
    }

    /**
     * The shorter constructors delegate here: without a list needCalculate defaults to false,
     * while the list-only form sets it true. A null or empty list leaves reportDataList empty,
     * which later makes the result the coefficient itself.
     */
    public ControlCoefficientInfo(Long reportDataId, BigDecimal controlCoefficient, List<ReportData> reportDataList, boolean needCalculate) {
        this.reportDataId = reportDataId;
        this.controlCoefficient = controlCoefficient;
        this.reportDataList = new ArrayList<>(4);
        this.reportDataIds = new HashSet<>(256);
        this.needCalculate = needCalculate;
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        reportDataList.forEach(this::addReportData);
    }

    /**
     * Skips a cell whose id was already added, so duplicates in the input do not add the same plan
     * amount twice.
     */
    private void addReportData(ReportData reportData) {
        if (!reportDataIds.add(reportData.getId())) {
            return;
        }
        reportDataList.add(reportData);
    }

    public BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }


    public void setControlCoefficient(BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    /**
     * Passing true clears the cache flag so the value is recomputed from the current list and
     * coefficient.
     */
    public BigDecimal getCalculateData(boolean reCalculate) {
        if (reCalculate) {
            this.calculate = false;
        }
        if (calculate) {
            return calculateData;
        }
        calculateData();
        return calculateData;
    }

    public BigDecimal getCalculateData() {
        if (calculate) {
            return this.calculateData;
        }
        calculateData();
        return calculateData;
    }

    /**
     * The coefficient is a percentage: plan amounts 100 and 250.55 with coefficient 80 sum to
     * 350.55, times 80 gives 28044.00, and dividing by 100 at scale 2 with HALF_UP gives 280.44.
     * If calculation is not needed or the list is empty, the coefficient itself is the result.
     */
    public void calculateData() {
        this.calculate = true;
        if (!needCalculate) {
            logger.info("编制数据id:{},不需要计算，直接返回系数：{}", reportDataId, controlCoefficient, this.controlCoefficient.toPlainString());
            this.calculateData = this.controlCoefficient;
            return;
        }
        if (EmptyUtil.isEmpty(reportDataList)) {
            logger.info("编制数据id:{},参与计算的数据为空，直接返回系数:{}", reportDataId, this.controlCoefficient.toPlainString());
            this.calculateData = this.controlCoefficient;
            return;
        }
        BigDecimal reduce = reportDataList.stream().map(ReportData::getPlanAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.calculateData = reduce.multiply(controlCoefficient).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);

        logger.info("编制数据id:{},参与计算的编制数据id：{}，参与计算的总计划额度：{} * 控制系数：{} = {}", reportDataId, reportDataIds, reduce.toPlainString(), this.controlCoefficient.toPlainString(), this.calculateData.toPlainString());
    }

    /**
     * Leaves the cache flag alone: before the first computation a value set here is replaced by
     * the next getter call, and after it this value is returned.
     */
    public void setCalculateData(BigDecimal calculateData) {
        this.calculateData = calculateData;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    /**
     * Replaces the list without updating reportDataIds or the cache flag, so a cached result stays
     * until recalculated.
     */
    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }
}
