/*
 * Collects the outcome of matching one bill against report data under a match rule: the report
 * data and dimension info it was built for, the candidate report data found, and any exception.
 * Report data added through addMatchedReportData or addMatchedReportDataList is deduplicated by id
 * through matchedReportDataIds. The same-dimension and optional lists leave out ids already in
 * that set, so matched entries need to be added before those lists are filled. A result counts as
 * a success exactly when no MatchException is set.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
* 单据匹配结果实体
*
*/
public class MatchResult {
    /**
     * 匹配单据信息
     */
    private BillBizInfo billBizInfo;
    /**
     * 匹配规则
     */
    private BillMatchRule matchRule;
    /**
     * 匹配报表数据
     */
    private ReportData reportData;
    /**
     * 匹配维度信息
     */
    private DimensionInfoBean dimensionInfoBean;
    /**
     * 匹配的维度相同的实际业务数据(若存在明细则只要有一行匹配上则加入该集合中)
     */
    private List<ReportData> matchedReportDataList;
    /**
     * 匹配的维度相同的实际业务数据中证明存在明细维度相同
     */
    private List<ReportData> sameDimReportDataList;
    /**
     * 可选业务数据
     */
    private List<ReportData> optionalReportDataList;
    /**
     * 当前维度的是否精确匹配成功。当为false时表示维度存在星
     */
    private boolean accurateMatched;
    /**
     * 存放当前匹配成功的明细维度数据bit位，用于后序匹配的实际数据相同维度需保持相同的明细维度数据
     */
    private BitMap<Long, Long> matchedDetailDim;
    /**
     * 异常信息
     */
    private MatchException matchException;
    /**
     * 报表期间
     */
    private Long reportPeriod;
    /**
     * 该维度组合的唯一标识
     */
    private String uniqueKey;
    /**
     * 报表类型
     */
    private Long reportTypeId;
    /**
     * 成功匹配的业务数据ids
     */
    private Set<Long> matchedReportDataIds;

    /**
     * Creates an empty result with no report data or dimension info; like the two-argument form,
     * it starts with accurateMatched set to true.
     */
    public MatchResult() {
        this(null, null);
    }

    public MatchResult(ReportData reportData, DimensionInfoBean dimensionInfoBean) {
        this(reportData, dimensionInfoBean, true);
    }

    /**
     * Every collection field is created here, so the add methods and isMatchedDetail work on a new
     * result without further setup; the numbers only set the initial container sizes.
     */
    public MatchResult(ReportData reportData, DimensionInfoBean dimensionInfoBean, boolean accurateMatched) {
        this.reportData = reportData;
        this.dimensionInfoBean = dimensionInfoBean;
        this.accurateMatched = accurateMatched;
        this.matchedReportDataList = new ArrayList<>(16);
        this.sameDimReportDataList = new ArrayList<>(16);
        this.matchedDetailDim = new BitMap<>(32);
        this.optionalReportDataList = new ArrayList<>(64);
        this.matchedReportDataIds = new HashSet<>(16);
    }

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

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    /**
     * Replaces the list without touching matchedReportDataIds, so later add calls still
     * deduplicate against the ids recorded by earlier adds, not against the contents of the new
     * list.
     */
    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public List<ReportData> getSameDimReportDataList() {
        return sameDimReportDataList;
    }

    public void setSameDimReportDataList(List<ReportData> sameDimReportDataList) {
        this.sameDimReportDataList = sameDimReportDataList;
    }

    public boolean isAccurateMatched() {
        return accurateMatched;
    }

    public void setAccurateMatched(boolean accurateMatched) {
        this.accurateMatched = accurateMatched;
    }

    public BitMap<Long, Long> getMatchedDetailDim() {
        return matchedDetailDim;
    }

    public void setMatchedDetailDim(BitMap<Long, Long> matchedDetailDim) {
        this.matchedDetailDim = matchedDetailDim;
    }

    public MatchException getMatchException() {
        return matchException;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }

    /**
     * Success depends only on the exception field; setting it back to null makes the result
     * successful again.
     */
    public boolean isSuccess() {
        return Objects.isNull(matchException);
    }

    /**
     * Returns an empty message when the match succeeded, so callers can append it without a null
     * check.
     */
    public String getErrorMsg() {
        if (Objects.isNull(matchException)) {
            return "";
        }
        return matchException.getErrorMsg();
    }

    /**
     * Wraps the single item so it goes through the same id check as the list form.
     */
    public void addMatchedReportData(ReportData reportData) {
        addMatchedReportDataList(Collections.singletonList(reportData));
    }

    /**
     * HashSet.add returns false for an id already recorded, so each report data id enters the list
     * once; for example, adding ids 5, 7 and 5 leaves two entries. Ids are read from every
     * element, so neither the list nor its elements may be null.
     */
    public void addMatchedReportDataList(List<ReportData> reportDataList) {
        reportDataList.forEach(rd -> {
            if (matchedReportDataIds.add(rd.getId())) {
                this.matchedReportDataList.add(rd);
            }
        });
    }

    public void addSameDimReportData(ReportData reportData) {
        addSameDimReportDataList(Collections.singletonList(reportData));
    }

    /**
     * Leaves out report data whose id is already matched, but does not record ids itself, so the
     * same item added twice here appears twice. An item added here before it is matched also stays
     * in this list.
     */
    public void addSameDimReportDataList(List<ReportData> reportDataList) {
        reportDataList.forEach(rd -> {
            if (!matchedReportDataIds.contains(rd.getId())) {
                this.sameDimReportDataList.add(rd);
            }
        });
    }

    public Long getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(Long reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<ReportData> getOptionalReportDataList() {
        return optionalReportDataList;
    }

    public void setOptionalReportDataList(List<ReportData> optionalReportDataList) {
        this.optionalReportDataList = optionalReportDataList;
    }

    /**
     * Same rule as the same-dimension list: entries whose id is already matched are left out, and
     * other duplicates are kept.
     */
    public void addOptionalReportData(ReportData reportData) {
        if (!matchedReportDataIds.contains(reportData.getId())) {
            optionalReportDataList.add(reportData);
        }
    }

    /**
     * Returns a read-only view over the live set, so it shows later matched adds but cannot be
     * changed through it.
     */
    public Set<Long> getMatchedReportDataIds() {
        return Collections.unmodifiableSet(matchedReportDataIds);
    }

    /**
     * True only when a detail-dimension bitmap is present and holds at least one entry; toString
     * prints this flag in place of the bitmap.
     */
    public boolean isMatchedDetail() {
        return Objects.nonNull(matchedDetailDim) && !matchedDetailDim.isEmpty();
    }

    @Override
    public String toString() {
        // Prints identifying parts only: the bill number, the rule number, the report data id and
        // the error message, not the whole objects.
        return "MatchResult{" +
                "billBizInfo=" + billBizInfo.getBillNo() +
                ", matchRule=" + matchRule.getNumber() +
                ", reportData=" + (Objects.nonNull(reportData) ? reportData.getId() : "") +
                ", dimensionInfoBean=" + dimensionInfoBean +
                ", matchedDetailDim=" + isMatchedDetail() +
                ", matchException=" + (Objects.nonNull(matchException) ? matchException.getErrorMsg() : "") +
                ", reportPeriod=" + reportPeriod +
                ", uniqueKey='" + uniqueKey + '\'' +
                ", reportTypeId=" + reportTypeId +
                '}';
    }
}
