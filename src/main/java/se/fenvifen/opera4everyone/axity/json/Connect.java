/*
 * Outgoing connect command: the constructor sets the command name to CONNECT and stores seven
 * identifying strings, none of which has a getter.
 */
package se.fenvifen.opera4everyone.axity.json;

public final class Connect extends Command {
    private final String playid;
    private final String langid;
    private final String typeid;
    private final String device_type;
    private final String platform;
    private final String platform_version;
    private final String app_version;

    /**
     * Three camel-case parameters are stored into the snake_case fields device_type,
     * platform_version and app_version; the other four keep the same name.
     */
    public Connect(String playid, String langid, String typeid, String deviceType, String platform, String platformVersion, String appVersion) {
        command = CONNECT;
        this.playid = playid;
        this.langid = langid;
        this.typeid = typeid;
        device_type = deviceType;
        this.platform = platform;
        platform_version = platformVersion;
        app_version = appVersion;
    }
}
