package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class BizRuleBindOperation implements Serializable {
    private String opKey;
    private int seq;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public int getSeq() {
        return seq;
    }
}
