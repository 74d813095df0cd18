package kd.tmc.fpm.business.provider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.spread.widget.CellTypeEnum;

/**
 * The base data chosen in the base data (F7) cells of the page cache: each cell's widget value
 * names the entity, its value is the id.
 */
public class ReportBaseDataByCacheCellProvider extends FpmBaseDataProvider {

    public ReportBaseDataByCacheCellProvider(List<CacheCell> cells) {
        Map<String, Set<Object>> entityIdMap = new HashMap<>(16);
        for (CacheCell cell : cells) {
            // Only F7 cells that name an entity and have a value are loaded; other cells are
            // ignored.
            if (cell.getCellType() == CellTypeEnum.F7WIDGET && cell.getWidgetValue() != null && cell.getValue() != null) {
                // The value must be the text of a long id. Otherwise the construction fails with
                // NumberFormatException.
                entityIdMap.computeIfAbsent(cell.getWidgetValue().toString(), k -> new HashSet<>(16))
                        .add(Long.valueOf(cell.getValue().toString()));
            }
        }
        // One load per entity type, with that type's distinct ids.
        entityIdMap.forEach((entityType, ids) -> baseDataMap.put(entityType, loadById(entityType, ids.toArray())));
    }
}
