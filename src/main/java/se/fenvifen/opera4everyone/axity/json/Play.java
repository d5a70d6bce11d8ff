/*
 * One entry of a play list: an id, a short name and the languages it is offered in. All three are
 * exposed read-only through getters.
 */
package se.fenvifen.opera4everyone.axity.json;

public final class Play {

    private String play_id;
    private String play_name_short;
    private PlayLanguage[] languages;

    public String getPlay_id() {
        return play_id;
    }

    public PlayLanguage[] getLanguages() {
        return languages;
    }

    public String getPlay_name_short() {
        return play_name_short;
    }
}
