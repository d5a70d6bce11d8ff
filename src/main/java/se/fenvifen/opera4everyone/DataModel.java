package se.fenvifen.opera4everyone;

import java.util.ArrayList;

import se.fenvifen.opera4everyone.network.ZipDownloadManager;
import se.fenvifen.opera4everyone.opera.OperaPlayListItem;
import se.fenvifen.opera4everyone.utils.L;

/** The application data model, which is the opera play list and the selected play list item. */
public final class DataModel implements ZipDownloadManager.DownloadCompleteListener<OperaPlayListItem> {
    private static final String TAG = DataModel.class.getSimpleName();

    /** Handler for play list load events. */
    public interface PlayListListener {
        /** Called when the play list has been loaded. */
        void onPlayListLoaded();
    }

    private final ArrayList<PlayListListener> playListListeners = new ArrayList<>();
    private ArrayList<OperaPlayListItem> playList;
    private OperaPlayListItem selectedPlayListItem;

    /** Add a listener to be called when the play list is loaded. */
    public void addPlayListListener(PlayListListener listener) {
        playListListeners.add(listener);
    }

    /** Remove a play list loaded event listener previously added. */
    public void removePlayListListener(PlayListListener listener) {
        playListListeners.remove(listener);
    }

    /** @return true if a play list has been downloaded. */
    public boolean isPlayListDownloaded() {
        return playList != null;
    }

    /** @return The play list size. */
    public int getPlayListSize() {
        return playList == null ? 0 : playList.size();
    }

    /** @return The play list item at the indicated position in the play list. */
    public OperaPlayListItem getPlayListItem(int position) {
        // Requires a loaded play list and 0 <= position < getPlayListSize().
        return playList.get(position);
    }

    /** @return The selected play list item. */
    public OperaPlayListItem getSelectedPlayListItem() {
        return selectedPlayListItem;
    }

    /** Select the play list item at the indicated position in the list. */
    public void selectPlayListItem(int position) {
        // Same precondition as getPlayListItem(); the selection is replaced, not cleared, on each
        // call.
        selectedPlayListItem = playList.get(position);
        L.d(TAG, String.format(
            "selectPlayListItem(%d): play_name_short[%s] packageDownloaded(%b)",
            position,
            selectedPlayListItem.play_name_short(),
            selectedPlayListItem.isPackageDownloaded()));
    }

    /** Clear the selected play list item. */
    public void clearPlayListItemSelection() { selectedPlayListItem = null; }

    /**
     * The selection is cleared with the list, so it never refers to an item of a dropped list.
     */
    void clearPlayList() { playList = null; selectedPlayListItem = null; }

    /**
     * Replaces the list but keeps the current selection. Listeners are called synchronously, in
     * the order they were added.
     */
    void onOperaPlayListLoaded(ArrayList<OperaPlayListItem> playList) {
        this.playList = playList;
        for(PlayListListener listener : playListListeners) {
            listener.onPlayListLoaded();
        }
    }

    /**
     * Registered with the download manager in Globals; Controller.onPreUnZip resets this flag for
     * every item.
     */
    @Override public void onZipDownloadComplete(OperaPlayListItem item) {
        item.setPackageDownloaded(true);
    }
}
