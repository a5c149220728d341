/*
 * Changes the password from the profile screen. onPreExecute reads the new password from the
 * etUpdatePassword field and shows the dialog, and doInBackground fetches the URL passed to
 * execute and reads data.status and data.message. onPostExecute stores the new password when
 * status is "updated", shows the message and clears the screen's MyAsync.
 */
package fentara.me.vpn.asyncs;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.R;

/**
 * Changes the password on the server with the update-password URL, and keeps the new password as
 * the stored "password" when the server took it.
 */
public class GetUpdatePassword extends AsyncTask<String, String, String> implements MyAsync {
	String asynk = "GetUpdatePassword";
	ProfileActivity activity;
	String newPassword;
	/**
	 * These defaults stand when the request or the parsing fails: status stays empty, so nothing
	 * is stored, and the default message is shown.
	 */
	String status = "", message = "Unable to update the password - please try again";

	@Override
	public String getAsynk() {
		return asynk;
	}

	@Override
	public void link(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void unLink() {
		activity = null;
	}

	@Override
	protected void onPreExecute() {
		// Read on the UI thread before the request starts, since Android views must not be touched
		// from doInBackground.
		newPassword = ((EditText) activity.getView().findViewById(R.id.etUpdatePassword)).getText().toString();
		activity.showDialog();
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			String response = new DefaultHttpClient().execute(new HttpGet(params[0]), new BasicResponseHandler());
			JSONObject result = new JSONObject(response).getJSONObject("data");
			status = result.getString("status");
			message = result.getString("message");
		} catch (Exception e) {
			Log.e("TAG", "GetUpdatePassword DIB=" + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		activity.hideDialog();
		if (status.equals("updated")) {
			activity.getActivity().getSharedPreferences("SavedInformation", Context.MODE_PRIVATE).edit()
					.putString("password", URLEncoder.encode(newPassword)).apply();
		}
		Toast.makeText(activity.getActivity(), message, Toast.LENGTH_LONG).show();
		activity.MyAsync = null;
	}
}
