/*
 * Describes one language of a play: its name, its package and information urls, and the content
 * types it offers. Each has-method scans the types array and returns true at the first matching
 * type. An empty array gives false.
 */
package se.fenvifen.opera4everyone.opera.json;

public final class OperaPlayLanguage {

    private String language_name, package_url, information_url;
    private OperaPlayContentType[] types;

    public String getLanguage_name() {
        return language_name;
    }

    public String getPackage_url() {
        return package_url;
    }

    public String getInformation_url() {
        return information_url;
    }

    public OperaPlayContentType[] getTypes() {
        return types;
    }

    public boolean hasText() {
        // types has no default value, so it must be non-null here; a language parsed without a
        // types array throws in this loop.
        for (OperaPlayContentType type : types)
            if (type.isText())
                return true;
        return false;
    }

    public boolean hasSpokenSubtitles() {
        for (OperaPlayContentType type : types)
            if (type.isSpokenSubtitles())
                return true;
        return false;
    }

    public boolean hasAudioDescription() {
        for (OperaPlayContentType type : types)
            if (type.isAudioDescription())
                return true;
        return false;
    }

    public static OperaPlayLanguage newDemoInstance(String language_name, String package_url, String information_url
            , OperaPlayContentType... types) {
        OperaPlayLanguage operaPlayLanguage = new OperaPlayLanguage();
        operaPlayLanguage.language_name = language_name;
        operaPlayLanguage.package_url = package_url;
        operaPlayLanguage.information_url = information_url;
        // The varargs array is stored as given, so a call with no types leaves an empty array
        // rather than null.
        operaPlayLanguage.types = types;
        return operaPlayLanguage;
    }
}
