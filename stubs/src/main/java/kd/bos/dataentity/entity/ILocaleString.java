// Stand-in for the host platform: a text in several languages.
package kd.bos.dataentity.entity;

/**
 * A text that has a value per language.
 */
public interface ILocaleString {

    /**
     * @return the text of the current language
     */
    String getLocaleValue();

    /**
     * @return the Chinese text
     */
    String getLocaleValue_zh_CN();

    /**
     * Sets the Chinese text, leaving the other languages as they are.
     */
    void setLocaleValue_zh_CN(String value);
}
