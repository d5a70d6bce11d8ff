/*
 * Tests the settings dialog opened by a long press on the usage control. It opens filled with the
 * default play list URL, cue server address and SSID. It refuses OK while the server field is
 * empty and writes the fields to Preferences only once OK succeeds.
 */
package se.fenvifen.opera4everyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import se.fenvifen.opera4everyone.fragments.TestSettingsDialogFragment;
import se.fenvifen.opera4everyone.utils.Preferences;

public class TestSettingsTest extends AppTest {

    @Test public void aLongPressOnUsageEditsTheSettingsAndOkNeedsEveryField() {
        startApp();
        view(R.id.usage_control).performLongClick();
        host.idle();
        final View settings = dialog(TestSettingsDialogFragment.class).getView();
        final EditText url = (EditText) settings.findViewById(R.id.opera_play_list_url_editor);
        final EditText server = (EditText) settings.findViewById(R.id.axity_server_editor);
        final EditText ssid = (EditText) settings.findViewById(R.id.ssid_editor);
        // These defaults match the local HTTP server on 8765 and the cue server's default port
        // 8766.
        assertEquals("http://localhost:8765/playlist.json", url.getText().toString());
        assertEquals("localhost:8766", server.getText().toString());
        assertEquals("OperaWiFi", ssid.getText().toString());

        server.setText("");
        ssid.setText("TheatreWiFi");
        // The first OK must show the toast and keep the dialog open. It must also leave the saved
        // SSID unchanged, even though the SSID field was already edited.
        click(settings.findViewById(R.id.ok_button));
        assertEquals("Axity server is not specified", ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog(TestSettingsDialogFragment.class));
        assertEquals("OperaWiFi", Preferences.getSSID(host.app));

        // With every field filled, OK closes the dialog and saves the server and the SSID
        // together.
        server.setText("localhost:9000");
        click(settings.findViewById(R.id.ok_button));
        assertNull(dialog(TestSettingsDialogFragment.class));
        assertEquals("localhost:9000", Preferences.getAxityServer(host.app));
        assertEquals("TheatreWiFi", Preferences.getSSID(host.app));
    }
}
