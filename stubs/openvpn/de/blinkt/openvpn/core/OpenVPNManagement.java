/*
 * Stand-in for the OpenVPN engine's management connection (the library is not served by any
 * registry here). There is no tunnel process: stopping reports the states the engine goes through.
 */
package de.blinkt.openvpn.core;

public class OpenVPNManagement {

    public boolean stopVPN(boolean replaceConnection) {
        VpnStatus.updateStateString("EXITING", "");
        VpnStatus.updateStateString("NOPROCESS", "");
        return true;
    }
}
