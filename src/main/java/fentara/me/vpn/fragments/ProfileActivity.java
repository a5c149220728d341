/*
 * A profile screen that shows the stored username, a form to change the password, and a button
 * that opens the plan-purchase screen. Save checks connectivity, then that both fields are
 * non-empty, then that they are equal, then that the password matches R.string.regular, and it
 * toasts the first failure. It then formats the update-password link and runs GetUpdatePassword,
 * linked back to this fragment. MyAsync marks that a request has started, so a rebuilt view
 * reopens the progress dialog. Renew pushes BuyNowActivity into fragment2 under the back-stack
 * name "buy" unless the top entry already has that name.
 */
package fentara.me.vpn.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.asyncs.GetUpdatePassword;
import fentara.me.vpn.util.APiUrlHelper;

public class ProfileActivity extends Fragment {

	/**
	 * Non-null once an update request has started. onCreateView then shows the dialog again.
	 */
	public MyAsync MyAsync = null;
	SharedPreferences mSettings;
	GetUpdatePassword atGetUpdatePassword;
	Button btnSaveUpdatePassvord, btnRenewMembership;
	EditText updatePassword, updateConfirnPassword;
	ProgressDialog dialog;
	String link_updatePassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps MyAsync and the running task across configuration changes.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_layout, null);
		dialog = new ProgressDialog(view.getContext());
		if (MyAsync != null)
			showDialog();
		mSettings = getActivity().getSharedPreferences("SavedInformation",
				Context.MODE_PRIVATE);
		TextView tvProfileUsername = (TextView) view
				.findViewById(R.id.tvProfileUsername);
		updatePassword = (EditText) view.findViewById(R.id.etUpdatePassword);
		updateConfirnPassword = (EditText) view
				.findViewById(R.id.etConfirnUpdatePassword);
		btnSaveUpdatePassvord = (Button) view
				.findViewById(R.id.btnSaveUpdatePassvord);
		btnRenewMembership = (Button) view.findViewById(R.id.btnRenewMembership);

		btnSaveUpdatePassvord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConnectivityManager cm = (ConnectivityManager) getActivity()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				// A null NetworkInfo means there is no active network, and it is treated like a
				// disconnected one.
				if (netInfo != null && netInfo.isConnected()) {
					
					if (!updatePassword.getText().toString().equals("") && !updateConfirnPassword.getText().toString().equals("")) {

						if (updatePassword
								.getText()
								.toString()
								.equals(updateConfirnPassword.getText()
										.toString())) {
							// String.matches needs the whole password to match the pattern, not
							// just a part of it.
							if (updatePassword
									.getText()
									.toString()
									.matches(
											getResources().getString(
													R.string.regular))) {

								String link = APiUrlHelper.getInstance(
										getActivity()).getUrl();

								link_updatePassword = link
										+ getString(R.string.update_password_link);

								// The format arguments fill the link's placeholders in order:
								// username, URL-encoded password, then cookie. Only the password
								// is encoded, so for example "Ab1 x&" is sent as "Ab1+x%26".
								link_updatePassword = String.format(
										link_updatePassword,
										mSettings.getString("username", ""),
										URLEncoder.encode(updatePassword.getText().toString()),
										mSettings.getString("cookie", ""));

								// A new task is created on every valid save, and MyAsync is
								// pointed at it before execute runs.
								atGetUpdatePassword = new GetUpdatePassword();
								MyAsync = atGetUpdatePassword;
								atGetUpdatePassword.link(ProfileActivity.this);
								atGetUpdatePassword
										.execute(link_updatePassword);
							} else {
								Toast.makeText(
										getActivity(),
										"Password needs at least one UPPER case, lower case letters, numbers and be longer than 7 characters.",
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									getActivity(),
									"Password and Confirm Password should be equal",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(),
								"Password or Confirm Password is empty",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), "Trouble accessing internet",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		btnRenewMembership.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConnectivityManager cm = (ConnectivityManager) getActivity()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected()) {
					FragmentTransaction fragmentTransaction = getActivity()
							.getSupportFragmentManager().beginTransaction();
					// The top back-stack entry is read at count - 1, so the back stack must hold
					// at least one entry. Checking its name stops repeated taps from stacking
					// several buy screens.
					if (!getFragmentManager()
							.getBackStackEntryAt(
									getFragmentManager()
											.getBackStackEntryCount() - 1)
							.getName().equals("buy")) {
						// The buy screen replaces whatever occupies fragment2. Because it is added
						// under "buy", Back returns to this profile.
						fragmentTransaction.replace(R.id.fragment2,
								new BuyNowActivity());
						fragmentTransaction.addToBackStack("buy");
						fragmentTransaction
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						fragmentTransaction.commit();
					}

				} else {
					Toast.makeText(getActivity(), "Trouble accessing internet",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// An empty string is shown when no username is stored.
		tvProfileUsername.setText(mSettings.getString("username", ""));

		return view;
	}

	public void showDialog() {
		// The dialog is not cancelable and stays up until hideDialog is called.
		dialog.setMessage("Updating Your Password...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	public void hideDialog() {
		// Dismissing only when the dialog is showing makes extra calls do nothing.
		if (dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		testMain.fragG = "";
		testMain.fragC = "Profile";

	}
}
