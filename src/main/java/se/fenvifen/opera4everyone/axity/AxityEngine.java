package se.fenvifen.opera4everyone.axity;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenvifen.opera4everyone.axity.json.Command;
import se.fenvifen.opera4everyone.axity.json.Connect;
import se.fenvifen.opera4everyone.axity.json.Message;
import se.fenvifen.opera4everyone.axity.json.Play;
import se.fenvifen.opera4everyone.axity.json.PlayContentType;
import se.fenvifen.opera4everyone.axity.json.PlayLanguage;
import se.fenvifen.opera4everyone.axity.json.PlayList;
import se.fenvifen.opera4everyone.axity.json.PlayListRequest;
import se.fenvifen.opera4everyone.network.Timeouts;
import se.fenvifen.opera4everyone.opera.OperaPlayListItem;
import se.fenvifen.opera4everyone.opera.json.OperaPlayContentType;
import se.fenvifen.opera4everyone.utils.L;
import se.fenvifen.opera4everyone.utils.Preferences;

/**
 * Keeps at most one WebSocket per type_id, plus the null-type play-list connection. Results reach
 * Listener from the WebSocket callbacks.
 */
public final class AxityEngine extends WebSocketAdapter {

    private static final String TAG = "AxityEngine";

    private final Gson gson = new Gson();
    private final Context context;
    private final String appVersion;
    private final Listener listener;
    private final WebSocketFactory webSocketFactory =
            new WebSocketFactory().setConnectionTimeout(Timeouts.WEB_SOCKET_CONNECT_TIMEOUT);
    private final ArrayList<AxityConnection> connections = new ArrayList<>();

    //
    // Last started play item
    //
    private OperaPlayListItem playItem;

    //
    // Holding gotError flag to ignore other error callbacks (if any) after receiving the 1st error
    //
    private boolean gotError;

    /**
     * The interface for handling Axity messages.
     */
    public interface Listener {
        void onAxityError();
        void onAxityMessage(String type_id, Message message);
    }

