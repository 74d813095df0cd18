/*
 * Carries one bill's plan-control execution request through matching and amount conversion: bill
 * info, match rule, amount, rate and the report data that matching found. Dimension views are
 * built lazily. getDetailMatchInfo joins the detail dimension ids (taken from detailDimBitMap for
 * the bound reportData) with the float ids (the fifth and later ids of dimensionInfoBean). It
 * pairs each id with the reportData value at the same index, so reportData must be set before
 * these getters run on empty state. copy gives a shallow clone with the matching state reset.
 * getReportActAmount and getExecuteActAmount turn the stored amount into report or execution
 * amounts using the rate.
 */
package kd.tmc.fpm.business.mvc.service.params;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * 占用执行参数
 *
 */
public class ControlExecuteParam implements Serializable, Cloneable {

  /**
   * 日志
   */
  private static Log logger = LogFactory.getLog(ControlExecuteParam.class);
  /**
   * 业务信息
   */
  private BillBizInfo billBizInfo;
  /**
   * 匹配规则
   */
  private BillMatchRule matchRule;

  /**
   * 系统id
   */
  private Long systemId;

  /**
   * 业务操作名
   */
  private String bizOpName;
  /**
   * 组织id
   */
  private Long reportOrgId;



  /**
   * 金额
   */
  private BigDecimal actAmount;

  private PlanExecuteOpType opType;


  private Boolean deleteStatus;


  private String uniqueId;

  private Long bizCurrencyId;
  /**
   * 维度匹配信息
   */
  private Map<TemplateDim, Object> detailMatchInfo = new HashMap<>(16);

  /**
   * 匹配的报表数据
   */
  private List<ReportData> matchedReportDataList;
  /**
   * 同类型匹配的报表数据
   */
  private List<ReportData> matchedSameReportDataList;

  /**
   * 明细匹配的维度id
   */
  private List<Long> detailMatchedDimIdS = new ArrayList<>(8);
  /**
   * 浮动匹配的维度id
   */
  private List<Long> floatMatchedDimIdS = new ArrayList<>(8);


  /**
   * The one report data this param is bound to. getDetailMatchInfo, getDetailMatchedDimIdS and
   * getReportActAmount read it, and copy sets it to null.
   */
  private ReportData reportData;
  /**
   * 报表类型id
   */
  private Long reportTypeId;

  /**
   * 精准匹配
   */
  private boolean accurateMatch;

  /**
   * 汇率
   */
  private BigDecimal rate;


  /**
   * 汇率日期
   */
  private Date rateDate;

  /**
   * 原始预算执行记录
   */
  private PlanExecuteRecord originalPlanExecuteRecord;
  /**
   * 关联的预算执行记录
   */
  private List<PlanExecuteRecord> relatePlanExecuteRecordList;


  /**
   * 关联的报表数据
   */
  private List<ReportData> relateReportDataList;
  /**
   * 是否进行了外币汇率转换
   */
  private boolean exchanged;

  /**
   * Re-set explicitly by copy and printed by toString.
   */
  private String mergeKey;

  private BillDimensionMatchInfo billDimensionMatchInfo;

  /**
   * Starts at zero so addConcurrentWriteAmt can add to it directly. setConcurrentWriteAmt stores
   * its argument as given, so the starting zero is the only value the class itself guarantees is
   * non-null.
   */
  private BigDecimal concurrentWriteAmt = BigDecimal.ZERO;


  private Long subjectId;


  /**
   * The setter ignores a null or empty list, so the current list stays in place; copy swaps in a
   * fresh one.
   */
  private List<ReportData> optionalMaybeNeedReportDataList = new ArrayList<>(32);

  /**
   * Keys are dimension ids and values are report data ids, as used here. getKeys(reportData id)
   * gives the detail dimension ids, and values() gives the report data ids used to filter the
   * detail lists. A null or empty map means no detail match, as matchedDetail reports.
   */
  private BitMap<Long, Long> detailDimBitMap;

  /**
   * Its dimension id list past the first four entries supplies the float dimension ids in
   * getFloatMatchedDimIdS.
   */
  private DimensionInfoBean dimensionInfoBean;

  /**
   * Any non-empty text makes isFailed return true; copy clears it.
   */
  private String failedCause;

  public BillBizInfo getBillBizInfo() {
    return billBizInfo;
  }

  public void setBillBizInfo(BillBizInfo billBizInfo) {
    this.billBizInfo = billBizInfo;
  }

