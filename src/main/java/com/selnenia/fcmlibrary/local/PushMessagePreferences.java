/*
 * Keeps received push messages, in arrival order, as one JSON array string in private shared
 * preferences. Every change reads the whole list through getPushMessages, edits it in memory and
 * writes the whole array back with commit. addPushMessage appends at the end, removeFirstMessages
 * drops a prefix, and clearStoredMessages writes an empty string. getPushMessages reads that empty
 * string, like a missing key, as an empty list.
 */
package com.selnenia.fcmlibrary.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selnenia.fcmlibrary.api.model.PushMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Keeps received push messages as one JSON array under a single key in the "com.selnenia.fcm"
 * preferences file.
 */
public class PushMessagePreferences {

    /**
     * Same file name as RegistrationSharedPreference uses, so its clearAll also removes this list.
     */
    public static final String PREFERENCES = "com.selnenia.fcm";

    /**
     * Key whose value is the JSON array of all stored messages.
     */
    private static final String PUSH_MESSAGE_LIST = "PushMessageList";

    /**
     * Appends at the tail, so the oldest message stays at index 0, which is the order
     * removeFirstMessages depends on.
     */
    public static void addPushMessage(Context context, PushMessage message) {
        SharedPreferences.Editor prefUtils = context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE).edit();

        ArrayList<PushMessage> messageList = PushMessagePreferences
                .getPushMessages(context);
        messageList.add(message);
        prefUtils.putString(PushMessagePreferences.PUSH_MESSAGE_LIST,
                new Gson().toJson(messageList));
        // commit writes to disk synchronously before returning; its boolean result is ignored.
        prefUtils.commit();
    }

    public static ArrayList<PushMessage> getPushMessages(Context context) {
        SharedPreferences prefUtils = context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // PushMessage objects rather than maps.
        Type messageListType = new TypeToken<ArrayList<PushMessage>>() {
        }.getType();
        String messageList = prefUtils.getString(
                PushMessagePreferences.PUSH_MESSAGE_LIST, "");

        // Covers both a key never written (default "") and the "" that clearStoredMessages stores.
        if (TextUtils.isEmpty(messageList)) {
            return new ArrayList<>();
        } else {
            return new Gson().fromJson(messageList,
                    messageListType);
        }
    }

    /**
     * Drops the first count messages, the ones a status list upload sent. Messages appended
     * meanwhile stay.
     */
    public static void removeFirstMessages(Context context, int count) {
        // Example: 5 stored and count 3 gives subList(3, 5), keeping the last two; count 7 is
        // capped at 5 and stores "[]". A negative count makes subList throw.
        ArrayList<PushMessage> messageList = getPushMessages(context);
        SharedPreferences.Editor prefUtils = context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE).edit();
        prefUtils.putString(PUSH_MESSAGE_LIST, new Gson().toJson(
                messageList.subList(Math.min(count, messageList.size()), messageList.size())));
        prefUtils.commit();
    }

    public static void clearStoredMessages(Context context) {
        SharedPreferences.Editor prefUtils = context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE).edit();
        // Writes "" rather than removing the key; getPushMessages returns a new empty list for it.
        prefUtils.putString(PUSH_MESSAGE_LIST, "");
        prefUtils.commit();
    }
}
