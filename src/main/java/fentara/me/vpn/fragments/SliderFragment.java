/*
 * An empty support-library Fragment with no views or behaviour of its own.
 */
package fentara.me.vpn.fragments;

import android.support.v4.app.Fragment;

public class SliderFragment extends Fragment {
}
