/*
 * Carries the inputs of one match-rule query against a business bill entity: the entity type, a
 * serialized base condition, value lists and match types per property path, dimension member
 * mappings with optional member IDs, main-to-assist property pairs and extra properties to read.
 * The query service reads these maps by property path and also writes into two of them: it appends
 * to otherQueryPropS and caches match types into bizPropAndPropType. Both must therefore be
 * non-null and mutable when passed in. Getters hand back the stored references, so those changes
 * show through to the caller.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;

/**
 * projectName kd.tmc.fpm
 *
 * description:
 * 取数规则查询入参
 */
public class MatchRuleBizBillQParam implements Serializable {

    /**
     * 业务单据实体类型
     */
    private String entityType;
    /**
     * 业务单据基础条件
     */
    private String baseCondition;
    /**
     * 业务属性-存在于业务单据的属性名
     */
    private Map<String, List<Object>> bizPropNameAndVal;
    /**
     * 业务属性-匹配属性类型
     */
    private Map<String, MatchPropType> bizPropAndPropType;
    /**
     * 业务属性-可选维度成员ID
     */
    private Map<String, List<Long>> bizPropDimMemberMappingOptionalValMap;
    /**
     * 业务属性-维度成员映射（主、辅）
     */
    private Map<String, DimMemberMapping> bizPropAndDimMemberMapping;
    /**
     * 匹配属性-辅助属性
     */
    private Map<String, String> bizPropAndAssistBizProp;
    /**
     * 其他需要查询的业务属性
     */
    private List<String> otherQueryPropS;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getBaseCondition() {
        return baseCondition;
    }

    public void setBaseCondition(String baseCondition) {
        this.baseCondition = baseCondition;
    }

    /**
     * Keys are property paths that may contain dots, and the service resolves a key's field by its
     * last dot-separated segment; a date field takes effect only with exactly two values, start
     * then end.
     */
    public Map<String, List<Object>> getBizPropNameAndVal() {
        return bizPropNameAndVal;
    }

    public void setBizPropNameAndVal(Map<String, List<Object>> bizPropNameAndVal) {
        this.bizPropNameAndVal = bizPropNameAndVal;
    }

    public Map<String, MatchPropType> getBizPropAndPropType() {
        return bizPropAndPropType;
    }

    public void setBizPropAndPropType(Map<String, MatchPropType> bizPropAndPropType) {
        this.bizPropAndPropType = bizPropAndPropType;
    }

    public List<String> getOtherQueryPropS() {
        return otherQueryPropS;
    }

    public void setOtherQueryPropS(List<String> otherQueryPropS) {
        this.otherQueryPropS = otherQueryPropS;
    }

    public Map<String, DimMemberMapping> getBizPropAndDimMemberMapping() {
        return bizPropAndDimMemberMapping;
    }

    public void setBizPropAndDimMemberMapping(Map<String, DimMemberMapping> bizPropAndDimMemberMapping) {
        this.bizPropAndDimMemberMapping = bizPropAndDimMemberMapping;
    }

    public Map<String, String> getBizPropAndAssistBizProp() {
        return bizPropAndAssistBizProp;
    }

    public void setBizPropAndAssistBizProp(Map<String, String> bizPropAndAssistBizProp) {
        this.bizPropAndAssistBizProp = bizPropAndAssistBizProp;
    }

    /**
     * Values are member IDs compared with each mapping's member ID; an empty or absent list makes
     * the service use every mapping of that property.
     */
    public Map<String, List<Long>> getBizPropDimMemberMappingOptionalValMap() {
        return bizPropDimMemberMappingOptionalValMap;
    }

    public void setBizPropDimMemberMappingOptionalValMap(Map<String, List<Long>> bizPropDimMemberMappingOptionalValMap) {
        this.bizPropDimMemberMappingOptionalValMap = bizPropDimMemberMappingOptionalValMap;
    }
}
