/* Stand-in for the host platform: the current user's language. */
package kd.bos.lang;

public enum Lang {

    zh_CN("zh-CN");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public static Lang get() {
        return zh_CN;
    }

    public String getLangTag() {
        return langTag;
    }
}
