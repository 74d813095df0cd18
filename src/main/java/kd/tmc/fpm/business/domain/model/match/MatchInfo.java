/*
 * For each bill matched against a fund plan system, builds and holds the currency, period members
 * and other dimension values that a match rule resolves to. getInstance creates one MatchInfo per
 * MatchParam and registers callbacks that write into it. It then runs the main-dimension and
 * detail-dimension mapping managers over all params in two batch calls, so the objects are filled
 * only after the loop. splitWithReportType then divides one MatchInfo into one copy per period
 * type, using copy and the lazily built lookup behind getDimensionByType.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimMatchFailedLister;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DetailDimensionMappingManager;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DimensionMemberMappingManager;

import org.apache.commons.collections4.MapUtils;

public class MatchInfo {

    private BillMatchRule matchRule;
    private BillBizInfo billBizInfo;
    private FundPlanSystem fundPlanSystem;
    private Long reportOrgId;
    /**
     * The sets and value lists start as empty collections. Their setters replace the collection
     * reference rather than copying it, so later add calls write into the caller's collection.
     */
    private Set<Long> sumReportOrgIds = new HashSet<>(8);
    private Long subjectId;
    private Long currencyId;
    private Set<Long> periodMemIds = new HashSet<>(8);
    private List<MatchValue> optionalDimMatchValues = new ArrayList<>(8);
    private List<MatchValue> detailDimMatchValues = new ArrayList<>(8);
    private String uniqueId;
    /**
     * copy does not carry over mergeKey or reportTypeId, so copies start with both null;
     * splitWithReportType then sets reportTypeId on each piece.
     */
    private String mergeKey;
    private Long reportTypeId;

    /**
     * Lazy lookup from dimension type to main dimension, filled from fundPlanSystem on first use;
     * copy does not carry it over, so each copy builds its own.
     */
    private Map<DimensionType, Dimension> dimensionTypeDimensionMap = new HashMap<>(8);

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public void setSumReportOrgIds(Set<Long> sumReportOrgIds) {
        this.sumReportOrgIds = sumReportOrgIds;
    }

    public void addSumReportOrgId(Long reportOrgId){
        this.sumReportOrgIds.add(reportOrgId);
    }

    public void clearSumReportOrgIds() {
        this.sumReportOrgIds.clear();
    }

    public Set<Long> getSumReportOrgIds() {
        return sumReportOrgIds;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Set<Long> getPeriodMemIds() {
        return periodMemIds;
    }

    public void setPeriodMemIds(Set<Long> periodMemIds) {
        this.periodMemIds = periodMemIds;
    }

    public List<MatchValue> getOptionalDimMatchValues() {
        return optionalDimMatchValues;
    }

    public void setOptionalDimMatchValues(List<MatchValue> optionalDimMatchValues) {
        this.optionalDimMatchValues = optionalDimMatchValues;
    }

    public List<MatchValue> getDetailDimMatchValues() {
        return detailDimMatchValues;
    }

    public void setDetailDimMatchValues(List<MatchValue> detailDimMatchValues) {
        this.detailDimMatchValues = detailDimMatchValues;
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Dimension getDimensionByType(DimensionType dimensionType) {
        if(dimensionType.isCustomDim()){
            throw new UnsupportedOperationException();
        }
        // Built from the main dimension list, keeping the first dimension of each type. If that
        // list is empty, the map stays empty and is rebuilt on every call. A later
        // setFundPlanSystem does not refresh a map already built. fundPlanSystem must be set
        // before the first call, or this throws NullPointerException.
        if(MapUtils.isEmpty(dimensionTypeDimensionMap)){
            dimensionTypeDimensionMap = fundPlanSystem.getMainDimList().stream().collect(Collectors.toMap(Dimension::getDimType, Function.identity(),(a,b)->a));
        }
        return dimensionTypeDimensionMap.get(dimensionType);
    }

    /**
     * Results keep the order of matchParamList, one MatchInfo per param. Each param adds one
     * entry, at the same index, to each of the two mapping parameter lists. Empty input yields an
     * empty result list.
     */
    public static List<MatchInfo> getInstance(List<MatchParam> matchParamList) {
        List<MatchInfo> matchInfoList = new ArrayList<>(matchParamList.size());
        List<DimensionMemberMappingParam<Long>> optionalDimensionMemberMappingParamList = new ArrayList<>(matchParamList.size());
        List<DimensionMemberMappingParam<Object>> detailDimensionMemberMappingParamList = new ArrayList<>(matchParamList.size());
        // One manager is shared across the loop, so the dimension ids registered for every param
        // accumulate on it before its single process call.
        DimensionMemberMappingManager dimensionMemberMappingManager = new DimensionMemberMappingManager();

        for (MatchParam matchParam : matchParamList) {
            MatchInfo matchInfo = new MatchInfo();
            matchInfoList.add(matchInfo);
            matchInfo.setUniqueId(matchParam.getUniqueId());
            matchInfo.setMatchRule(matchParam.getMatchRule());
            FundPlanSystem fundPlanSystem = matchParam.getFundPlanSystem();
            matchInfo.setFundPlanSystem(fundPlanSystem);
            matchInfo.setBillBizInfo(matchParam.getBillBizInfo());
            matchInfo.setReportOrgId(matchParam.getReportOrgId());
            matchInfo.setSubjectId(matchParam.getSubjectId());
            // Keyed by dimension id; if a rule maps the same dimension twice, the first mapping
            // wins.
            Map<Long, MatchMapping> matchMappingMap =
                    matchParam.getMatchRule().getMappings().stream()
                            .collect(Collectors.toMap(MatchMapping::getDimId, Function.identity(),(a, b)->a));

            DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Long> builder = DimensionMemberMappingParam.builder();
            optionalDimensionMemberMappingParamList.add(
                    builder.billMatchRule(matchParam.getMatchRule())
                    .fundPlanSystem(fundPlanSystem)
                    .billBizInfo(matchParam.getBillBizInfo())
                    .callBack((dimension, memberId) -> {
                        // A currency member sets a single field, so if several arrive, the last
                        // one is kept. Period members collect in a set, which drops duplicates.
                        // Any other dimension becomes a matched MatchValue whose skip-null flag
                        // comes from the rule's mapping; that mapping must exist, or isSkipNullVal
                        // throws NullPointerException.
                        if (dimension.getDimType().isCurrencyDim()){
                            matchInfo.setCurrencyId(memberId);
                        }else if (dimension.getDimType().isPeriodDim()) {
                            matchInfo.getPeriodMemIds().add(memberId);
                        } else {
                            matchInfo.getOptionalDimMatchValues().add(new MatchValue(dimension, memberId, matchMappingMap.get(dimension.getId()).isSkipNullVal()));
                        }
                    })
                    .dimMatchListener((IDimMatchFailedLister) matchEvent -> {
                        // Failures on system dimensions are dropped. Any other failure is recorded
                        // as an unmatched MatchValue with an empty member and the original string
                        // value.
                        if (!matchEvent.getDimension().getDimType().isSystemDim()){
                            MatchValue matchValue = new MatchValue(
                                    matchEvent.getDimension(),
                                    "",
                                    matchEvent.getOriginalStringValue(),
                                    matchEvent.getMatchMapping().isSkipNullVal());
                            matchValue.setMatched(false);
                            matchInfo.getOptionalDimMatchValues().add(matchValue);
                        }
                    })
                    .build());

            fundPlanSystem.getMainDimList()
                    .stream()
                    .filter(dimension -> !dimension.getDimType().isOrgDim() && !dimension.getDimType().isSubjectDim())
                    .map(Dimension::getId)
                            .forEach(dimensionMemberMappingManager::addDimensionId);

            DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Object> builder1 = DimensionMemberMappingParam.builder();

            Map<Long, MatchMapping> dimMatchMappingMap = fundPlanSystem.getDetailDimList().stream()
                    .map(Dimension::getId)
                    .map(matchMappingMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(MatchMapping::getDimId, Function.identity(),(a, b)->a));

            detailDimensionMemberMappingParamList.add(builder1.billMatchRule(matchParam.getMatchRule())
                    .fundPlanSystem(fundPlanSystem)
                    .billBizInfo(matchParam.getBillBizInfo())
                    .callBack((dimension, memberId) -> {
                        // 不处理计划金额映射
                        if (dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                            return;
                        }
                        // Reads the skip-null flag from the detail-only map, so a callback for a
                        // detail dimension that has no mapping in the rule would throw
                        // NullPointerException.
                        matchInfo.getDetailDimMatchValues().add(new MatchValue(dimension, memberId, dimMatchMappingMap.get(dimension.getId()).isSkipNullVal()));
                    })
                    .dimMatchListener((IDimMatchFailedLister) matchEvent -> {
                        // Failures on detail dimensions are dropped here; failures on any other
                        // dimension that reach this listener go into optionalDimMatchValues, not
                        // detailDimMatchValues.
                        if (!matchEvent.getDimension().getDimType().isDetailDim()){
                            MatchValue matchValue = new MatchValue(
                                    matchEvent.getDimension(),
                                    "",
                                    matchEvent.getOriginalStringValue(),
                                    matchEvent.getMatchMapping().isSkipNullVal());
                            matchValue.setMatched(false);
                            matchInfo.getOptionalDimMatchValues().add(matchValue);
                        }
                    })
                    .build());
        }

        // Main-dimension mapping runs first for all params, then detail mapping. Both run after
        // every MatchInfo exists, so the callbacks above write into objects already in the result
        // list.
        dimensionMemberMappingManager.process(optionalDimensionMemberMappingParamList);
        new DetailDimensionMappingManager().matchAll().process(detailDimensionMemberMappingParamList);

        return matchInfoList;
    }

    public List<MatchInfo> splitWithReportType() {
        // Needs the period dimension from the lookup; if the plan system has none, periodDim is
        // null and the next statement throws NullPointerException.
        Dimension periodDim = this.getDimensionByType(DimensionType.PERIOD);
        // Groups this object's period member ids by period type and ignores ids not found among
        // the dimension's members. Each member found must be a PeriodMember, or the cast throws
        // ClassCastException. Example: ids {11, 12, 21}, where 11 and 12 have type 1 and 21 has
        // type 2, give {1: {11, 12}, 2: {21}}.
        Map<Long, Set<Long>> reportTypeMemberIdMap = periodDim.getAllDimMemberList()
                .stream()
                .filter(dimMember -> periodMemIds.contains(dimMember.getId()))
                .map(PeriodMember.class::cast)
                .collect(Collectors.groupingBy(PeriodMember::getPeriodTypeId, Collectors.mapping(DimMember::getId, Collectors.toSet())));
        List<MatchInfo> matchInfoList = new ArrayList<>(reportTypeMemberIdMap.size());
        // With zero or one period type nothing is split, and this object itself is returned. Its
        // reportTypeId is set to the single type, or to 0 when no period member was found. Its
        // periodMemIds stays as is, even if some ids were not found.
        if (reportTypeMemberIdMap.size() <= 1) {
            this.setReportTypeId(reportTypeMemberIdMap.isEmpty() ? 0L : reportTypeMemberIdMap.keySet().iterator().next());
            return Collections.singletonList(this);
        }
        // With several types, each type gets its own copy holding only that type's ids. In the
        // example above this returns two copies, and this object's reportTypeId is left unchanged.
        for (Map.Entry<Long, Set<Long>> entry : reportTypeMemberIdMap.entrySet()) {
            MatchInfo copy = this.copy();
            copy.setPeriodMemIds(entry.getValue());
            copy.setReportTypeId(entry.getKey());
            matchInfoList.add(copy);
        }

        return matchInfoList;
    }

    /**
     * Shallow copy: the rule, bill info and plan system are shared. The org-id set and both value
     * lists are new collections holding the same elements. periodMemIds, however, is the same set
     * object, so adding to one object's periods changes the other's until setPeriodMemIds replaces
     * it.
     */
    public MatchInfo copy(){
        MatchInfo matchInfo = new MatchInfo();
        matchInfo.setMatchRule(this.matchRule);
        matchInfo.setBillBizInfo(this.billBizInfo);
        matchInfo.setFundPlanSystem(this.fundPlanSystem);
        matchInfo.setReportOrgId(this.reportOrgId);
        matchInfo.setSumReportOrgIds(new HashSet<>(this.sumReportOrgIds));
        matchInfo.setSubjectId(this.subjectId);
        matchInfo.setCurrencyId(this.currencyId);
        matchInfo.setPeriodMemIds(this.periodMemIds);
        matchInfo.setOptionalDimMatchValues(new ArrayList<>(this.optionalDimMatchValues));
        matchInfo.setDetailDimMatchValues(new ArrayList<>(this.detailDimMatchValues));
        matchInfo.setUniqueId(this.uniqueId);
        return matchInfo;
    }
}
