package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class BizProps implements Serializable {
    private String bizProp;
    private String value;

    public String getBizProp() {
        return bizProp;
    }

    public void setBizProp(String bizProp) {
        this.bizProp = bizProp;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
