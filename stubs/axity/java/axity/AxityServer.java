package axity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the Axity cue server, which can't be had here. It answers the app's play list
 * request with the catalogue in a JSON file, welcomes "connect" requests and keeps each
 * connection's typeid, sends "alive" to every connection at a fixed interval, and sends cue
 * messages to the connections of a typeid: typed on standard input as {@code <typeid> <file>
 * [delay]}, or through {@link #send} from a test.
 */
public final class AxityServer extends WebSocketServer {

    static final long ALIVE_INTERVAL_MILLIS = 10000;

    private final Path catalogue;
    private final Timer aliveTimer = new Timer("axity-alive", true);

    public AxityServer(InetSocketAddress address, Path catalogue) {
        super(address);
        this.catalogue = catalogue;
        setReuseAddr(true);
    }

    /** Sends a cue to the connections of the typeid; returns how many it reached. */
    public int send(String typeId, String file, String delay) {
        final JsonObject message = new JsonObject();
        message.addProperty("command", "message");
        message.addProperty("file", file);
        if (delay != null) {
            message.addProperty("delay", delay);
        }
        int sent = 0;
        for (WebSocket connection : getConnections()) {
            if (typeId.equals(connection.getAttachment())) {
                try {
                    connection.send(message.toString());
                    sent++;
                } catch (WebsocketNotConnectedException closing) {
                    // it closed meanwhile, so it is not counted as reached
                }
            }
        }
        return sent;
    }

    @Override public void onStart() {
        aliveTimer.schedule(new TimerTask() {
            @Override public void run() {
                broadcast("{\"command\":\"alive\"}");
            }
        }, ALIVE_INTERVAL_MILLIS, ALIVE_INTERVAL_MILLIS);
    }

    @Override public void stop(int timeout, String closeMessage) throws InterruptedException {
        aliveTimer.cancel();
        super.stop(timeout, closeMessage);
    }

    @Override public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override public void onMessage(WebSocket connection, String text) {
        final JsonObject request = JsonParser.parseString(text).getAsJsonObject();
        switch (request.get("command").getAsString()) {
            case "playlist":
                try {
                    final String plays = new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8);
                    connection.send("{\"command\":\"playlist\",\"plays\":" + plays + "}");
                } catch (IOException e) {
                    // No list to give: the connection is closed without one.
                    connection.close(CloseFrame.UNEXPECTED_CONDITION, "no play list: " + e.getMessage());
                }
                break;
            case "connect":
                connection.setAttachment(request.get("typeid").getAsString());
                connection.send("{\"command\":\"welcome\"}");
                System.out.println("typeid " + connection.getAttachment() + " connected");
                break;
            default:
                break;
        }
    }

    @Override public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        if (connection.getAttachment() != null) {
            System.out.println("typeid " + connection.getAttachment() + " disconnected");
        }
    }

    @Override public void onError(WebSocket connection, Exception e) {
        System.err.println("axity stand-in: " + e);
    }

    /** Arguments: [port] [catalogue file]; defaults 8766 and stubs/axity/plays.json. */
    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
        final Path catalogue = Paths.get(args.length > 1 ? args[1] : "stubs/axity/plays.json");
        final AxityServer server = new AxityServer(new InetSocketAddress("127.0.0.1", port), catalogue);
        server.start();
        System.out.println("Axity stand-in on ws://localhost:" + port + "/ws-connection;"
            + " type <typeid> <file> [delay] to send a cue");
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            final String[] words = line.trim().split("\\s+");
            if (words.length == 2 || words.length == 3) {
                final int sent = server.send(words[0], words[1], words.length == 3 ? words[2] : null);
                System.out.println("sent to " + sent + " connection(s)");
            } else if (!line.trim().isEmpty()) {
                System.out.println("type <typeid> <file> [delay]");
            }
        }
    }
}
