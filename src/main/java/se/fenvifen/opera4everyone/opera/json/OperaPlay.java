package se.fenvifen.opera4everyone.opera.json;

/**
 * Represents a <b>play</b> element in a json list/document. Looks something like this:<br/>
 * {<br/>
 * <ul>
 * "play_name": "play name"<br/>
 * "play_name_short": "short name"<br/>
 * "languages": [
 * </ul>
 * &nbsp;&nbsp;&nbsp;&nbsp;{ ... },<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;{ ... }<br/>
 * &nbsp;&nbsp;]<br/>
 * }<br/>
 * Not all elements will be present.
 */
public final class OperaPlay {

    /**
     * Gson fills these by field name, so each name must match its json key exactly.
     */
    private String play_name, play_name_short;

    // A play without a languages array keeps this empty one.
    private OperaPlayLanguage[] languages = new OperaPlayLanguage[0];

    public String getPlay_name() {
        return play_name;
    }

    public String getPlay_name_short() {
        return play_name_short;
    }

    public OperaPlayLanguage[] getLanguages() {
        return languages;
    }

    /**
     * Returns the OperaPlayLanguage of this OperaPlay instance that matches the specified
     * language name.
     *
     * @param languageName the language name to search for.
     * @return the OperaPlayLanguage that matches the specified language name or null iff
     * no such language exists in this instance.
     */
    public OperaPlayLanguage getLanguage(String languageName) {
        // A null languageName throws. When several languages share a name, the first one is
        // returned.
        for (OperaPlayLanguage language : languages)
            if (languageName.equals(language.getLanguage_name()))
                return language;
        return null;
    }

    /**
     * @return true iff this OperaPlay object has a text component with at least
     * one language.
     */
    public boolean hasText() {
        // True if any language has text. An empty languages array gives false.
        for (OperaPlayLanguage language : languages) {
            if (language.hasText()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true iff this OperaPlay object has a spoken subtitles component
     * with at least one language.
     */
    public boolean hasSpokenSubtitles() {
        // An empty or missing languages array gives false.
        for (OperaPlayLanguage language : languages) {
            if (language.hasSpokenSubtitles()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true iff this OperaPlay object has a audio description component
     * with at least one language.
     */
    public boolean hasAudioDescription() {
        for (OperaPlayLanguage language : languages) {
            if (language.hasAudioDescription()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a transient, non-networked, instance of this class with <code>play_name_short</code>
     * set to the value of <code>play_name_short</code> and <code>play_name</code> set to the value
     * of <code>play_name</code>.
     */
    public static OperaPlay newDemoInstance(String play_name_short, String play_name, OperaPlayLanguage... languages) {
        // The varargs array is stored as passed, so later changes to it show in this play.
        OperaPlay play = new OperaPlay();
        play.play_name_short = play_name_short;
        play.play_name = play_name;
        play.languages = languages;
        return play;
    }
}
