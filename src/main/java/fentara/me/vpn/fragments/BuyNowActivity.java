/*
 * A plan-purchase screen: the user picks a membership plan from a spinner and pays for it, either
 * through the PayPal payment screen or, for a plan priced "0.00", directly. On the first view
 * creation a GetMembershipPlans task is started and linked back to this fragment to fetch the
 * plans. Later view creations rebuild the spinner from the static plans list. Selecting a plan
 * fills amount, title, type and period, and the two button handlers read those fields. Both
 * buttons act only while the VPN state listener last reported "NOPROCESS". A successful PayPal
 * result, or a free plan, starts GetApprovedPayment with the payment id, stored cookie, username
 * and plan id.
 */
package fentara.me.vpn.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.asyncs.GetApprovedPayment;
import fentara.me.vpn.asyncs.GetMembershipPlans;
import fentara.me.vpn.items.Plans;

public class BuyNowActivity extends Fragment {

	/**
	 * Static, so it is shared by every instance of this fragment. Spinner positions index straight
	 * into it, so any adapter built for the spinner must list titles in this same order.
	 */
	public static ArrayList<Plans> plans = new ArrayList<Plans>();
	/**
	 * Set to the plans task when it starts. While it is non-null, a rebuilt view reopens the
	 * progress dialog.
	 */
	public MyAsync MyAsync;
	private static final String config_environment = PayPalConfiguration.ENVIRONMENT_PRODUCTION;

	// PayPal client id for the live environment.
	private static final String paypalClientIDLive = "YOUR_PAYPAL_CLIENT_ID";
	/**
	 * Handed to PayPalService each time the view is created.
	 */
	private static PayPalConfiguration config = new PayPalConfiguration()
			.environment(config_environment).clientId(paypalClientIDLive);
	public static Spinner spnMembership;
	OnItemSelectedListener listener;
	ProgressDialog dialog;
	GetMembershipPlans atGetMembershipPlans;
	SharedPreferences mSettings;
	/**
	 * Becomes true once the plans task has been started. Because the instance is retained, a
	 * recreated view skips the fetch and reuses plans.
	 */
	boolean download = false;
	TextView tvBuyPurchasing;
	TextView tvBuyMembershipRate;
	ImageButton btnPayPal;
	Button btnFreeVPN;
	String amount, title, period;
	int type;
	/**
	 * Written only by StatusListener. It starts false, so both buttons show the disconnect message
	 * until a "NOPROCESS" state update arrives.
	 */
	boolean check = false;
	StatusListener statListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps download, MyAsync and the plan fields across configuration
		// changes, while only the view is rebuilt.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.buynow_layout,null);
		mSettings = getActivity().getSharedPreferences("SavedInformation",Context.MODE_PRIVATE);
		dialog = new ProgressDialog(view.getContext());
		if(MyAsync!=null)showDialog();
		// Clearing the selection makes both buttons ask for a plan until the spinner reports one.
		amount = null;
		title = null;
		period = null;
		

		tvBuyPurchasing = (TextView) view
				.findViewById(R.id.tvBuyPurchasing);
		tvBuyMembershipRate = (TextView) view
				.findViewById(R.id.tvBuyMembershipRate);
		btnPayPal = (ImageButton) view.findViewById(R.id.btnPayPal);
		btnFreeVPN = (Button) view.findViewById(R.id.btnFreeVPN);
		listener = new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The unit comes from term_c, and the plural form is used when term is above 1:
				// term 3 with "M" gives "Month's". A code other than Y, D or M leaves period as it
				// was, which is null on the first selection.
				if (plans.get(position).getTerm_c().equals("Y")) {
					if (plans.get(position).getTerm() > 1)
						period = "Year's";
					else
						period = "Year";

				}
				if (plans.get(position).getTerm_c().equals("D")) {
					if (plans.get(position).getTerm() > 1)
						period = "Day's";
					else
						period = "Day";

				}
				if (plans.get(position).getTerm_c().equals("M")) {
					if (plans.get(position).getTerm() > 1)
						period = "Month's";
					else
						period = "Month";

				}

