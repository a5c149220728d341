/*
 * Registers a new account and then signs in with it, reusing SignInSystem's background work.
 * doInBackground first fetches the register URL in params[3] and reads data.status and
 * data.message. Only when status is "ok" and the task is not cancelled does it build the servers
 * and membership URLs and pass them to the parent. onPostExecute saves the cookie and the
 * credentials and opens the main screen when session equals "valid"; otherwise it shows one of
 * three toasts.
 */
package fentara.me.vpn.asyncs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.R;
import fentara.me.vpn.activitys.RegisterActivity;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.util.APiUrlHelper;

/**
 * Creates the account, then signs the new user in through the sign-in steps of SignInSystem and
 * opens the main screen as a new user. Executed with (check-session URL, username, encoded
 * password, register URL).
 */
public class GetRegisterUser extends SignInSystem {
	String asynk = "GetRegisterUser";
	RegisterActivity register;
	boolean registered = false;
	String message = "";

	@Override
	public String getAsynk() {
		return asynk;
	}

	@Override
	public void link(RegisterActivity activity) {
		register = activity;
		context = activity;
		// context is used below to build the URLs; mSettings is where onPostExecute saves the
		// cookie and the credentials.
		mSettings = activity.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);
	}

	@Override
	public void unLink() {
		register = null;
	}

	@Override
	protected void onPreExecute() {
		register.ivLoading.startAnimation(AnimationUtils.loadAnimation(register, R.anim.circle_anim));
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			publishProgress("Creating Account");
			String response = new DefaultHttpClient().execute(new HttpGet(params[3]), new BasicResponseHandler());
			JSONObject result = new JSONObject(response).getJSONObject("data");
			registered = result.getString("status").equals("ok");
			message = result.getString("message");
		} catch (Exception e) {
			Log.e("TAG", "GetRegisterUser DIB=" + e);
		}
		// Returning null here skips the sign-in step entirely.
		if (!registered || isCancelled())
			return null;
		String url = APiUrlHelper.getInstance(context).getUrl();
		// The servers URL format takes the brand variant, the URL-encoded username and the
		// password exactly as passed in; the membership URL takes only the last two.
		String servers = String.format(url + context.getString(R.string.servers_link),
				context.getString(R.string.brandVariant), URLEncoder.encode(params[1]), params[2]);
		String membership = String.format(url + context.getString(R.string.membership_link), URLEncoder.encode(params[1]), params[2]);
		return super.doInBackground(params[0], params[1], params[2], servers, membership);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		register.tvLoginStatus.setText(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		register.ivLoading.clearAnimation();
		register.tvLoginStatus.setText("");
		if (session.equals("valid")) {
			SharedPreferences.Editor ed = mSettings.edit();
			ed.putString("cookie", cookie_id);
			ed.putString("username", Username);
			ed.putString("password", Password);
			ed.apply();
			Intent it = new Intent(register, testMain.class);
			it.putExtra("username", Username);
			it.putExtra("password", Password);
			it.putExtra("CountryList", packToParceble(daysleft, membership, status));
			it.putExtra("newuser", "yes");
			register.startActivity(it);
			register.finish();
		} else if (registered) {
			Toast.makeText(register, message + " - please sign in", Toast.LENGTH_LONG).show();
		} else if (!message.equals("")) {
			Toast.makeText(register, message, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(register, "Unable to access FentaRa Servers - Please try again - or check your Internet connection", Toast.LENGTH_SHORT).show();
		}
		register.MyAsync = null;
	}
}
