/*
 * Handles taps on the list of extra openvpn lines: the tapped line is read from the adapter, a
 * dialog asks for confirmation, and only the Remove button changes the adapter, while Cancel just
 * closes the dialog.
 */
package fentara.me.vpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import fentara.me.vpn.adapters.ConfigAdapter;

/**
 * A tap on an extra openvpn line asks whether to remove it, and removes it from the list.
 */
public class ConfigListViewClickListener implements AdapterView.OnItemClickListener {

	private final ConfigAdapter configAdapter;
	private final Context context;

	public ConfigListViewClickListener(ConfigAdapter configAdapter, Context context) {
		this.configAdapter = configAdapter;
		this.context = context;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Captured as final so the button's listener removes this string; with duplicate lines,
		// ArrayAdapter.remove takes out the first equal string, which may not be the tapped row.
		final String config = configAdapter.getItem(position);
		new AlertDialog.Builder(context)
				.setTitle("Remove option")
				.setMessage("Remove \"" + config + "\"?")
				.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						configAdapter.remove(config);
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
