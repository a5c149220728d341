/*
 * Stand-in for the OpenVPN engine library's DisconnectVPN (the library is not served by any
 * registry here): started with the action de.blinkt.openvpn.DISCONNECT_VPN, it ends the
 * connection and finishes.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNManagement;
import de.blinkt.openvpn.core.ProfileManager;

public class DisconnectVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        new OpenVPNManagement().stopVPN(false);
        finish();
    }
}
