/*
 * One language of a play, holding its id and name plus the content types available in that
 * language.
 */
package se.fenvifen.opera4everyone.axity.json;

public final class PlayLanguage {

    private String lang_id;
    private String lang_name;
    private PlayContentType[] types;

    public String getLang_id() {
        return lang_id;
    }

    public String getLang_name() {
        return lang_name;
    }

    public PlayContentType[] getTypes() {
        return types;
    }
}
