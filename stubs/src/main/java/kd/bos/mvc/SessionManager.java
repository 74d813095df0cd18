// Stand-in for the host platform.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/**
 * The pages open in the current session, by page id.
 */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /**
     * @return the open page of that id, or null once it is closed
     */
    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /**
     * Opens a page in the session.
     */
    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }
}
