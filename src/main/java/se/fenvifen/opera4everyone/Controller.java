/*
 * Central point through which UI and service code reach the shared components held in Globals. It
 * forwards network, headset and storage queries, starts and stops the Axity and audio engines, and
 * runs the play list request. A fetched play list passes through postProcessOperaPlayList, which
 * filters by the chosen language and reconciles packages on disk, before it lands in the data
 * model. Axity messages for the selected item are routed to the audio engine by type ID, while
 * load failures and engine errors fan out to registered listeners. Single-slot handlers relay UI
 * clicks to whichever screen registered last.
 */
package se.fenvifen.opera4everyone;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

import se.fenvifen.opera4everyone.audio.AudioEngine;
import se.fenvifen.opera4everyone.axity.AxityEngine;
import se.fenvifen.opera4everyone.axity.json.Message;
import se.fenvifen.opera4everyone.network.NetworkMonitor;
import se.fenvifen.opera4everyone.network.ZipDownloadManager;
import se.fenvifen.opera4everyone.opera.OperaPlayListItem;
import se.fenvifen.opera4everyone.opera.OperaPlayListRequest;
import se.fenvifen.opera4everyone.opera.json.OperaPlay;
import se.fenvifen.opera4everyone.opera.json.OperaPlayLanguage;
import se.fenvifen.opera4everyone.utils.Misc;
import se.fenvifen.opera4everyone.utils.Preferences;
import se.fenvifen.opera4everyone.utils.StorageUtils;

