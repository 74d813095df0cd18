// Stand-in for the host platform.
package kd.bos.form;

/**
 * How a form is opened.
 */
public enum ShowType {
    Modal,
    NonModal,
    MainNewTabPage,
    InCurrentForm
}
