/*
 * Turns a match-rule query parameter into one database query over a business bill entity, and
 * wraps each returned row as a BillBizInfo holding the bill ID and one BizProps per queried
 * property. queryBillBizInfoS drives the flow: it collects QFilters from the serialized base
 * condition, from the value lists of the business properties and from assist properties. Dimension
 * member mappings add base-data values to the value sets of those filters. It then widens the
 * field list with number or name sub-fields and type fields, runs the query, and fetches names for
 * multi-type base data in a second round of queries. The private helpers return lambdas that the
 * main method invokes at once, and getBizPropMatchPropType caches derived match types into the
 * parameter's own map.
 */
package kd.tmc.fpm.business.dataproc.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;

/**
 * projectName kd.tmc.fpm
 *
 * description:
 * 取数规则查询服务
 */
public class MatchRuleBizBillQueryService implements IMatchRuleBizBillQueryService {

    private static final Log logger = LogFactory.getLog(MatchRuleBizBillQueryService.class);

    /**
     * bizPropNameAndVal, bizPropAndPropType, bizPropAndDimMemberMapping, bizPropAndAssistBizProp
     * and otherQueryPropS are dereferenced without null checks; the caller's otherQueryPropS list
     * and type map are changed in place.
     */
    @Override
    public List<BillBizInfo> queryBillBizInfoS(MatchRuleBizBillQParam qParam) {
        logger.info("取数规则查询服务：{}", JSON.toJSONString(qParam));
        // 查询业务单据的业务属性

        // 业务单据实体
        String entityType = qParam.getEntityType();
        // 业务属性属性名和属性值
        Map<String, List<Object>> bizPropNameAndVal = qParam.getBizPropNameAndVal();
        // 业务属性属性名和属性类型
        Map<String, MatchPropType> bizPropAndPropType = qParam.getBizPropAndPropType();
        // 业务属性列表
        Set<String> bizPropSet = bizPropAndPropType.keySet();

        // allFields is consulted with only the last dot-separated segment of each property path,
        // so a path such as a.b resolves by the key b.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        // 单据所有字段
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

        // 查询参数
        List<QFilter> qFilterList = new ArrayList<>(bizPropNameAndVal.size());

        // 单据基础条件
        String baseCondition = qParam.getBaseCondition();
        // The base condition is a JSON-serialized CRCondition; FilterBuilder turns its filter
        // condition into one QFilter against the entity's metadata, and an empty string skips this
        // step.
        if (StringUtils.isNotEmpty(baseCondition)) {
            CRCondition condition = SerializationUtils.fromJsonString(baseCondition, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, condition.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            //添加单据基础条件过滤
            qFilterList.add(filterBuilder.getQFilter());
        }

        // One provider is built over the mappings of every property and shared by both filter
        // builders, which read main and assist base data from it by entity type and ID.
        List<DimMemberMapping> dimMemberMappingList = new ArrayList<>(qParam.getBizPropAndDimMemberMapping().values());
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList, false);

        // 业务属性有值的作为主要查询条件
        Consumer<List<QFilter>> bizPropScopeFilter = this.setBizPropScopeFilter(qParam, allFields, dimMappingBaseDataProvider);
        // Main-property filters must be in the list before the assist step runs, because that step
        // merges its values into an existing filter on the same property instead of adding a
        // second one.
        bizPropScopeFilter.accept(qFilterList);

        // 辅助属性的作为其他查询条件
        Consumer<List<QFilter>> assistBizPropScopeFilter = this.setAssistBizPropScopeFilter(qParam, allFields, dimMappingBaseDataProvider);
        assistBizPropScopeFilter.accept(qFilterList);

        // 其他查询属性
        qParam.getOtherQueryPropS().addAll(new ArrayList<>(bizPropSet));
        qParam.getOtherQueryPropS().addAll(qParam.getBizPropAndAssistBizProp().values());
        // id is always read because each result's bill ID comes from it.
        qParam.getOtherQueryPropS().add("id");

        // 最终查询字段 -- 要求属性不能重复查询
        Set<String> queryProps = new HashSet<>(qParam.getOtherQueryPropS());
        // 多类型基础资料
        Supplier<Map<String, String>> multiTypeBaseDataMapSupplier = this.multiTypeBaseDataMapSupplier(queryProps, qParam, allFields);
        // Calling get both returns the map from multi-type property to its type field and adds the
        // extra sub-fields and type fields to queryProps, so it has to run before the field list
        // is joined for the query.
        Map<String, String> muTypeBaseDataMap = multiTypeBaseDataMapSupplier.get();
        // 查询
        DynamicObjectCollection dbDataColl = QueryServiceHelper.query(entityType, String.join(",", queryProps), qFilterList.toArray(new QFilter[0]));

        // Second pass for multi-type base data: for each such property, rows are grouped by the
        // entity name in their type field, and each entity is queried once for the id and name of
        // the IDs seen. Example: two rows of type A with IDs 5 and 7 and one of type B with ID 9
        // give two queries and {A: {5: name, 7: name}, B: {9: name}}; names from several
        // properties pointing at one entity share one inner map.
        Map<String, Map<Long, String>> muTypeBaseDataValMap = new HashMap<>(16);
        Iterator<Map.Entry<String, String>> muTypeIterator = muTypeBaseDataMap.entrySet().iterator();
        while (muTypeIterator.hasNext()) {
            Map.Entry<String, String> next = muTypeIterator.next();
            String key = next.getKey();
            String value = next.getValue();
            Map<String, List<DynamicObject>> typeMap = dbDataColl.stream().collect(Collectors.groupingBy(item -> item.getString(value)));
            Iterator<Map.Entry<String, List<DynamicObject>>> currIte = typeMap.entrySet().iterator();
            while (currIte.hasNext()) {
                Map.Entry<String, List<DynamicObject>> currNext = currIte.next();
                // 实体名
                String entityKey = currNext.getKey();
                // Rows with an empty type field have no entity to look up and are skipped.
                if (StringUtils.isEmpty(entityKey)) {
                    continue;
                }
                List<Long> idList = currNext.getValue().stream().map(item -> item.getLong(key)).collect(Collectors.toList());
                DynamicObjectCollection muTypeColl = QueryServiceHelper.query(entityKey, "id,name", new QFilter[]{new QFilter("id", "in", idList)});
                Map<Long, String> muTypeIdAndNameMap = muTypeColl.stream().collect(Collectors.toMap((item -> item.getLong("id")), item -> item.getString("name")));
                muTypeBaseDataValMap.computeIfAbsent(entityKey, k -> new HashMap<>(16)).putAll(muTypeIdAndNameMap);
            }
        }
        logger.info("取数规则查询服务-查询到的结果：{}", dbDataColl.size());

        List<BillBizInfo> billBizInfoList = new ArrayList<>(dbDataColl.size());
        // Each row yields one BizProps for every entry of queryProps, including id and the
        // sub-fields and type fields added above.
        dbDataColl.stream().forEach(item -> {
            BillBizInfo billBizInfo = new BillBizInfo();
            billBizInfo.setEntityType(entityType);
            billBizInfo.setBillId(item.getLong("id"));

            List<BizProps> bizPropsList = new ArrayList<>(queryProps.size());

            for (String bizProp : queryProps) {
                BizProps bizProps = new BizProps();
                String[] split = bizProp.split("\\.");

                // 业务属性
                bizProps.setBizProp(bizProp);
                // 业务属性值
                Object bizVal;

                // For an assist property this may derive and cache the type of its main property.
                MatchPropType matchPropType = this.getBizPropMatchPropType(bizProp, qParam);

                IDataEntityProperty iDataEntityProperty = allFields.get(split[split.length - 1]);
                // Multi-type base data: the row's type field names the entity, and the value is
                // the name found in the second-pass map under that entity and the row's ID; a
                // missing type or entity gives null.
                if (iDataEntityProperty instanceof ItemClassProp) {
                    ItemClassProp itemClassProp = (ItemClassProp) iDataEntityProperty;
                    Object itemTypeObjKey = item.get(itemClassProp.getTypePropName());
                    if (itemTypeObjKey != null) {
                        String itemTypeKey = (String) itemTypeObjKey;
                        Map<Long, String> typeMap = muTypeBaseDataValMap.get(itemTypeKey);
                        if (typeMap == null) {
                            bizVal = null;
                        } else {
                            bizVal = typeMap.get(item.getLong(bizProp));
                        }
                    } else {
                        bizVal = null;
                    }
                } else if (iDataEntityProperty instanceof BasedataProp) {
                    if (matchPropType == MatchPropType.NUMBER) {
                        bizVal = item.getString(bizProp + ".number");
                    } else {
                        bizVal = item.getString(bizProp + ".name");
                    }
                } else if (iDataEntityProperty instanceof DateProp) {
                    // Dates keep their Date value; every other field is read as a string.
                    bizVal = item.getDate(bizProp);
                } else {
                    bizVal = item.getString(bizProp);
                }
                bizProps.setValue(bizVal);
                bizPropsList.add(bizProps);
            }
            billBizInfo.setBizProps(bizPropsList);
            billBizInfoList.add(billBizInfo);
        });

        return billBizInfoList;
    }

