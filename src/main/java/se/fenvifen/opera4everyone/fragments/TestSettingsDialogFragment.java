/*
 * Shows a title-less dialog, at most one at a time per fragment manager, with three text fields
 * prefilled from Preferences: the play list URL, the Axity server and the WiFi SSID. Pressing OK
 * checks the fields in that order. Each non-empty value is stored before the next field is
 * checked, and the dialog closes only when all three are set.
 */
package se.fenvifen.opera4everyone.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import se.fenvifen.opera4everyone.R;
import se.fenvifen.opera4everyone.utils.Preferences;

/**
 * Handles clicks on its own OK button; the editor fields are set only after onCreateView has run.
 */
public class TestSettingsDialogFragment
        extends DialogFragment
        implements View.OnClickListener {
    /**
     * Tag under which the dialog is added; show uses it to detect an instance that is already
     * showing.
     */
    private static final String TAG = TestSettingsDialogFragment.class.getSimpleName();

    private EditText operaPlayListUrlEditor;
    private EditText axityServerEditor;
    private EditText ssidEditor;
    private View okButton;

    /**
     * Adds a new dialog only when no fragment with TAG is in the activity's fragment manager, so
     * repeated calls while it shows do nothing.
     */
    public static void show(FragmentActivity activity) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            final DialogFragment fragment = new TestSettingsDialogFragment();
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

        // Inflated without attaching to container; the dialog framework attaches the returned view
        // itself.
        final View view = inflater.inflate(R.layout.dialog_fragment_test_settings, container, false);
        final Context context = view.getContext();

        this.operaPlayListUrlEditor = (EditText)view.findViewById(R.id.opera_play_list_url_editor);
        // Each editor starts with the value currently stored, so pressing OK without edits saves
        // the same values again.
        this.operaPlayListUrlEditor.setText(Preferences.getOperaPlayListUrl(context));

        this.axityServerEditor = (EditText)view.findViewById(R.id.axity_server_editor);
        this.axityServerEditor.setText(Preferences.getAxityServer(context));

        this.ssidEditor = (EditText)view.findViewById(R.id.ssid_editor);
        this.ssidEditor.setText(Preferences.getSSID(context));

        this.okButton = view.findViewById(R.id.ok_button);
        this.okButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(final View view) {
        // Only the OK button is registered with this listener, but the identity check keeps any
        // other view from triggering a save.
        if (this.okButton == view) {
            final Context context = view.getContext();
            final String operaPlayListUrl = this.operaPlayListUrlEditor.getText().toString();
            final String axityServer = this.axityServerEditor.getText().toString();
            final String ssid = this.ssidEditor.getText().toString();

            // Checks run in field order and stop at the first empty field, and values saved before
            // that point stay saved. For example, a new URL with an empty server stores the URL,
            // shows the server message and keeps the dialog open. A field holding only spaces
            // counts as non-empty here and is stored.
            if (TextUtils.isEmpty(operaPlayListUrl)) {
                Toast.makeText(getActivity(), "Opera play list URL", Toast.LENGTH_SHORT).show();
                return;
            }
            Preferences.setOperaPlayListUrl(context, operaPlayListUrl);

            if (TextUtils.isEmpty(axityServer)) {
                Toast.makeText(getActivity(), "Axity server is not specified", Toast.LENGTH_SHORT).show();
                return;
            }
            Preferences.setAxityServer(context, axityServer);

            if (TextUtils.isEmpty(ssid)) {
                Toast.makeText(getActivity(), "WiFi SSID is not specified", Toast.LENGTH_SHORT).show();
                return;
            }
            Preferences.setSSID(context, ssid);

            // Reached only when all three values are non-empty and saved.
            dismiss();
        }
    }
}
