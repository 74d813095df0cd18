package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;

public class FpmResponse implements Serializable {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
