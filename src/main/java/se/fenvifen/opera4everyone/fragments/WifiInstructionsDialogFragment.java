/*
 * Shows an info dialog, at most one per fragment manager, whose button opens the system WiFi
 * settings screen through startActivityForResult. When that screen returns, with any result code,
 * this dialog and the WifiDialogFragment popup are both dismissed, leaving the user on the
 * activity.
 */
package se.fenvifen.opera4everyone.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.fenvifen.opera4everyone.R;

public class WifiInstructionsDialogFragment extends DialogFragment {
    private static final String TAG = WifiInstructionsDialogFragment.class.getSimpleName();
    /**
     * Request code matched in onActivityResult to recognise the return from the settings screen.
     */
    private static final int REQUEST_OPEN_WIFI_SETTINGS = 1;

    public static void show(final FragmentActivity activity) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            final DialogFragment fragment = new WifiInstructionsDialogFragment();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE,
                              R.style.InfoDialogsTheme);
            fragment.show(fragmentManager, TAG);
        }
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_fragment_wifi_instructions, container, false);

        view.findViewById(R.id.open_wifi_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Started from the fragment rather than the activity, so the result is delivered
                // to this fragment's onActivityResult.
                startActivityForResult(intent, REQUEST_OPEN_WIFI_SETTINGS);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored, so returning from settings closes both dialogs whether
        // or not the user connected.
        if (REQUEST_OPEN_WIFI_SETTINGS == requestCode) {
            // The activity is captured before dismiss and passed to hide, which looks the popup up
            // in that activity's fragment manager.
            final FragmentActivity activity = getActivity();
            dismiss();
            WifiDialogFragment.hide(activity);
        }
    }
}
