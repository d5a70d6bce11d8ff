/*
 * Shows a circular progress dialog for the zip download of the currently selected play-list item.
 * On creation it takes the download manager and the item's zip URL from the controller. While
 * started, it is registered as complete, cancelled, error and progress listener and copies
 * progress onto the bar. A complete, cancelled or failed event dismisses the dialog. Both the
 * cancel button and destruction of the fragment cancel a download still running for that URL.
 */
package se.fenvifen.opera4everyone.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.fenvifen.opera4everyone.R;
import se.fenvifen.opera4everyone.network.ZipDownloadManager;
import se.fenvifen.opera4everyone.opera.OperaPlayListItem;
import se.fenvifen.opera4everyone.utils.L;
import se.fenvifen.opera4everyone.widget.CircularProgressBar;

public class DownloadProgressDialogFragment extends ControllerDialogFragment
        implements View.OnClickListener, ZipDownloadManager.DownloadCompleteListener<OperaPlayListItem>,
                   ZipDownloadManager.DownloadCancelledListener<OperaPlayListItem>,
                   ZipDownloadManager.DownloadErrorListener<OperaPlayListItem>,
                   ZipDownloadManager.DownloadProgressListener<OperaPlayListItem> {

    private static final String TAG = DownloadProgressDialogFragment.class.getSimpleName();

    private ZipDownloadManager<OperaPlayListItem> downloadManager;
    private CircularProgressBar progressBar;
    /**
     * Captured once in onCreateView, this URL keys every progress, isDownloading and cancel call,
     * so a later change of the selected item does not retarget this dialog.
     */
    private String zipUrl;

    public static void show(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // If a dialog is already added under TAG, the call does nothing, so at most one exists per
        // fragment manager.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            DialogFragment fragment = new DownloadProgressDialogFragment();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.PopupDialogsTheme);
            fragment.show(fragmentManager, TAG);
        }
    }

    public static void hide(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // When nothing is found under TAG, hide does nothing.
        DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) {
            L.d(TAG, "hide(): calling dismiss");
            fragment.dismiss();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // onAttach has already set controller at this point. A selected play-list item must exist,
        // otherwise calling zipUrl() on null throws.
        downloadManager = controller.getDownloadManager();
        OperaPlayListItem item = controller.getDataModel().getSelectedPlayListItem();
        zipUrl = item.zipUrl();

        View view = inflater.inflate(R.layout.dialog_fragment_download_progress, container, false);

        progressBar = (CircularProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setProgressColor(ContextCompat.getColor(getActivity(), R.color.light_blue_gray));
        progressBar.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        progressBar.useRoundedCorners(false);

        view.findViewById(R.id.cancel_download).setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        L.d(TAG, "onStart()");
        super.onStart();
        // getProgress may return null, which counts as 0. Reading it here picks up progress made
        // while the dialog was stopped and had no listener registered.
        Integer progress = downloadManager.getProgress(zipUrl);
        progressBar.setProgress(progress == null ? 0: progress);

        // Listeners are added in onStart and removed in onStop, so the progress bar receives no
        // updates while the dialog is stopped.
        downloadManager.addDownloadCompleteListener(this);
        downloadManager.addDownloadCancelledListener(this);
        downloadManager.addDownloadErrorListener(this);
        downloadManager.addDownloadProgressListener(this);
    }

    @Override
    public void onStop() {
        downloadManager.removeDownloadProgressListener(this);
        downloadManager.removeDownloadErrorListener(this);
        downloadManager.removeDownloadCancelledListener(this);
        downloadManager.removeDownloadCompleteListener(this);
        super.onStop();
        L.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        // Any destruction of the fragment calls cancelDownload, not only the cancel button. After
        // a download has ended, the isDownloading check turns this into a no-op.
        cancelDownload();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        cancelDownload();
    }

    @Override
    public void onZipDownloadComplete(OperaPlayListItem playListItem) {
        // Complete, cancelled and failed all close the dialog the same way; the item argument is
        // not compared with zipUrl.
        dismiss();
    }

    @Override
    public void onZipDownloadCancelled(OperaPlayListItem playListItem) {
        dismiss();
    }

    @Override
    public void onZipDownloadFailed(OperaPlayListItem playListItem, Exception e) {
        dismiss();
    }

    /**
     * While unzipping, the bar keeps its last value and the dialog stays open until the complete
     * event.
     */
    @Override
    public void onZipIsUnzipping(OperaPlayListItem playListItem) {

    }

    @Override
    public void onZipDownloadProgress(OperaPlayListItem playListItem, int progress) {
        // Replaces the bar value directly with the progress reported by the manager.
        progressBar.setProgress(progress);
    }

    private void cancelDownload() {
        // Checking isDownloading first means cancelDownload is only called for a URL with an
        // active download, for example not after completion.
        if (downloadManager.isDownloading(zipUrl)) {
            downloadManager.cancelDownload(zipUrl);
        }
    }
}
