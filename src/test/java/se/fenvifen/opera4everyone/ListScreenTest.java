/*
 * Checks how each row of the play list looks, and that tapping a row opens the play screen. It
 * also checks that the usage control opens the instructions page bundled in the assets. A play
 * counts as downloaded when its folder is in the sounds directory, and that changes the row's
 * background colour.
 */
package se.fenvifen.opera4everyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import se.fenvifen.opera4everyone.fragments.AppUsageDialogFragment;
import se.fenvifen.opera4everyone.fragments.OperaPlayFragment;

public class ListScreenTest extends AppTest {

    @Test public void rowsShowNameDownloadColoursAndAudioDescriptionAndATapOpensThePlay() {
        // Only Trollflöjten's folder exists, so its row takes the downloaded colour and
        // Barberaren's takes the other.
        assertTrue(new File(soundsDir(), "trollflojten_sv").mkdir());
        startApp();

        final View barberaren = row(0), trollflojten = row(1);
        assertEquals("Barberaren i Sevilla", name(barberaren));
        assertEquals(ContextCompat.getColor(activity, R.color.black_two), background(barberaren));
        assertEquals(View.VISIBLE, barberaren.findViewById(R.id.audio_description_icon).getVisibility());
        assertEquals("Trollflöjten", name(trollflojten));
        assertEquals(ContextCompat.getColor(activity, R.color.light_blue_gray), background(trollflojten));
        // The icon of a play without audio description is INVISIBLE rather than GONE, so it still
        // takes up its space in the row.
        assertEquals(View.INVISIBLE, trollflojten.findViewById(R.id.audio_description_icon).getVisibility());

        click(trollflojten);
        assertTrue(screen() instanceof OperaPlayFragment);
        assertEquals("Trollflöjten", text(R.id.play_name_view));
    }

    @Test public void usageOpensTheBundledInstructions() {
        startApp();
        click(view(R.id.usage_control));
        final WebView page = (WebView) dialog(AppUsageDialogFragment.class).getView()
            .findViewById(R.id.app_usage_view);
        assertEquals("file:///android_asset/instruction.html", shadowOf(page).getLastLoadedUrl());
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.play_name_view)).getText().toString();
    }

    /**
     * The row's background must be a ColorDrawable, or the cast throws.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }
}
