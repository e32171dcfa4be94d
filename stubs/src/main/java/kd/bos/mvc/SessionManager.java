/* Stand-in for the host platform: the user's session, holding values and the opened pages. */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, String> values = new HashMap<>();

    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    /** The host keeps every page it opens. */
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }
}