				tvBuyPurchasing.setText(plans.get(position).getTitle());
				// For example, amount "9.99" with term 1 and "Y" renders as "Payment due: $9.99
				// for a period of (1 Year)", with the price and the period in bold.
				String rate = "Payment due: <b>$" + plans.get(position).getAmount()
								+ "</b> for a period of (<b>"
								+ plans.get(position).getTerm() + " " + period
								+ "</b>)";
				tvBuyMembershipRate.setText(Html.fromHtml(rate));
				type = plans.get(position).getIdvpn();
				amount = plans.get(position).getAmount();
				title = plans.get(position).getTitle();
				// PayPal is shown by default and swapped for the free button only when the amount
				// string is exactly "0.00", so "0" or "0.0" would still show PayPal.
				btnPayPal.setVisibility(View.VISIBLE);
				btnFreeVPN.setVisibility(View.INVISIBLE);
				if (plans.get(position).getAmount().equals("0.00")) {
					btnPayPal.setVisibility(View.INVISIBLE);
					btnFreeVPN.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
		spnMembership = (Spinner) view.findViewById(R.id.spnMembership);
		spnMembership.setOnItemSelectedListener(listener);

		btnPayPal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (check) {
					if (amount != null && title != null) {
						// new BigDecimal throws NumberFormatException unless amount is numeric
						// text. The sale is in USD, and its result returns to onActivityResult
						// with request code 0.
						PayPalPayment thingToBuy = new PayPalPayment(
								new BigDecimal(amount), "USD", title,
								PayPalPayment.PAYMENT_INTENT_SALE);
						Intent intent = new Intent(getActivity(),
								PaymentActivity.class);
						thingToBuy.custom("");
						intent.putExtra(PaymentActivity.EXTRA_PAYMENT,
								thingToBuy);
						startActivityForResult(intent, 0);
					} else {
						Toast.makeText(getActivity(), "Please choose a plan",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							getActivity(),
							"Please, disconnect from VPN first, otherwise paypal may decline, for additional payment methods visit our website",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		btnFreeVPN.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (check) {
					if (amount != null && title != null) {

						// The free path sends the same extras as the paid path, with an empty
						// payment_id.
						String getcookie = mSettings.getString("cookie", "");
						String getusername = mSettings.getString("username",
								"");

						Intent intent = new Intent(getActivity(),
								GetApprovedPayment.class);
						intent.putExtra("payment_id", "");
						intent.putExtra("cookie", getcookie);
						intent.putExtra("vpn_id", Integer.toString(type));
						intent.putExtra("username", getusername);
						startActivity(intent);
					} else {
						Toast.makeText(getActivity(),
								"Please choose a plan first",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							getActivity(),
							"Please, disconnect from VPN first, otherwise paypal may decline, for additional payment methods visit our website",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The first creation fetches plans; any later creation only rebuilds the spinner adapter
		// from the plans already held.
		if (!download) {
			atGetMembershipPlans = new GetMembershipPlans();
			MyAsync = atGetMembershipPlans;
			atGetMembershipPlans.link(this);
			atGetMembershipPlans.execute();
			download = true;
		} else {
			// Titles are copied in list order so that spinner position i still maps to
			// plans.get(i).
			String[] s = new String[plans.size()];
			for (int i = 0; i < plans.size(); i++) {
				s[i] = plans.get(i).getTitle();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					view.getContext(),
					android.R.layout.simple_spinner_item, s);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnMembership.setAdapter(adapter);
		}

		// The service is started on every view creation and stopped in onDestroy.
		Intent intent = new Intent(getActivity(), PayPalService.class);
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
		getActivity().startService(intent);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		statListener = new StatusListener();
		// The listener is registered here and removed in onDestroy, so check follows the VPN state
		// for the fragment's whole life.
		VpnStatus.addStateListener(statListener);
		testMain.fragG = "";
		testMain.fragC = "Buy Now";

	}

	@Override
	public void onDestroy() {

		getActivity().stopService(
				new Intent(getActivity(), PayPalService.class));

		// An IllegalArgumentException from the removal is ignored, so the rest of onDestroy still
		// runs.
		try {
			VpnStatus.removeStateListener(statListener);
		} catch (IllegalArgumentException ile) {

		}

		super.onDestroy();
	}

	/**
	 * The "response" value is JSON text that is parsed a second time. The method returns its "id"
	 * only when "state" is "approved" and returns null otherwise. A missing key throws
	 * JSONException.
	 */
	private String parseJson(JSONObject jsonObj) throws JSONException {
		String confirmation = jsonObj.getString("response");

		JSONObject result = new JSONObject(confirmation);

		if (result.getString("state").equals("approved")) {
			String payment_id = result.getString("id");

			return payment_id;
		} else {
			return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			PaymentConfirmation confirm = data
					.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
			if (confirm != null) {
				try {
					Log.i("paymentExample", confirm.toJSONObject().toString(4));
					// When the state is not "approved", the id here is null and GetApprovedPayment
					// is still started with that null extra.
					String payment_id = parseJson(confirm.toJSONObject());

					String getcookie = mSettings.getString("cookie", "");
					String getusername = mSettings
							.getString("username", "");

					Intent intent = new Intent(getActivity(),
							GetApprovedPayment.class);
					intent.putExtra("payment_id", payment_id);
					intent.putExtra("cookie", getcookie);
					intent.putExtra("vpn_id", Integer.toString(type));
					intent.putExtra("username", getusername);
					startActivity(intent);

				} catch (JSONException e) {
					Log.e("paymentExample",
							"an extremely unlikely failure occurred: ", e);
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.i("paymentExample", "The user canceled.");
		} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
			Log.i("paymentExample",
					"An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The dialog is not cancelable, so it stays until hideDialog is called.
	 */
	public void showDialog() {

		dialog.setMessage("Getting Plans");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();

	}

	public void hideDialog() {
		// Dismissing only when the dialog is showing makes repeated calls do nothing.
		if (dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * Turns every VPN state update into the check flag that gates both purchase buttons.
	 */
	private class StatusListener implements VpnStatus.StateListener {

		@Override
		public void updateState(String state, String logmessage, int localizedResId,
				ConnectionStatus level) {
			if (state.equals("NOPROCESS")) {
				check = true;
			} else {
				check = false;
			}

		}

	}

}