/** The app controller, mediates access between components. */
public final class Controller
    implements
        OperaPlayListRequest.PostProcessor,
        OperaPlayListRequest.Listener,
        AxityEngine.Listener,
        ZipDownloadManager.PreUnzipHandler<OperaPlayListItem> {

    /**
     * Receives play list load failures; both overloads are relayed from the request callbacks
     * after the in-flight request has been cleared.
     */
    public interface PlayListFailureListener {
        void onPlayListLoadFailure(String message, int code);
        void onPlayListLoadFailure(Throwable throwable);
    }

    public interface AxityErrorListener {
        void onAxityError();
    }

    /**
     * PlayListSelectionHandler, ShowUsageHandler and ShowOperaInfoHandler each have a single slot:
     * setting one replaces the previous handler, and a click with none set is ignored.
     */
    public interface PlayListSelectionHandler {
        void onPlayListItemSelected();
    }

    public interface ShowUsageHandler {
        void onShowUsage();
    }

    public interface ShowOperaInfoHandler {
        void onShowOperaInfo();
    }

    private final Globals globals;

    /**
     * Both are captured on the thread that constructs the controller, which is
     * Application.onCreate via Globals. The handler therefore posts to that thread's looper, and
     * runOnUiThread treats that thread as the UI thread.
     */
    private final Handler handler = new Handler();
    private final Thread uiThread = Thread.currentThread();

    /**
     * Non-null only while a request is in flight; each completion callback (loaded, failure,
     * cancelled) resets it, and getPlayList and isPlayListLoading rely on that.
     */
    private OperaPlayListRequest playListRequest;
    private final ArrayList<PlayListFailureListener> playListFailureListeners = new ArrayList<>();
    private final ArrayList<AxityErrorListener> axityErrorListeners = new ArrayList<>();

    /**
     * The context must be an Activity or Service, otherwise Globals.getInstance throws.
     */
    static public Controller getInstance(Context context) {
        return Globals.getInstance(context).controller;
    }

    Controller(Globals globals) {
        this.globals = globals;
    }

    public Context getApplicationContext() {
        return globals.applicationContext;
    }

    public DataModel getDataModel() {
        return globals.dataModel;
    }

    public ZipDownloadManager<OperaPlayListItem> getDownloadManager() {
        return globals.zipDownloadManager;
    }

    /**
     * Called before a new package is unzipped: it clears the files of every existing package
     * directory under the sounds root and marks every play list item as not downloaded, so no
     * earlier package still counts as downloaded.
     */
    public void onPreUnZip(OperaPlayListItem item) {
        // clean up downloads
        final File soundsDir = getSoundsRootDir();

        for(final String dirName : StorageUtils.listDirectories(soundsDir))
            StorageUtils.deleteAllFiles(new File(soundsDir,dirName));

        final int size = globals.dataModel.getPlayListSize();
        for(int i = 0; i < size; ++i)
            globals.dataModel.getPlayListItem(i).setPackageDownloaded(false);
    }

    void onAllPermissionsGranted() {
        globals.onAllPermissionsGranted();
    }

    public boolean areAllPermissionsGranted() { return globals.areAllPermissionsGranted(); }

    /** @return the current network state */
    public NetworkInfo.DetailedState getWifiNetworkState() {
        return globals.networkMonitor.getWifiNetworkState();
    }

    /**
     * Register a listener to be notified when the Wifi adapter state
     * changes.
     * @param listener the listener to register.
     */
    public void addWifiAdapterStateListener(NetworkMonitor.WifiAdapterStateListener listener) {
        globals.networkMonitor.addWifiAdapterStateListener(listener);
    }

    /**
     * Unregister an adapter state listener.
     * @param listener the listener to unregister.
     */
    public void removeWifiAdapterStateListener(NetworkMonitor.WifiAdapterStateListener listener) {
        globals.networkMonitor.removeWifiAdapterStateListener(listener);
    }

    /**
     * Register a listener to be notified when the Wifi network state
     * changes.
     * @param listener the listener to register.
     */
    public void addWifiNetworkStateListener(NetworkMonitor.WifiNetworkStateListener listener) {
        globals.networkMonitor.addWifiNetworkStateListener(listener);
    }

    /**
     * Unregister a network state listener.
     * @param listener the listener to unregister.
     */
    public void removeWifiNetworkStateListener(NetworkMonitor.WifiNetworkStateListener listener) {
        globals.networkMonitor.removeWifiNetworkStateListener(listener);
    }

    /** @return the current adapter state */
    public int getWifiAdapterState() { return globals.networkMonitor.getWifiAdapterState(); }

    public WifiInfo getConnectionInfo() {
        return globals.networkMonitor.getConnectionInfo();
    }

    public String getExpectedSSID() {
        return globals.networkMonitor.getExpectedSSID();
    }

    /**
     * Expects a selected play list item; the engine is started for that item.
     */
    public void startAxityEngine() {
        globals.axityEngine.start(globals.dataModel.getSelectedPlayListItem());
    }

    /**
     * Stops both audio playback and the Axity engine; ForegroundService calls this when it stops
     * and again when it is destroyed.
     */
    public void stopAxityEngine() {
        globals.audioEngine.stop();
        globals.axityEngine.stop();
    }

    void addPlayListFailureListener(PlayListFailureListener listener) {
        playListFailureListeners.add(listener);
    }

    void removePlayListFailureListener(PlayListFailureListener listener) {
        playListFailureListeners.remove(listener);
    }

    public void addAxityErrorListener(AxityErrorListener listener) {
        axityErrorListeners.add(listener);
    }

    public void removeAxityErrorListener(AxityErrorListener listener) {
        axityErrorListeners.remove(listener);
    }

    /**
     * Starts at most one request at a time, so a call while one is in flight does nothing. The URL
     * comes from preferences, and the controller is passed as both post-processor and listener.
     */
    public void getPlayList() {
        if(playListRequest == null) {
            playListRequest = OperaPlayListRequest.exec(
                globals.axityEngine.getGson(),
                Preferences.getOperaPlayListUrl(globals.applicationContext),
                this,
                this);
        }
    }

    /**
     * True on an emulator. Otherwise Wifi must be CONNECTED and the SSID, with double quotes
     * stripped, must equal the expected SSID; for example, a reported SSID of abc wrapped in
     * quotes becomes abc before it is compared with getExpectedSSID().
     */
    public boolean isOperaNetworkConnected() {

        if(Misc.isUnderEmulator())
            return true;

        if(getWifiNetworkState() != NetworkInfo.DetailedState.CONNECTED)
            return false;

        return getConnectionInfo().getSSID().replace("\"", "").equals(getExpectedSSID());
    }

    public boolean isPlayListLoading() { return playListRequest != null; }

    /**
     * Builds the item list from the fetched plays and reconciles downloads. Plays without the
     * preferred language are dropped, items whose package name matches a directory under the
     * sounds root are flagged as downloaded, and directories that match no item are deleted.
     * Example: directories A and B with items for packages A and C give A flagged, C unflagged and
     * B deleted.
     */
    @Override public ArrayList<OperaPlayListItem> postProcessOperaPlayList(OperaPlay[] plays) {

        final File soundsDir = getSoundsRootDir();
        final String[] downloads = StorageUtils.listDirectories(soundsDir);
        final ArrayList<String> haveDownload = new ArrayList<>(plays.length);
        final String langName = Preferences.getOperaLangName(globals.applicationContext);
        final ArrayList<OperaPlayListItem> list = new ArrayList<>(plays.length);

        for(final OperaPlay play : plays) {

            final OperaPlayLanguage lang = play.getLanguage(langName);

            if(null == lang) // skip if selected language is not available
                continue;

            final OperaPlayListItem playListItem = new OperaPlayListItem(play, lang);

            // check if we have already downloaded the zip package for this configuration

            for(final String download : downloads) {
                // Only the first matching directory counts; its name is remembered so that the
                // cleanup below keeps it.
                if(download.equals(playListItem.packageName())) {
                    haveDownload.add(download);
                    playListItem.setPackageDownloaded(true);
                    break;
                }
            }

            list.add(playListItem);
        }

        // delete all downloads not matching any playlist item,
        // so old downloads do not fill up the device's storage

        for(final String download : downloads)
            if(!haveDownload.contains(download))
                StorageUtils.deleteAllFiles(new File(soundsDir, download));

        return list;
    }

    /**
     * Clears the in-flight request before handing the list to the data model, which stores it and
     * notifies its play list listeners.
     */
    @Override public void onOperaPlayListLoaded(ArrayList<OperaPlayListItem> playList) {
        completePlayListRequest();
        globals.dataModel.onOperaPlayListLoaded(playList);
    }

    @Override public void onOperaPlayListLoadFailure(Throwable throwable)     {
        completePlayListRequest();
        for(PlayListFailureListener listener : playListFailureListeners) {
            listener.onPlayListLoadFailure(throwable);
        }
    }

    @Override public void onOperaPlayListLoadFailure(String errorMessage, int code) {
        completePlayListRequest();
        for(PlayListFailureListener listener : playListFailureListeners) {
            listener.onPlayListLoadFailure(errorMessage, code);
        }
    }

    /**
     * Dispatches by comparing the message type ID with the selected item's IDs for
     * spoken_subtitles and audio_description, and drops any other type ID. The type name also
     * serves as the audio queue name, matching the names given to AudioEngine in Globals.
     */
    @Override public void onAxityMessage(String typeId, Message message) {

        final OperaPlayListItem item = getDataModel().getSelectedPlayListItem();
        final String packageName = item.packageName();

        // use type ID when dispatching the messages

        if(typeId.equals(item.getTypeId("spoken_subtitles")))
            handleAxityAudioMessage("spoken_subtitles", packageName, message);
        else if(typeId.equals(item.getTypeId("audio_description")))
            handleAxityAudioMessage("audio_description", packageName, message);
    }

    /**
     * Listener calls are moved to the UI thread because this may be called from any thread;
     * ForegroundService reacts by stopping itself.
     */
    @Override public void onAxityError() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                for(AxityErrorListener listener : axityErrorListeners)
                    listener.onAxityError();
            }
        });
    }

    /**
     * Cancellation only clears the in-flight request, so a later getPlayList can start a new one;
     * no listener is told.
     */
    @Override public void onOperaPlayListLoadCancelled() { completePlayListRequest(); }

    private void completePlayListRequest() { playListRequest = null; }

    public void addHeadsetListener(AudioEngine.HeadsetListener listener) {
        globals.audioEngine.addHeadsetListener(listener);
    }

    public void removeHeadsetListener(AudioEngine.HeadsetListener listener) {
        globals.audioEngine.removeHeadsetListener(listener);
    }

    public boolean isHeadsetConnected() {
        return globals.audioEngine.isHeadsetConnected();
    }

    void setPlayListSelectionHandler(PlayListSelectionHandler handler) {
        playListSelectionHandler = handler;
    }

    void removePlayListSelectionHandler() {
        playListSelectionHandler = null;
    }

    /**
     * Selects the item in the data model before notifying the handler, so the handler sees the new
     * selection.
     */
    public void onPlayListItemClick(int position) {
        globals.dataModel.selectPlayListItem(position);

        if (playListSelectionHandler != null)
            playListSelectionHandler.onPlayListItemSelected();
    }

    private PlayListSelectionHandler playListSelectionHandler;

    void setShowUsageHandler(ShowUsageHandler handler) { showUsageHandler = handler; }
    void removeShowUsageHandler() { showUsageHandler = null; }

    public void onShowUsageClick() {
        if(showUsageHandler != null)
            showUsageHandler.onShowUsage();
    }

    private ShowUsageHandler showUsageHandler;

    void setShowOperaInfoHandler(ShowOperaInfoHandler handler) { showOperaInfoHandler = handler; }
    void removeShowOperaInfoHandler() { showOperaInfoHandler = null; }

    public void onShowOperaInfoClick() {
        if(showOperaInfoHandler != null)
            showOperaInfoHandler.onShowOperaInfo();
    }

    private ShowOperaInfoHandler showOperaInfoHandler;

    private File getSoundsRootDir() {
        return globals.storage.getSoundsRootDir();
    }

    public File getTmpDir() {
        return globals.storage.getTmpDir();
    }
    /**
     * Resolves to a directory named after the package under the sounds root, the same layout that
     * onPreUnZip and postProcessOperaPlayList scan.
     */
    public File getPackageDir(String packageName) { return new File(getSoundsRootDir(), packageName); }

    public File getSoundFile(String packageName, String fileName) {
        return globals.storage.getSoundFile(packageName, fileName);
    }

    /**
     * Queues the message's sound file from the package under the given type name. The delay is
     * parsed as an integer; a missing or non-numeric value makes Integer.valueOf throw and the
     * delay stays 0, so "250" gives 250 while "abc" gives 0.
     */
    private void handleAxityAudioMessage(String typeName, String packageName, Message message) {

        int delay = 0;

        try {
            delay = Integer.valueOf(message.getDelay());
        }
        catch(Exception ex) {
            // no valid delay given, play without delay
        }

        globals.audioEngine.enqueue(
            typeName,
            getSoundFile(packageName, message.getFile()),
            delay);
    }

    /**
     * Turning a type on connects the Axity engine for the selected play, language and type ID;
     * turning it off disconnects that type ID and stops its audio queue. Expects a selected item,
     * and does nothing if that item has no type ID for the name.
     */
    void handleAudioToggle(String typeName, boolean enable) {

        final OperaPlayListItem item = getDataModel().getSelectedPlayListItem();
        final String typeId = item.getTypeId(typeName);

        if(typeId != null) {
            if(enable)
                globals.axityEngine.connect(
                    item.getPlay_id(),
                    item.getLang_id(),
                    typeId);
            else {
                globals.axityEngine.disconnect(typeId);
                globals.audioEngine.stop(typeName);
            }
        }
    }

    /**
     * Runs the action at once when called on the controller's construction thread; from any other
     * thread it is posted to that thread's handler and runs later.
     */
    public void runOnUiThread(Runnable action) {
        if(Thread.currentThread() != uiThread)
            handler.post(action);
        else
            action.run();
    }
}
