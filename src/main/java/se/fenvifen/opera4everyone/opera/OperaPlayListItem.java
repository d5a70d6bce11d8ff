/*
 * Wraps one play and one of its languages as a single list entry. The package zip file name and
 * package name come from the language's package url. The entry also keeps a downloaded flag and
 * two user toggles, which the setters change only when the play offers that feature. Request ids
 * for the play, the language and each content type are stored until reset clears them.
 */
package se.fenvifen.opera4everyone.opera;

import android.text.TextUtils;

import java.util.HashMap;

import se.fenvifen.opera4everyone.opera.json.OperaPlay;
import se.fenvifen.opera4everyone.opera.json.OperaPlayContentType;
import se.fenvifen.opera4everyone.opera.json.OperaPlayLanguage;

public final class OperaPlayListItem {

    public final OperaPlay play;
    public final OperaPlayLanguage language;
    private String play_id, lang_id;
    /**
     * Maps a content type key to its id; getTypeId returns null for any type not yet put, and
     * putting the same type again replaces the earlier id.
     */
    private HashMap<String, String> type_id_map = new HashMap<String, String>();

    private boolean packageDownloaded;
    private boolean spokenSubtitlesEnabled;
    private boolean audioDescriptionEnabled;

    public OperaPlayListItem(OperaPlay play, OperaPlayLanguage language) {
        this.play = play;
        this.language = language;
        // Both toggles start on exactly when some language of the whole play (not just this
        // entry's language) offers the feature, so a play without it starts and stays off.
        spokenSubtitlesEnabled = hasSpokenSubtitles();
        audioDescriptionEnabled = hasAudioDescription();
    }

    public void reset() {
        // Clears only the ids; play, language, the downloaded flag and both toggles keep their
        // values.
        play_id = lang_id = null;
        type_id_map.clear();
    }

    /**
     * Returns the name of the current package iff one exists.
     *
     * @return the package name or <code>null</code> if the package name could not be determined
     */
    public String packageName() {
        String packageFileName = packageFileName();
        if (packageFileName == null) {
            return null;
        }
        // Drops the four-character ".zip" suffix that packageFileName guarantees, e.g. "a.zip"
        // gives "a".
        return packageFileName.substring(0, packageFileName.length() - 4);
    }

    /**
     * Returns the zip file name of this package, iff one exists.<br/>
     * The file name is the last item in the package url.
     *
     * @return the file name or <code>null</code> iff the file name could not be determined.
     */
    public String packageFileName() {
        String url = language.getPackage_url();

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        int begin = url.lastIndexOf('/', url.length()) + 1;

        if (begin == 0) {
            // no match
            return null;
        }

        String fileName = url.substring(begin);

        if (fileName.length() < 5) { // minimum length would be "a.zip" i.e. 5 characters
            return null;
        }

        // The suffix is compared after lowercasing, so "SHOW.ZIP" is accepted as well.
        if (!".zip".equals(fileName.substring(fileName.length() - 4).toLowerCase())) {
            return null;
        }

        return fileName;
    }

    public String zipUrl() {
        return language.getPackage_url();
    }

    public String infoUrl() {
        return language.getInformation_url();
    }

    public String play_name() {
        return play.getPlay_name();
    }

    public String play_name_short() {
        return play.getPlay_name_short();
    }

    public boolean hasSpokenSubtitles() {
        return play.hasSpokenSubtitles();
    }

    public boolean hasAudioDescription() {
        return play.hasAudioDescription();
    }

    public boolean isPackageDownloaded() {
        return packageDownloaded;
    }

    public void setPackageDownloaded(boolean downloaded) {
        packageDownloaded = downloaded;
    }

    public boolean areSpokenSubtitlesEnabled() {
        return spokenSubtitlesEnabled;
    }

    public void setSpokenSubtitlesEnabled(boolean enabled) {
        // The request is ignored when no language of the play has spoken subtitles, so the flag
        // can never turn on for such a play; setAudioDescriptionEnabled follows the same rule.
        if (hasSpokenSubtitles()) {
            spokenSubtitlesEnabled = enabled;
        }
    }

    public boolean isAudioDescriptionEnabled() {
        return audioDescriptionEnabled;
    }

    public void setAudioDescriptionEnabled(boolean enabled) {
        if (hasAudioDescription()) {
            audioDescriptionEnabled = enabled;
        }
    }

    public String getPlay_id() {
        return play_id;
    }

    public void setPlay_id(String play_id) {
        this.play_id = play_id;
    }

    public String getLang_id() {
        return lang_id;
    }

    public void setLang_id(String lang_id) {
        this.lang_id = lang_id;
    }

    public void putTypeId(String type, String id) {
        type_id_map.put(type, id);
    }

    public String getTypeId(String type) {
        return type_id_map.get(type);
    }

    /**
     * @return an array of demo plays.
     */
    static OperaPlay[] demoPlayList() {
        // Builds four plays that share the same two language objects. The second play has only
        // lang1, so it offers no audio description. The demo languages have an empty package url,
        // so packageFileName returns null for them.
        OperaPlayContentType spokenSubtitlesType = OperaPlayContentType.newDemoSpokenSubtitles();
        OperaPlayContentType audioDescriptionType = OperaPlayContentType.newDemoAudioDescription();
        OperaPlayLanguage lang1 = OperaPlayLanguage.newDemoInstance("Svenska", "", "", spokenSubtitlesType);
        OperaPlayLanguage lang2 = OperaPlayLanguage.newDemoInstance("Svenska", "", "", audioDescriptionType);
        OperaPlay[] plays = new OperaPlay[]{
            OperaPlay.newDemoInstance("Barberaren", "Barberaren i Sevilla", lang1, lang2),
            OperaPlay.newDemoInstance("Barberaren", "Barberaren i Sevilla", lang1),
            OperaPlay.newDemoInstance("3", "Den l\u00e5nga, l\u00e5nga resan", lang1, lang2),
            OperaPlay.newDemoInstance("4", "Den l\u00e5nga, l\u00e5nga resan", lang1, lang2)
        };
        return plays;
    }
}
