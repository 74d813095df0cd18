package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * An operation of a business bill bound to a write-back rule, with its order.
 */
public class BizRuleBindOperation implements Serializable {
    private String opKey;
    /**
     * Reads 0 until set, as an int field.
     */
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

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
