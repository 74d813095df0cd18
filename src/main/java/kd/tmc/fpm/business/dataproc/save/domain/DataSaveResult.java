package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DataSaveResult implements Serializable {
    private Object deleteMainDataList;
    private Object saveMainDataList;
    private Map<Long,  List<Long>> sourceIdAndIdMap;

    public Object getDeleteMainDataList() {
        return deleteMainDataList;
    }

    public Object getSaveMainDataList() {
        return saveMainDataList;
    }

    public Map<Long,  List<Long>> getSourceIdAndIdMap() {
        return sourceIdAndIdMap;
    }
}
