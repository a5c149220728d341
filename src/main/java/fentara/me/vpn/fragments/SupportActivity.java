/*
 * A fragment that only inflates the support layout; it has no further logic.
 */
package fentara.me.vpn.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fentara.me.vpn.R;

/**
 * Shows the support contact.
 */
public class SupportActivity extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.support_layout, container, false);
	}
}
