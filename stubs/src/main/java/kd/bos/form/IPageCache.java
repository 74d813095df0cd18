// Stand-in for the host platform.
package kd.bos.form;

import java.util.Map;

/**
 * The text cache of one page, kept by page id for as long as the page lives.
 */
public interface IPageCache {

    String getPageId();

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();
}
