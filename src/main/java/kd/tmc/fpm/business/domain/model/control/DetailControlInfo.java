package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class DetailControlInfo implements Serializable {
    private ControlStrategy controlStrategy;

    public ControlStrategy getControlStrategy() {
        return controlStrategy;
    }
}
