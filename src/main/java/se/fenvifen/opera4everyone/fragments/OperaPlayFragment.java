/*
 * Screen for one selected play: it shows the play's name, two toggles (spoken subtitles and audio
 * description) and one button that stops playback, starts ForegroundService or downloads the
 * play's package, depending on state. The ForegroundService reference comes from the hosting
 * activity at attach time, so it is ready before onCreateView, which removes the fragment if that
 * reference or the downloaded play list is missing. onStart registers for service, headset,
 * download and Axity error events, and onStop removes them. Every callback re-reads selectedPlay
 * and foregroundService and redraws the icons, labels and visibility from them. A toggle flips the
 * flag on selectedPlay, redraws, announces the new state through accessibility, and forwards the
 * flag to foregroundService.handleAudioToggle.
 */
package se.fenvifen.opera4everyone.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import android.widget.Toast;

import se.fenvifen.opera4everyone.Controller;
import se.fenvifen.opera4everyone.ForegroundService;
import se.fenvifen.opera4everyone.R;
import se.fenvifen.opera4everyone.audio.AudioEngine;
import se.fenvifen.opera4everyone.network.ZipDownloadManager;
import se.fenvifen.opera4everyone.opera.OperaPlayListItem;
import se.fenvifen.opera4everyone.utils.L;
import se.fenvifen.opera4everyone.utils.Misc;

/**
 * Listens to several sources at once. It implements View.OnClickListener for its own rows, plus
 * service start/stop, headset changes, download complete/cancelled/failed, and Axity errors, all
 * registered only between onStart and onStop.
 */
