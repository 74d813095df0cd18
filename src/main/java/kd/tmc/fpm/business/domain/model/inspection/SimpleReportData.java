package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;

/**
 * A report data row read by an inspection, with only its id.
 */
public class SimpleReportData implements Serializable {
    /**
     * Only the id is kept; it is null until set.
     */
    private Long id;

    public void setId(Long id) {
        this.id = id;
    }
}
