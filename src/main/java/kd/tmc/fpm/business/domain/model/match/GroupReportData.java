package kd.tmc.fpm.business.domain.model.match;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Report data grouped for control matching by organization, period and shared dimension members.
 */
public class GroupReportData implements Serializable {
    private List<ReportData> reportDataList;
    private boolean detailPeriodData;
    private MatchException matchException;
    private Long sumReportOrgId;

    /**
     * Fixed at construction and kept by copy(), so the organization and period of a group never
     * change.
     */
    private final Long reportOrgId;
    private final Long periodMemId;
    private DimensionInfoBean dimensionInfoBean;
    /**
     * Starts empty for every new object, and copy() does not carry it over, so a copy has no
     * recorded detail matches.
     */
    private BitMap<Long, Long> matchedDetailDim = new BitMap<>();
    /**
     * Transient, so it is not serialized. After deserialization it is null and getQueryIndexInfo
     * builds it again.
     */
    private transient QueryIndexInfo<Long, ReportData> queryIndexInfo;

    /**
     * @param reportOrgId       the reporting organization, 0 for a summary organization group
     * @param periodMemId       the period member of the group
     * @param dimensionInfoBean the members the group's data share
     * @param reportDataList    the data of the group
     */
    public GroupReportData(Long reportOrgId, Long periodMemId, DimensionInfoBean dimensionInfoBean,
                           List<ReportData> reportDataList) {
        this.reportOrgId = reportOrgId;
        this.periodMemId = periodMemId;
        this.dimensionInfoBean = dimensionInfoBean;
        // The list is stored as passed, not copied, so changes the caller makes to it show here.
        this.reportDataList = reportDataList;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public Long getPeriodMemId() {
        return periodMemId;
    }

    public boolean hasMatchException() {
        return matchException != null;
    }

    /**
     * The index of the group's data, built on first use.
     */
    public QueryIndexInfo<Long, ReportData> getQueryIndexInfo(FundPlanSystem system) {
        // Built once and then cached. Later changes to the data list, including through
        // setReportDataList, do not reach the cached index, and the system argument is ignored
        // after the first call.
        if (queryIndexInfo == null) {
            queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, system);
        }
        return queryIndexInfo;
    }

    /**
     * Records that the report data matched on the detail dimension of the value.
     */
    public void addDetailMatchValue(MatchValue matchValue, ReportData reportData) {
        // Keyed by the id of the match value's dimension, with the report data id as the value.
        // Both the dimension and the report data must be non-null.
        matchedDetailDim.addValue(matchValue.getDimension().getId(), reportData.getId());
    }

    /**
     * The detail dimensions each report data matched on: detail dimension id to report data id.
     */
    public BitMap<Long, Long> getMatchedDetailDim() {
        return matchedDetailDim;
    }

    /**
     * A copy with its own data list.
     */
    public GroupReportData copy() {
        // dimensionInfoBean must not be null here. The list is new, but the ReportData objects and
        // matchException are shared with this group. The index and matched detail dimensions start
        // fresh in the copy.
        GroupReportData copy = new GroupReportData(reportOrgId, periodMemId, dimensionInfoBean.copy(),
                new ArrayList<>(reportDataList));
        copy.sumReportOrgId = sumReportOrgId;
        copy.matchException = matchException;
        copy.detailPeriodData = detailPeriodData;
        return copy;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public boolean isDetailPeriodData() {
        return detailPeriodData;
    }

    public void setDetailPeriodData(boolean detailPeriodData) {
        this.detailPeriodData = detailPeriodData;
    }

    public MatchException getMatchException() {
        return matchException;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }

    public Long getSumReportOrgId() {
        return sumReportOrgId;
    }

    public void setSumReportOrgId(Long sumReportOrgId) {
        this.sumReportOrgId = sumReportOrgId;
    }
}
