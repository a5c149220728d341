/*
 * Holds one server's name, flag name, address, port and protocol, parcels them in a fixed field
 * order, and keeps a list of recent servers in SharedPreferences. Recent servers are stored only
 * by name, as a JSON array. Retrieval matches those names against the current server list, so the
 * stored order is kept and the returned objects are the list's own Country instances.
 */
package fentara.me.vpn.items;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * One VPN server. linkFlag is the lowercase country code that names its flag drawable.
 */
public class Country implements Parcelable {

	public String nameCountry;
	public String linkFlag;
	public String address;
	public String port;
	public String proto;

	public Country(String nameCountry, String linkFlag, String address, String port, String proto) {
		this.nameCountry = nameCountry;
		this.linkFlag = linkFlag;
		this.address = address;
		this.port = port;
		this.proto = proto;
	}

	/**
	 * Reads the five strings in the same order that writeToParcel writes them.
	 */
	protected Country(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
	}

	public String getNameCountry() {
		return nameCountry;
	}

	public String getLinkFlag() {
		return linkFlag;
	}

	public String getAddress() {
		return address;
	}

	public String getPort() {
		return port;
	}

	public String getProto() {
		return proto;
	}

	/**
	 * Keeps the names of the recent servers, in order, under "recentServers".
	 */
	public static void saveRecentServers(ArrayList<Country> recent, SharedPreferences settings) {
		JSONArray names = new JSONArray();
		for (Country country : recent) {
			names.put(country.getNameCountry());
		}
		settings.edit().putString("recentServers", names.toString()).apply();
	}

	/**
	 * The servers whose names were stored, in stored order; stored names that the list no longer
	 * holds are left out.
	 */
	public static ArrayList<Country> retrieveRecentServers(String stored, ArrayList<Country> servers) {
		ArrayList<Country> recent = new ArrayList<>();
		try {
			JSONArray names = new JSONArray(stored);
			for (int i = 0; i < names.length(); i++) {
				for (Country country : servers) {
					// For each stored name, the first server with an equal name is taken. Example:
					// stored ["B","A"] over servers A, B, C yields B, then A.
					if (country.getNameCountry().equals(names.getString(i))) {
						recent.add(country);
						break;
					}
				}
			}
		} catch (JSONException e) {
			// Malformed stored JSON is caught here and yields the servers matched before the
			// error, often none.
			e.printStackTrace();
		}
		return recent;
	}

	public static void clearRecentServers(SharedPreferences settings) {
		// Removes the key entirely, so a later read of recentServers finds nothing stored.
		settings.edit().remove("recentServers").apply();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(nameCountry);
		dest.writeString(linkFlag);
		dest.writeString(address);
		dest.writeString(port);
		dest.writeString(proto);
	}

	public static final Creator<Country> CREATOR = new Creator<Country>() {
		@Override
		public Country createFromParcel(Parcel in) {
			return new Country(in);
		}

		@Override
		public Country[] newArray(int size) {
			return new Country[size];
		}
	};
}
