package com.selnenia.yoneighbor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.annotations.SerializedName;

/**
 * One conversation of the signed-in user about an item, with the other participant. Read from the
 * server (GetConversations, MessageWrapper.conversation, the rent request replies) and cached as a
 * row of the ActiveAndroid "Conversations" table. userId is the OTHER participant; sessionId is the
 * conversation key the chat is opened with.
 */
@Table(name = "Conversations")
public class Conversation extends Model implements Parcelable {

    @Column(name = "isRead")
    @SerializedName("isRead")
    private boolean isRead;

    /**
     * From the server, the time of the last message ("yyyy-MM-dd'T'HH:mm:ss.SSS", UTC); the cached
     * rows hold it as epoch milliseconds text.
     */
    @Column(name = "date")
    @SerializedName("date")
    private String date;

    @Column(name = "userId")
    @SerializedName("userId")
    private String userId;

    @Column(name = "sessionId")
    @SerializedName("sessionId")
    private String sessionId;

    @Column(name = "userImage")
    @SerializedName("userImage")
    private String userImage;

    @Column(name = "userName")
    @SerializedName("userName")
    private String userName;

    @Column(name = "itemId")
    @SerializedName("itemId")
    private int itemId;

    @Column(name = "itemName")
    @SerializedName("itemName")
    private String itemName;

    /**
     * ActiveAndroid and Gson build instances through this constructor.
     */
    public Conversation() {
        super();
    }

    public Conversation(boolean isRead, String date, String userId, String sessionId, String userImage,
                        String userName, int itemId, String itemName) {
        super();
        this.isRead = isRead;
        this.date = date;
        this.userId = userId;
        this.sessionId = sessionId;
        this.userImage = userImage;
        this.userName = userName;
        this.itemId = itemId;
        this.itemName = itemName;
    }

    /**
     * Empties the local Conversations table.
     */
    public static void deleteAll() {
        new Delete().from(Conversation.class).execute();
    }

    public boolean isRead() {
        return isRead;
    }

    public String getDate() {
        return date;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserImage() {
        return userImage;
    }

    public String getUserName() {
        return userName;
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
        dest.writeString(this.date);
        dest.writeString(this.userId);
        dest.writeString(this.sessionId);
        dest.writeString(this.userImage);
        dest.writeString(this.userName);
        dest.writeInt(this.itemId);
        dest.writeString(this.itemName);
    }

    protected Conversation(Parcel in) {
        this.isRead = in.readByte() != 0;
        this.date = in.readString();
        this.userId = in.readString();
        this.sessionId = in.readString();
        this.userImage = in.readString();
        this.userName = in.readString();
        this.itemId = in.readInt();
        this.itemName = in.readString();
    }

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
}
