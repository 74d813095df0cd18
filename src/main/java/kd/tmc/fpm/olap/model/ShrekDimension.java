/*
 * A serializable bean naming a cube dimension by its number and the number of its cube, with the
 * members the dimension is filtered to.
 */
package kd.tmc.fpm.olap.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of a cube with the members it is filtered to.
 */
public class ShrekDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String cubeNumber;

    /**
     * Starts as an empty list, so members can be added without a null check. setDimMembers
     * replaces the list and can set it to null.
     */
    private List<ShrekMember> dimMembers = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public List<ShrekMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<ShrekMember> dimMembers) {
        this.dimMembers = dimMembers;
    }
}
