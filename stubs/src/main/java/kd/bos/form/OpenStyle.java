// Stand-in for the host platform.
package kd.bos.form;

/**
 * Where and how a form opens.
 */
public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
