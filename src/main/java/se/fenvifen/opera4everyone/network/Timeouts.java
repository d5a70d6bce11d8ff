/*
 * Holds connection and read timeouts for network calls as constants; DEFAULT_CONNECT_TIMEOUT, at
 * 1200000 ms, is twenty minutes, twenty times the read timeout.
 */
package se.fenvifen.opera4everyone.network;

public final class Timeouts {
    // All timeouts are in milliseconds.
    public static final int DEFAULT_CONNECT_TIMEOUT = 1200000;
    public static final int DEFAULT_READ_TIMEOUT = 60000;

    public static final int WEB_SOCKET_CONNECT_TIMEOUT = 30000;
    public static final int WEB_SOCKET_READ_TIMEOUT = 30000;

    private Timeouts() {

    }
}
