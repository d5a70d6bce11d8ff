/*
 * Play list reply: plays contain languages, which in turn contain content types.
 */
package se.fenvifen.opera4everyone.axity.json;

public final class PlayList {

    private String command;
    private Play[] plays;

    public Play[] getPlays() {
        return plays;
    }
}
