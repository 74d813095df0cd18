/*
 * Turns form data objects into flat row objects and rebuilds full entity objects from such rows.
 * toPlainDynamicObjectCollection uses getEntryNameIfHas to find the one entry the requested field
 * paths may reach into. It then emits one row per bill or, with an entry, one row per entry line
 * carrying both header and line values. The reStoreDynamicObject overloads go the other way:
 * initEntryIfNeed first appends a blank line to each entry a row names, then setProperty walks
 * each dotted name into that last line or into base data objects and writes the value.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DynamicObjectUtils {

    /**
     * Builds a new type named PlainObject with one nullable, Object-typed simple property per
     * requested field. For example, needProps billno, entryentity.amount and entryentity.id with
     * entry entryentity give properties billno, amount and entryentity.id, and a bill with three
     * entry lines yields three rows. Null or empty input gives an immutable empty list.
     */
    public static List<DynamicObject> toPlainDynamicObjectCollection(DynamicObject[] selectBills,
                                                                     Set<String> needProps) {

        if (EmptyUtil.isEmpty(selectBills)) {
            return Collections.emptyList();
        }

        // Only the first bill decides head or entry mode, so all bills are expected to share its
        // type.
        DynamicObject sb = selectBills[0];
        // 表头字段or分录字段 ?
        String mappingEntryNumber = getEntryNameIfHas(sb, needProps);
        boolean isBillHead = EmptyUtil.isEmpty(mappingEntryNumber);

        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        Map<String, Boolean> relations = new HashMap<>(16);

        // 这里注册到一个类型里的东西用了一个不带前缀的字段名,分录的字段名除外
        for (String fieldName : needProps) {
            Class<?> propertyType = Object.class;

            // 这里对分录的字段做了处理
            String tureProp = fieldName;
            String entrySign = String.format("%s.", mappingEntryNumber);
            if (!isBillHead) {
                // The entry's own id keeps its prefixed name so it stays apart from the bill's id;
                // other entry fields lose the prefix.
                if (fieldName.equals(String.format("%s.id", mappingEntryNumber))) {
                    tureProp = fieldName;
                } else {
                    tureProp = fieldName.replace(entrySign, "");
                }
            }
            // True marks a header field read from the bill, false a field read from the entry
            // line; in head mode this map is not read.
            relations.put(tureProp, !fieldName.contains(entrySign));
            DynamicSimpleProperty property = new DynamicSimpleProperty(tureProp, propertyType, null);
            property.setEnableNull(true);
            dt.registerSimpleProperty(property);
        }
        DynamicSimpleProperty[] properties = dt.getProperties().toArray(new DynamicSimpleProperty[0]);
        DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);

        for (DynamicObject selectBill : selectBills) {
            if (isBillHead) {
                DynamicObject obj = new DynamicObject(dt, true);
                obj.beginInit();
                for (int i = 0; i < properties.length; i++) {
                    DynamicSimpleProperty simplePropertie = properties[i];
                    String name = simplePropertie.getName();
                    properties[i].setValueFast(obj, selectBill.get(name));
                }
                obj.endInit();
                ret.add(obj);
            } else {
                // 扁平化
                DynamicObjectCollection entrys = selectBill.getDynamicObjectCollection(mappingEntryNumber);
                for (DynamicObject entry : entrys) {
                    DynamicObject obj = new DynamicObject(dt, true);
                    obj.beginInit();
                    for (int i = 0; i < properties.length; i++) {
                        DynamicSimpleProperty simplePropertie = properties[i];
                        String name = simplePropertie.getName();
                        Boolean isHeadProp = relations.get(name);
                        Object value = null;
                        if (isHeadProp) {
                            value = selectBill.get(name);
                        } else {
                            // The prefixed entry id property reads the line's own id field.
                            if (name.equals(String.format("%s.id", mappingEntryNumber))) {
                                name = "id";
                            }
                            value = entry.get(name);
                        }

                        // Multilingual values become the text of the current locale, so rows hold
                        // plain strings for them.
                        if (value instanceof OrmLocaleValue) {
                            value = ((OrmLocaleValue) value).getLocaleValue();
                        }

                        simplePropertie.setValueFast(obj, value);
                    }
                    obj.endInit();
                    ret.add(obj);
                }
            }
        }

        return new ArrayList<>(ret);
    }

    /**
     * 判断这是分录还是表头
     */
    public static String getEntryNameIfHas(DynamicObject selectBill, Set<String> needProps) {
        // Takes the part of each non-null, trimmed path before its first dot and keeps it only if
        // it names an entity of the bill's main type. The bill's type must be a MainEntityType, or
        // the cast fails.
        MainEntityType mainEntityType = (MainEntityType) selectBill.getDataEntityType();
        Set<String> entryNames = mainEntityType.getAllEntities().keySet();
        List<String> entryNameList = needProps
                .stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .map(prop -> prop.split("\\."))
                .map(item -> item[0])
                .map(String::trim)
                .filter(entryNames::contains)
                .distinct()
                .collect(Collectors.toList());
        // 表头字段
        if (EmptyUtil.isEmpty(entryNameList)) {
            return "";
        }
        // The hits are distinct entries; more than one entry is rejected.
        if (entryNameList.size() > 1) {
            throw new KDBizException("too many entries");
        }
        // 只获取首个
        return entryNameList.get(0);
    }

    public static String getEntryPropertyWithOutEntryName(String entryName, String propertyName) {
        String entryNameAddSplit = entryName + "." ;
        if (propertyName.startsWith(entryNameAddSplit)){
            return propertyName.replace(entryNameAddSplit,"") ;
        }
        return propertyName;
    }

    /**
     * Rows with the same id fill one object, each row adding one line to every entry it names. So
     * three rows with id 10 and an entryentity.amount field give one object with id 10 and three
     * entry lines. Rows without an id property or with an empty id each get their own object,
     * keyed by a fresh global id only to keep them apart. Null rows are skipped; result order
     * follows the HashMap, not the input.
     */
    public static List<DynamicObject> reStoreDynamicObject(List<DynamicObject> dynamicObjectList, String entityName) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return new ArrayList<>(0);
        }
        // 先重复构造模板
        // Long key ID
        Map<Long, DynamicObject> dynamicObjectMap = new HashMap<>(16);
        for (DynamicObject planDynamicObject : dynamicObjectList) {
            if (Objects.isNull(planDynamicObject)) {
                continue;
            }
            DynamicObject dy;
            DynamicProperty property;
            Long id;
            if (Objects.isNull((property = planDynamicObject.getDynamicObjectType().getProperty("id")))
                    || EmptyUtil.isEmpty(id = planDynamicObject.getLong("id"))) {
                dy = BusinessDataServiceHelper.newDynamicObject(entityName);
                dynamicObjectMap.put(DB.genGlobalLongId(), dy);
            } else {
                dy = dynamicObjectMap.computeIfAbsent(id, k -> {
                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                    newDynamicObject.set("id", id);
                    return newDynamicObject;
                });
            }
            // The blank entry line must exist before values are written, because setProperty
            // always fills the last line.
            initEntryIfNeed(planDynamicObject, dy);
            reStoreDynamicObject(planDynamicObject, dy);
        }
        return new ArrayList<>(dynamicObjectMap.values());
    }

    /**
     * Builds one object of entityName from a single row, with one line per referenced entry; null
     * input returns null.
     */
    public static DynamicObject reStoreDynamicObject(DynamicObject planDynamicObject, String entityName) {
        if (Objects.isNull(planDynamicObject)) {
            return null;
        }
        // 先重复构造模板
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        initEntryIfNeed(planDynamicObject, dynamicObject);
        reStoreDynamicObject(planDynamicObject, dynamicObject);
        return dynamicObject;
    }

    /**
     * Metadata comes from the target's type, property names from the row. Each dotted name whose
     * prefix is an EntryType adds one line, and the initEntries set keeps that to once per entry
     * when several fields share the prefix.
     */
    private static void initEntryIfNeed(DynamicObject planDynamicObject, DynamicObject dynamicObject) {
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dynamicObjectType.getName());
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        DataEntityPropertyCollection properties = planDynamicObject.getDynamicObjectType().getProperties();
        Set<String> initEntries = new HashSet<>(16);
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (EmptyUtil.isEmpty(name)) {
                continue;
            }
            int index = name.indexOf(".");
            if (index == -1) {
                continue;
            }
            String prefix = name.substring(0, index);
            EntityType entityType = allEntities.get(prefix);
            if (EmptyUtil.isNoEmpty(entityType)) {
                if (entityType instanceof EntryType && initEntries.add(prefix)) {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(prefix);
                    dynamicObjectCollection.addNew();
                }
            }
        }
    }

    /**
     * Changes the target in place; every row property starts at depth 0, so entry prefixes count
     * only at the top level.
     */
    public static DynamicObject reStoreDynamicObject(DynamicObject planDynamicObject, DynamicObject dynamicObject) {
        // 再把数据放进去
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dynamicObjectType.getName());
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        DataEntityPropertyCollection properties = planDynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            setProperty(allEntities, dynamicObject, planDynamicObject.get(property), property.getName(), 0);
        }
        return dynamicObject;
    }

    private static void setProperty(Map<String, EntityType> allEntities, DynamicObject dynamicObject,
                                    Object value, String propertyName, int depth) {

        int index = propertyName.indexOf(".");

        // 是字段而非分录ID
        if (index == -1) {
            DynamicProperty property = dynamicObject.getDynamicObjectType().getProperty(propertyName);
            // A bare base data field takes the value as an id: value 1001 gives a new object of
            // the prop's base entity holding only id 1001.
            if (property instanceof BasedataProp) {
                // 基础资料
                BasedataProp basedataProp = (BasedataProp) property;
                DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject(basedataProp.getBaseEntityId());
                baseData.set("id", value);
                property.setValueFast(dynamicObject, baseData);
            } else {
                // 分录ID 只是ID
                if (depth == 0 && allEntities.containsKey(propertyName)) {
                    // The entry collection must already hold a line, or get(size - 1) fails.
                    DynamicObjectCollection dynamicObjectCollection =
                            dynamicObject.getDynamicObjectCollection(propertyName);
                    // 只有一个分录 故 取最后一个
                    DynamicObject entry = dynamicObjectCollection.get(dynamicObjectCollection.size() - 1);
                    entry.set("id", value);
                } else {
                    // 普通字段
                    dynamicObject.set(propertyName, value);
                }
            }
            return;
        }
        
        // 保险起见 只取第一个点之前的单词
        String prefix = propertyName.substring(0, index);

        // 只取第一个点之后的内容，左截去
        String suffix = propertyName.replace(prefix + ".", "");

        // Only depth 0 treats a prefix as an entry: entryentity.material.number goes into the last
        // entry line at depth 1, where material is handled as base data and number is set on it.
        if (depth == 0) {
            // 说明是分录
            EntityType entityType = allEntities.get(prefix);
            if (Objects.nonNull(entityType) && entityType instanceof EntryType) {
                DynamicObjectCollection dynamicObjectCollection =
                        dynamicObject.getDynamicObjectCollection(prefix);
                DynamicObject entry = dynamicObjectCollection.get(dynamicObjectCollection.size() - 1);
                setProperty(allEntities, entry, value, suffix, depth + 1);
                return;
            }
        }

        DynamicProperty property = dynamicObject.getDynamicObjectType().getProperty(prefix);
        if (property instanceof BasedataProp) {
            // 基础资料
            BasedataProp basedataProp = (BasedataProp) property;
            // Reuses the base data object already on the field, so material.number and
            // material.name fill the same object.
            DynamicObject baseData = dynamicObject.getDynamicObject(property);
            if (EmptyUtil.isEmpty(baseData)) {
                baseData = BusinessDataServiceHelper.newDynamicObject(basedataProp.getBaseEntityId());
                property.setValueFast(dynamicObject, baseData);
            }
            setProperty(allEntities, baseData, value, suffix, depth + 1);
        } else {
            dynamicObject.set(propertyName, value);
        }
    }
}
