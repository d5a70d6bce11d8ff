package se.fenvifen.opera4everyone;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import se.fenvifen.opera4everyone.utils.StorageUtils;

/** The app started with the web stand-in served, and what a user does on its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    WebServer web;
    Host host;
    MainActivity activity;

    @Before public void serveTheWebStandIn() throws Exception {
        web = new WebServer(WebServer.STAND_IN);
        host = new Host();
    }

    @After public void stopTheWebStandIn() {
        web.close();
    }

    /** Starts the main screen and lets the play list load. */
    void startApp() {
        activity = host.startMainActivity();
        host.runBackground();
    }

    File soundsDir() {
        return StorageUtils.getApplicationFilesDirectory(host.app, "sounds");
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    DialogFragment dialog(Class<? extends DialogFragment> type) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(View view) {
        view.performClick();
        host.idle();
    }

    View row(int position) {
        return Host.row(activity, position);
    }

    /** Opens the play at the position on the list and downloads its package. */
    void download(int position) {
        click(row(position));
        click(view(R.id.play_or_download_group));
        host.runBackground();
    }
}
