/*
 * Holds the one set of shared app components, created by Application at startup and reached from
 * any Activity or Service through getInstance.
 */
package se.fenvifen.opera4everyone;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import se.fenvifen.opera4everyone.audio.AudioEngine;
import se.fenvifen.opera4everyone.axity.AxityEngine;
import se.fenvifen.opera4everyone.network.NetworkMonitor;
import se.fenvifen.opera4everyone.network.ZipDownloadManager;
import se.fenvifen.opera4everyone.opera.OperaPlayListItem;

final class Globals {

    /**
     * Reaches the Application through the Activity or Service; any other context type throws, and
     * the app object must be this package's Application.
     */
    static Globals getInstance(Context context) {

        android.app.Application app;

        if(context instanceof Activity)
            app = ((Activity)context).getApplication();
        else if(context instanceof Service)
            app = ((Service)context).getApplication();
        else
            throw new RuntimeException("the context is neither Activity nor Service instance");

        return ((Application)app).getGlobals();
    }

    final Context applicationContext;
    final DataModel dataModel;
    final Storage storage;
    final NetworkMonitor networkMonitor;
    final AudioEngine audioEngine;
    final ZipDownloadManager<OperaPlayListItem> zipDownloadManager;
    final Controller controller;
    final AxityEngine axityEngine;
    private boolean allPermissionsGranted;

    /**
     * Order matters here. The download manager reports completions to the data model, which marks
     * items as downloaded, and the controller is built before the Axity engine because the engine
     * takes it as its listener.
     */
    Globals(Context applicationContext, String versionName){

        this.applicationContext = applicationContext.getApplicationContext();

        dataModel = new DataModel();
        storage = new Storage(this.applicationContext);
        networkMonitor = new NetworkMonitor(this.applicationContext);
        // These type names match the ones Controller uses to queue and stop audio.
        audioEngine = new AudioEngine(this.applicationContext, new String[] { "spoken_subtitles", "audio_description" });
        zipDownloadManager = new ZipDownloadManager<>();
        zipDownloadManager.addDownloadCompleteListener(dataModel);
        controller = new Controller(this);
        axityEngine = new AxityEngine(this.applicationContext, controller, versionName);
        allPermissionsGranted = false;
    }

    void onAllPermissionsGranted() {
        allPermissionsGranted = true;
    }

    boolean areAllPermissionsGranted() { return allPermissionsGranted; }
}
