package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

public class ControlPreTime implements Serializable {
    private String bizBill;
    private List<String> cancelPreTime;
    private List<String> preTime;
    private List<String> releasePreTime;

    public String getBizBill() {
        return bizBill;
    }

    public List<String> getCancelPreTime() {
        return cancelPreTime;
    }

    public List<String> getPreTime() {
        return preTime;
    }

    public List<String> getReleasePreTime() {
        return releasePreTime;
    }
}