    /**
     * 业务属性值范围作为查询条件
     *
     * @param qParam             查询入参
     * @param bizBillAllFields   业务单据所有字段
     * @param dimMemberMappings  维度映射基础资料提供者
     */
    private Consumer<List<QFilter>> setBizPropScopeFilter(MatchRuleBizBillQParam qParam, Map<String, IDataEntityProperty> bizBillAllFields, DimMappingBaseDataProvider dimMemberMappings) {

        // Each property with values becomes filters: a date field with exactly two values becomes
        // a >= and a <= filter, a date field with any other count adds nothing, and any other
        // field becomes the in filter from getBizPropFilter.
        return qFilterList -> {
            for (Map.Entry<String, List<Object>> next : qParam.getBizPropNameAndVal().entrySet()) {
                String bizProp = next.getKey();
                List<Object> bizPropValList = next.getValue();

                MatchPropType matchPropType = qParam.getBizPropAndPropType().get(bizProp);

                String[] split = bizProp.split("\\.");
                IDataEntityProperty iDataEntityProperty = bizBillAllFields.get(split[split.length - 1]);
                if (iDataEntityProperty instanceof DateProp) {
                    // 日期类型只有>=,<=的情况
                    if (bizPropValList.size() == 2) {
                        qFilterList.add(new QFilter(bizProp, ">=", bizPropValList.get(0)));
                        qFilterList.add(new QFilter(bizProp, "<=", bizPropValList.get(1)));
                    }
                } else {
                    QFilter qFilter = getBizPropFilter(bizProp, bizBillAllFields, matchPropType, bizPropValList);
                    DimMemberMapping dimMemberMapping = qParam.getBizPropAndDimMemberMapping().get(bizProp);
                    // 维度成员
                    if (Objects.nonNull(dimMemberMapping)) {
                        // The filter's value set is extended in place with, for each mapping, its
                        // main base data's value of the match type's property. Example: user
                        // values {A01}, member 1 mapped to main 100 and member 2 to main 200,
                        // optional IDs [2]: the set becomes A01 plus the value read from base data
                        // 200.
                        Set<String> bizPropValSet = (HashSet)qFilter.getValue();

                        // 用户选择的可选成员ID转换为实际取数属性值
                        List<Long> optionalDimMemberIds = qParam.getBizPropDimMemberMappingOptionalValMap().get(bizProp);
                        if (EmptyUtil.isNoEmpty(optionalDimMemberIds)) {
                            Set<Long> optionalDimMemberIdSet = new HashSet<>(optionalDimMemberIds);
                            dimMemberMapping.getMappings().stream()
                                    .filter(mappingInfo -> optionalDimMemberIdSet.contains(mappingInfo.getMemberId()))
                                    .map(MappingInfo::getMainId)
                                    .map(mainId -> dimMemberMappings.getBaseData(dimMemberMapping.getMainEntityType(), mainId).getString(matchPropType.getProp()))
                                    .forEach(bizPropValSet::add);
                        } else {
                            dimMemberMapping.getMappings().stream()
                                    .map(MappingInfo::getMainId)
                                    .map(mainId -> dimMemberMappings.getBaseData(dimMemberMapping.getMainEntityType(), mainId).getString(matchPropType.getProp()))
                                    .forEach(bizPropValSet::add);
                        }
                    }
                    qFilterList.add(qFilter);
                }
            }
        };
    }

