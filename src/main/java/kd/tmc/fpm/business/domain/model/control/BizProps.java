/*
 * Mutable pair of a business property name and its untyped value; the no-argument constructor
 * leaves both fields null, and the two-argument one sets both.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * A business property of a bill and its value.
 */
public class BizProps implements Serializable {
    private String bizProp;
    private Object value;

    public BizProps() {
    }

    public BizProps(String bizProp, Object value) {
        this.bizProp = bizProp;
        this.value = value;
    }

    public String getBizProp() {
        return bizProp;
    }

    public void setBizProp(String bizProp) {
        this.bizProp = bizProp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
