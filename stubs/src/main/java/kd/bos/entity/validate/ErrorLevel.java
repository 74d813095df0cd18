// Stand-in for the host platform.
package kd.bos.entity.validate;

/**
 * How serious a validation message is: a warning lets the data entity through, an error or a
 * fatal error refuses it.
 */
public enum ErrorLevel {
    Warning,
    Error,
    FatalError;

    public boolean refuses() {
        return this != Warning;
    }
}
