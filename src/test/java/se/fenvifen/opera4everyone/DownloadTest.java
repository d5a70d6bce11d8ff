/*
 * Covers the package download started from the play screen. A download unzips the package into its
 * own folder under the sounds directory, removes the folders of other packages and switches the
 * screen from Download to Start. A cancelled download leaves no folder behind. A download failing
 * on the web server shows an error dialog, and a package URL that the app rejects shows a toast
 * without starting.
 */
package se.fenvifen.opera4everyone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import se.fenvifen.opera4everyone.fragments.DownloadProgressDialogFragment;
import se.fenvifen.opera4everyone.fragments.ErrorTextDialogFragment;
import se.fenvifen.opera4everyone.fragments.OperaPlayFragment;
import se.fenvifen.opera4everyone.widget.CircularProgressBar;

public class DownloadTest extends AppTest {

    @Test public void downloadReplacesOlderPackagesWithTheUnzippedOneThenShowsStartAndTheToggles() {
        // A folder for another play is made before start-up, so the test can show that a finished
        // download removes it.
        final File older = new File(soundsDir(), "trollflojten_sv");
        assertTrue(older.mkdir());
        startApp();
        click(row(0));
        assertEquals("Download", text(R.id.play_or_download_text));
        assertEquals(View.GONE, view(R.id.spoken_subtitles_group).getVisibility());

        click(view(R.id.play_or_download_group));
        // The progress dialog is on screen as soon as the tap is handled, before any background
        // task has run.
        assertTrue(dialog(DownloadProgressDialogFragment.class).getView()
            .findViewById(R.id.progress_bar) instanceof CircularProgressBar);
        // Back keeps the play screen while the download runs.
        activity.onBackPressed();
        host.idle();
        assertTrue(screen() instanceof OperaPlayFragment);

        // The download task runs only here, so everything asserted above held while the download
        // was still waiting.
        host.runBackground();
        final String[] files = new File(soundsDir(), "barberaren_sv").list();
        // File.list gives no fixed order, so the names are sorted before they are compared.
        Arrays.sort(files);
        assertArrayEquals(new String[] { "ad_001.wav", "ss_001.wav", "ss_002.wav" }, files);
        assertFalse(older.exists());
        // Item 1 is the play whose folder was made above; with that folder removed, it no longer
        // counts as downloaded.
        assertFalse(Controller.getInstance(activity).getDataModel().getPlayListItem(1).isPackageDownloaded());
        assertNull(dialog(DownloadProgressDialogFragment.class));
        assertEquals("Start", text(R.id.play_or_download_text));
        assertEquals(View.VISIBLE, view(R.id.spoken_subtitles_group).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.audio_description_group).getVisibility());
    }

    @Test public void cancelStopsTheDownload() {
        startApp();
        click(row(0));
        click(view(R.id.play_or_download_group));
        // Cancel is tapped before the queued task has run. Running the background afterwards still
        // creates no folder, so the cancelled download writes nothing.
        click(dialog(DownloadProgressDialogFragment.class).getView().findViewById(R.id.cancel_download));

        assertNull(dialog(DownloadProgressDialogFragment.class));
        assertFalse(Controller.getInstance(activity).getDownloadManager()
            .isDownloading("http://localhost:8765/packages/barberaren_sv.zip"));
        assertEquals("Download", text(R.id.play_or_download_text));
        host.runBackground();
        assertFalse(new File(soundsDir(), "barberaren_sv").exists());
    }

    @Test public void aFailedDownloadShowsItsDialogAndAnUnusablePackageUrlItsToast() throws Exception {
        startApp();
        click(row(0));
        web.close();
        web = new WebServer(null);
        click(view(R.id.play_or_download_group));
        host.runBackground();
        assertNull(dialog(DownloadProgressDialogFragment.class));
        assertEquals("Failed to download voice package", ((TextView) dialog(ErrorTextDialogFragment.class)
            .getView().findViewById(R.id.error_text)).getText().toString());
        assertEquals("Download", text(R.id.play_or_download_text));

        activity.onBackPressed();
        host.idle();
        // Row 2 has a package URL the app refuses. The toast appears straight after the tap and no
        // progress dialog opens, so no download was queued.
        click(row(2));
        click(view(R.id.play_or_download_group));
        assertEquals("Malformed package URL", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(DownloadProgressDialogFragment.class));
    }
}
