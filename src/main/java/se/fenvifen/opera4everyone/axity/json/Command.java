/*
 * Base for outgoing command objects: holds the command name that each subclass sets in its
 * constructor from the constants below.
 */
package se.fenvifen.opera4everyone.axity.json;

public class Command {

    public static final String CONNECT = "connect";
    public static final String WELCOME = "welcome";
    public static final String MESSAGE = "message";
    public static final String PLAY_LIST = "playlist";
    public static final String KEEP_ALIVE = "alive";

    protected String command;

    public String getCommandName() {
        return command;
    }
}
