/*
 * Loads the membership plans for the buy screen. onPreExecute builds the plans URL and shows the
 * dialog, and doInBackground turns each entry of the JSON data array into a Plans object.
 * onPostExecute puts the list in the static BuyNowActivity.plans and fills the static spinner with
 * the plan titles in the same order, so a spinner index is also an index into plans.
 */
package fentara.me.vpn.asyncs;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.items.Plans;
import fentara.me.vpn.util.APiUrlHelper;

/**
 * Fills BuyNowActivity.plans from the server and the plan spinner with their titles.
 */
public class GetMembershipPlans extends AsyncTask<String, String, String> implements MyAsync {
	String asynk = "GetMembershipPlans";
	BuyNowActivity activity;
	String link;
	/**
	 * Filled only on the background thread; a failure partway through keeps the plans parsed
	 * before it, and no spinner items when the first request fails.
	 */
	ArrayList<Plans> plans = new ArrayList<Plans>();

	@Override
	public String getAsynk() {
		return asynk;
	}

	@Override
	public void link(BuyNowActivity activity) {
		this.activity = activity;
	}

	@Override
	public void unLink() {
		activity = null;
	}

	@Override
	protected void onPreExecute() {
		link = APiUrlHelper.getInstance(activity.getActivity()).getUrl() + "/query/membershipplans.json";
		activity.showDialog();
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			String response = new DefaultHttpClient().execute(new HttpGet(link), new BasicResponseHandler());
			JSONArray data = new JSONObject(response).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject plan = data.getJSONObject(i);
				plans.add(new Plans(plan.getInt("idvpn"), plan.getString("title"), plan.getString("amount"),
						plan.getInt("term"), plan.getString("term_c")));
			}
		} catch (Exception e) {
			Log.e("TAG", "GetMembershipPlans DIB=" + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		BuyNowActivity.plans = plans;
		String[] s = new String[plans.size()];
		for (int i = 0; i < plans.size(); i++) {
			s[i] = plans.get(i).getTitle();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity.getActivity(),
				android.R.layout.simple_spinner_item, s);
		// The open dropdown uses the platform's dropdown row layout, while the closed spinner uses
		// simple_spinner_item.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		BuyNowActivity.spnMembership.setAdapter(adapter);
		activity.hideDialog();
		// Drops the screen's reference to this finished task.
		activity.MyAsync = null;
	}
}
