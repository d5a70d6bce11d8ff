/*
 * Shows an untitled dialog with an error text, closed by tapping a close group. newInstance stores
 * the text in the fragment's argument Bundle, and onCreateView reads it back, so the text survives
 * re-creation of the fragment. An accessibility delegate on the close text adds a fixed error
 * announcement to window-state events.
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
import android.widget.TextView;

import se.fenvifen.opera4everyone.R;

public class ErrorTextDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = ErrorTextDialogFragment.class.getSimpleName();
    private static final String ERROR_TEXT = "errorText";

    public static void show(FragmentActivity activity, String text) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // If an error dialog is already showing, the new text is dropped and the existing dialog
        // stays.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            DialogFragment fragment = ErrorTextDialogFragment.newInstance(text);
            fragment.show(fragmentManager, TAG);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_error_text, container, false);
        View popupCloseGroup = view.findViewById(R.id.popup_close_group);
        // The whole close group is the click target, not only its text.
        popupCloseGroup.setOnClickListener(this);
        View popupCloseTextView = popupCloseGroup.findViewById(R.id.popup_close_text);
        // Adds the axity_error_message string to window-state-changed events populated for the
        // close text, so a screen reader announces the error when the dialog appears.
        popupCloseTextView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(host, event);
                if (event != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                    event.getText().add(getString(R.string.axity_error_message));
                }

            }
        });
        TextView errorTextView = (TextView)view.findViewById(R.id.error_text);
        // The text comes from the arguments rather than a field, so it is restored when the system
        // re-creates the fragment. A missing value yields null, and the text view shows nothing.
        String text = getArguments().getString(ERROR_TEXT);
        errorTextView.setText(text);
        return view;
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    /**
     * Arguments and style are set here, before show adds the fragment, because arguments must be
     * in place before the fragment is attached.
     */
    private static final DialogFragment newInstance(String text) {
        DialogFragment fragment = new ErrorTextDialogFragment();
        Bundle args = new Bundle();
        args.putString(ERROR_TEXT, text);
        fragment.setArguments(args);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.InfoDialogsTheme);
        return fragment;
    }
}
