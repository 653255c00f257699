/*
 * Describes one push message by id, status, broadcast flag and timestamp, and carries it across
 * Android component boundaries as a Parcelable. The Parcel constructor delegates to
 * readFromParcel, which reads the fields back in the order writeToParcel wrote them.
 */
package com.selnenia.fcmlibrary.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PushMessage implements Parcelable {

	private String PushID;
	private int PushStatusID;
	private int IsBroadcast;
	private String TimeStamp;

	public PushMessage() {
	}

	/**
	 * The timestamp is kept as text, so a long of 1500 is stored as the string "1500".
	 */
	public PushMessage(String pushMessageId, int pushMessageStatus,
			int isBrodcast, long timestamp) {
        this.PushID = pushMessageId;
        this.PushStatusID = pushMessageStatus;
        this.IsBroadcast = isBrodcast;
        this.TimeStamp = String.valueOf(timestamp);
	}

	public String getId() {
		return PushID;
	}

	public void setId(String pushMessageId) {
        this.PushID = pushMessageId;
	}

	public int getStatus() {
		return PushStatusID;
	}

	public void setStatus(int pushMessageStatus) {
        this.PushStatusID = pushMessageStatus;
	}

	/**
	 * Returns the raw int flag rather than a boolean, so callers decide which values mean
	 * broadcast.
	 */
	public int isBroadcast() {
		return IsBroadcast;
	}

	public void setBroadcast(int broadcast) {
		this.IsBroadcast = broadcast;
	}

	public PushMessage(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields go out in the same order readFromParcel reads them: id, status, broadcast flag,
		// then timestamp. Adding a field means adding it at the same position on both sides.
		dest.writeString(this.PushID);
		dest.writeInt(this.PushStatusID);
		dest.writeInt(this.IsBroadcast);
		dest.writeString(this.TimeStamp);
	}

	public static final Parcelable.Creator<PushMessage> CREATOR = new Creator<PushMessage>() {

		@Override
		public PushMessage[] newArray(int size) {
			return new PushMessage[size];
		}

		@Override
		public PushMessage createFromParcel(Parcel source) {
			return new PushMessage(source);
		}
	};

	/**
	 * Called from the Parcel constructor and fills the fields in place; each read consumes the
	 * next value in the Parcel, so a skipped or extra read shifts every later field.
	 */
	private void readFromParcel(Parcel source) {
        PushID = source.readString();
        PushStatusID = source.readInt();
        IsBroadcast = source.readInt();
        TimeStamp = source.readString();
	}
}
