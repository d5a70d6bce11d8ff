/*
 * Home screen listing the plays. Its RecyclerView adapter reads each row and the row count
 * directly from dataModel, so it holds no copy of the list. onStart clears any selection,
 * registers for finished downloads and refreshes; a finished download refreshes again, since it
 * changes a row's colors and status. The list shows only when dataModel reports the play list
 * downloaded, and otherwise a no-connection view whose retry calls controller.getPlayList. A row
 * click passes the row's adapter position to the controller.
 */
package se.fenvifen.opera4everyone.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;

import se.fenvifen.opera4everyone.R;
import se.fenvifen.opera4everyone.network.ZipDownloadManager;
import se.fenvifen.opera4everyone.opera.OperaPlayListItem;

/**
 * Listens only for completed downloads, registered between onStart and onStop.
 */
public class OperasListFragment
        extends ControllerFragment
        implements ZipDownloadManager.DownloadCompleteListener<OperaPlayListItem> {
    // Variable definitions
    private PlayListAdapter playListAdapter;
    private RecyclerView recyclerView;
    private View noConnectionView;
    /**
     * Row foreground for plays whose package is not downloaded (white).
     */
    private int itemColor;
    /**
     * Row foreground for downloaded plays (black), drawn on itemDownloadedBgColor.
     */
    private int itemDownloadedColor;
    /**
     * Row background for plays not downloaded (black_two).
     */
    private int itemBgColor;
    /**
     * Row background for downloaded plays (light_blue_gray).
     */
    private int itemDownloadedBgColor;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_operas_list, container, false);

        // Set the window content description to the app name
        Window window = getActivity().getWindow();
        if (window != null) {
            window.getDecorView().setContentDescription(getString(R.string.app_name));
            window.getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        }

        // Set up onClick listener for "Usage" button
        rootView.findViewById(R.id.usage_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onShowUsageClick();
            }
        });
        // A long press on "Usage" opens the test settings
        rootView.findViewById(R.id.usage_control).setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long press, so the normal usage click does not also
            // fire.
            @Override
            public boolean onLongClick(View v) {
                TestSettingsDialogFragment.show(getActivity());
                return true;
            }
        });
        FragmentActivity activity = getActivity();

        // Set up UI for when we lose network connectivity
        noConnectionView = rootView.findViewById(R.id.no_connection_view);
        // Retry asks the controller for the play list again. This view hides only when
        // updatePlayList next sees the list downloaded.
        noConnectionView.findViewById(R.id.retry_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.getPlayList();
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        playListAdapter = new PlayListAdapter();
        recyclerView.setAdapter(playListAdapter);

        // Read configured colors
        itemColor = ContextCompat.getColor(activity, R.color.white);
        itemDownloadedColor = ContextCompat.getColor(activity, R.color.black);
        itemBgColor = ContextCompat.getColor(activity, R.color.black_two);
        itemDownloadedBgColor = ContextCompat.getColor(activity, R.color.light_blue_gray);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returning to the list drops any earlier selection in dataModel.
        dataModel.clearPlayListItemSelection();
        controller.getDownloadManager().addDownloadCompleteListener(this);
        updatePlayList();
    }

    @Override
    public void onStop() {
        // Removed before super.onStop so no completion reaches the adapter once stopped.
        controller.getDownloadManager().removeDownloadCompleteListener(this);
        super.onStop();
    }


    /* ZipDownloadManager.DownloadCompleteListener<OperaPlayListItem> implementation */

    @Override
    public void onZipDownloadComplete(OperaPlayListItem download) {
        // Any finished download redraws every row, because the adapter reads each item's
        // downloaded state when binding.
        updatePlayList();
    }

    /**
     * INVISIBLE is used instead of GONE, so both views keep their layout space and swapping them
     * does not move the other content.
     */
    private void updatePlayList() {
        // Only show the RecyclerView if the play list has indeed been downloaded successfully.
        if (dataModel.isPlayListDownloaded()) {
            noConnectionView.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            // Every row is rebound, since the adapter cannot tell which items changed.
            playListAdapter.notifyDataSetChanged();
        }
        else {
            recyclerView.setVisibility(View.INVISIBLE);
            noConnectionView.setVisibility(View.VISIBLE);
        }
    }

    /* RecyclerView adapter implementation */

    private class PlayListAdapter extends RecyclerView.Adapter<PlayListItemHolder> {
        @Override
        public PlayListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.play_list_item, parent, false);
            return new PlayListItemHolder(view);
        }

        @Override
        public void onBindViewHolder(PlayListItemHolder holder, int position) {
            // Position indexes straight into dataModel, and getItemCount comes from
            // getPlayListSize, so both must describe the same list.
            OperaPlayListItem playListItem = dataModel.getPlayListItem(position);
            int foregroundColor, backgroundColor;
            String statusText;

            // The downloaded state picks the foreground, background and status text together, so a
            // row never mixes the two color sets.
            if (playListItem.isPackageDownloaded()) {
                foregroundColor = itemDownloadedColor;
                backgroundColor = itemDownloadedBgColor;
                statusText = getString(R.string.downloaded);
            }
            else {
                foregroundColor = itemColor;
                backgroundColor = itemBgColor;
                statusText = getString(R.string.not_downloaded);
            }

            holder.itemView.setBackgroundColor(backgroundColor);
            holder.spokenSubtitlesIcon.setColorFilter(foregroundColor);
            // INVISIBLE rather than GONE keeps the icon's space, so the play names line up whether
            // or not a play has audio description.
            if (playListItem.hasAudioDescription()) {
                holder.audioDescriptionIcon.setVisibility(View.VISIBLE);
                holder.audioDescriptionIcon.setColorFilter(foregroundColor);
            }
            else {
                holder.audioDescriptionIcon.setVisibility(View.INVISIBLE);
            }
            holder.playNameView.setText(playListItem.play_name());
            // The status text is appended directly to the name with no separator, so a screen
            // reader reads the name followed by the downloaded or not-downloaded text.
            holder.playNameView.setContentDescription(playListItem.play_name() + statusText);
            holder.playNameView.setTextColor(foregroundColor);
            holder.rightArrowIcon.setColorFilter(foregroundColor);
        }

        @Override
        public int getItemCount() {
            return dataModel.getPlayListSize();
        }
    }

    private class PlayListItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatImageView spokenSubtitlesIcon;
        private final AppCompatImageView audioDescriptionIcon;
        private final AppCompatTextView playNameView;
        private final AppCompatImageView rightArrowIcon;

        private PlayListItemHolder(View itemView) {
            super(itemView);

            spokenSubtitlesIcon = (AppCompatImageView) itemView.findViewById(R.id.spoken_subtitles_icon);
            audioDescriptionIcon = (AppCompatImageView) itemView.findViewById(R.id.audio_description_icon);
            playNameView = (AppCompatTextView) itemView.findViewById(R.id.play_name_view);
            rightArrowIcon = (AppCompatImageView) itemView.findViewById(R.id.right_arrow_icon);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the holder's current adapter position, which is the same index
            // onBindViewHolder used to read the item from dataModel.
            controller.onPlayListItemClick(getAdapterPosition());
        }
    }
}
