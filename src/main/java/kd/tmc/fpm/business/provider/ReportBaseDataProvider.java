/*
 * Collects, from every calculation model's value list, the ids held in base data cells, grouped by
 * entity type, then loads each type's base data in one call keyed by id.
 */
package kd.tmc.fpm.business.provider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;

/**
 * The base data shown in the single base data cells of report calculation models: each cell's
 * value type names the entity, its value is the id.
 */
public class ReportBaseDataProvider extends FpmBaseDataProvider {

    public ReportBaseDataProvider(List<ReportCalcModel> calcModels) {
        Map<String, Set<Object>> entityIdMap = new HashMap<>(16);
        for (ReportCalcModel calcModel : calcModels) {
            for (ReportCalcVal calcVal : calcModel.getDataValList()) {
                ReportValueType valueType = calcVal.getValueType();
                // Only base data cells that have both an entity type and a value are counted; all
                // others are skipped.
                if (valueType != null && valueType.getReportCellType() == ReportCellType.BASE_DATA
                        && valueType.getValue() != null && calcVal.getValue() != null) {
                    // The value must parse as a long, or Long.valueOf throws; the set drops
                    // repeats, so two cells holding id 5 load it once.
                    entityIdMap.computeIfAbsent(valueType.getValue().toString(), k -> new HashSet<>(16))
                            .add(Long.valueOf(calcVal.getValue().toString()));
                }
            }
        }
        entityIdMap.forEach((entityType, ids) -> baseDataMap.put(entityType, loadById(entityType, ids.toArray())));
    }
}
