/*
 * Pairs a registration GUID with its list of RegistrationSetting entries and passes both through a
 * Parcel. The GUID goes first as a string, then the list, and readFromParcel reads them back in
 * that order.
 */
package com.selnenia.fcmlibrary.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Registration implements Parcelable{

	private String RegistrationGuid;
	private ArrayList<RegistrationSetting> RegistrationSettingsList;


	public Registration(){

	}

	public String getRegistrationGuid() {
		return RegistrationGuid;
	}

	public void setRegistrationGuid(String registrationId) {
		this.RegistrationGuid = registrationId;
	}

	public ArrayList<RegistrationSetting> getRegistrationSettingsList() {
		return RegistrationSettingsList;
	}

	public void setRegistrationSettingsList(ArrayList<RegistrationSetting> registrationSetings) {
		this.RegistrationSettingsList = registrationSetings;
	}


	public Registration(Parcel source){
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.RegistrationGuid);
		// writeList writes the size and then each entry through writeValue, so each
		// RegistrationSetting is written by its own writeToParcel; a null list is written as a
		// null marker.
		dest.writeList(this.RegistrationSettingsList);
	}

	public static final Parcelable.Creator<Registration> CREATOR = new Parcelable.Creator<Registration>() {

		@Override
		public Registration[] newArray(int size) {
			return new Registration[size];
		}

		@Override
		public Registration createFromParcel(Parcel source) {
			return new Registration(source);
		}
	};

	private void readFromParcel(Parcel source) {
        RegistrationGuid = source.readString();
        // The RegistrationSetting class loader lets the Parcel locate that class when it recreates
        // each entry; a list written as null is read back as null.
        RegistrationSettingsList = source.readArrayList(RegistrationSetting.class.getClassLoader());
	}

}
