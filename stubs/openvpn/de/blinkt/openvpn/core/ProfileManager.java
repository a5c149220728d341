/*
 * Stand-in for the OpenVPN engine library's ProfileManager (the library is not served by any
 * registry here). It holds the one profile that ConfigConverter imports and whether the engine
 * counts it as connected.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

public class ProfileManager {

    private static ProfileManager instance;
    private String profileName;
    private boolean connected;

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null)
            instance = new ProfileManager();
        return instance;
    }

    public void importProfile(String name) {
        profileName = name;
        connected = false;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setConnected() {
        connected = profileName != null;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Drops the imported profile.
     */
    public void clearManager() {
        profileName = null;
        connected = false;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        getInstance(context).connected = false;
    }
}
