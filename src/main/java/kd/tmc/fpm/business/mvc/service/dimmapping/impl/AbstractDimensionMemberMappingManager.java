/*
 * Matches values from a bill's business fields to dimension members for fund plan systems. process
 * checks and prunes the parameter list, fills the dimension id set if needed, then passes the
 * remaining parameters to the subclass's doProcess. The dimensionIds set and the matchAll flag are
 * state shared with subclasses. Either addDimensionId or matchAll must be called before process,
 * or process returns without doing anything. Helper methods build a member predicate from a match
 * mapping, look up a member id through a configured member mapping table, and notify success or
 * failure listeners.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.IMatch;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.match.DimMatchEvent;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimMatchFailedLister;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimMatchListener;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimMatchSuccessListener;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimensionMemberMappingManager;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * @Description 维度成员映射辅助类
 */
public abstract class AbstractDimensionMemberMappingManager<T> implements IDimensionMemberMappingManager<T> {

    protected static final Log logger = LogFactory.getLog(DimensionMemberMappingManager.class);
    /**
     * Dimensions to match. They come from addDimensionId, or are gathered in process from each
     * parameter's main dimensions when matchAll is set and the set is empty. The set is never
     * cleared, so ids gathered in one process call remain for later calls on the same instance.
     */
    protected Set<Long> dimensionIds = new HashSet<>(8);
    /**
     * When true, process may gather dimension ids itself, and the subclass keeps mappings of any
     * dimension instead of only those in dimensionIds.
     */
    protected boolean matchAll;

    public AbstractDimensionMemberMappingManager<T> matchAll() {
        matchAll = true;
        return this;
    }

    @Override
    public void process(List<DimensionMemberMappingParam<T>> dimensionMemberMappingParamList) {
        if (EmptyUtil.isEmpty(dimensionMemberMappingParamList)) {
            return;
        }
        // With no explicit ids and matchAll off there is nothing to match, so the list is left
        // unchanged and doProcess is not called.
        if (!matchAll && EmptyUtil.isEmpty(dimensionIds)) {
            return;
        }
        // Reached only when matchAll is on and no ids were added. It takes the union of main
        // dimension ids from every non-null system, and duplicates collapse in the set.
        if (EmptyUtil.isEmpty(dimensionIds)) {
            dimensionMemberMappingParamList.stream()
                    .map(DimensionMemberMappingParam::getFundPlanSystem)
                    .filter(Objects::nonNull)
                    .map(FundPlanSystem::getMainDimList)
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .map(Dimension::getId)
                    .forEach(dimensionIds::add);
        }
        logger.info("匹配维度:{}", dimensionIds);
        // Removal goes through the iterator, so the caller's own list is pruned. It must be
        // mutable, and after process returns the caller holds the reduced list.
        Iterator<DimensionMemberMappingParam<T>> dimensionMemberMappingParamIterator = dimensionMemberMappingParamList.iterator();
        while (dimensionMemberMappingParamIterator.hasNext()) {
            DimensionMemberMappingParam<T> dimensionMemberMappingParam = dimensionMemberMappingParamIterator.next();
            // Parameters missing a match rule, bill business info or fund plan system are dropped,
            // so doProcess can use all three without null checks.
            if (Objects.isNull(dimensionMemberMappingParam.getBillMatchRule())) {
                dimensionMemberMappingParamIterator.remove();
                continue;
            }
            if (Objects.isNull(dimensionMemberMappingParam.getBillBizInfo())) {
                dimensionMemberMappingParamIterator.remove();
                continue;
            }
            if (Objects.isNull(dimensionMemberMappingParam.getFundPlanSystem())) {
                dimensionMemberMappingParamIterator.remove();
                continue;
            }
            // A no-op callback lets doProcess invoke the callback unconditionally.
            if (Objects.isNull(dimensionMemberMappingParam.getCallBack())) {
                dimensionMemberMappingParam.setCallBack((d, t) -> {
                });
            }
        }
        doProcess(dimensionMemberMappingParamList);
    }

    public AbstractDimensionMemberMappingManager<T> addDimensionId(Long dimensionId) {
        dimensionIds.add(dimensionId);
        return this;
    }

    /**
     * 具体处理维度映射
     */
    protected abstract void doProcess(List<DimensionMemberMappingParam<T>> dimensionMemberMappingParamList);

