/*
 * Shows an untitled dialog whose root view is a WebView, with JavaScript enabled, loading the info
 * URL of the currently selected play-list item.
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
import android.webkit.WebView;

import se.fenvifen.opera4everyone.R;

public class OperaInfoDialogFragment extends ControllerDialogFragment {

    private static final String TAG = OperaInfoDialogFragment.class.getSimpleName();

    public static void show(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG) == null) {

            DialogFragment fragment = new OperaInfoDialogFragment();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.InfoDialogsTheme);
            fragment.show(fragmentManager, TAG);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root must itself be a WebView, because the inflated view is cast to one
        // directly.
        WebView view = (WebView) inflater.inflate(R.layout.dialog_fragment_opera_info, container, false);
        view.getSettings().setJavaScriptEnabled(true);

        // onAttach has already set controller. A selected play-list item must exist, otherwise
        // calling infoUrl() on null throws.
        String infoUrl = controller.getDataModel().getSelectedPlayListItem().infoUrl();
        view.loadUrl(infoUrl);
        return view;
    }

}
