/*
 * Builds query inputs for an intelligent gather scheme that fills target bills from source bills.
 * assemblyUniqueQFilter ORs together one AND-filter per source bill, each built by assemblyQFilter
 * from the scheme's uniqueness field map, so the result matches target records equal to any given
 * bill on all unique fields. collectQueryAttr gathers the source fields a query must load: those
 * named by the apply-filter rows and by source-field and formula mappings, plus the bill number
 * and ids. getFieldMappingRelation and getRealField together turn bare field names into
 * entry-qualified paths.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherService;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolBillGatherServiceImpl;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class SchemeGatherHelper {

    /**
     * 组装唯一FillFilter
     *
     * @param sourceMainEntityType 源单实体
     * @param targetMainEntityType 目标单据实体
     * @param sourceBills 源单
     * @param fldProperties 数据包字段属性
     */
    public static QFilter assemblyUniqueQFilter(IntelligentGatherScheme scheme, MainEntityType sourceMainEntityType,
                                                MainEntityType targetMainEntityType, List<DynamicObject> sourceBills,
                                                Map<String, DynamicProperty> fldProperties) throws Exception {
        // The uniqueness map is required, because with no entries every bill's filter would be
        // only the always-true seed. An empty map is therefore rejected with a localized business
        // exception.
        Map<String, FieldMapRelation> uniqueFieldMap = scheme.getJudgeUniqeFieldMap();
        if(uniqueFieldMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("异常：数据判断规则唯一值不能为空。", "SchemeGatherHelper_0", "tmc-fpm-business", new Object[0]));
        }
        sourceMainEntityType.getProperty(scheme.getLinkEntity());

        // The always-false seed lets the ORs below form a plain disjunction, and an empty source
        // list yields a filter that matches no rows. Example: bills A and B yield (1!=1) OR (A's
        // conditions) OR (B's conditions).
        QFilter uniqueFilter = new QFilter("1", "!=", 1);
        for (DynamicObject sourceBill : sourceBills) {
            QFilter filter = assemblyQFilter(uniqueFieldMap, sourceBill, targetMainEntityType, fldProperties);
            uniqueFilter.or(filter);
        }
        return uniqueFilter;
    }

    /**
     * 组装FillFilter
     *
     * @param uniqueFieldMap 唯一性判断字段映射
     * @param sourceBill 源单
     * @param targetMainEntityType 目标单实体
     * @param fldProperties 数据包字段属性
     */
    public static QFilter assemblyQFilter(Map<String, FieldMapRelation> uniqueFieldMap, DynamicObject sourceBill,
                                          MainEntityType targetMainEntityType,
                                          Map<String, DynamicProperty> fldProperties) throws Exception {
        // The always-true seed lets each target field be appended with and(), so the result
        // requires every unique field to equal the value derived from this bill.
        QFilter filter = new QFilter("1", "=", 1);
        for (Map.Entry<String, FieldMapRelation> uniqueFieldEntry : uniqueFieldMap.entrySet()) {
            FieldMapRelation relation = uniqueFieldEntry.getValue();
            String targetField = uniqueFieldEntry.getKey();
            // A source-field mapping with no source tag is handled directly, without the gather
            // service. For target sourcebillid the bill's id is used, and for sourcebillentryid
            // its entryid. For any other target name the value stays null in the condition.
            if(relation.getGetValueType() == GetValueTypeEnum.SOURCE_FIELD
                    && EmptyUtil.isEmpty(relation.getSourceFieldTag())) {
                Object value = null;
                if(targetField.equals("sourcebillid")) {
                    value = sourceBill.get("id");
                } else if(targetField.equals("sourcebillentryid")) {
                    value = sourceBill.get("entryid");
                }
                filter.and(targetField, "=", value);
                continue;
            }
            // All other mappings are resolved through a balance-pool gather service built on the
            // target entity type, and a new service is created for each map entry.
            IGatherService gatherService = new BalancePoolBillGatherServiceImpl(targetMainEntityType);
            Object value = gatherService.getValue(relation, sourceBill, fldProperties);
            // Reference values arrive as DynamicObject, so their primary key is compared instead
            // of the object.
            if(value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            filter.and(targetField, "=", value);
        }
        return filter;
    }
    /**
     * 应用过滤条件查询用到的字段
     * @param sourceMainEntityType 源单
     * @param applyFilter 过滤条件配置
     */
    public static Set<String> collectQueryAttr(IntelligentGatherScheme scheme, MainEntityType sourceMainEntityType, CRCondition applyFilter) {
        // When the link entity is an entry, its name is included so the query loads that entry's
        // rows.
        Set<String> attrs = new HashSet<>(8);
        IDataEntityProperty property = sourceMainEntityType.findProperty(scheme.getLinkEntity());
        if (property instanceof EntryProp) {
            attrs.add(scheme.getLinkEntity());
        }
        // Each filter-row field is qualified with its owning entry using the mapping built from
        // the scheme's source bill. Header fields stay as written.
        List<SimpleFilterRow> filterFiledRows = applyFilter.getFilterCondition().getFilterRow();
        Map<String, String> fieldMappingRelation = getFieldMappingRelation(scheme.getSourceBill());
        for (SimpleFilterRow filterFiledRow : filterFiledRows) {
            String fieldName = filterFiledRow.getFieldName();
            String[] splitStrArr = fieldName.split("\\.");
            if(splitStrArr.length == 0) {
                continue;
            }
            String realField = getRealField(fieldName, fieldMappingRelation);
            if(EmptyUtil.isNoEmpty(realField)) {
                attrs.add(realField);
            }
        }

        List<FieldMapRelation> fieldMapRelats = scheme.getFieldMapRelats();
        for (FieldMapRelation fieldMapRelate : fieldMapRelats) {
            GetValueTypeEnum valueType = fieldMapRelate.getGetValueType();
            if(GetValueTypeEnum.SOURCE_FIELD == valueType) {
                String express = fieldMapRelate.getSourceFieldTag();
                String realField = getRealField(express, fieldMappingRelation);
                if(EmptyUtil.isNoEmpty(realField)) {
                    attrs.add(realField);
                }
            } else if(GetValueTypeEnum.CALC_FORMULA == valueType) {
                String express = fieldMapRelate.getGetValExpress();
                CRFormula formula = FpmSerializeUtil.deserialize(express, CRFormula.class);
                String exp = formula.getExpression();
                if(StringUtils.isEmpty(exp)) {
                    continue;
                }
                String[] exprVariables = CalcExprParser.getExprVariables(exp);
                if(EmptyUtil.isEmpty(exprVariables)) {
                    continue;
                }
                Arrays.stream(exprVariables).forEach(exprVariable -> {
                    String realField = getRealField(exprVariable, fieldMappingRelation);
                    attrs.add(realField);
                });
            }
        }

        // The cast requires the source entity to be a bill type, and any other type throws
        // ClassCastException. Its bill-number field name is always loaded.
        String billNo = ((BillEntityType) sourceMainEntityType).getBillNo();
        attrs.add(billNo);

        // The header id is always loaded. When the link entity differs from the source bill,
        // linkEntity.id is requested as well.
        attrs.add("id");
        if(!scheme.getLinkEntity().equals(scheme.getSourceBill())) {
            attrs.add(String.format("%s.%s", scheme.getLinkEntity(), "id"));
        }
        return attrs;
    }

    /**
     * Only the first dot segment is looked up. Example: if amount is mapped to entryentity, then
     * amount becomes entryentity.amount and amount.name becomes entryentity.amount.name, while a
     * header field absent from the map is returned unchanged.
     */
    private static String getRealField(String prop, Map<String, String> propEntryRelationMap) {
        String[] splitStrArr = prop.split("\\.");
        String billProp = splitStrArr[0];
        boolean exist = propEntryRelationMap.containsKey(billProp);
        if(exist) {
            prop = String.format("%s.%s", propEntryRelationMap.get(billProp), prop);
        }
        return prop;
    }

    /**
     * 组装字段与所属分录的映射
     * @param billSign 单据标识
     */
    public static Map<String, String> getFieldMappingRelation(String billSign) {
        // 单据内字段
        Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(billSign).getAllEntities();
        // Walks every entity of the bill's metadata and skips link entries. The header entity,
        // whose key equals billSign, gets no prefix, so only entry fields are recorded. A field
        // name found in several entries ends up mapped to the entity visited last.
        Map<String, String> propEntryRelationMap = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entityType = entry.getValue();
            if (entityType instanceof LinkEntryType) {
                continue;
            }
            String prefix = "";
            if (!billSign.equals(entry.getKey())) {
                prefix = entry.getKey();
            }
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()) {
                String field = fieldEntry.getKey();
                if(EmptyUtil.isNoEmpty(prefix)) {
                    propEntryRelationMap.put(field, prefix);
                }
            }
        }
        return propEntryRelationMap;
    }

}