    /**
     * 辅助属性作为其他查询属性
     */
    private Consumer<List<QFilter>> setAssistBizPropScopeFilter(MatchRuleBizBillQParam qParam, Map<String, IDataEntityProperty> bizBillAllFields, DimMappingBaseDataProvider dimMemberMappings) {

        // Acts only for a non-empty assist property whose mapping is an assist-entity mapping; the
        // mappings' assist IDs, limited to the optional member IDs when any are given, become
        // base-data values of the main property's match type.
        return qFilterList -> {
            for (Map.Entry<String, String> next : qParam.getBizPropAndAssistBizProp().entrySet()) {
                String bizProp = next.getKey();
                String assistBizProp = next.getValue();
                DimMemberMapping dimMemberMapping = qParam.getBizPropAndDimMemberMapping().get(bizProp);
                if (!EmptyUtil.isEmpty(assistBizProp) && !Objects.isNull(dimMemberMapping) && dimMemberMapping.isAssistEntity()) {
                    MatchPropType matchPropType = qParam.getBizPropAndPropType().get(bizProp);
                    List<Long> optionalDimMemberIds = qParam.getBizPropDimMemberMappingOptionalValMap().get(bizProp);
                    List<Object> assistBizPropValList;
                    if (EmptyUtil.isNoEmpty(optionalDimMemberIds)) {
                        Set<Long> optionalDimMemberIdSet = new HashSet<>(optionalDimMemberIds);
                        assistBizPropValList = dimMemberMapping.getMappings().stream()
                                .filter(mappingInfo -> optionalDimMemberIdSet.contains(mappingInfo.getMemberId()))
                                .map(MappingInfo::getAssistId).map(assistId -> dimMemberMappings.getBaseData(dimMemberMapping.getAssistEntityType(), assistId).getString(matchPropType.getProp())).collect(Collectors.toList());
                    } else {
                        assistBizPropValList = dimMemberMapping.getMappings().stream()
                                .map(MappingInfo::getAssistId).map(assistId -> dimMemberMappings.getBaseData(dimMemberMapping.getAssistEntityType(), assistId).getString(matchPropType.getProp())).collect(Collectors.toList());
                    }

                    // 查询是否已经加过的条件
                    QFilter assistQFilter = this.getBizPropFilter(assistBizProp, bizBillAllFields, matchPropType, assistBizPropValList);
                    // If getBizPropFilter gave no filter, the raw assist path is used to look for
                    // a match.
                    String assistFilterProp = assistQFilter == null ? assistBizProp : assistQFilter.getProperty();
                    Optional<QFilter> existQFilter = qFilterList.stream().filter(qFilter -> Objects.equals(qFilter.getProperty(), assistFilterProp)).findAny();
                    // When a filter on the same property already exists, the assist values are
                    // merged into its value set, so one in filter covers both; otherwise the new
                    // filter is appended.
                    if (existQFilter.isPresent()) {
                        Set<Object> bizPropValSet = (HashSet) existQFilter.get().getValue();
                        bizPropValSet.addAll(assistBizPropValList);
                    } else {
                        qFilterList.add(assistQFilter);
                    }
                }
            }

        };
    }

