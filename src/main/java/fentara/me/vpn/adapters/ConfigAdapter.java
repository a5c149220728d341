package fentara.me.vpn.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The extra openvpn lines of the settings screen, over the list that the screen saves.
 */
public class ConfigAdapter extends ArrayAdapter<String> {

	public ConfigAdapter(Context context, ArrayList<String> configs) {
		super(context, android.R.layout.simple_list_item_1, configs);
	}
}
