/*
 * A serializable bean naming one member of a cube dimension by its number. It also carries the
 * numbers of its cube and dimension, so it identifies its place without its ShrekDimension.
 */
package kd.tmc.fpm.olap.model;

import java.io.Serializable;

/**
 * A member of a cube dimension, by its key (number).
 */
public class ShrekMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String cubeNumber;

    private String dimNumber;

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

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }
}
