/*
 * Describes one content type of a language by its short type name. Each is-method compares that
 * name with one constant, so a null or unknown name answers false to all three. The demo factories
 * build instances with one of the constants set.
 */
package se.fenvifen.opera4everyone.opera.json;

public final class OperaPlayContentType {

    public static final String TEXT = "text";
    public static final String SPOKEN_SUBTITLES = "spoken_subtitles";
    public static final String AUDIO_DESCRIPTION = "audio_description";

    private String type_name_short;

    public String getType_name_short() {
        return type_name_short;
    }

    public boolean isText() {
        // The constant is on the left, so a missing type_name_short gives false instead of
        // throwing.
        return TEXT.equals(type_name_short);
    }

    public boolean isSpokenSubtitles() {
        return SPOKEN_SUBTITLES.equals(type_name_short);
    }

    public boolean isAudioDescription() {
        return AUDIO_DESCRIPTION.equals(type_name_short);
    }

    private static OperaPlayContentType newDemoInstance(String type_name_short) {
        OperaPlayContentType operaPlayContentType = new OperaPlayContentType();
        operaPlayContentType.type_name_short = type_name_short;
        return operaPlayContentType;
    }

    public static OperaPlayContentType newDemoText() {
        return newDemoInstance(TEXT);
    }

    public static OperaPlayContentType newDemoSpokenSubtitles() {
        return newDemoInstance(SPOKEN_SUBTITLES);
    }

    public static OperaPlayContentType newDemoAudioDescription() {
        return newDemoInstance(AUDIO_DESCRIPTION);
    }
}
