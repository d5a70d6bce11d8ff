/*
 * Outgoing request that carries only the PLAY_LIST command name.
 */
package se.fenvifen.opera4everyone.axity.json;

public final class PlayListRequest extends Command {

    public PlayListRequest() {
        command = PLAY_LIST;
    }
}
