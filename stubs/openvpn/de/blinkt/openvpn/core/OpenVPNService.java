/*
 * Stand-in for the OpenVPN engine library's OpenVPNService (the library is not served by any
 * registry here). Bound through its LocalBinder, it hands out the management connection while the
 * engine is running, and none when it is not.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {

    private final IBinder binder = new LocalBinder();
    private final OpenVPNManagement management = new OpenVPNManagement();

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public OpenVPNManagement getManagement() {
        if (VpnStatus.getLevel(VpnStatus.mLaststate) == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
            return null;
        return management;
    }
}
