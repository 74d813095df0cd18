/*
 * Works out which fields of an entity a serialized CRCondition refers to. parseFieldsFormCondition
 * deserializes the condition and takes the filter-row field names from doParseFilterCondition.
 * That method prefixes fields found on an entry with the entry's key, using the map built by
 * getPropEntryMap. The variables of the condition's expression are then added to the result.
 */
package kd.tmc.fpm.business.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.CalcExprParser;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillUtils {

    /**
     * 从过滤条件及公式中解析出用到的字段名
     * @param conditionStr   CRCondition 序列化后的 JSON 字符串
     * @param entityType        对应单据实体标识
     */
    public static Set<String> parseFieldsFormCondition(String conditionStr, String entityType){
        // Null or empty input returns an immutable empty set, so callers cannot add to it.
        if (EmptyUtil.isEmpty(conditionStr)) {
            return Collections.emptySet();
        }
        CRCondition condition = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
        //解析过滤条件中的字段
        Set<String> fieldNames = doParseFilterCondition(entityType, condition);
        String expression = condition.getExpression();
        if (EmptyUtil.isEmpty(expression)) {
            return fieldNames;
        }
        String[] exprVariables = CalcExprParser.getExprVariables(expression);
        // Expression variables are added as written, without an entry prefix; duplicates of filter
        // fields merge in the set.
        Arrays.stream(exprVariables).forEach(fieldNames::add);
        return fieldNames;
    }

    private static Set<String> doParseFilterCondition(String entityType, CRCondition condition) {
        FilterCondition filterCondition = condition.getFilterCondition();
        List<SimpleFilterRow> filterFiledRows = filterCondition.getFilterRow();
        Set<String> set = new HashSet<>(16);
        // With no filter rows a mutable set is still returned, since the caller adds expression
        // variables to it.
        if (EmptyUtil.isEmpty(filterFiledRows)) {
            return set;
        }
        Map<String, String> propEntryMap = getPropEntryMap(entityType);
        // 收集所有出现的 字段名
        for (SimpleFilterRow simpleFilterRow : filterFiledRows) {
            String fieldName = simpleFilterRow.getFieldName();
            if (EmptyUtil.isEmpty(fieldName)) {
                continue;
            }
            // A field found on an entry becomes "entry.field", e.g. amount on entry entryentity
            // gives entryentity.amount; other fields stay bare.
            if(propEntryMap.containsKey(fieldName)){
                // 实体.字段
                set.add(String.join(".", propEntryMap.get(fieldName), fieldName));
                continue;
            }
            set.add(fieldName);
        }
        return set;
    }

    /**
     * 获取实体字段所属实体分录
     * @param entityType    实体标识
     */
    public static Map<String, String> getPropEntryMap(String entityType){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityType);
        final Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, String> map = new HashMap<>(128);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entryEntityType = entry.getValue();
            // Link entries and the bill header entity are skipped, so only entry fields are
            // mapped.
            if (entryEntityType instanceof LinkEntryType || entryEntityType instanceof BillEntityType) {
                continue;
            }
            String prefix = entry.getKey();
            Map<String, IDataEntityProperty> fields = entryEntityType.getFields();
            fields.keySet().forEach((field) -> {
                // putIfAbsent keeps the first entity met for a field name that occurs in several
                // entities.
                String s = map.putIfAbsent(field, prefix);
            });
        }
        return map;
    }

}