    /**
     * 根据业务属性获取QFilter
     *
     * @param bizProp 业务属性
     * @param bizBillAllFields  业务单据所有字段
     * @param matchPropType 匹配属性类型
     * @param bizPropValList 业务属性值
     */
    private QFilter getBizPropFilter(String bizProp, Map<String, IDataEntityProperty> bizBillAllFields, MatchPropType matchPropType, List<Object> bizPropValList) {
        // Chooses the filter from the field type: base data matches its name sub-field for NAME
        // and its number sub-field for any other type, a date field with exactly two values
        // becomes a range, and any other field is matched by in. Values pass through toString into
        // a set that callers later extend. Example: base-data field org, NUMBER, values [1, 2]
        // gives org.number in {"1", "2"}. Null comes back only for a date field whose value count
        // is not two.
        String[] split = bizProp.split("\\.");
        IDataEntityProperty iDataEntityProperty = bizBillAllFields.get(split[split.length - 1]);
        if (iDataEntityProperty instanceof BasedataProp) {
            Set<String> bizPropValSet = bizPropValList.stream().map(Object::toString).collect(Collectors.toSet());
            return matchPropType == MatchPropType.NAME ? new QFilter(String.join(".", bizProp, "name"), "in", bizPropValSet)
                    : new QFilter(String.join(".", bizProp, "number"), "in", bizPropValSet);
        } else if (iDataEntityProperty instanceof DateProp) {
            if (bizPropValList.size() == 2) {
                return new QFilter(bizProp, ">=", bizPropValList.get(0)).and(new QFilter(bizProp, "<=", bizPropValList.get(1)));
            }
        } else {
            Set<String> bizPropValSet = bizPropValList.stream().map(Object::toString).collect(Collectors.toSet());
            return new QFilter(bizProp, "in", bizPropValSet);
        }
        return null;
    }

