/*
 * Incoming message record holding text, file, delay and audio level as strings. The private fields
 * have no setters or constructor, so only reflection, such as a field-based JSON parser, can fill
 * them.
 */
package se.fenvifen.opera4everyone.axity.json;

public final class Message {
    public static final String COMMAND_ID = "message";

    private String text;
    private String audio_level;
    private String file;
    private String command;
    private String delay;

    public String getText() {
        return  text;
    }

    public String getFile() {
        return  file;
    }

    public String getDelay() {
        return  delay;
    }

    public String getAudio_level() {
        return  audio_level;
    }
}
