// Stand-in for the host platform.
package kd.bos.form;

/**
 * The kind of a message shown to the user.
 */
public enum MessageType {
    Error,
    Advise,
    Warning,
    Information
}
