package fentara.me.vpn.activitys;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Stops a running VPN at once, with no question asked: binds the engine's service, marks the
 * connected profile disconnected, stops the VPN, unbinds and finishes.
 */
public class HardDisconnectVPN extends Activity {

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			OpenVPNService mService = ((OpenVPNService.LocalBinder) service).getService();
			ProfileManager.setConntectedVpnProfileDisconnected(HardDisconnectVPN.this);
			if (mService.getManagement() != null) {
				mService.getManagement().stopVPN(false);
			}
			unbindService(mConnection);
			finish();
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService(new Intent(this, OpenVPNService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
}
