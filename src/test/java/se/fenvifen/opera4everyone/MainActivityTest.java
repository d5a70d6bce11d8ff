/*
 * Checks what MainActivity does at start-up. It stores default preferences only where none are
 * set, and it keeps the permission screen up until the permission is granted. A denied permission
 * shows a toast naming it, and an empty result changes nothing. Once the permission is granted,
 * the launcher fragment follows while the play list loads.
 */
package se.fenvifen.opera4everyone;

import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.fenvifen.opera4everyone.fragments.AppLauncherFragment;
import se.fenvifen.opera4everyone.fragments.PermissionsFragment;
import se.fenvifen.opera4everyone.utils.Preferences;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startUpStoresTheDefaultsAndAsksForAMissingPermissionUntilItIsGranted() {
        final Host host = new Host();
        // Denying CHANGE_WIFI_STATE before start-up makes the permission screen the first screen.
        shadowOf(host.app).denyPermissions(CHANGE_WIFI_STATE);
        final MainActivity activity = host.startMainActivity();

        // Nothing was stored before start-up, so all four values are the defaults that start-up
        // writes.
        assertEquals("Svenska", Preferences.getOperaLangName(activity));
        assertEquals("OperaWiFi", Preferences.getSSID(activity));
        assertEquals("http://localhost:8765/playlist.json", Preferences.getOperaPlayListUrl(activity));
        assertEquals("localhost:8766", Preferences.getAxityServer(activity));

        assertTrue(screen(activity) instanceof PermissionsFragment);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code comes from PermissionsFragment, but the results below are sent with
        // code 0.
        assertEquals(PermissionsFragment.PERMISSIONS_REQUEST, request.requestCode);
        final String[] asked = { CHANGE_WIFI_STATE };
        assertArrayEquals(asked, request.requestedPermissions);

        // A denial shows a toast naming the permission and keeps the permission screen up.
        activity.onRequestPermissionsResult(0, asked, new int[] { PERMISSION_DENIED });
        host.idle();
        assertEquals(CHANGE_WIFI_STATE + " must be granted!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(activity) instanceof PermissionsFragment);

        // An interrupted request grants nothing.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        host.idle();
        assertTrue(screen(activity) instanceof PermissionsFragment);

        activity.onRequestPermissionsResult(0, asked, new int[] { PERMISSION_GRANTED });
        host.idle();
        // The play list is still loading, so the launcher fragment is the next screen.
        assertTrue(screen(activity) instanceof AppLauncherFragment);
    }

    @Test public void startUpKeepsValuesAlreadySet() {
        final Host host = new Host();
        // Values stored before the activity starts must survive start-up unchanged.
        Preferences.setSSID(host.app, "HomeWiFi");
        Preferences.setAxityServer(host.app, "localhost:9000");
        host.startMainActivity();

        assertEquals("HomeWiFi", Preferences.getSSID(host.app));
        assertEquals("localhost:9000", Preferences.getAxityServer(host.app));
    }

    /**
     * This is the same lookup as AppTest's screen(), made static because this class does not
     * extend AppTest.
     */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
