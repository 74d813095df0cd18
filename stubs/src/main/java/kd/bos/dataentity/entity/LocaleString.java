// Stand-in for the host platform: a text in several languages.
package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * A text per language code; the current language is zh_CN.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed to zh_CN in this stub; the host takes the request's language.
     */
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public String getLocaleValue() {
        return get(CURRENT);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
