/*
 * Logs out from the main screen. onPreExecute builds the logout URL from the stored username and
 * cookie and shows the screen's dialog, doInBackground fetches that URL, and onPostExecute opens
 * sign-in and finishes the main screen.
 */
package fentara.me.vpn.asyncs;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.activitys.SignIn;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.util.APiUrlHelper;
import fentara.me.vpn.util.PreferenceManager;

/**
 * Ends the session on the server, then opens the sign-in screen and closes the main screen.
 */
public class GetLogout extends AsyncTask<String, String, String> implements MyAsync {
	String asynk = "GetLogout";
	testMain activity;
	String link;

	@Override
	public String getAsynk() {
		return asynk;
	}

	@Override
	public void link(testMain activity) {
		// link must be called before execute, because onPreExecute uses activity straight away.
		this.activity = activity;
	}

	@Override
	public void unLink() {
		activity = null;
	}

	@Override
	protected void onPreExecute() {
		PreferenceManager prefs = PreferenceManager.getInstance(activity);
		link = APiUrlHelper.getInstance(activity).getUrl() + "/input/logout/username/"
				+ prefs.getStringFromMSettings("username") + "/cookie_id/"
				+ prefs.getStringFromMSettings("cookie") + ".json";
		activity.showDialog();
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// The reply is returned, or null after a logged failure; onPostExecute goes on to
			// sign-in in either case.
			return new DefaultHttpClient().execute(new HttpGet(link), new BasicResponseHandler());
		} catch (Exception e) {
			Log.e("TAG", "GetLogout DIB=" + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// The dialog is closed before the main screen is finished.
		activity.hideDialog();
		activity.startActivity(new Intent(activity, SignIn.class));
		activity.finish();
	}
}
