/*
 * Picks, for one bill, the first dimension-member mapping entry whose base data matches the bill's
 * business property values, and keeps it as the result. It is built with the match rule, the bill,
 * an optional-member switch and scope, and a base-data provider; process must run before
 * getResult, which otherwise returns null. process turns the bill's business props into a
 * property-to-value map, then walks the mapping entries in order: members outside the scope are
 * skipped when the switch is on, the assist entity is checked when the mapping uses one, and the
 * main entity's property, name by default, is compared with the bill value.
 */
package kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.service.smart.getval.service.mapping.IMappingStrategy;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.StringHelper;

public class DimMemberMappingStrategy implements IMappingStrategy{
    private MatchMapping matchMapping;
    private BillBizInfo billBizInfo;
    private boolean enableOptionalMember;
    private Set<Long> optionalMemberScope;
    /**
     * Null until process finds a match; it is never reset, so a later process call that matches
     * nothing leaves the earlier match in place.
     */
    private MappingInfo matchedMappingInfo;
    private DimMappingBaseDataProvider dimMappingBaseDataProvider;

    public DimMemberMappingStrategy(MatchMapping matchMapping, BillBizInfo billBizInfo, boolean enableOptionalMember, Set<Long> optionalMemberScope, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        this.matchMapping = matchMapping;
        this.billBizInfo = billBizInfo;
        this.enableOptionalMember = enableOptionalMember;
        this.optionalMemberScope = optionalMemberScope;
        this.dimMappingBaseDataProvider = dimMappingBaseDataProvider;
    }

    @Override
    public void process() {
        if (Objects.isNull(matchMapping.getDimMapping())){
            return;
        }

        // Collecting into a HashMap with put keeps null values, and when two props share a key the
        // later one wins.
        Map<String, Object> billBizPropMap = billBizInfo.getBizProps().stream()
                .collect(HashMap::new, (m, v) -> m.put(v.getBizProp(), v.getValue()), HashMap::putAll);

        dimMemberMapping(matchMapping, billBizPropMap, dimMappingBaseDataProvider);
    }

    @Override
    public MappingInfo getResult() {
        return matchedMappingInfo;
    }

    private void dimMemberMapping(MatchMapping matchMapping, Map<String, Object> bizPropsMap, DimMappingBaseDataProvider dimMappingBaseDataProvider){
        DimMemberMapping dimMapping = matchMapping.getDimMapping();
        if(Objects.isNull(dimMapping)){
            return ;
        }
        String bizProp = matchMapping.getBizProp();
        String assistBizProp = matchMapping.getAssistBizProp();
        // A property missing from the bill gives null, which Objects.equals matches only against a
        // null base-data value.
        Object bizPropValue = bizPropsMap.get(bizProp);
        Object assistBizValue = bizPropsMap.get(assistBizProp);
        // 匹配属性缺省按名称匹配
        MatchPropType matchPropType = CommonUtils.getOrDefault(matchMapping.getMatchPropType(), MatchPropType.NAME);
        List<MappingInfo> mappings = dimMapping.getMappings();

        for (MappingInfo mappingInfo : mappings) {
            // When the switch is on, optionalMemberScope must be non-null or this check fails with
            // a NullPointerException.
            if (enableOptionalMember && !optionalMemberScope.contains(mappingInfo.getMemberId()))
                continue;

            Long assistId = mappingInfo.getAssistId();
            Long mainId = mappingInfo.getMainId();

            /**
             * 如果维度成员对应单据业务维度（业务表）是辅助资料启用
             * 则需要判断相关维度值是否等于规则中指向的辅助资料
             */
            if(dimMapping.isAssistEntity()){
                // Base data is fetched for each entry, and the property read, name or another
                // type, follows matchPropType.
                String assistName = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId).getString(matchPropType.getProp());
                if (!Objects.equals(StringHelper.trimIfString(assistBizValue),assistName)) {
                    continue;
                }
            }
            String mainName = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId).getString(matchPropType.getProp());
            // Entries are compared in list order, so if entries A and B both match, A is kept and
            // B is never examined.
            if (Objects.equals(StringHelper.trimIfString(bizPropValue),mainName)) {
                matchedMappingInfo = mappingInfo;
                // 已命中则跳出循环（逐条比较）
                break;
            }

        }
    }
}
