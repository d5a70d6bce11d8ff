/*
 * Shows an untitled dialog containing a WebView that loads a bundled HTML instruction page. The
 * WebView is made visible once that page has finished loading.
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
import android.webkit.WebViewClient;

import se.fenvifen.opera4everyone.R;

public class AppUsageDialogFragment extends DialogFragment {
    private static final String TAG = AppUsageDialogFragment.class.getSimpleName();

    public static void show(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The tag lookup stops a second copy from opening while one is already added, for example
        // after a double tap.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            DialogFragment fragment = new AppUsageDialogFragment();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.InfoDialogsTheme);
            fragment.show(fragmentManager, TAG);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_app_usage, container, false);

        final WebView webView = (WebView) view.findViewById(R.id.app_usage_view);

        // Visibility is switched on only in onPageFinished. Until the page has loaded, the WebView
        // keeps whatever visibility the layout gives it.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.setVisibility(View.VISIBLE);
            }
        });

        webView.loadUrl("file:///android_asset/instruction.html");

        return view;
    }
}
