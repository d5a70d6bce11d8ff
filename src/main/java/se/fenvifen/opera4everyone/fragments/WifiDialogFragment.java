/*
 * Shows a popup dialog, at most one per fragment manager, with a close area and a connect control.
 * The connect control opens WifiInstructionsDialogFragment on top of this popup. That dialog calls
 * hide to remove this popup once the user returns from the WiFi settings screen.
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
import se.fenvifen.opera4everyone.utils.L;

public class WifiDialogFragment
        extends ControllerDialogFragment
        implements View.OnClickListener {

    /**
     * Shared by show and hide to find the single instance in the fragment manager.
     */
    private static final String TAG = WifiDialogFragment.class.getSimpleName();

    private View closeGroup;
    private View connectControl;

    public static void show(FragmentActivity activity) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            final DialogFragment fragment = new WifiDialogFragment();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.PopupDialogsTheme);
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * Package-private so other fragments in this package can close the popup; does nothing when no
     * fragment with TAG is present.
     */
    static void hide(FragmentActivity activity) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final DialogFragment fragment = (DialogFragment)fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) {
            L.d(TAG, "hide(): calling dismiss");
            fragment.dismiss();
        }
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_fragment_wifi, container, false);

        // The whole close group takes clicks, not just its text.
        this.closeGroup = view.findViewById(R.id.popup_close_group);
        this.closeGroup.setOnClickListener(this);

        View closeText = this.closeGroup.findViewById(R.id.popup_close_text);

        // When the dialog window appears, the connect_to_network_informal string is appended to
        // the close text's accessibility event, so a screen reader announces it together with the
        // window.
        closeText.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onPopulateAccessibilityEvent(final View host, final AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(host, event);
                // Only window state changes get the extra text; other events keep their default
                // content.
                if (event != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                    event.getText().add(getString(R.string.connect_to_network_informal));
                }
            }
        });

        this.connectControl = view.findViewById(R.id.connect_to_network_obligatory);
        this.connectControl.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(final View view) {
        // The connect control leaves this popup open, and the instructions dialog opens over it.
        if (view == this.connectControl) {
            WifiInstructionsDialogFragment.show(getActivity());
        } else if (view == this.closeGroup) {
            dismiss();
        }
    }
}
