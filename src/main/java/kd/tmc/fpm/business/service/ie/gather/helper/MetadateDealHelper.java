package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

/**
 * Metadata work of the intelligent gather: flattening queried source rows and listing bill fields.
 */
public class MetadateDealHelper {

    /**
     * The plain property that holds the id of the link entry row.
     */
    public static final String ENTRY_ID = "entryid";

    private MetadateDealHelper() {
    }

    /**
     * Turns the queried rows into plain objects, one per row (one per entry row when the scheme links
     * to an entry). The fields of the link entry lose their entry prefix ("entry.amount" becomes
     * "amount") and the entry id is kept as {@value #ENTRY_ID}; other fields keep their path.
     *
     * @return the plain objects, and their properties by field path, under both the queried path and
     * the plain name
     */
    public static Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> toPlainDynamicObject(
            DataSet dataSet, Set<String> attrs, IntelligentGatherScheme scheme) {
        // linkEntity must not be null. It equals the source bill when the scheme names no entry.
        boolean collectEntry = !scheme.getLinkEntity().equals(scheme.getSourceBill());
        String entryPrefix = scheme.getLinkEntity() + ".";
        String entryIdAttr = entryPrefix + "id";

        DynamicObjectType dt = new DynamicObjectType(scheme.getSourceBill());
        // Each attr can be stored under two keys, its path and its plain name.
        Map<String, DynamicProperty> fldProperties = new HashMap<>(attrs.size() * 2);
        Map<String, String> plainNameMap = new HashMap<>(attrs.size());
        for (String attr : attrs) {
            String plainName = attr;
            // The id test must come first. Otherwise "entry.id" would lose its prefix to become
            // "id" and take the bill's own id property.
            if (collectEntry && attr.equals(entryIdAttr)) {
                plainName = ENTRY_ID;
            } else if (collectEntry && attr.startsWith(entryPrefix)) {
                plainName = attr.substring(entryPrefix.length());
            }
            plainNameMap.put(attr, plainName);
            // Two attrs with the same plain name, such as "entry.amount" and "amount", share one
            // property, and the value set last in the loop below is kept.
            DynamicSimpleProperty property = (DynamicSimpleProperty) dt.getProperty(plainName);
            if (property == null) {
                // Typed Object and nullable, because the row values can be of any type or null.
                property = new DynamicSimpleProperty(plainName, Object.class, null);
                property.setEnableNull(true);
                dt.registerSimpleProperty(property);
            }
            fldProperties.put(attr, property);
            // putIfAbsent keeps an entry already made under this key as another field's queried
            // path.
            fldProperties.putIfAbsent(plainName, property);
        }

        DynamicObjectCollection plainObjects = new DynamicObjectCollection(dt, null);
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(dt, true);
            obj.beginInit();
            for (Map.Entry<String, String> attrEntry : plainNameMap.entrySet()) {
                Object value = row.get(attrEntry.getKey());
                // Multilingual values are kept as the text of the current language.
                if (value instanceof OrmLocaleValue) {
                    value = ((OrmLocaleValue) value).getLocaleValue();
                }
                fldProperties.get(attrEntry.getKey()).setValueFast(obj, value);
            }
            obj.endInit();
            plainObjects.add(obj);
        }
        return new Tuple<>(plainObjects, fldProperties);
    }

    /**
     * @return every field of the bill, its entries' fields included, and its id
     */
    public static Set<String> collectBillAllProp(MainEntityType mainEntityType) {
        Set<String> props = new LinkedHashSet<>(32);
        // id comes first; the set drops it if getAllFields lists it again.
        props.add("id");
        for (Map.Entry<String, IDataEntityProperty> field : mainEntityType.getAllFields().entrySet()) {
            props.add(field.getKey());
        }
        return props;
    }
}
