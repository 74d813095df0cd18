/*
 * Collects the outcome of a report data entry save as it runs. Saved, updated and deleted ids go
 * into three sets, the main data rows to save and delete go into lists, and each source bill id
 * maps to the report data ids made from it. Only update and delete ids can be queried back; saved
 * ids are recorded but have no getter here.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a save of report data entries did: the ids saved, updated and deleted, and the source bills of the data.
 */
public class DataSaveResult implements Serializable {
    private List<DynamicObject> deleteMainDataList;
    private List<DynamicObject> saveMainDataList;
    /**
     * Maps each source bill id to the report data ids made from it, in the order they were added;
     * duplicate ids are kept.
     */
    private Map<Long, List<Long>> sourceIdAndIdMap;

    /**
     * Sets, so an id added twice is recorded once.
     */
    private final Set<Long> saveIdSet = new HashSet<>();
    private final Set<Long> updateIdSet = new HashSet<>();
    private final Set<Long> deleteIdSet = new HashSet<>();

    public DataSaveResult() {
        this.sourceIdAndIdMap = new HashMap<>();
        this.saveMainDataList = new ArrayList<>();
        this.deleteMainDataList = new ArrayList<>();
    }

    public void addSaveId(Long id) {
        saveIdSet.add(id);
    }

    public void addUpdateId(Long id) {
        updateIdSet.add(id);
    }

    public boolean containsUpdateId(Long id) {
        return updateIdSet.contains(id);
    }

    public void addDeleteId(Long id) {
        deleteIdSet.add(id);
    }

    public boolean containsDeleteId(Long id) {
        return deleteIdSet.contains(id);
    }

    /**
     * Records that the report data of the given id comes from the given source bill.
     */
    public void addSourceIdAndIdMapping(Long sourceId, Long reportDataId) {
        // Creates the list on the first use of a source id, so a bill with several data rows maps
        // to all of them.
        sourceIdAndIdMap.computeIfAbsent(sourceId, k -> new ArrayList<>()).add(reportDataId);
    }

    public void addSaveMainData(DynamicObject mainData) {
        saveMainDataList.add(mainData);
    }

    public void addDeleteMainDataList(List<DynamicObject> mainDataList) {
        deleteMainDataList.addAll(mainDataList);
    }

    /**
     * Returns the live list, so any change the caller makes shows up in this result.
     */
    public List<DynamicObject> getDeleteMainDataList() {
        return deleteMainDataList;
    }

    public List<DynamicObject> getSaveMainDataList() {
        return saveMainDataList;
    }

    public Map<Long, List<Long>> getSourceIdAndIdMap() {
        return sourceIdAndIdMap;
    }
}
