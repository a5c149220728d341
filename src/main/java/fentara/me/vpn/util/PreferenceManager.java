/*
 * Wraps two private SharedPreferences files: "SavedInformation", used by the MSettings methods,
 * and "Settings", used by the rest. Each getInstance call builds a new wrapper. Both files are
 * looked up by name, so separate instances read and write the same stored values. Writes use
 * apply(), which updates the in-memory values at once and saves to disk in the background.
 */
package fentara.me.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The "SavedInformation" preferences that the screens also use directly (the MSettings methods),
 * and the app's other settings.
 */
public class PreferenceManager {

	public static final String CEPHER = "cipher";
	public static final String RECONNECT = "reconnect";
	public static final String SOUND = "sound";
	public static final String SOUNDFILE = "soundfile";
	public static final String FAVOURITE_SERVER = "favourite_server";
	public static final String PROTO = "proto";
	public static final String PORT = "port";
	public static final String ADDRESS = "address";

	private final SharedPreferences mSettings;
	private final SharedPreferences settings;

	private PreferenceManager(Context context) {
		mSettings = context.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);
		settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}

	public static PreferenceManager getInstance(Context context) {
		return new PreferenceManager(context);
	}

	/**
	 * A missing key gives an empty string, not null, so callers can't tell an unset key from one
	 * stored as empty.
	 */
	public String getStringFromMSettings(String key) {
		return mSettings.getString(key, "");
	}

	public void storeToMSettings(String key, String value) {
		mSettings.edit().putString(key, value).apply();
	}

	/**
	 * An absent key reads as false, so a switch that was never set counts as off.
	 */
	public boolean getBooleanFromSettings(String key) {
		return settings.getBoolean(key, false);
	}

	public void storeBooleanToSettings(String key, boolean value) {
		settings.edit().putBoolean(key, value).apply();
	}

	/**
	 * Null when the key was never stored.
	 */
	public String getStringFromSettings(String key) {
		// Unlike getStringFromMSettings, this gives null for a missing key, which lets
		// APiUrlHelper fall back to its built-in URL.
		return settings.getString(key, null);
	}

	public void storeStringToSettings(String key, String value) {
		settings.edit().putString(key, value).apply();
	}
}
