package fentara.me.vpn.util;

import android.content.Context;

import fentara.me.vpn.R;

/**
 * The API's base URL, with no trailing slash: the value stored under API_URL in the app's
 * settings, or else R.string.api_url.
 */
public class APiUrlHelper {

	public static final String API_URL = "api_url";
	private final Context context;

	private APiUrlHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public static APiUrlHelper getInstance(Context context) {
		return new APiUrlHelper(context);
	}

	public String getUrl() {
		String url = PreferenceManager.getInstance(context).getStringFromSettings(API_URL);
		return url != null ? url : context.getString(R.string.api_url);
	}
}
