package kd.tmc.fpm.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Metadata helpers of the module's entities.
 */
public class FpmHelper {

    private FpmHelper() {
    }

    /**
     * For each entry of the entity, the names of its fields qualified by the entry
     * ("entry.field"); nested entries are left out.
     */
    public static Map<String, Set<String>> getEntryPropertyS(String entityName, List<String> entryNames) {
        // Entries are looked up by name among all the entity's entities.
        Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(entityName).getAllEntities();
        // Every requested name gets a key; a name that is not an entry of the entity maps to an
        // empty set.
        Map<String, Set<String>> entryPropMap = new HashMap<>(entryNames.size());
        for (String entryName : entryNames) {
            Set<String> props = new HashSet<>(32);
            EntityType entryType = allEntities.get(entryName);
            if (entryType != null) {
                for (IDataEntityProperty property : entryType.getProperties()) {
                    // Nested entry properties are skipped, so fields of sub-entries are never
                    // included.
                    if (!(property instanceof EntryProp)) {
                        // E.g. entry "entryentity" with field "amount" gives "entryentity.amount".
                        props.add(String.join(".", entryName, property.getName()));
                    }
                }
            }
            entryPropMap.put(entryName, props);
        }
        return entryPropMap;
    }
}