    /**
     * 多类型基础资料
     */
    private Supplier<Map<String, String>> multiTypeBaseDataMapSupplier(Set<String> queryProps, MatchRuleBizBillQParam qParam, Map<String, IDataEntityProperty> bizBillAllFields) {
        // A multi-type base-data property is mapped to its type field, which is queued for reading
        // if not already queried; a base-data property queues its number or name sub-field by
        // match type. New names are gathered in a separate list and added after the loop, since
        // adding to queryProps while iterating it would throw ConcurrentModificationException.
        return () -> {
            Map<String, String> multiTypeBaseDataMap = new HashMap<>(16);
            List<String> fieldS = new ArrayList<>(16);
            for (String otherQueryProp : queryProps) {
                String[] split = otherQueryProp.split("\\.");
                MatchPropType matchPropType = this.getBizPropMatchPropType(otherQueryProp, qParam);
                IDataEntityProperty iDataEntityProperty = bizBillAllFields.get(split[split.length - 1]);
                if (iDataEntityProperty instanceof ItemClassProp) {
                    ItemClassProp itemClassProp = (ItemClassProp) iDataEntityProperty;
                    multiTypeBaseDataMap.put(otherQueryProp, itemClassProp.getTypePropName());
                    if (!queryProps.contains(itemClassProp.getTypePropName())) {
                        fieldS.add(itemClassProp.getTypePropName());
                    }
                } else if (iDataEntityProperty instanceof BasedataProp) {
                    if (matchPropType == MatchPropType.NUMBER) {
                        fieldS.add(otherQueryProp + ".number");
                    } else {
                        fieldS.add(otherQueryProp + ".name");
                    }
                }
            }
            queryProps.addAll(fieldS);
            return multiTypeBaseDataMap;
        };
    }

    /**
     * 获取业务属性匹配属性类型
     */
    private MatchPropType getBizPropMatchPropType(String bizProp, MatchRuleBizBillQParam qParam) {
        // Returns the stored type or, for a property with none, the type of the main property that
        // lists it as its assist, caching that result in the parameter's map; if no main property
        // names it, the lookup uses a null key, and a null result is not cached.
        return qParam.getBizPropAndPropType().computeIfAbsent(bizProp, key -> {
            // 获取主业务属性
            String associateBizProp = qParam.getBizPropAndAssistBizProp().entrySet().stream().filter(entry -> Objects.equals(entry.getValue(), bizProp)).map(Map.Entry::getKey).findFirst().orElse(null);
            return qParam.getBizPropAndPropType().get(associateBizProp);
        });
    }

}