    public AxityEngine(Context context, Listener listener, String appVersion) {
        this.listener = listener;
        this.context  = context;
        this.appVersion = appVersion;
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Clears gotError so a new session can report one error again. Then it opens the play-list
     * connection, with all ids null, which resolves the ids for playItem.
     */
    public void start(OperaPlayListItem playItem) {
        gotError = false;
        this.playItem = playItem;

        //
        // For getting play_id, lang_id and type_id(s) by using the given play_short_name
        // and language_name of the playItem
        //
        connect(null, null, null);
    }

    /**
     * This only asks each socket to close. Entries leave the list later, when onDisconnected or
     * onError calls removeConnection.
     */
    public synchronized void stop() {
        playItem = null;

        for (AxityConnection connection : connections) {
            disconnect(connection);
        }
    }

    /**
     * The host is read from preferences on every call, so a changed setting applies to the next
     * connection.
     */
    private String getWsUrl() {
        return "ws://" + Preferences.getAxityServer(context) + "/ws-connection";
    }

    @Override
    public void onConnected(WebSocket webSocket, Map<String, List<String>> headers) throws Exception {
        AxityConnection connection = getConnection(webSocket);

        if (connection != null) {
            String playIdLangIdTypeId = String.format("play_id[%s] lang_id[%s] type_id[%s] ",
                    connection.play_id, connection.lang_id, connection.type_id);
            L.d(TAG, playIdLangIdTypeId + "connected");

            // A null type_id marks the play-list connection, which asks for the play list. Any
            // other type_id sends Connect with the device and app details.
            Command command = connection.type_id == null ? new PlayListRequest() :
                    new Connect(connection.play_id, connection.lang_id, connection.type_id,
                            "phone", "Android", Build.VERSION.RELEASE, appVersion);

            String text = gson.toJson(command);
            webSocket.sendText(text);
            L.d(TAG, playIdLangIdTypeId + text);

            // The keep-alive clock starts only after the command is sent.
            connection.onConnect();
        }
    }

    @Override
    public void onError(WebSocket webSocket, WebSocketException cause) throws Exception {
        AxityConnection connection = getConnection(webSocket);

        if (connection != null) {
            L.e(TAG, String.format("playId[%s] lang_id[%s] type_id[%s] connection failed, error %s - %s",
                    connection.play_id, connection.lang_id, connection.type_id, cause.getError(), cause.getMessage()));
            removeConnection(connection);

            if (gotError) {
                // Ignore this error
                L.e(TAG, "gotError is true, do nothing");
            } else {
                L.e(TAG, "gotError is false, call error listener");
                gotError = true;
                listener.onAxityError();
            }
        }
    }

    @Override
    public void onDisconnected(WebSocket webSocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        AxityConnection connection = getConnection(webSocket);

        if (connection != null) {
            L.d(TAG, String.format("playId[%s] lang_id[%s] type_id[%s] disconnected, closedByServer[%b]",
                    connection.play_id, connection.lang_id, connection.type_id, closedByServer));
            removeConnection(connection);

            // The server closing the play-list connection while playItem still has no play_id
            // means the play list never arrived.
            if (closedByServer && connection.play_id == null && playItem.getPlay_id() == null) {
                // Axity server closed the "get play list" connection without sending
                // the play list. This is an error.
                L.e(TAG, "onDisconnected(): failed to get Axity play list");
                listener.onAxityError();
            }
        }
    }

    @Override
    public void onTextMessage(WebSocket webSocket, String text) throws Exception {
        AxityConnection connection = getConnection(webSocket);

        if (connection == null) {
            return;
        }

        // Only JSON syntax errors are caught here. Other exceptions from parsing or handling leave
        // this callback.
        try {
            L.d(TAG, "onTextMessage(): \"" + text + "\" is received on \"" + connection.type_id + "\"");
            String command = gson.fromJson(text, Command.class).getCommandName();

            switch (command) {
                case "playlist":
                    // The play-list connection has no further use, so it is closed before
                    // resolving. Connections for audio description and spoken subtitles are opened
                    // from handleAxityPlayList.
                    disconnect(connection);
                    handleAxityPlayList(gson.fromJson(text, PlayList.class).getPlays());
                    break;

                case "message":
                case "welcome":
                    // Messages are forwarded only when this connection's type_id is the resolved
                    // audio description or spoken subtitles id.
                    if (connection.type_id.equals(playItem.getTypeId("audio_description")) ||
                        connection.type_id.equals(playItem.getTypeId("spoken_subtitles"))) {
                        handleMessage(connection.type_id, gson.fromJson(text, Message.class));
                    }
                    break;

                case "alive":
                    connection.onKeepAlive();
                    break;

                default:
                    L.e(TAG, "\"" + command + "\" command is unknown");
                    break;
            }
        } catch (JsonSyntaxException e) {
            L.e(TAG, "onTextMessage(): failed to parse \"" + text + "\", " + e.getMessage());
        }
    }

    //
    // Get a connection for a given type_id (AD, SS, null)
    //
    private synchronized AxityConnection getConnection(String type_id) {
        // A null type_id finds the play-list connection.
        for (AxityConnection connection : connections) {
            if (TextUtils.equals(connection.type_id, type_id)) {
                return connection;
            }
        }

        return null;
    }

    //
    // Get the Axity connection that is associated with a webSocket
    //
    private synchronized AxityConnection getConnection(WebSocket webSocket) {
        for (int i = 0, len = connections.size(); i < len; i++) {
            AxityConnection connection = connections.get(i);

            if (connection.webSocket == webSocket) {
                return connection;
            }
        }

        L.e(TAG, "getConnection(webSocket): no connection for the given webSocket");
        return null;
    }

    //
    // Create a new connection
    //
    private synchronized void connectWebSocket(String play_id, String lang_id, String type_id) {
        String playIdLangIdTypeId = String.format("play_id[%s] lang_id[%s] type_id[%s] ",
                play_id, lang_id, type_id);
        String wsUrl = getWsUrl();
        L.d(TAG, playIdLangIdTypeId + "connecting to \"" + wsUrl + "\" ...");

        try {
            // The connection is added while this method still holds the lock, so callbacks that
            // look it up through the synchronized getConnection wait until it is listed. On
            // IOException nothing is added and the listener is not told.
            WebSocket webSocket = webSocketFactory.createSocket(wsUrl);
            // Read timeout on the underlying socket.
            webSocket.getSocket().setSoTimeout(Timeouts.WEB_SOCKET_READ_TIMEOUT);

            webSocket.addListener(this);
            webSocket.connectAsynchronously();

            AxityConnection connection = new AxityConnection(webSocket, play_id, lang_id, type_id);
            connections.add(connection);
        } catch (IOException cause) {
            L.e(TAG, playIdLangIdTypeId + "connection failed - " + cause.getMessage());
        }
    }

    //
    // Remove a connection from the list
    //
    private synchronized void removeConnection(AxityConnection connection) {
        final String playIdLangIdTypeId = String.format("play_id[%s] lang_id[%s] type_id[%s] ",
                connection.play_id, connection.lang_id, connection.type_id);
        // Detaches this engine so later callbacks from this socket are no longer handled here.
        connection.webSocket.removeListener(this);

        if (connections.remove(connection)) {
            L.d(TAG, playIdLangIdTypeId + "is removed");
        } else {
            L.e(TAG, playIdLangIdTypeId + "failed to be removed");
        }
    }

    /**
     * Connects a web socket to the Axity server.
     *
     * <p>
     * When the connection is established, a "connect" command is sent to the server, or a play
     * list request if type_id is null. Messages received for the connection are passed to the
     * listener by a call to onAxityMessage().
     * </p>
     *
     * <p>
     * To get the list of the play_ids, lang_ids and type_ids from the Axity server, make sure that
     * type_id is set to <b>null</b> when calling this method.
     * </p>
     *
     * @param play_id a play_id or null
     * @param lang_id a lang_id or null
     * @param type_id a type_id or null
     */
    public void connect(String play_id, String lang_id, String type_id) {
        //
        // Only one connection per type_id is kept. type_id is null to get a play list.
        //

        AxityConnection connection = getConnection(type_id);

        if (connection == null) {
            connectWebSocket(play_id, lang_id, type_id);
        } else {
            String playIdLangIdTypeId = String.format("connect(play_id[%s],lang_id[%s],type_id[%s]) ",
                    play_id, lang_id, type_id);
            WebSocketState state = connection.webSocket.getState();

            // An existing socket that is closed or closing is dropped, and connect runs again to
            // open a new one. In any other state the existing socket is kept and nothing new is
            // opened.
            switch (state) {
                case CLOSED:
                case CLOSING:
                    removeConnection(connection);
                    L.w(TAG, playIdLangIdTypeId + " an existing connection with closed or closing WebSocket is removed from the list");
                    connect(play_id, lang_id, type_id);
                    break;

                default:
                    L.w(TAG, playIdLangIdTypeId + " the existing connection already has the WebSocket in \"" + state + "\" state");
                    break;
            }
        }
    }

    /**
     * Disconnects the web socket of the given type_id from the Axity server.
     *
     * @param type_id a type_id AD, SS or null
     */
    public void disconnect(String type_id) {
        AxityConnection connection = getConnection(type_id);

        if (connection != null) {
            disconnect(connection);
        }
    }

    /**
     * This only requests the close. The entry stays listed until the disconnect or error callback
     * removes it.
     */
    private void disconnect(AxityConnection connection) {
        L.d(TAG, String.format("play_id[%s] lang_id[%s] type_id[%s] disconnecting ...",
                connection.play_id, connection.lang_id, connection.type_id));
        connection.webSocket.disconnect();
    }

    private void handleMessage(String type_id, Message message) {
        String file = message.getFile();
        String logText = String.format("handleMessage(type_id:%s,file:%s,delay:%s,audio_level:%s)",
                type_id, file, message.getDelay(), message.getAudio_level());

        // TextUtils.isEmpty also covers null, so messages without a file name are logged and never
        // reach the listener.
        if (TextUtils.isEmpty(file)) {
            L.e(TAG, logText + ": file name is missing");
        } else {
            L.d(TAG, logText);
            listener.onAxityMessage(type_id, message);
        }
    }

    //
    // Find the play_id, lang_id, type_ids according to play_names, language_name and content types
    // in the user's playlist (playItem)
    //
    private void handleAxityPlayList(Play[] plays){
        // Clears ids from an earlier resolution before the new ones are stored.
        playItem.reset();

        String play_short_name = playItem.play_name_short();

        // The first play whose short name matches and that has the language ends the search. A
        // matching play without the language is logged, and later plays are tried.
        for (Play play : plays) {
            if (play_short_name.equals(play.getPlay_name_short())) {
                String play_id = play.getPlay_id();
                playItem.setPlay_id(play_id);
                L.d(TAG, String.format("handleAxityPlayList(): \"%s\" resolved play_id is \"%s\"", play_short_name, play_id));

                String language_name = playItem.language.getLanguage_name();
                PlayLanguage[] languages = play.getLanguages();

                for (PlayLanguage language : languages) {
                    if (language_name.equals(language.getLang_name())) {
                        String lang_id = language.getLang_id();
                        playItem.setLang_id(lang_id);
                        L.d(TAG, String.format("handleAxityPlayList(): \"%s\" resolved lang_id is \"%s\"", play_short_name, lang_id));

                        // Ids for both types are stored even when a type is disabled, but a socket
                        // is opened only for the enabled ones.
                        for (OperaPlayContentType type : playItem.language.getTypes()) {
                            String type_name_short = type.getType_name_short();

                            // Compare the opera user play item with the play lists to find out the ids
                            for (PlayContentType contentType : language.getTypes()) {
                                if (type_name_short.equals(contentType.getType_name_short())) {
                                    String type_id = contentType.getType_id();

                                    if (type.isAudioDescription()) {
                                        playItem.putTypeId("audio_description", type_id);
                                        L.d(TAG, String.format("handleAxityPlayList(): \"%s\" resolved AUDIO DESCRIPTION type_id is \"%s\"", play_short_name, type_id));

                                        // Proceed further only if AD is enabled
                                        if (playItem.isAudioDescriptionEnabled()) {
                                            connect(play_id, lang_id, type_id);
                                        }
                                    } else if (type.isSpokenSubtitles()) {
                                        playItem.putTypeId("spoken_subtitles", type_id);
                                        L.d(TAG, String.format("handleAxityPlayList(): \"%s\" resolved SPOKEN SUBTITLES type_id is \"%s\"", play_short_name, type_id));

                                        // Proceed further only if SS is enabled
                                        if (playItem.areSpokenSubtitlesEnabled()) {
                                            connect(play_id, lang_id, type_id);
                                        }
                                    }
                                }
                            }
                        }

                        return;
                    }
                }

                L.e(TAG, "handleAxityPlayList(): no match for \"" + language_name + "\" language_name in Axity playlist");
            }
        }

        // Also reached when a play matched but its language did not, so both errors are logged.
        L.e(TAG, "handleAxityPlayList(): no match for \"" + play_short_name + "\" play_short_name in Axity playlist");
    }
}
