package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;

public class SimpleReportData implements Serializable {
    private Long id;

    public void setId(Long id) {
        this.id = id;
    }
}
