/*
 * Top-level play-list object; getPlays returns null when no plays array was parsed.
 */
package se.fenvifen.opera4everyone.opera.json;

public class OperaPlayListCommand {

    private OperaPlay[] plays;
    private String command;

    public OperaPlay[] getPlays() {
        return plays;
    }

}
