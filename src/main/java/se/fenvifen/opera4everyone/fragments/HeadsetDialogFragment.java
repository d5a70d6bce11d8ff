/*
 * Prompts the user to plug in headphones. It closes on a tap or when the controller reports a
 * connected headset. While started, it listens to headset changes through the controller, and its
 * close text adds the plug_headphones string to accessibility window-state events.
 */
package se.fenvifen.opera4everyone.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import se.fenvifen.opera4everyone.R;
import se.fenvifen.opera4everyone.audio.AudioEngine;

public class HeadsetDialogFragment extends ControllerDialogFragment implements View.OnClickListener,
        AudioEngine.HeadsetListener {

    private static final String TAG = HeadsetDialogFragment.class.getSimpleName();

    public static void show(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            DialogFragment fragment = new HeadsetDialogFragment();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.PopupDialogsTheme);
            fragment.show(fragmentManager, TAG);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_headset, container, false);
        View popupCloseGroup = view.findViewById(R.id.popup_close_group);
        popupCloseGroup.setOnClickListener(this);
        View popupCloseTextView = popupCloseGroup.findViewById(R.id.popup_close_text);
        // The spoken text is plug_headphones, so an accessibility user hears the instruction when
        // the dialog appears.
        popupCloseTextView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(host, event);
                if (event != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                    event.getText().add(getString(R.string.plug_headphones));
                }

            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added here and removed in onStop, so headset changes that happen while the dialog is
        // stopped produce no callback. A headset plugged in during that time leaves the dialog
        // open until it is tapped.
        controller.addHeadsetListener(this);
    }

    @Override
    public void onStop() {
        controller.removeHeadsetListener(this);
        super.onStop();
    }

    @Override
    public void onHeadsetStateChanged() {
        // The callback carries no state, so the current headset state is queried. A disconnect
        // event leaves the dialog open.
        if (controller.isHeadsetConnected()) {
            dismiss();
        }

    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
