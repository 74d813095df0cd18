/*
 * Holds one plan-execution record for a business bill, with its amounts, statuses, match results
 * and DB routing key, and keeps the unreleased, released and actual-remaining amounts consistent
 * with each other. copy builds a new record from a clone: it gets a fresh id and the current
 * execute date, its amounts and statuses are reset, and a caller-supplied consumer can then adjust
 * it. setUnReleaseAmt derives releasedAmt from actAmount, and updateUnReleaseAmt then moves
 * amounts from unreleased to released, capped at actAmount. Equality and hashing depend on id
 * alone.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DbRouteUtil;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * Cloneable gives a shallow clone, so the lists, maps, reportData and billBizInfo are shared
 * between a record and its clone. The transient lists are dropped when the record is serialized.
 */
public class PlanExecuteRecord implements Serializable, Cloneable {

    private static final Log logger = LogFactory.getLog(PlanExecuteRecord.class);

    private Long id;
    /**
     * Defaults to 0L rather than null, and copy resets it to 0L again.
     */
    private Long relateRecordId = 0L;
    private Long originalRecordId = 0L;
    private boolean accurateMatch;
    private String recordNumber;
    private String version;
    private PlanExecuteOpType executeOpType;
    private BillBizInfo billBizInfo;
    private Long matchRuleId;
    /**
     * Must be set before setUnReleaseAmt is called, because that method subtracts from it.
     */
    private BigDecimal actAmount;
    private BigDecimal bizBillAmount;
    private Boolean deleteStatus;
    private PlanExecuteStatus executeStatus;
    private Long systemId;
    //报告编制组织
    private Long reportOrgId;
    //执行日期
    private Date executeDate;
    //错误原因
    private String errReason;
    private ReportData reportData;
    private BigDecimal rate;
    private Date rateDate;
    //业务组织
    private String bizOrg;
    //业务币别
    private String bizCurrency;
    //业务人员
    private String bizOpName;
    //精确匹配的macthInfo信息
    private Map<TemplateDim, Object> detailMatchInfo;
    //当前可以匹配的REPORTDATA列表
    private List<ReportData> matchedReportDataList;
    //精确匹配的维值id列表
    private List<Long> detailMatchedDimIdS;
    //浮动匹配的维值id列表
    private List<Long> floatMatchedDimIdS;
    //未释放金额
    private BigDecimal unReleaseAmt = BigDecimal.ZERO;
    //释放前金额
    private BigDecimal beforeReleaseAmt = BigDecimal.ZERO;
    //报告类型
    private Long reportTypeId;
    //标记是否已提交
    private boolean commited;
    //标记是否已更新
    private boolean update;
    //当前操作跟踪ID
    private Long controlTraceId;
    //DB路由键
    private String dbRouteKey;
    //挂起的预占用记录
    private transient List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList;
    //预占用业务单据信息
    private transient List<WaitConsumeInfo> waitConsumeInfoList;
    //是否为临时占用
    private boolean tempConsume;
    //请求ID
    private Long requestId;
    //管控单据原始抉策状态
    private PlanExecuteStatus originalExecuteStatus;
    //管控单据原始删除状态
    private Boolean originalDeleteStatus;
    //管控单据的已释放金额
    private BigDecimal releasedAmt;
    //控制科目
    private Long subjectId;
    private Long bizCurrencyId;
    /**
     * Starts at zero so updateAclRemainAmt can add to it straight away. isNotAllReleaseForActual
     * treats any non-zero value as still outstanding.
     */
    private BigDecimal aclRemainAmt = BigDecimal.ZERO;

