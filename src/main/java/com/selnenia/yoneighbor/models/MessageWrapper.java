/*
 * Groups one conversation, the item it concerns and its messages, parsed from JSON and passed
 * around as a Parcelable. The conversation and the item go through the parcel as tagged values and
 * the messages as a generic list. Each is read back with the class loader of the type it is
 * expected to be.
 */
package com.selnenia.yoneighbor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MessageWrapper implements Parcelable {
    @SerializedName("conversation")
    private Conversation conversation;
    @SerializedName("item")
    private ItemMessageModel item;
    @Column(name = "messages")
    private ArrayList<Messages> messages;


    public MessageWrapper() {
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public ItemMessageModel getItem() {
        return item;
    }

    public void setItem(ItemMessageModel item) {
        this.item = item;
    }

    public ArrayList<Messages> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<Messages> messages) {
        this.messages = messages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records each value's type before its data so that readValue knows how to
        // rebuild it; the written order of conversation, item and messages is also the read order.
        dest.writeValue(this.conversation);
        dest.writeValue(this.item);
        dest.writeList(this.messages);
    }

    protected MessageWrapper(Parcel in) {
        this.conversation = (Conversation) in.readValue(Conversation.class.getClassLoader());
        this.item = (ItemMessageModel) in.readValue(ItemMessageModel.class.getClassLoader());
        // readArrayList returns a raw list, so the element types are not checked at this
        // assignment.
        this.messages = in.readArrayList(Messages.class.getClassLoader());
    }

    public static final Creator<MessageWrapper> CREATOR = new Creator<MessageWrapper>() {
        @Override
        public MessageWrapper createFromParcel(Parcel source) {
            return new MessageWrapper(source);
        }

        @Override
        public MessageWrapper[] newArray(int size) {
            return new MessageWrapper[size];
        }
    };
}
