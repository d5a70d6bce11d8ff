/*
 * Describes one content type within a play language: an id, a full name and a short name, all
 * exposed as read-only strings.
 */
package se.fenvifen.opera4everyone.axity.json;

public final class PlayContentType {

    private String type_id;
    private String type_name;
    private String type_name_short;

    public String getType_id() {
        return type_id;
    }

    public String getType_name() {
        return type_name;
    }

    public String getType_name_short() {
        return type_name_short;
    }
}