  public BillMatchRule getMatchRule() {
    return matchRule;
  }

  public void setMatchRule(BillMatchRule matchRule) {
    this.matchRule = matchRule;
  }

  public BigDecimal getActAmount() {
    return CommonUtils.getValueIfNull(actAmount);
  }

  public void setActAmount(BigDecimal actAmount) {
    this.actAmount = actAmount;
  }


  /**
   * Clearing exchanged means getExecuteActAmount will apply the rate to this new amount again.
   */
  public void setActAmountAndClearExchange(BigDecimal actAmount) {
    this.actAmount = actAmount;
    this.exchanged = false;
  }

  /**
   * Passing false leaves any earlier exchanged flag set rather than clearing it;
   * setActAmountAndClearExchange is the variant that clears it.
   */
  public void setActAmount(BigDecimal actAmount, boolean exchanged) {
    this.actAmount = actAmount;
    if (exchanged) {
      markExchanged();
    }
  }

  public Long getReportOrgId() {
    return reportOrgId;
  }

  public void setReportOrgId(Long reportOrgId) {
    this.reportOrgId = reportOrgId;
  }


  public String getBizOpName() {
    return bizOpName;
  }

  public void setBizOpName(String bizOpName) {
    this.bizOpName = bizOpName;
  }


  public PlanExecuteOpType getOpType() {
    return opType;
  }

  public void setOpType(PlanExecuteOpType opType) {
    this.opType = opType;
  }


  public Boolean getDeleteStatus() {
    return deleteStatus;
  }

  public void setDeleteStatus(Boolean deleteStatus) {
    this.deleteStatus = deleteStatus;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public void setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
  }

  public Long getBizCurrencyId() {
    return bizCurrencyId;
  }

  public void setBizCurrencyId(Long bizCurrencyId) {
    this.bizCurrencyId = bizCurrencyId;
  }

  /**
   * A shallow clone, so maps, lists and referenced objects are shared with the original; copy
   * replaces the matching collections for that reason. Since the class implements Cloneable, the
   * fallback to a new empty instance is not reached.
   */
  @Override
  public ControlExecuteParam clone() {
    try {
      ControlExecuteParam record = (ControlExecuteParam) super.clone();
      return record;
    } catch (CloneNotSupportedException e) {
      logger.error(e);
      return new ControlExecuteParam();
    }
  }

  /**
   * 获取维度匹配信息
   * detail、float
   */
  public Map<TemplateDim, Object> getDetailMatchInfo() {
    // Built only while the map is empty. Once filled, later changes to the id lists or to
    // reportData are not reflected until reBuildDetailDimensionInfo clears it.
    if (MapUtils.isEmpty(detailMatchInfo)) {
      Set<Long> detailMatchedDimIdS = new HashSet<>(this.getDetailMatchedDimIdS());
      // 合并明细与浮动匹配的维度id
      detailMatchedDimIdS.addAll(this.getFloatMatchedDimIdS());

      // With no matched ids the empty map is returned without reading reportData, so reportData
      // may still be null on this path.
      if (EmptyUtil.isEmpty(detailMatchedDimIdS)) {
        return detailMatchInfo;
      }

      // 维度集合与维度值按下标对应
      List<TemplateDim> dimList = this.reportData.getDimList();
      List<Object> dataDimValList = this.reportData.getDimValList();
      for (int i = 0; i < dimList.size(); i++) {
        TemplateDim templateDim = dimList.get(i);
        Long dimensionId = templateDim.getDimensionId();
        if (detailMatchedDimIdS.contains(dimensionId)) {
          detailMatchInfo.put(templateDim, dataDimValList.get(i));
        }
      }
    }
    return detailMatchInfo;
  }

  public void setDetailMatchInfo(Map<TemplateDim, Object> detailMatchInfo) {
    if (MapUtils.isEmpty(detailMatchInfo)) {
      return;
    }
    this.detailMatchInfo = detailMatchInfo;
  }

  /**
   * Created and stored on first access, so callers may add to the returned list.
   */
  public List<ReportData> getMatchedReportDataList() {
    if (Objects.isNull(matchedReportDataList)) {
      matchedReportDataList = new ArrayList<>(2);
    }
    return matchedReportDataList;
  }