    private Date createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public Boolean getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(Boolean deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public PlanExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(PlanExecuteStatus executeStatus) {
        this.executeStatus = executeStatus;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public String getErrReason() {
        return errReason;
    }

    public void setErrReason(String errReason) {
        this.errReason = errReason;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public BigDecimal getRate() {
        return rate;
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

    public PlanExecuteOpType getExecuteOpType() {
        return executeOpType;
    }

    public void setExecuteOpType(PlanExecuteOpType executeOpType) {
        this.executeOpType = executeOpType;
    }

    public String getBizOrg() {
        return bizOrg;
    }

    public void setBizOrg(String bizOrg) {
        this.bizOrg = bizOrg;
    }

    public String getBizCurrency() {
        return bizCurrency;
    }

    public void setBizCurrency(String bizCurrency) {
        this.bizCurrency = bizCurrency;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public Map<TemplateDim, Object> getDetailMatchInfo() {
        return detailMatchInfo;
    }

    public void setDetailMatchInfo(Map<TemplateDim, Object> detailMatchInfo) {
        this.detailMatchInfo = detailMatchInfo;
    }

    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public Long getRelateRecordId() {
        return relateRecordId;
    }

    public void setRelateRecordId(Long relateRecordId) {
        this.relateRecordId = relateRecordId;
    }

    public Long getOriginalRecordId() {
        return originalRecordId;
    }

    public void setOriginalRecordId(Long originalRecordId) {
        this.originalRecordId = originalRecordId;
    }

    public BigDecimal getBizBillAmount() {
        return bizBillAmount;
    }

    public void setBizBillAmount(BigDecimal bizBillAmount) {
        this.bizBillAmount = bizBillAmount;
    }

    public String getRecordNumber() {
        return recordNumber;
    }

    public void setRecordNumber(String recordNumber) {
        this.recordNumber = recordNumber;
    }

    /**
     * Reads the same flag as isAccurateMatch.
     */
    public boolean getAccurateMatch() {
        return accurateMatch;
    }

    public void setAccurateMatch(boolean accurateMatch) {
        this.accurateMatch = accurateMatch;
    }

    public boolean isUpdate() {
        return update;
    }

    /**
     * There is no setter for this flag: markUpdate sets it and clearMark clears it.
     */
    public void markUpdate() {
        this.update = true;
    }

    public Long getBizCurrencyId() {
        return bizCurrencyId;
    }

    public void setBizCurrencyId(Long bizCurrencyId) {
        this.bizCurrencyId = bizCurrencyId;
    }

    public BigDecimal getAclRemainAmt() {
        return aclRemainAmt;
    }

    public void setAclRemainAmt(BigDecimal aclRemainAmt) {
        this.aclRemainAmt = aclRemainAmt;
    }

    /**
     * Adds the signed difference, so 100 plus a diffAmt of -30 gives 70. Only diffAmt is passed
     * through getValueIfNull; aclRemainAmt itself must be non-null here.
     */
    public void updateAclRemainAmt(BigDecimal diffAmt) {
        aclRemainAmt = aclRemainAmt.add(CommonUtils.getValueIfNull(diffAmt));
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Starts from clone(), which has already assigned a new id and execute date, and then resets
     * the fields that belong to the source record's lifecycle.
     */
    public PlanExecuteRecord copy(Consumer<PlanExecuteRecord> consumer) {
        PlanExecuteRecord clone = clone();
        clone.setRelateRecordId(0L);
        clone.setDeleteStatus(Boolean.FALSE);
        clone.setBizOpName("");
        clone.setExecuteStatus(PlanExecuteStatus.WITHHOLDING);
        clone.setOriginalRecordId(0L);
        clone.setRecordWithoutHoldingInfoList(new ArrayList<>(1));
        // actAmount is zeroed before setUnReleaseAmt because that setter recomputes releasedAmt as
        // actAmount minus unReleaseAmt. releasedAmt is then set to zero explicitly.
        clone.setActAmount(BigDecimal.ZERO);
        clone.setUnReleaseAmt(BigDecimal.ZERO);
        clone.setReleasedAmt(BigDecimal.ZERO);
        clone.setAclRemainAmt(BigDecimal.ZERO);
        clone.setRequestId(0L);
        // Read after the reset above, so the original statuses become WITHHOLDING and FALSE rather
        // than the source record's values.
        clone.setOriginalExecuteStatus(clone.getExecuteStatus());
        clone.setOriginalDeleteStatus(clone.getDeleteStatus());
        // The route key is derived from the bill entity type only when it is empty, so billBizInfo
        // must be non-null in that case.
        if (EmptyUtil.isEmpty(clone.getDbRouteKey())) {
            clone.setDbRouteKey(DbRouteUtil.getDbRouteKey(clone.getBillBizInfo().getEntityType()));
        }

        // The consumer runs last, so it can override any value reset above.
        if (Objects.isNull(consumer)) {
            return clone;
        }
        consumer.accept(clone);

        return clone;
    }

    @Override
    public PlanExecuteRecord clone() {
        try {
            // Shallow copy, so collection and object fields are shared with this record.
            PlanExecuteRecord record = (PlanExecuteRecord) super.clone();
            // The id comes from DB.genLongId keyed by the alias of the fpm_executeplan entity, so
            // under equals a clone never equals its source.
            record.setId(DB.genLongId(EntityMetadataCache.getDataEntityType("fpm_executeplan").getAlias()));
            record.setExecuteDate(new Date());
            return record;
        } catch (CloneNotSupportedException e) {
            logger.error(e);
            return new PlanExecuteRecord();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PlanExecuteRecord that = (PlanExecuteRecord) o;
        // Only id is compared, and this record's id must be non-null or the call throws.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Uses id alone, which keeps it consistent with equals.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "PlanExecuteRecord{" +
                "id=" + id +
                ",recordNumber=" + recordNumber +
                ",executeOpType=" + executeOpType +
                ",executeStatus=" + executeStatus +
                ", actAmount=" + actAmount +
                ", accurateMatch=" + accurateMatch +
                ", originalRecordId=" + originalRecordId +
                ", relateRecordId=" + relateRecordId +
                ", deleteStatus=" + deleteStatus +
                ", actAmount=" + actAmount +
                '}';
    }

    public BigDecimal getReportActAmount() {
        return getReportActAmount(actAmount);
    }

    /**
     * With no reportData the amount is returned unchanged. Otherwise it is converted from
     * AmountUnitEnum.ONE into the report's unit. That conversion relies on AmountUnit and
     * AmountUnitEnum sharing constant names, because valueOf throws IllegalArgumentException for a
     * name that does not exist in AmountUnitEnum.
     */
    public BigDecimal getReportActAmount(BigDecimal actAmt) {
        if (reportData == null) {
            return actAmt;
        }
        AmountUnit amountUnit = reportData.getAmountUnit();
        BigDecimal realAmount = AmountUtil.convert(
                AmountUnitEnum.ONE,
                AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()),
                actAmt);
        return realAmount;
    }

    public boolean isAccurateMatch() {
        return accurateMatch;
    }

    /**
     * Creates the list on first access so callers can add to the returned live list directly.
     * getFloatMatchedDimIdS works the same way.
     */
    public List<Long> getDetailMatchedDimIdS() {
        if (Objects.isNull(this.detailMatchedDimIdS)) {
            detailMatchedDimIdS = new ArrayList<>(1);
        }
        return detailMatchedDimIdS;
    }

    public void setDetailMatchedDimIdS(List<Long> detailMatchedDimIdS) {
        this.detailMatchedDimIdS = detailMatchedDimIdS;
    }

    public List<Long> getFloatMatchedDimIdS() {
        if (Objects.isNull(this.floatMatchedDimIdS)) {
            floatMatchedDimIdS = new ArrayList<>(1);
        }
        return floatMatchedDimIdS;
    }

    public void setFloatMatchedDimIdS(List<Long> floatMatchedDimIdS) {
        this.floatMatchedDimIdS = floatMatchedDimIdS;
    }

    public BigDecimal getUnReleaseAmt() {
        return unReleaseAmt;
    }

    /**
     * Keeps releasedAmt derived from actAmount. For example, actAmount 100 with unReleaseAmt 30
     * gives releasedAmt 70.
     */
    public void setUnReleaseAmt(BigDecimal unReleaseAmt) {
        this.unReleaseAmt = unReleaseAmt;
        this.releasedAmt = actAmount.subtract(this.unReleaseAmt);
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getControlTraceId() {
        return controlTraceId;
    }

    public void setControlTraceId(Long controlTraceId) {
        this.controlTraceId = controlTraceId;
    }

    public List<RecordWithoutHoldingInfo> getRecordWithoutHoldingInfoList() {
        return recordWithoutHoldingInfoList;
    }

    public void setRecordWithoutHoldingInfoList(List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList) {
        this.recordWithoutHoldingInfoList = recordWithoutHoldingInfoList;
    }

    public void clearMark() {
        this.update = false;
    }

    public List<WaitConsumeInfo> getWaitConsumeInfoList() {
        return waitConsumeInfoList;
    }

    public void setWaitConsumeInfoList(List<WaitConsumeInfo> waitConsumeInfoList) {
        this.waitConsumeInfoList = waitConsumeInfoList;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public boolean isTempConsume() {
        return tempConsume;
    }

    public boolean isNotTempConsume() {
        return !this.tempConsume;
    }

    public void markTempConsume() {
        this.tempConsume = true;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public BigDecimal getBeforeReleaseAmt() {
        return beforeReleaseAmt;
    }

    public void setBeforeReleaseAmt(BigDecimal beforeReleaseAmt) {
        this.beforeReleaseAmt = beforeReleaseAmt;
    }

    /**
     * The sign of releaseAmt is ignored. releasedAmt has no default, so it must already be set by
     * setUnReleaseAmt or setReleasedAmt before this call.
     */
    public void updateUnReleaseAmt(BigDecimal releaseAmt) {
        releaseAmt = releaseAmt.abs();
        // If enough is still unreleased, the amount moves across. For example, unreleased 50 and
        // released 50 with a release of -20 become unreleased 30 and released 70.
        if (this.unReleaseAmt.compareTo(releaseAmt) >= 0) {
            this.unReleaseAmt = this.unReleaseAmt.subtract(releaseAmt);
            this.releasedAmt = this.releasedAmt.add(releaseAmt);
            return;
        }
        // If the release exceeds what is unreleased, for example 80 against 50, unreleased becomes
        // 0 and released is capped at actAmount.
        this.unReleaseAmt = BigDecimal.ZERO;
        this.releasedAmt = this.actAmount;
    }

    /**
     * Keyed by ReportData id, and the first entry wins on duplicate ids. A null or empty list
     * gives an immutable empty map.
     */
    public Map<Long, ReportData> getMatchedReportDataMap() {
        if (EmptyUtil.isEmpty(matchedReportDataList)) {
            return Collections.emptyMap();
        }
        return matchedReportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
    }

    public PlanExecuteStatus getOriginalExecuteStatus() {
        return originalExecuteStatus;
    }

    public void setOriginalExecuteStatus(PlanExecuteStatus originalExecuteStatus) {
        this.originalExecuteStatus = originalExecuteStatus;
    }

    public Boolean getOriginalDeleteStatus() {
        return originalDeleteStatus;
    }

    public void setOriginalDeleteStatus(Boolean originalDeleteStatus) {
        this.originalDeleteStatus = originalDeleteStatus;
    }

    public BigDecimal getReleasedAmt() {
        return releasedAmt;
    }

    public void setReleasedAmt(BigDecimal releasedAmt) {
        this.releasedAmt = releasedAmt;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    /**
     * The check depends on the sign of actAmount. A positive or zero amount is fully released once
     * the remainder is at or below zero, for example 100 with 60 released leaves 40 and returns
     * false. A negative amount is fully released once the remainder is at or above zero, for
     * example -100 with -100 released leaves 0 and returns true.
     */
    public boolean isAllRelease() {
        BigDecimal currentActAmt = CommonUtils.getValueIfNull(actAmount);
        BigDecimal currentReleaseAmt = CommonUtils.getValueIfNull(releasedAmt);
        BigDecimal currentRemainAmt = currentActAmt.subtract(currentReleaseAmt);
        return currentActAmt.compareTo(BigDecimal.ZERO) >= 0 ? currentRemainAmt.compareTo(BigDecimal.ZERO) <= 0 : currentRemainAmt.compareTo(BigDecimal.ZERO) >= 0;
    }

    public boolean isNotAllRelease() {
        return !isAllRelease();
    }

    /**
     * Looks only at aclRemainAmt and ignores releasedAmt. Any non-zero remainder, of either sign,
     * counts as not fully released.
     */
    public boolean isNotAllReleaseForActual() {
        return NumberUtils.notEquals(BigDecimal.ZERO, CommonUtils.getValueIfNull(aclRemainAmt));
    }

}
