package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

public class MainEntryReportData implements Serializable {
    private Long id;
    private Long systemId;

    public void setId(Long id) {
        this.id = id;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}