public class OperaPlayFragment
        extends ControllerFragment
        implements View.OnClickListener,
        ForegroundService.Listener,
        AudioEngine.HeadsetListener,
        ZipDownloadManager.DownloadCompleteListener<OperaPlayListItem>,
        ZipDownloadManager.DownloadCancelledListener<OperaPlayListItem>,
        ZipDownloadManager.DownloadErrorListener<OperaPlayListItem>,
        Controller.AxityErrorListener {
    // Constant definitions
    private static final String TAG = OperaPlayFragment.class.getSimpleName();

    // Variable definitions
    private View audioDescriptionGroupDelimiter;
    /**
     * Clickable audio description row; onClick tells rows apart by comparing the clicked view
     * against this reference.
     */
    private View audioDescriptionGroup;
    /**
     * Text inside the audio description row; it gets the shared accessibilityDelegate so focus on
     * it is reported as a selection.
     */
    private View audioDescriptionText;
    /**
     * Clickable spoken subtitles row, hidden until the play's package is downloaded.
     */
    private View spokenSubtitlesGroup;
    private View spokenSubtitleText;
    private AppCompatImageView spokenSubtitlesIcon;
    private AppCompatImageView audioDescriptionIcon;
    /**
     * Single button whose label and icon switch between pause, start and download in
     * updatePlayDownloadGroup, and whose click is routed by handlePlayGroupClick.
     */
    private View playOrDownloadGroup;
    private TextView playOrDownloadText;
    private AppCompatImageView playOrDownloadIcon;
    /**
     * Icon tint for a toggle that is off, read as white in onCreateView and paired with
     * audio_source_disabled_bg.
     */
    private int disabledColor;
    /**
     * Icon tint for a toggle that is on, read as black in onCreateView and paired with
     * audio_source_enabled_bg.
     */
    private int enabledColor;
    /**
     * Read once from dataModel in onCreateView. Every update and handler dereferences it, so none
     * of them can run before the view is created.
     */
    private OperaPlayListItem selectedPlay;
    /**
     * Obtained from the host activity in setupForegroundService. Once it is non-null it is never
     * replaced for this fragment instance.
     */
    private ForegroundService foregroundService;

    /**
     * One delegate instance is shared by both row texts, since it holds no per-view state.
     */
    private final View.AccessibilityDelegate accessibilityDelegate = new View.AccessibilityDelegate() {
        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            // report TYPE_VIEW_ACCESSIBILITY_FOCUSED events as TYPE_VIEW_SELECTED events
            if (event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                event.setEventType(AccessibilityEvent.TYPE_VIEW_SELECTED);
            }
        }
    };

    /**
     * Contract for the host activity. setupForegroundService casts the activity to this type, so a
     * host that does not implement it fails there with a ClassCastException.
     */
    public interface ForegroundServiceAdapter {
        ForegroundService getForegroundService();
    }

    /**
     * The support library's onAttach(Context) also calls onAttach(Activity) when there is a host
     * activity, so setupForegroundService can run twice; its null check keeps the first reference.
     */
    @Override
    public void onAttach(Context context) {
        L.d(TAG, "onAttach(context) enter");
        super.onAttach(context);
        setupForegroundService(getActivity());
        L.d(TAG, "onAttach(context) exit");
    }

    /**
     * Deprecated overload kept for platforms that deliver only the Activity callback; it does the
     * same setup as the Context version.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        L.d(TAG, "onAttach(activity) enter");
        super.onAttach(activity);
        setupForegroundService(activity);
        L.d(TAG, "onAttach(activity) exit");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        L.d(TAG, "onCreate() enter");
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate() exit");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        L.d(TAG, "onCreateView() enter");

        // The view is inflated before the check below, but it is discarded if the check fails.
        View rootView = inflater.inflate(R.layout.fragment_opera_play, container, false);

        // if we get here without a downloaded play list, or restored before MainActivity is bound
        // to the service again, we cannot proceed: remove this fragment. MainActivity shows its
        // screen once bound.
        if (!dataModel.isPlayListDownloaded() || foregroundService == null) {
            // The fragment removes itself and returns no view, which leaves every view field and
            // selectedPlay unset.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }

        // The info control only delegates to the controller; it needs no fragment state.
        rootView.findViewById(R.id.show_play_info_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperaPlayFragment.this.controller.onShowOperaInfoClick();
            }
        });

        // The selection is captured here only, so a later change in dataModel is not seen until
        // the view is created again.
        selectedPlay = dataModel.getSelectedPlayListItem();

        L.d(TAG, String.format("onCreateView(): play_name_short[%s] packageDownloaded(%b)",
                selectedPlay.play_name_short(), selectedPlay.isPackageDownloaded()));

        TextView playNameView = (TextView) rootView.findViewById(R.id.play_name_view);
        playNameView.setText(selectedPlay.play_name());
        // The content description is set to the plain name so a screen reader reads only the
        // title.
        playNameView.setContentDescription(selectedPlay.play_name());

        audioDescriptionGroupDelimiter = rootView.findViewById(R.id.audio_description_group_delimiter);

        audioDescriptionGroup = rootView.findViewById(R.id.audio_description_group);
        audioDescriptionGroup.setOnClickListener(this);

        spokenSubtitlesGroup = rootView.findViewById(R.id.spoken_subtitles_group);
        spokenSubtitlesGroup.setOnClickListener(this);

        spokenSubtitleText = rootView.findViewById(R.id.spoken_subtitles_text);
        spokenSubtitleText.setAccessibilityDelegate(accessibilityDelegate);

        audioDescriptionText = rootView.findViewById(R.id.audio_description_text);
        audioDescriptionText.setAccessibilityDelegate(accessibilityDelegate);

        // Must come after the group, delimiter and selectedPlay fields are assigned, because it
        // reads and changes all of them.
        setAudioGroupsVisibility();

        // The icons are looked up inside their groups, not from rootView.
        spokenSubtitlesIcon = (AppCompatImageView) spokenSubtitlesGroup.findViewById(R.id.spoken_subtitles_icon);
        audioDescriptionIcon = (AppCompatImageView) audioDescriptionGroup.findViewById(R.id.audio_description_icon);

        playOrDownloadGroup = rootView.findViewById(R.id.play_or_download_group);
        playOrDownloadText = (TextView) playOrDownloadGroup.findViewById(R.id.play_or_download_text);
        playOrDownloadIcon = (AppCompatImageView) playOrDownloadGroup.findViewById(R.id.play_or_download_icon);
        playOrDownloadGroup.setOnClickListener(this);

        FragmentActivity activity = getActivity();
        // The colors are resolved here and not in onCreate because they need a non-null activity
        // context.
        enabledColor = ContextCompat.getColor(activity, R.color.black);
        disabledColor = ContextCompat.getColor(activity, R.color.white);

        L.d(TAG, "onCreateView() exit");
        return rootView;
    }

    @Override
    public void onStart() {
        L.d(TAG, "onStart() enter");
        super.onStart();

        // Make sure Download Progress Dialog is hidden if the package is already downloaded
        if (selectedPlay.isPackageDownloaded()) {
            DownloadProgressDialogFragment.hide(getActivity());
        }

        // Make sure we update the UI of the play/download group when the foreground service
        // starts or stops.
        foregroundService.addListener(this);
        // Make sure we react to headset connected/disconnected events
        controller.addHeadsetListener(this);
        // Make sure we update the UI when a download finishes as it may alter the layout
        controller.getDownloadManager().addDownloadCompleteListener(this);
        // Cancellation and failure must also be heard, otherwise the button would keep its last
        // label after a download ends without success.
        controller.getDownloadManager().addDownloadCancelledListener(this);
        controller.getDownloadManager().addDownloadErrorListener(this);
        // Axity errors from the controller are shown as an error dialog while this screen is
        // visible.
        controller.addAxityErrorListener(this);

        // The redraw runs after the listeners are registered, so state that changed while stopped
        // is shown, and later changes arrive through the callbacks.
        updateAudioDescriptionIcon();
        updateSpeechOutputIcon();
        updatePlayDownloadGroup();

        L.d(TAG, "onStart() exit");
    }

    @Override
    public void onStop() {
        L.d(TAG, "onStop() enter");

        // The removals mirror onStart in reverse order, so no callback reaches these views after
        // the fragment stops.
        controller.removeAxityErrorListener(this);
        controller.getDownloadManager().removeDownloadErrorListener(this);
        controller.getDownloadManager().removeDownloadCancelledListener(this);
        controller.getDownloadManager().removeDownloadCompleteListener(this);
        controller.removeHeadsetListener(this);
        foregroundService.removeListener(this);

        super.onStop();
        L.d(TAG, "onStop() exit");
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy() enter");
        super.onDestroy();
        L.d(TAG, "onDestroy() exit");
    }

    @Override
    public void onForegroundServiceStarted() {
        L.d(TAG, "onForegroundServiceStarted() enter");
        updatePlayDownloadGroup();
        L.d(TAG, "onForegroundServiceStarted() exit");
    }

    @Override
    public void onForegroundServiceStopped() {
        L.d(TAG, "onForegroundServiceStopped() enter");
        updatePlayDownloadGroup();
        L.d(TAG, "onForegroundServiceStopped() exit");
    }

    @Override
    public void onHeadsetStateChanged() {
        L.d(TAG, "onHeadsetStateChanged() enter");
        if (!controller.isHeadsetConnected()) {
            showNoHeadsetDialog();
        }
        L.d(TAG, "onHeadsetStateChanged() exit");
    }

    @Override
    public void onAxityError() {
        L.d(TAG, "onAxityError() enter");
        ErrorTextDialogFragment.show(getActivity(), getString(R.string.axity_error_message));
        L.d(TAG, "onAxityError() exit");
    }

    /* View.OnClickListener implementation */

    @Override
    public void onClick(View v) {
        // The toggles react only after the package is downloaded, but the play button always
        // reacts, since it also starts the download.
        if (v == audioDescriptionGroup && selectedPlay.isPackageDownloaded()) {
            handleAudioDescriptionToggle();
        }
        else if (v == spokenSubtitlesGroup && selectedPlay.isPackageDownloaded()) {
            handleSpeechToggle();
        }
        else if (v == playOrDownloadGroup) {
            handlePlayGroupClick();
        }
    }

    /* ZipDownloadManager.DownloadCompleteListener<OperaPlayListItem> implementation */

    @Override
    public void onZipDownloadComplete(OperaPlayListItem download) {
        setAudioGroupsVisibility();
        updateSpeechOutputIcon();
        updateAudioDescriptionIcon();
        updatePlayDownloadGroup();
    }


    /* ZipDownloadManager.DownloadCancelledListener<OperaPlayListItem> implementation */

    @Override
    public void onZipDownloadCancelled(OperaPlayListItem download) {
        // A cancel changes only the button, since the rows stay hidden without a package.
        updatePlayDownloadGroup();
    }

    /* ZipDownloadManager.DownloadErrorListener<OperaPlayListItem> implementation */

    @Override
    public void onZipDownloadFailed(OperaPlayListItem download, Exception ex) {
        // The button is reset first, so the label already reads download again when the error
        // dialog shows.
        updatePlayDownloadGroup();
        ErrorTextDialogFragment.show(getActivity(), getString(R.string.failed_to_download_voice_package));
    }

    /**
     * The audio description row needs both hasAudioDescription and a downloaded package, while the
     * spoken subtitles row needs only the package. The delimiter is shown and hidden together with
     * the audio description row.
     */
    private void setAudioGroupsVisibility() {
        // Set visibility of audio description group based on availability
        if (selectedPlay.hasAudioDescription() && selectedPlay.isPackageDownloaded()) {
            audioDescriptionGroupDelimiter.setVisibility(View.VISIBLE);
            audioDescriptionGroup.setVisibility(View.VISIBLE);

            // The content description carries the current on/off state, so the screen reader
            // states it along with the title.
            audioDescriptionGroup.setContentDescription(
                    getDescription(
                            getString(R.string.audio_description),
                            selectedPlay.isAudioDescriptionEnabled()
                    )
            );
        }
        else {
            audioDescriptionGroupDelimiter.setVisibility(View.GONE);
            audioDescriptionGroup.setVisibility(View.GONE);
        }

        // Set visibility of speech output group based on availability
        if (selectedPlay.isPackageDownloaded()) {
            spokenSubtitlesGroup.setVisibility(View.VISIBLE);

            spokenSubtitlesGroup.setContentDescription(
                    getDescription(
                            getString(R.string.speech_output),
                            selectedPlay.areSpokenSubtitlesEnabled()
                    )
            );
        }
        else {
            spokenSubtitlesGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the spoken description. Example: title "X" with enabled=true
     * gives "X " + enabled + ". " + deactivate, so the state is read first and then the action a
     * click will take.
     */
    private CharSequence getDescription(CharSequence title, boolean enabled) {
        StringBuilder sb = new StringBuilder();

        sb.append(title);
        sb.append(" ");

        if (enabled) {
            sb.append(getString(R.string.enabled));
            sb.append(". ");
            sb.append(getString(R.string.deactivate));
        }
        else {
            sb.append(getString(R.string.disabled));
            sb.append(". ");
            sb.append(getString(R.string.activate));
        }

        return sb.toString();
    }

    /**
     * Flips the flag on selectedPlay, then redraws from the new value. For example, if it was
     * enabled, it becomes disabled, the icon gets disabledColor, and the description ends with the
     * activate text.
     */
    private void handleAudioDescriptionToggle() {
        boolean audioDescriptionEnabled = selectedPlay.isAudioDescriptionEnabled();
        selectedPlay.setAudioDescriptionEnabled(!audioDescriptionEnabled);

        updateAudioDescriptionIcon();

        audioDescriptionGroup.setContentDescription(
                getDescription(
                        getString(R.string.audio_description),
                        selectedPlay.isAudioDescriptionEnabled())
        );

        // TYPE_ANNOUNCEMENT makes the screen reader speak the updated description right after the
        // click.
        audioDescriptionGroup.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);

        // Tells the service under the key "audio_description" with the flag as now stored, so the
        // service and the icon show the same state.
        foregroundService.handleAudioToggle(
                "audio_description",
                selectedPlay.isAudioDescriptionEnabled()
        );
    }

    /**
     * Same steps as handleAudioDescriptionToggle, applied to spoken subtitles under the key
     * "spoken_subtitles".
     */
    private void handleSpeechToggle() {
        boolean spokenSubtitlesEnabled = selectedPlay.areSpokenSubtitlesEnabled();
        selectedPlay.setSpokenSubtitlesEnabled(!spokenSubtitlesEnabled);

        updateSpeechOutputIcon();

        spokenSubtitlesGroup.setContentDescription(
                getDescription(
                        getString(R.string.speech_output),
                        selectedPlay.areSpokenSubtitlesEnabled())
        );

        spokenSubtitlesGroup.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);

        foregroundService.handleAudioToggle(
                "spoken_subtitles",
                selectedPlay.areSpokenSubtitlesEnabled()
        );
    }

    /**
     * Checks cases in the same order as updatePlayDownloadGroup, so the action always matches the
     * label shown. A running service is always stopped first, even when the package state would
     * otherwise mean a download.
     */
    private void handlePlayGroupClick() {
        L.d(TAG, String.format("handlePlayGroupClick(): play_name_short[%s] packageDownloaded(%b)",
                selectedPlay.play_name_short(), selectedPlay.isPackageDownloaded()));
        if (foregroundService.isStarted()) {
            L.d(TAG, "handlePlayGroupClick(): service IS started, handle as STOP");
            foregroundService.stop();
        }
        else if (selectedPlay.isPackageDownloaded()) {
            L.d(TAG, "handlePlayGroupClick(): package is DOWNLOADED, handle as START");
            // The network check comes before the headset check, so with neither in place only the
            // network dialog appears.
            if (!controller.isOperaNetworkConnected()) {
                WifiDialogFragment.show(getActivity());
            }
            else if (!isHeadsetConnected()){
                showNoHeadsetDialog();
            }
            else {
                // The service is started through the application context. The button label changes
                // only later, through onForegroundServiceStarted.
                Context applicationContext = controller.getApplicationContext();
                applicationContext.startService(
                        new Intent(applicationContext, ForegroundService.class));
            }
        }
        else {
            L.d(TAG, "handlePlayGroupClick(): package is NOT downloaded, handle as DOWNLOAD");
            // Download package to temporary folder
            String packageName = selectedPlay.packageName();
            // With no package name, only a toast is shown: no progress dialog and no download.
            if (packageName == null) {
                Toast.makeText(getActivity(), "Malformed package URL", Toast.LENGTH_SHORT).show();
                return;
            }

            // Show progress dialog.
            DownloadProgressDialogFragment.show(getActivity());

            // The download goes to the controller's temp dir, with the package dir and file name
            // as its destination. The result comes back through the complete, cancelled and error
            // listeners registered in onStart.
            controller.getDownloadManager().startDownload(
                    selectedPlay, selectedPlay.zipUrl(), false,
                    controller.getTmpDir(), controller.getPackageDir(packageName),
                    selectedPlay.packageFileName(), controller);
        }
    }

    /**
     * Shows the enabled look only when the package is downloaded and the flag is on. A flag left
     * on without a package is drawn as disabled.
     */
    private void updateSpeechOutputIcon() {
        int color;
        int background;

        if (selectedPlay.isPackageDownloaded() && selectedPlay.areSpokenSubtitlesEnabled()) {
            color = enabledColor;
            background = R.drawable.audio_source_enabled_bg;
        }
        else {
            color = disabledColor;
            background = R.drawable.audio_source_disabled_bg;
        }

        spokenSubtitlesIcon.setColorFilter(color);
        spokenSubtitlesIcon.setBackgroundResource(background);
    }

    /**
     * Same rule as updateSpeechOutputIcon, applied to the audio description flag.
     */
    private void updateAudioDescriptionIcon() {
        int color;
        int background;

        if (selectedPlay.isPackageDownloaded() && selectedPlay.isAudioDescriptionEnabled()) {
            color = enabledColor;
            background = R.drawable.audio_source_enabled_bg;
        }
        else {
            color = disabledColor;
            background = R.drawable.audio_source_disabled_bg;
        }

        audioDescriptionIcon.setColorFilter(color);
        audioDescriptionIcon.setBackgroundResource(background);
    }

    /**
     * Three states, checked in order: service running shows pause, then a downloaded package shows
     * start, otherwise download.
     */
    private void updatePlayDownloadGroup() {
        L.d(TAG, String.format("updatePlayDownloadGroup(): play_name_short[%s] packageDownloaded(%b)",
                selectedPlay.play_name_short(), selectedPlay.isPackageDownloaded()));
        int text;
        int icon;
        if (foregroundService.isStarted()) {
            L.d(TAG, "updatePlayDownloadGroup(): service IS started, show PAUSE");
            text = R.string.pause;
            icon = R.drawable.ic_pause_black_24_px;
        }
        else if (selectedPlay.isPackageDownloaded()) {
            L.d(TAG, "updatePlayDownloadGroup(): service NOT started, package is DOWNLOADED, show START");
            text = R.string.start;
            icon = R.drawable.ic_play_arrow_black_24_px;
        }
        else {
            L.d(TAG, "updatePlayDownloadGroup(): service NOT started, package is NOT downloaded, show DOWNLOAD");
            text = R.string.download;
            icon = R.drawable.ic_file_download_black_24_px;
        }
        playOrDownloadText.setText(text);
        playOrDownloadIcon.setImageResource(icon);
    }

    private void showNoHeadsetDialog() {
        HeadsetDialogFragment.show(getActivity());
    }

    /**
     * Keeps only the first reference. Later attach calls do not overwrite it.
     */
    private void setupForegroundService(Activity activity) {
        if (foregroundService == null)
            foregroundService = ((ForegroundServiceAdapter) activity).getForegroundService();
    }

    /**
     * Used only by handlePlayGroupClick, so on an emulator playback can start without a headset.
     */
    private boolean isHeadsetConnected() {
        // Always return true under emulator.
        return Misc.isUnderEmulator() || controller.isHeadsetConnected();
    }
}
