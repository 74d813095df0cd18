/*
 * Serializable settings record for one business bill that holds three lists of operation keys: the
 * keys that pre-occupy its amount, the keys that release it and the keys that cancel it.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

/**
 * The operations of a business bill at which its amount is pre-occupied, released or cancelled.
 */
public class ControlPreTime implements Serializable {
    private String bizBill;
    /**
     * All three lists stay null until set and are stored as passed in, without copying.
     */
    private List<String> cancelPreTime;
    private List<String> preTime;
    private List<String> releasePreTime;

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public List<String> getCancelPreTime() {
        return cancelPreTime;
    }

    public void setCancelPreTime(List<String> cancelPreTime) {
        this.cancelPreTime = cancelPreTime;
    }

    public List<String> getPreTime() {
        return preTime;
    }

    public void setPreTime(List<String> preTime) {
        this.preTime = preTime;
    }

    public List<String> getReleasePreTime() {
        return releasePreTime;
    }

    public void setReleasePreTime(List<String> releasePreTime) {
        this.releasePreTime = releasePreTime;
    }
}
