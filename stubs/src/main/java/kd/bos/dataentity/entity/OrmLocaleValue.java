// Stand-in for the host platform: the multi-language value of a stored text.
package kd.bos.dataentity.entity;

/**
 * The multi-language value of a text property as the data layer keeps it.
 */
public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
