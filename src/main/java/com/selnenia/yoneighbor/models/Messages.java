/*
 * Stores chat messages as rows of the ActiveAndroid "Messages" table and can flatten one message
 * into an Android Parcel. The static helpers build Select and Delete queries keyed by
 * conversationOwnerID, userId or messageId, while each instance holds one message. Gson takes JSON
 * keys from SerializedName where present. The Parcel holds no field names, so writeToParcel and
 * Messages(Parcel) must keep the same field order.
 */
package com.selnenia.yoneighbor.models;

import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Table(name = "Messages")
public class Messages extends Model implements Parcelable {

    /**
     * Groups messages by conversation: getMessagesForUser and getNotSentMessages filter on this
     * column, while removeMessages and getReceiverImage filter on userId instead.
     */
    @Column(name = "conversationOwnerID")
    private String conversationOwnerID;

    /**
     * The UNIQUE constraint lets each messageId name at most one row, which getMessageById and
     * removeMessageById rely on when they match a single id.
     */
    @Column(name = "messageId", unique = true)
    @SerializedName("id")
    private String messageId;

    @Column(name = "userId")
    @SerializedName("UserId")
    private String userId;

    @Column(name = "message")
    private String message;

    @Column(name = "date")
    @SerializedName("utcDate")
    private String date;

    @Column(name = "userImageUrl")
    private String userImageUrl;

    @Column(name = "userName")
    private String userName;

    /**
     * getNotSentMessages selects the rows of a conversation whose status is 0.
     */
    @Column(name = "status")
    private int status;


    /**
     * ActiveAndroid needs a no-argument constructor to create instances for rows it loads.
     */
    public Messages() {
        super();
    }

    /**
     * Returns every row whose conversationOwnerID equals the argument, in whatever order the
     * database yields, since no ORDER BY is set; an id with no rows gives an empty list.
     */
    public static List<Messages> getMessagesForUser(String userId) throws SQLiteException {
        return new Select()
                .from(Messages.class)
                .where("conversationOwnerID = ?", userId)
                .execute();
    }

    public static void deleteAllMessages() throws SQLiteException {
        new Delete()
                .from(Messages.class).execute();
    }

    /**
     * SQLite applies the status column's integer affinity to the quoted '0', so this matches rows
     * whose status is 0.
     */
    public static List<Messages> getNotSentMessages(String conversationOwnerId) throws SQLiteException {
        return new Select()
                .from(Messages.class)
                .where("conversationOwnerID = ? AND status = '0'", conversationOwnerId)
                .execute();
    }

    /**
     * Returns a single row sent by userId; userId is not unique and no order is given, so which of
     * that user's rows comes back is not fixed by the query.
     */
    public static Messages getReceiverImage(String userId) throws SQLiteException {
        return new Select()
                .from(Messages.class)
                .where("userId = ?", userId)
                .executeSingle();
    }

    /**
     * Matches on the unique messageId column, so at most one row can satisfy the filter.
     */
    public static Messages getMessageById(String messageId) {
        return new Select()
                .from(Messages.class)
                .where("messageId= ?", messageId)
                .executeSingle();
    }

    /**
     * Deletes by sender userId across every conversation, not by conversationOwnerID.
     */
    public static void removeMessages(String userId) {
        new Delete()
                .from(Messages.class)
                .where("userId= ?", userId)
                .execute();
    }

    public static void removeMessageById(String messageId) {
        new Delete()
                .from(Messages.class)
                .where("messageId= ?", messageId)
                .execute();
    }


    /**
     * Parameter order differs from field order; timestamp lands in date, which Gson reads from the
     * "utcDate" key.
     */
    public Messages(String conversationOwnerId, String message, String messageId, int status, String userId, String userImageUrl, String userName, String timestamp) {
        this.conversationOwnerID = conversationOwnerId;
        this.message = message;
        this.messageId = messageId;
        this.status = status;
        this.userId = userId;
        this.userImageUrl = userImageUrl;
        this.userName = userName;
        this.date = timestamp;
    }


    public String getConversationOwnerID() {
        return conversationOwnerID;
    }

    public void setConversationOwnerID(String conversationOwnerID) {
        this.conversationOwnerID = conversationOwnerID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only these eight fields are written, so nothing held by the Model superclass is carried
     * across in the Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.conversationOwnerID);
        dest.writeString(this.messageId);
        dest.writeString(this.message);
        dest.writeString(this.userImageUrl);
        dest.writeString(this.userName);
        dest.writeInt(this.status);
        dest.writeString(this.date);
    }

    /**
     * Must read in exactly the order writeToParcel wrote: userId, conversationOwnerID, messageId,
     * message, userImageUrl, userName, status, date; a mismatch shifts every later value into the
     * wrong field.
     */
    protected Messages(Parcel in) {
        this.userId = in.readString();
        this.conversationOwnerID = in.readString();
        this.messageId = in.readString();
        this.message = in.readString();
        this.userImageUrl = in.readString();
        this.userName = in.readString();
        this.status = in.readInt();
        this.date = in.readString();
    }

    /**
     * Android finds this field by its exact name to rebuild Messages objects and arrays from a
     * Parcel.
     */
    public static final Creator<Messages> CREATOR = new Creator<Messages>() {
        @Override
        public Messages createFromParcel(Parcel source) {
            return new Messages(source);
        }

        @Override
        public Messages[] newArray(int size) {
            return new Messages[size];
        }
    };

    @Override
    public String toString() {
        return "Messages{" +
                "conversationOwnerID='" + conversationOwnerID + '\'' +
                ", userId='" + userId + '\'' +
                ", messageId='" + messageId + '\'' +
                ", message='" + message + '\'' +
                ", userImageUrl='" + userImageUrl + '\'' +
                ", userName='" + userName + '\'' +
                ", status='" + status + '\'' +
                ", date='" + date + '}';
    }
}
