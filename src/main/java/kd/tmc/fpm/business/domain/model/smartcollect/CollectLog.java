package kd.tmc.fpm.business.domain.model.smartcollect;

import java.io.Serializable;

/**
 * A log of a smart collection run.
 */
public class CollectLog implements Serializable {
    /**
     * The id is boxed, so it stays null until one is given.
     */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
