/*
 * Stores a few app settings as typed values in the default SharedPreferences, with each public
 * accessor mapped to one fixed key and one private helper. Every read and write is logged through
 * L.d with its key and value. Missing strings read as null and missing ints as -1, so callers use
 * containsAudioBalance to tell a stored -1 from no value.
 */
package se.fenvifen.opera4everyone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public final class Preferences {

	private static final String TAG = Preferences.class.getSimpleName();

	private static final String SSID = "ssid";
	private static final String AUDIO_BALANCE = "audioBalance";
	private static final String AXITY_SERVER = "axityServer";
	private static final String OPERA_PLAY_LIST_URL = "operaPlayListUrl";
	private static final String OPERA_LANG_NAME = "operaLangName";

	public static String getSSID(Context context) {
		return getString(context, SSID);
	}

	public static void setSSID(Context context, String ssid) {
		// A null or empty SSID is ignored, so unlike the other string setters this one never
		// removes the stored key.
		if (!TextUtils.isEmpty(ssid)) {
			setString(context, SSID, ssid);
		}
	}

	public static boolean containsAudioBalance(Context context) {
		return contains(context, AUDIO_BALANCE);
	}

	public static int getAudioBalance(Context context) {
		return getInt(context, AUDIO_BALANCE);
	}

	public static void setAudioBalance(Context context, int audioBalance) {
		setInt(context, AUDIO_BALANCE, audioBalance);
	}

	public static String getAxityServer(Context context) {
		return getString(context, AXITY_SERVER);
	}

	public static void setAxityServer(Context context, String axityServer) {
		setString(context, AXITY_SERVER, axityServer);
	}

	public static String getOperaPlayListUrl(Context context) {
		return getString(context, OPERA_PLAY_LIST_URL);
	}

	public static void setOperaPlayListUrl(Context context, String operaPlayListUrl) {
		setString(context, OPERA_PLAY_LIST_URL, operaPlayListUrl);
	}

	public static String getOperaLangName(Context context) {
		return getString(context, OPERA_LANG_NAME);
	}

	public static void setOperaLangName(Context context, String operaLangName) {
		setString(context, OPERA_LANG_NAME, operaLangName);
	}

	/**
	 * Each call fetches the default preferences for the context's package, so all accessors share
	 * one store.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static boolean contains(Context context, String key) {
		boolean contains = getPreferences(context).contains(key);
		L.d(TAG, "contains(" + key + "): " + contains);
		return contains;
	}

	private static void setString(Context context, String key, String value) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		(value == null ? editor.remove(key) : editor.putString(key, value)).apply();
		L.d(TAG, "setString(" + key + "," + value + ")");
	}

	private static String getString(Context context, String key) {
		String value = getPreferences(context).getString(key, null);
		L.d(TAG, "getString(" + key + "): " + value);
		return value;
	}

	private static void setInt(Context context, String key, int value) {
		SharedPreferences preferences = getPreferences(context);
		// apply returns before the write reaches disk, but a read right after still sees the new
		// value in memory.
		preferences.edit().putInt(key, value).apply();
		L.d(TAG, "setInt(" + key + "," + value + ")");
	}

	private static int getInt(Context context, String key) {
		// Returns -1 when the key is absent.
		int value = getPreferences(context).getInt(key, -1);
		L.d(TAG, "getInt(" + key + "): " + value);
		return value;
	}

	private static void setLong(Context context, String key, long value) {
		SharedPreferences preferences = getPreferences(context);
		preferences.edit().putLong(key, value).apply();
		L.d(TAG, "setLong(" + key + "," + value + ")");
	}

	private static long getLong(Context context, String key) {
		// Returns -1 when the key is absent, like getInt.
		long value = getPreferences(context).getLong(key, -1);
		L.d(TAG, "getLong(" + key + "): " + value);
		return value;
	}

	private Preferences() {
		// no instances
	}

}