  public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
    // Duplicates are dropped by ReportData id before the list is stored.
    this.matchedReportDataList = CommonUtils.getDistinctList(matchedReportDataList, ReportData::getId);
  }

  public List<Long> getDetailMatchedDimIdS() {
    // Filled from the bitmap only while the list is empty and the bitmap has entries. This path
    // dereferences reportData, and the result stays cached until cleared.
    if (EmptyUtil.isEmpty(detailMatchedDimIdS) && Objects.nonNull(detailDimBitMap) && !detailDimBitMap.isEmpty()) {
      detailMatchedDimIdS = new ArrayList<>(detailDimBitMap.getKeys(reportData.getId()));
    }
    return detailMatchedDimIdS;
  }

  public void setDetailMatchedDimIdS(List<Long> detailMatchedDimIdS) {
    // A null or empty argument is ignored, so this setter cannot clear the list;
    // reBuildDetailDimensionInfo clears it directly.
    if (EmptyUtil.isEmpty(detailMatchedDimIdS)) {
      return;
    }
    this.detailMatchedDimIdS = detailMatchedDimIdS;
  }


  public List<Long> getFloatMatchedDimIdS() {
    // Example: bean ids [10, 11, 12, 13, 14, 15] give [14, 15]. With four or fewer ids the list
    // stays empty. subList is a view backed by the bean's own list.
    if (EmptyUtil.isEmpty(floatMatchedDimIdS) && Objects.nonNull(dimensionInfoBean)) {
      List<Long> dimensionIdList = this.dimensionInfoBean.getDimensionIdList();
      floatMatchedDimIdS = dimensionIdList.size() > 4 ? dimensionIdList.subList(4, dimensionIdList.size()) : floatMatchedDimIdS;
    }
    return floatMatchedDimIdS;
  }

  public void setFloatMatchedDimIdS(List<Long> floatMatchedDimIdS) {
    if (EmptyUtil.isEmpty(floatMatchedDimIdS)) {
      return;
    }
    this.floatMatchedDimIdS = floatMatchedDimIdS;
  }

  public ReportData getReportData() {
    return reportData;
  }

  public void setReportData(ReportData reportData) {
    this.reportData = reportData;
  }

  public boolean isAccurateMatch() {
    return accurateMatch;
  }

  public void setAccurateMatch(boolean accurateMatch) {
    this.accurateMatch = accurateMatch;
  }

  public BigDecimal getRate() {
    // A missing rate reads as one here, but getReportActAmount and getExecuteActAmount test the
    // field itself for null.
    return Objects.isNull(rate) ? BigDecimal.ONE : rate;
  }

  public void setRate(BigDecimal rate) {
    this.rate = rate;
  }

  public Date getRateDate() {
    return rateDate;
  }

  public void setRateDate(Date rateDate) {
    this.rateDate = rateDate;
  }

  public Long getReportTypeId() {
    return reportTypeId;
  }

  public void setReportTypeId(Long reportTypeId) {
    this.reportTypeId = reportTypeId;
  }

  public Long getSystemId() {
    return systemId;
  }

  public void setSystemId(Long systemId) {
    this.systemId = systemId;
  }

  public PlanExecuteRecord getOriginalPlanExecuteRecord() {
    return originalPlanExecuteRecord;
  }

  public void setOriginalPlanExecuteRecord(PlanExecuteRecord originalPlanExecuteRecord) {
    this.originalPlanExecuteRecord = originalPlanExecuteRecord;
  }

  public List<PlanExecuteRecord> getRelatePlanExecuteRecordList() {
    // The empty list returned while unset is immutable and not stored, so callers cannot add to
    // it, unlike getRelateReportDataList.
    if (Objects.isNull(relatePlanExecuteRecordList)) {
      return Collections.emptyList();
    }
    return relatePlanExecuteRecordList;
  }

  public void setRelatePlanExecuteRecordList(List<PlanExecuteRecord> relatePlanExecuteRecordList) {
    this.relatePlanExecuteRecordList = relatePlanExecuteRecordList;
  }

  public List<ReportData> getRelateReportDataList() {
    // Created and stored on first access; the setter removes duplicates by ReportData id.
    if (Objects.isNull(relateReportDataList)) {
      relateReportDataList = new ArrayList<>(128);
    }
    return relateReportDataList;
  }

  public void setRelateReportDataList(List<ReportData> relateReportDataList) {
    this.relateReportDataList = CommonUtils.getDistinctList(relateReportDataList, ReportData::getId);
  }

  public String getMergeKey() {
    return mergeKey;
  }

  public void setMergeKey(String mergeKey) {
    this.mergeKey = mergeKey;
  }

  public BillDimensionMatchInfo getBillDimensionMatchInfo() {
    return billDimensionMatchInfo;
  }

  public void setBillDimensionMatchInfo(BillDimensionMatchInfo billDimensionMatchInfo) {
    this.billDimensionMatchInfo = billDimensionMatchInfo;
  }

  public BigDecimal getConcurrentWriteAmt() {
    return concurrentWriteAmt;
  }

  public void setConcurrentWriteAmt(BigDecimal concurrentWriteAmt) {
    this.concurrentWriteAmt = concurrentWriteAmt;
  }

  public void addConcurrentWriteAmt(BigDecimal concurrentWriteAmt) {
    // A null increment is passed through CommonUtils.getValueIfNull before adding.
    this.concurrentWriteAmt = this.concurrentWriteAmt.add(CommonUtils.getValueIfNull(concurrentWriteAmt));
  }

  public void markExchanged() {
    this.exchanged = true;
  }

  public Long getSubjectId() {
    return subjectId;
  }

  public void setSubjectId(Long subjectId) {
    this.subjectId = subjectId;
  }

  public List<ReportData> getOptionalMaybeNeedReportDataList() {
    return optionalMaybeNeedReportDataList;
  }

  public BitMap<Long, Long> getDetailDimBitMap() {
    return detailDimBitMap;
  }

  public void setDetailDimBitMap(BitMap<Long, Long> detailDimBitMap) {
    this.detailDimBitMap = detailDimBitMap;
  }

  public DimensionInfoBean getDimensionInfoBean() {
    return dimensionInfoBean;
  }

  public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
    this.dimensionInfoBean = dimensionInfoBean;
  }

  public boolean matchedDetail() {
    return Objects.nonNull(detailDimBitMap) && !detailDimBitMap.isEmpty();
  }

  public void setOptionalMaybeNeedReportDataList(List<ReportData> optionalMaybeNeedReportDataList) {
    if (EmptyUtil.isEmpty(optionalMaybeNeedReportDataList)) {
      return;
    }
    this.optionalMaybeNeedReportDataList = optionalMaybeNeedReportDataList;
  }

  /**
   * Created and stored on first access. Its setter stores the list as given, without the id
   * de-duplication setMatchedReportDataList applies.
   */
  public List<ReportData> getMatchedSameReportDataList() {
    if (Objects.isNull(matchedSameReportDataList)) {
      matchedSameReportDataList = new ArrayList<>(64);
    }
    return matchedSameReportDataList;
  }

  public String getFailedCause() {
    return failedCause;
  }

  public void setFailedCause(String failedCause) {
    this.failedCause = failedCause;
  }

  public boolean isFailed() {
    return EmptyUtil.isNoEmpty(failedCause);
  }

  public void setMatchedSameReportDataList(List<ReportData> matchedSameReportDataList) {
    this.matchedSameReportDataList = matchedSameReportDataList;
  }

  /**
   * Keeps only report data whose id is a value in detailDimBitMap. The same-type matches come
   * first, then the other matches, with duplicates removed by id. Without a bitmap the result is
   * an immutable empty list.
   */
  public List<ReportData> getDetailReportDataList() {
    BitMap<Long, Long> detailDimBitMap = getDetailDimBitMap();
    if (Objects.isNull(detailDimBitMap) || detailDimBitMap.isEmpty()) {
      return Collections.emptyList();
    }

    Set<Long> detailReportDataIds = detailDimBitMap.values();
    List<ReportData> detailReportDataList = getMatchedSameReportDataList().stream().filter(rd -> detailReportDataIds.contains(rd.getId())).collect(Collectors.toList());
    detailReportDataList.addAll(getMatchedReportDataList().stream().filter(rd -> detailReportDataIds.contains(rd.getId())).collect(Collectors.toList()));
    detailReportDataList = CommonUtils.getDistinctList(detailReportDataList, ReportData::getId);
    return detailReportDataList;
  }

  /**
   * Returns empty whenever matchedSameReportDataList is empty, even if the other matched list has
   * entries. Main-table rows are dropped and duplicates removed by id. The bitmap filter applies
   * only when a bitmap is present.
   */
  public List<ReportData> getAllDetailReportDataList() {
    if (EmptyUtil.isEmpty(matchedSameReportDataList)) {
      return Collections.emptyList();
    }

    List<ReportData> reportDataArrayList = new ArrayList<>(matchedSameReportDataList);
    reportDataArrayList.addAll(getMatchedReportDataList());
    reportDataArrayList = reportDataArrayList.stream().filter(rd -> !rd.isMainTable()).collect(Collectors.toList());
    reportDataArrayList = CommonUtils.getDistinctList(reportDataArrayList, ReportData::getId);

    BitMap<Long, Long> detailDimBitMap = getDetailDimBitMap();
    if (Objects.isNull(detailDimBitMap) || detailDimBitMap.isEmpty()) {
      return reportDataArrayList;
    }

    Set<Long> detailReportDataIds = detailDimBitMap.values();
    return reportDataArrayList.stream().filter(rd -> detailReportDataIds.contains(rd.getId())).collect(Collectors.toList());
  }

  /**
   * Float dimension ids are left as they are. The detail ids refill from detailDimBitMap inside
   * getDetailMatchInfo, so reportData should already be bound to its new value.
   */
  public void reBuildDetailDimensionInfo() {
    this.detailMatchedDimIdS.clear();
    this.detailMatchInfo.clear();
    getDetailMatchInfo();

  }

  /**
   * Shows only a subset of the fields.
   */
  @Override
  public String toString() {
    return "ControlExecuteParam{" +
        "billBizInfo=" + billBizInfo +
        ", matchRule=" + matchRule +
        ", bizOpName='" + bizOpName + '\'' +
        ", reportOrgId=" + reportOrgId +
        ", actAmount=" + actAmount +
        ", mergeKey=" + mergeKey +
        '}';
  }

  /**
   * Keeps bill info, rule, amounts, organisation, opType, the exchanged flag, the related records
   * and concurrentWriteAmt from the shallow clone. It resets everything produced by matching so
   * the copy can be matched against other report data without touching the original's collections.
   */
  public ControlExecuteParam copy() {
    ControlExecuteParam controlExecuteParam = this.clone();
    controlExecuteParam.detailMatchInfo = new HashMap<>(16);
    controlExecuteParam.matchedReportDataList = new ArrayList<>(16);
    controlExecuteParam.matchedSameReportDataList = new ArrayList<>(16);
    controlExecuteParam.detailMatchedDimIdS = new ArrayList<>(16);
    controlExecuteParam.floatMatchedDimIdS = new ArrayList<>(16);
    controlExecuteParam.reportData = null;
    controlExecuteParam.accurateMatch = false;
    // The copy's rate is cleared, so the amount getters give the raw amount until a real rate is
    // set.
    controlExecuteParam.setRate(null);
    controlExecuteParam.setRateDate(null);
    controlExecuteParam.setMergeKey(this.mergeKey);
    controlExecuteParam.setSubjectId(this.subjectId);
    controlExecuteParam.optionalMaybeNeedReportDataList = new ArrayList<>(8);
    controlExecuteParam.setDimensionInfoBean(null);
    controlExecuteParam.detailDimBitMap = null;
    controlExecuteParam.failedCause = null;
    return controlExecuteParam;
  }

  /**
   * Ignores the exchanged flag. Without a rate the raw amount is returned. Without reportData the
   * amount is multiplied by the rate, so 100 at rate 7 gives 700. Otherwise the amount is
   * converted from AmountUnitEnum.ONE to the AmountUnitEnum constant with the same name as the
   * report's unit, then multiplied. That name lookup throws IllegalArgumentException if no such
   * constant exists.
   */
  public BigDecimal getReportActAmount() {
    BigDecimal realAmount = this.getActAmount();
    if (Objects.isNull(rate)) {
      return realAmount;
    }
    if (Objects.isNull(reportData)) {
      return realAmount.multiply(this.rate);
    }
    AmountUnit amountUnit = reportData.getAmountUnit();
    realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), this.getActAmount());
    return realAmount.multiply(this.rate);
  }

  /**
   * A set exchanged flag means the amount was already converted, so the rate is not applied twice.
   * Example: 100 at rate 0.5 gives 50, but after markExchanged it gives 100.
   */
  public BigDecimal getExecuteActAmount() {
    BigDecimal actAmount = this.getActAmount();
    if (exchanged) {
      return actAmount;
    }
    if (Objects.isNull(rate)) {
      return actAmount;
    }
    return actAmount.multiply(rate);
  }
}
