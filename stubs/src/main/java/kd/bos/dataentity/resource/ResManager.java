/* Stand-in for the host platform: localized texts, here the given Chinese text itself. */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class ResManager {

    /** The text with {0}, {1}, ... filled from the arguments. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        LocaleString localeString = new LocaleString();
        localeString.put(Lang.get().name(), text);
        return localeString;
    }
}
