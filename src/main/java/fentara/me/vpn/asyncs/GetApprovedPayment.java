/*
 * An activity with no layout. It builds the approve-payment URL from its intent extras, fetches it
 * on a background task, and then shows the server's message, or a fallback message, as a toast
 * before finishing.
 */
package fentara.me.vpn.asyncs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.util.APiUrlHelper;

/**
 * Sends an approved plan (the extras payment_id, cookie, vpn_id and username; the free plan has
 * an empty payment_id) to the server, tells the user the outcome and finishes.
 */
public class GetApprovedPayment extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String paymentId = getIntent().getStringExtra("payment_id");
		// The username and payment id are URL-encoded; a missing payment_id becomes an empty path
		// segment before ".json".
		String link = APiUrlHelper.getInstance(this).getUrl() + "/input/approvepayment/username/"
				+ URLEncoder.encode(getIntent().getStringExtra("username")) + "/cookie_id/"
				+ getIntent().getStringExtra("cookie") + "/vpn_id/"
				+ getIntent().getStringExtra("vpn_id") + "/payment_id/"
				+ URLEncoder.encode(paymentId != null ? paymentId : "") + ".json";
		new ApprovePayment().execute(link);
	}

	class ApprovePayment extends AsyncTask<String, String, String> {
		/**
		 * Fallback text that stays in place when the request or the JSON parsing throws, because
		 * the catch block leaves it unchanged.
		 */
		String message = "Unable to reach the server - your payment will be checked later";

		@Override
		protected String doInBackground(String... params) {
			try {
				String response = new DefaultHttpClient().execute(new HttpGet(params[0]), new BasicResponseHandler());
				// Reads data.message from the reply; the field is written on the background thread
				// and read in onPostExecute, which AsyncTask runs after doInBackground.
				message = new JSONObject(response).getJSONObject("data").getString("message");
			} catch (Exception e) {
				Log.e("TAG", "GetApprovedPayment DIB=" + e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(GetApprovedPayment.this, message, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
