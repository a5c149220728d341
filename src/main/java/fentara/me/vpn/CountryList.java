/*
 * Carries sign-in results to the main screen as a Parcelable, so it can travel as an intent extra.
 * The Parcel constructor rebuilds the object by reading fields in exactly the order writeToParcel
 * writes them, so the two must always change together. Index i of every array belongs to the same
 * server.
 */
package fentara.me.vpn;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What sign-in hands to the main screen: the servers as parallel arrays, and the membership.
 * status is 1 while membership days remain, 2 when none do.
 */
public class CountryList implements Parcelable {

	public String[] asAddress;
	public String[] asLinkflag;
	public String[] asNameCountry;
	public String[] asPort;
	public String[] asProto;
	public String daysleft;
	public String membership;
	public int status;

	public CountryList(String[] asAddress, String[] asLinkflag, String[] asNameCountry, String[] asPort,
			String[] asProto, String daysleft, String membership, int status) {
		this.asAddress = asAddress;
		this.asLinkflag = asLinkflag;
		this.asNameCountry = asNameCountry;
		this.asPort = asPort;
		this.asProto = asProto;
		this.daysleft = daysleft;
		this.membership = membership;
		this.status = status;
	}

	/**
	 * Reads five string arrays, then daysleft, membership and status, mirroring writeToParcel; any
	 * mismatch in order would shift every later field into the wrong slot.
	 */
	protected CountryList(Parcel in) {
		this(in.createStringArray(), in.createStringArray(), in.createStringArray(), in.createStringArray(),
				in.createStringArray(), in.readString(), in.readString(), in.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(asAddress);
		dest.writeStringArray(asLinkflag);
		dest.writeStringArray(asNameCountry);
		dest.writeStringArray(asPort);
		dest.writeStringArray(asProto);
		dest.writeString(daysleft);
		dest.writeString(membership);
		dest.writeInt(status);
	}

	/**
	 * Android looks up this static field, named CREATOR, to rebuild a CountryList from a Parcel or
	 * to size an array of them.
	 */
	public static final Creator<CountryList> CREATOR = new Creator<CountryList>() {
		@Override
		public CountryList createFromParcel(Parcel in) {
			return new CountryList(in);
		}

		@Override
		public CountryList[] newArray(int size) {
			return new CountryList[size];
		}
	};
}
