/*
 * A payment-history screen that shows the user's previous payments as pages in a ViewPager with a
 * circle indicator. On the first view creation it builds the previous-payments query URL from the
 * API base and the stored username and cookie, and runs GetPayments, linked back to this fragment.
 * Because the instance is retained, a later view creation with download set and MyAsync null
 * builds the pager from the title, payment_type, date and amount arrays. showDialog and hideDialog
 * frame the loading with a blocking progress dialog.
 */
package fentara.me.vpn.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.adapters.ExpListAdapter;
import fentara.me.vpn.adapters.viewAdapter;
import fentara.me.vpn.asyncs.GetPayments;
import fentara.me.vpn.items.DrawerItems;
import fentara.me.vpn.util.APiUrlHelper;

public class PaymentsActivity extends Fragment {
	final String ACTIVITY_NAME = "You Payments";
	/**
	 * These are parallel arrays, one payment per index, handed together to viewAdapter. They must
	 * be set before the pager branch runs.
	 */
	public String[] title, payment_type, date, amount;
	public MyAsync MyAsync = null;
	ProgressDialog dialog;
	SharedPreferences mSettings;
	GetPayments atGetPayments;
	boolean download = false;
	DrawerLayout dl;
	ActionBarDrawerToggle mDrawerToggle;
	ExpandableListView mDrawerList;
	ExpListAdapter drawerAdapter;
	/**
	 * drawerList starts empty.
	 */
	ArrayList<DrawerItems> drawerList = new ArrayList<DrawerItems>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps download, MyAsync and the payment arrays when the view is
		// rebuilt.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.paymants_layout, null);
		mSettings = getActivity().getSharedPreferences("SavedInformation",
				Context.MODE_PRIVATE);
		dialog = new ProgressDialog(view.getContext());
		// The URL has the form
		// <base>/query/previouspayments/username/<username>/cookie_id/<cookie>.json. The values
		// are inserted unencoded, and a missing preference leaves an empty path segment.
		String link = APiUrlHelper.getInstance(getActivity()).getUrl()
				+ "/query/previouspayments/username/"
				+ mSettings.getString("username", "") + "/cookie_id/"
				+ mSettings.getString("cookie", "") + ".json";
		if (MyAsync != null)
			showDialog();
		// There are three cases. On first creation the fetch runs. With download set and MyAsync
		// null, the pager is built. With download set and MyAsync non-null, only the dialog is
		// shown.
		if (!download) {
			atGetPayments = new GetPayments();
			MyAsync = atGetPayments;
			atGetPayments.link(this);
			atGetPayments.execute(link);
			download = true;
		} else if (MyAsync == null) {

			ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
			pager.setAdapter(new viewAdapter(getActivity(), title,
					payment_type, date, amount));

			// title must hold at least one element. The indicator is attached and styled only when
			// the first title is non-null.
			if (title[0] != null) {
				CirclePageIndicator mIndicator = (CirclePageIndicator) view
						.findViewById(R.id.indicator);
				mIndicator.setViewPager(pager);
				// Sizes are given in dp and scaled to pixels: at density 2.0 the radius is 20px
				// and the stroke is 2px.
				final float DENSITY = getResources().getDisplayMetrics().density;
				mIndicator.setBackgroundColor(getResources().getColor(
						R.color.white));
				mIndicator.setPageColor(getResources().getColor(R.color.white));
				mIndicator.setRadius(10 * DENSITY);
				mIndicator.setFillColor(getResources().getColor(
						R.color.selectedDefault));
				mIndicator.setStrokeColor(getResources().getColor(
						R.color.selectedDefault));
				mIndicator.setStrokeWidth(1 * DENSITY);
			}
		}

		return view;
	}

	public void showDialog() {
		dialog.setMessage("Getting Your Payments");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		// The back key is consumed with a "Please wait" toast, so it cannot close the dialog.
		// Other keys pass through.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// 屏蔽按键
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Toast.makeText(getActivity(), "Please wait...",
							Toast.LENGTH_SHORT).show();
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}

	public void hideDialog() {
		if (dialog.isShowing())
			dialog.cancel();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		testMain.fragG = "";
		testMain.fragC = "You're Payments";
	}

}
