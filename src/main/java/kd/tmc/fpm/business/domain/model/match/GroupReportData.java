package kd.tmc.fpm.business.domain.model.match;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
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
    private MatchException matchException;
    private Long sumReportOrgId;

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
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

    private final Long reportOrgId;
    private final Long periodMemId;
    private final DimensionInfoBean dimensionInfoBean;
    private final Map<Long, List<MatchValue>> detailMatchValueMap = new HashMap<>();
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
        this.reportDataList = reportDataList;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    /**
     * Whether the group's period is a detail period below the report period of its data.
     */
    public boolean isDetailPeriodData() {
        return reportDataList != null && reportDataList.stream()
                .anyMatch(rd -> !Objects.equals(rd.getReportPeriodId(), periodMemId));
    }

    /**
     * The index of the group's data, built on first use.
     */
    public QueryIndexInfo<Long, ReportData> getQueryIndexInfo(FundPlanSystem system) {
        if (queryIndexInfo == null) {
            queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, system);
        }
        return queryIndexInfo;
    }

    /**
     * Records a detail value that the report data matched.
     */
    public void addDetailMatchValue(MatchValue matchValue, ReportData reportData) {
        detailMatchValueMap.computeIfAbsent(reportData.getId(), k -> new ArrayList<>()).add(matchValue);
    }

    public List<MatchValue> getDetailMatchValues(Long reportDataId) {
        return detailMatchValueMap.getOrDefault(reportDataId, new ArrayList<>());
    }

    /**
     * A copy with its own data list.
     */
    public GroupReportData copy() {
        GroupReportData copy = new GroupReportData(reportOrgId, periodMemId, dimensionInfoBean.copy(),
                new ArrayList<>(reportDataList));
        copy.sumReportOrgId = sumReportOrgId;
        copy.matchException = matchException;
        return copy;
    }
}
