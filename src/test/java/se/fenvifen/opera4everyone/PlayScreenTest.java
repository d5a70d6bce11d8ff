package se.fenvifen.opera4everyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import se.fenvifen.opera4everyone.fragments.OperaInfoDialogFragment;
import se.fenvifen.opera4everyone.fragments.OperasListFragment;

public class PlayScreenTest extends AppTest {

    @Test public void showsThePlayAndItsInformationPageAndBackReturnsToTheList() {
        startApp();
        click(row(0));
        assertEquals("Barberaren i Sevilla", text(R.id.play_name_view));

        click(view(R.id.show_play_info_control));
        final WebView page = (WebView) dialog(OperaInfoDialogFragment.class).getView();
        assertEquals("http://localhost:8765/info/barberaren.html", shadowOf(page).getLastLoadedUrl());
        // The dialog is dismissed first, so the back press that follows acts on the play screen
        // alone.
        dialog(OperaInfoDialogFragment.class).dismiss();

        activity.onBackPressed();
        host.idle();
        assertTrue(screen() instanceof OperasListFragment);
    }
}