    /**
     * The supplier delays building the event until the listener is known to implement the failure
     * interface. A null listener, or one that implements only the success interface, triggers no
     * event construction.
     */
    protected void notifyFailed(IDimMatchListener dimMatchListener, Supplier<DimMatchEvent> dimMatchEventSupplier) {
        if (Objects.nonNull(dimMatchListener)) {
            if (dimMatchListener instanceof IDimMatchFailedLister) {
                ((IDimMatchFailedLister) dimMatchListener).failed(dimMatchEventSupplier.get());
            }
        }
    }

    /**
     * Mirrors notifyFailed for the success interface. A listener that implements both interfaces
     * receives whichever notification is called.
     */
    protected void notifySuccess(IDimMatchListener dimMatchListener, Supplier<DimMatchEvent> dimMatchEventSupplier) {
        if (Objects.nonNull(dimMatchListener)) {
            if (dimMatchListener instanceof IDimMatchSuccessListener) {
                ((IDimMatchSuccessListener) dimMatchListener).success(dimMatchEventSupplier.get());
            }
        }
    }

    /**
     * Match type and prop type are read once and captured in the predicate. The business value,
     * taken as a string, is compared against the member's name for NAME, its number for NUMBER, or
     * the member object itself when the prop type is null. Any other prop type rejects every
     * member.
     */
    protected Predicate<DimMember> getDimensionPredicate(MatchMapping dimensionMatchMapping, Object bizPropValue) {
        IMatch match = dimensionMatchMapping.getMatchType();
        MatchPropType matchPropType = dimensionMatchMapping.getMatchPropType();
        return dimMember -> {
            if (matchPropType == null) {
                return match.match(StringHelper.getStringValue(bizPropValue),
                        dimMember);
            }
            if (matchPropType == MatchPropType.NAME) {
                return match.match(StringHelper.getStringValue(bizPropValue),
                        dimMember.getName());
            }
            if (matchPropType == MatchPropType.NUMBER) {
                return match.match(StringHelper.getStringValue(bizPropValue),
                        dimMember.getNumber());
            }
            return false;
        };
    }

    /**
     * Returns 0L rather than null both when the mapping has no member mapping table and when no
     * row matches, so callers test the result for emptiness.
     */
    protected Long getDimMappingMemberId(MatchMapping matchMapping, Map<String, Object> bizPropsMap, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        DimMemberMapping dimMapping = matchMapping.getDimMapping();
        if (Objects.isNull(dimMapping)) {
            return 0L;
        }
        IMatch match = matchMapping.getMatchType();
        String bizProp = matchMapping.getBizProp();
        String assistBizProp = matchMapping.getAssistBizProp();
        Object bizPropValue = bizPropsMap.get(bizProp);
        Object assistBizValue = bizPropsMap.get(assistBizProp);
        // A missing prop type defaults to NAME here, whereas getDimensionPredicate compares
        // against the whole member when it is null. The enum's number, lower-cased, is used as the
        // field key read from base data records.
        MatchPropType matchPropType = CommonUtils.getOrDefault(matchMapping.getMatchPropType(), MatchPropType.NAME);
        List<MappingInfo> mappings = dimMapping.getMappings();
        // Rows are checked in list order and the first row passing every check returns its member
        // id; later rows that would also match are ignored.
        for (MappingInfo mappingInfo : mappings) {
            Long assistId = mappingInfo.getAssistId();
            Long mainId = mappingInfo.getMainId();
            // For assist-entity mappings, the assist record must exist and match the assist
            // business value before the main record is even loaded. A missing record skips the
            // row.
            if (dimMapping.isAssistEntity()) {
                DynamicObject assistBaseData = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId);
                if (Objects.isNull(assistBaseData)) {
                    continue;
                }
                String assistName = assistBaseData.getString(matchPropType.getNumber().toLowerCase());
                if (!match.match(StringHelper.getStringValue(assistBizValue), assistName)) {
                    continue;
                }
            }
            // The main record is looked up by the row's main id, and the row is skipped if the
            // record is absent or its field fails to match the business value.
            DynamicObject baseData = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId);
            if (Objects.isNull(baseData)) {
                continue;
            }
            String mainName = baseData.getString(matchPropType.getNumber().toLowerCase());
            if (!match.match(StringHelper.getStringValue(bizPropValue), mainName)) {
                continue;
            }
            Long memberId = mappingInfo.getMemberId();
            logger.info("按维度成员映射匹配到维度:{}，业务单据字段:{},维度成员映射：{}，主业务单据字段:{}",
                    memberId, bizProp, dimMapping.getName(), mainName);
            return memberId;
        }
        return 0L;
    }
}
