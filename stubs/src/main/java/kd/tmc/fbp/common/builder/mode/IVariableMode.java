// Replacement of the maker's framework.
package kd.tmc.fbp.common.builder.mode;

/**
 * A variable of a formula: the field path it reads.
 */
public interface IVariableMode {

    String getVar();
}
