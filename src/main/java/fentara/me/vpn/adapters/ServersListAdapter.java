/*
 * Builds a row for each server, finding the flag drawable at run time by the name in linkFlag and
 * comparing each row's name with the static SelectCountry.position to decide the highlight.
 */
package fentara.me.vpn.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import fentara.me.vpn.R;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.items.Country;

/**
 * A row per server: its flag and its name. The row of the server named by SelectCountry.position
 * is highlighted.
 */
public class ServersListAdapter extends ArrayAdapter<Country> {

	public ServersListAdapter(Context context, ArrayList<Country> servers) {
		super(context, R.layout.server_row, servers);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.server_row, parent, false);
		Country country = getItem(position);
		ImageView flag = (ImageView) row.findViewById(R.id.ivFlag);
		// getIdentifier resolves the drawable by name; a name with no matching drawable yields 0.
		flag.setImageResource(getContext().getResources().getIdentifier(country.getLinkFlag(), "drawable",
				getContext().getPackageName()));
		TextView name = (TextView) row.findViewById(R.id.tvServerName);
		name.setText(country.getNameCountry());
		boolean selected = country.getNameCountry().equals(SelectCountry.position);
		// The background and the text colour are both set on every call, because a recycled row
		// can still carry the previous row's highlight.
		row.setBackgroundColor(selected ? getContext().getResources().getColor(R.color.state_connected) : Color.TRANSPARENT);
		name.setTextColor(getContext().getResources().getColor(selected ? R.color.white : R.color.grey_700));
		return row;
	}
}
