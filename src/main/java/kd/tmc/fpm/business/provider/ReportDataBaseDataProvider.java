package kd.tmc.fpm.business.provider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * The base data that the dimension values of report data refer to. The ids are those among the
 * data's dimension values; the base data of an entity type is loaded for all of them the first
 * time that type is asked for.
 */
public class ReportDataBaseDataProvider extends FpmBaseDataProvider {

    private final Set<Long> candidateIds = new HashSet<>(64);

    public ReportDataBaseDataProvider(List<ReportData> reportDataList) {
        for (ReportData reportData : reportDataList) {
            List<Object> dimValList = reportData.getDimValList();
            if (dimValList == null) {
                continue;
            }
            for (Object dimVal : dimValList) {
                if (dimVal instanceof Long) {
                    candidateIds.add((Long) dimVal);
                } else if (dimVal != null && dimVal.toString().matches("-?\\d{1,18}")) {
                    candidateIds.add(Long.valueOf(dimVal.toString()));
                }
            }
        }
    }

    @Override
    public DynamicObject getBaseData(String entityType, Object key) {
        // A null type is never loaded, and the base class then returns null.
        if (entityType != null && !baseDataMap.containsKey(entityType)) {
            // Loaded on the first request for a type and kept. Every candidate id is looked up in
            // each type asked for, whatever dimension it came from.
            baseDataMap.put(entityType, loadById(entityType, candidateIds.toArray()));
        }
        return super.getBaseData(entityType, key);
    }
}
