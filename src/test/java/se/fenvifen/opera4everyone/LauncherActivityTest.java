/*
 * Checks the launcher's two buttons and the screen each one opens: Opera opens the main screen and
 * AR opens the Unity player.
 */
package se.fenvifen.opera4everyone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test public void operaOpensTheMainScreenAndArOpensTheUnityPlayer() {
        final LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The buttons are the children of the first view inside the content frame, with AR at
        // index 0 and Opera at index 1.
        final ViewGroup buttons = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        final Button ar = (Button) buttons.getChildAt(0), opera = (Button) buttons.getChildAt(1);
        assertEquals("AR", ar.getText().toString());
        assertEquals("Opera", opera.getText().toString());

        opera.performClick();
        // getNextStartedActivity removes the intent it returns, so the later call after the AR
        // click gets only the AR intent.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        ar.performClick();
        started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
    }
}
