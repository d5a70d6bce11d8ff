package se.fenvifen.opera4everyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import se.fenvifen.opera4everyone.fragments.AppLauncherFragment;
import se.fenvifen.opera4everyone.fragments.OperasListFragment;
import se.fenvifen.opera4everyone.utils.Preferences;

public class PlayListTest extends AppTest {

    @Test public void theListLeavesOutOtherLanguagesAndKeepsOnlyThePackagesOfItsItems()
            throws Exception {
        final File trollflojten = new File(soundsDir(), "trollflojten_sv");
        final File old = new File(soundsDir(), "old_package");
        // The && chain stops at the first step that fails, so one assertion covers all three
        // steps.
        assertTrue(trollflojten.mkdir() && old.mkdir() && new File(old, "ss_001.wav").createNewFile());

        // The activity is started directly, not through startApp, so that the screen can be
        // checked before the background load runs.
        activity = host.startMainActivity();
        assertTrue(screen() instanceof AppLauncherFragment);
        host.runBackground();

        assertTrue(screen() instanceof OperasListFragment);
        final DataModel model = Controller.getInstance(activity).getDataModel();
        // The list has three items, in the order checked below.
        assertEquals(3, model.getPlayListSize());
        assertEquals("Barberaren i Sevilla", model.getPlayListItem(0).play_name());
        assertFalse(model.getPlayListItem(0).isPackageDownloaded());
        assertEquals("Trollflöjten", model.getPlayListItem(1).play_name());
        assertTrue(model.getPlayListItem(1).isPackageDownloaded());
        assertEquals("Otello", model.getPlayListItem(2).play_name());
        assertFalse(model.getPlayListItem(2).isPackageDownloaded());
        assertTrue(trollflojten.isDirectory());
        // The folder of a listed play is kept. The folder that no item names is deleted along with
        // the file inside it.
        assertFalse(old.exists());
    }

    @Test public void anHttpErrorShowsTheNoConnectionViewAndRetryLoadsAgain() {
        // The missing document makes the load fail with HTTP 404, and the toast gives the URL
        // followed by the status.
        Preferences.setOperaPlayListUrl(host.app, "http://localhost:8765/missing.json");
        startApp();
        assertEquals(View.VISIBLE, view(R.id.no_connection_view).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.recycler_view).getVisibility());
        assertEquals("http://localhost:8765/missing.json HTTP 404", ShadowToast.getTextOfLatestToast());

        // The working URL is stored before Retry is tapped, because the retry reads the stored
        // URL.
        Preferences.setOperaPlayListUrl(host.app, "http://localhost:8765/playlist.json");
        click(view(R.id.retry_view));
        host.runBackground();
        assertEquals(View.VISIBLE, view(R.id.recycler_view).getVisibility());
        assertEquals(3, Controller.getInstance(activity).getDataModel().getPlayListSize());
    }

    @Test public void aDocumentThatIsNotAPlayListShowsTheParseError() {
        // An HTML page does not parse as a play list, and the toast shows the parser's exception
        // message unchanged.
        Preferences.setOperaPlayListUrl(host.app, "http://localhost:8765/info/barberaren.html");
        startApp();
        assertEquals(View.VISIBLE, view(R.id.no_connection_view).getVisibility());
        assertEquals("java.lang.IllegalStateException: Expected BEGIN_OBJECT but was STRING at line 1"
            + " column 1 path $", ShadowToast.getTextOfLatestToast());
    }
}
