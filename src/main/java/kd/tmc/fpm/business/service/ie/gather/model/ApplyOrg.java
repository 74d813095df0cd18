/*
 * Carries the id, number and name of a scheme organization; all three are set once in the
 * constructor, since the class has only getters.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;

/**
 * An organization that an intelligent gather scheme applies to.
 */
public class ApplyOrg implements Serializable {

    private Long orgId;

    private String number;

    private String name;

    public ApplyOrg(Long orgId, String number, String name) {
        this.orgId = orgId;
        this.number = number;
        this.name = name;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
