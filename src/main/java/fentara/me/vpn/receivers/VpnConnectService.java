package fentara.me.vpn.receivers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import de.blinkt.openvpn.core.VpnStatus;

import fentara.me.vpn.ListViewItemClickListener;
import fentara.me.vpn.activitys.MyActivity;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.util.PreferenceManager;

/**
 * Reconnects to the favourite server chosen in Settings when reconnecting is on and the VPN is
 * not connected. Without a network it tells the main screen, or the launcher when the main screen
 * is not running. The extra "destroy_service" stops it.
 */
public class VpnConnectService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("destroy_service")) {
			stopSelf();
			return START_NOT_STICKY;
		}
		PreferenceManager prefs = PreferenceManager.getInstance(this);
		String favourite = prefs.getStringFromSettings(PreferenceManager.FAVOURITE_SERVER);
		if (prefs.getBooleanFromSettings(PreferenceManager.RECONNECT) && favourite != null
				&& VpnStatus.getLevel(VpnStatus.mLaststate) != VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
			NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			if (network != null && network.isConnected()) {
				Country country = new Country(favourite, "", prefs.getStringFromSettings(PreferenceManager.ADDRESS),
						prefs.getStringFromSettings(PreferenceManager.PORT),
						prefs.getStringFromSettings(PreferenceManager.PROTO));
				ListViewItemClickListener.setConnect(this, getSharedPreferences("SavedInformation", MODE_PRIVATE), country);
			} else {
				Intent failed = new Intent(this, testMain.running ? testMain.class : MyActivity.class);
				failed.putExtra("reconnect", "reconnect");
				failed.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(failed);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
