/*
 * Stand-in for the OpenVPN engine library's ConfigConverter (the library is not served by any
 * registry here). It imports files/configuration/config.ovpn as the profile named by the extra
 * "countryConnect" and connects: CONNECTING, then CONNECTED when the config has a remote line and
 * the ca, cert and key files it names are in files/configuration, otherwise AUTH_FAILED and
 * NOPROCESS. The tunnel itself is a device and is not rebuilt.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class ConfigConverter extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileManager profileManager = ProfileManager.getInstance(this);
        profileManager.importProfile(getIntent().getStringExtra("countryConnect"));
        VpnStatus.updateStateString("CONNECTING", profileManager.getProfileName());
        if (canConnect(new File(getFilesDir(), "configuration"))) {
            profileManager.setConnected();
            VpnStatus.updateStateString("CONNECTED", profileManager.getProfileName());
        } else {
            VpnStatus.updateStateString("AUTH_FAILED", profileManager.getProfileName());
            VpnStatus.updateStateString("NOPROCESS", "");
        }
        finish();
    }

    private static boolean canConnect(File dir) {
        boolean remote = false;
        Set<String> missing = new HashSet<>(Arrays.asList("ca", "cert", "key"));
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "config.ovpn")))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (words.length < 2)
                    continue;
                if (words[0].equals("remote"))
                    remote = true;
                if (missing.contains(words[0]) && new File(dir, words[1]).isFile())
                    missing.remove(words[0]);
            }
        } catch (IOException e) {
            return false;
        }
        return remote && missing.isEmpty();
    }
}
