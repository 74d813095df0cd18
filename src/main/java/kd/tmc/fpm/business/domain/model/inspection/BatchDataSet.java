package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.List;

public class BatchDataSet implements Serializable {
    private List<AmtConsistencyExecRecord> batchData;

    public List<AmtConsistencyExecRecord> getBatchData() {
        return batchData;
    }
}
