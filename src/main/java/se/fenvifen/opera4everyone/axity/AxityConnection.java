/*
 * Pairs one WebSocket with the play, language and type ids it was opened for, and logs the time
 * between keep-alive messages, counted from connect and then from each keep-alive.
 */
package se.fenvifen.opera4everyone.axity;

import com.neovisionaries.ws.client.WebSocket;

import se.fenvifen.opera4everyone.utils.L;

final class AxityConnection {

    private final String TAG = AxityConnection.class.getSimpleName();
    public final WebSocket webSocket;
    public final String play_id;
    public final String lang_id;
    /**
     * Null on the connection that only requests the play list; otherwise the content type this
     * socket carries.
     */
    public final String type_id;

    //
    // For measuring keep alive intervals
    //
    private long start;

    AxityConnection(WebSocket webSocket, String play_id, String lang_id, String type_id) {
        this.webSocket = webSocket;
        this.play_id = play_id;
        this.lang_id = lang_id;
        this.type_id = type_id;
    }

    void onConnect() {
        start = System.nanoTime();
    }

    void onKeepAlive() {
        long now = System.nanoTime();
        // nanoTime counts elapsed time rather than clock time, so dividing by one billion gives
        // seconds: 30,000,000,000 ns logs as 30.00 sec.
        long elapsed = now - start;
        start = now;
        L.d(TAG, String.format("+++ [%s] keep alive interval is %.2f sec.", type_id,
                elapsed / 1000000000.0));
    }
}
