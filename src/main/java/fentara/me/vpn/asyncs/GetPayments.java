/*
 * Loads previous payments for the payments screen. doInBackground fetches the URL passed to
 * execute and copies title, payment_type, date and amount from each JSON entry into matching
 * arrays. onPostExecute hands the four arrays to the screen, clears its MyAsync, and detaches and
 * reattaches the fragment.
 */
package fentara.me.vpn.asyncs;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.fragments.PaymentsActivity;

/**
 * Fills the payments screen's arrays from the previous-payments URL, then has the screen build
 * its pager from them. With no payments the arrays hold one null entry: no page.
 */
public class GetPayments extends AsyncTask<String, String, String> implements MyAsync {
	String asynk = "GetPayments";
	PaymentsActivity activity;
	/**
	 * Starts as one-slot arrays so that an empty reply or a failed load still hands the screen
	 * arrays it can count.
	 */
	String[] title = new String[1], payment_type = new String[1], date = new String[1], amount = new String[1];

	@Override
	public String getAsynk() {
		return asynk;
	}

	@Override
	public void link(PaymentsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void unLink() {
		activity = null;
	}

	@Override
	protected void onPreExecute() {
		activity.showDialog();
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			String response = new DefaultHttpClient().execute(new HttpGet(params[0]), new BasicResponseHandler());
			JSONArray data = new JSONObject(response).getJSONArray("data");
			// The arrays are replaced only for a non-empty reply; with a data length of 0 the
			// one-slot arrays stay. Example: three payments give arrays of length 3, filled at
			// indexes 0 to 2.
			if (data.length() > 0) {
				title = new String[data.length()];
				payment_type = new String[data.length()];
				date = new String[data.length()];
				amount = new String[data.length()];
			}
			for (int i = 0; i < data.length(); i++) {
				JSONObject payment = data.getJSONObject(i);
				title[i] = payment.getString("title");
				payment_type[i] = payment.getString("payment_type");
				date[i] = payment.getString("date");
				amount[i] = payment.getString("amount");
			}
		} catch (Exception e) {
			Log.e("TAG", "GetPayments DIB=" + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		activity.hideDialog();
		activity.title = title;
		activity.payment_type = payment_type;
		activity.date = date;
		activity.amount = amount;
		activity.MyAsync = null;
		// The screen builds its pager and indicator when its view is made again.
		activity.getFragmentManager().beginTransaction().detach(activity).attach(activity).commitAllowingStateLoss();
	}
}
