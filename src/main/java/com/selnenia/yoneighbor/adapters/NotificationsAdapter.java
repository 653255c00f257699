/*
 * The notifications list belongs to the caller; rows are read from it and the remove button also
 * changes it in place. onBindViewHolder works in three steps. First it fills the text, image and
 * optional rent-date line. Then it derives which action buttons the notification's type shows.
 * Finally it wires every button to read the listener at tap time and forward the notification's
 * ids with an action code. Dates go through formatDate and formatMillis, which print them in the
 * device's locale and time zone.
 */
package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.models.NotificationModel;
import com.selnenia.yoneighbor.server.NotificationHelper;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.utilities.PushUtils;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;

/**
 * The notification list. Each row shows who or what it is about, its text and date, and the
 * actions its type offers, all passed to the fragment through MyOnClickListener:
 * a rent request to the owner (27): accept, reject, the requester's profile, the chat, report;
 * an owner's offer to the rentee (32): accept, reject, ignore, the chat;
 * a rental that ended (17, owner): returned (then rate the renter), extend, the chat;
 * an item returned, please rate (34): rate, on the item's screen.
 * Tapping a row opens the conversation for message and rental-time types (15, 16, 21) when it
 * has one, otherwise the item it is about. The remove button deletes the notification on the
 * server (NotificationHelper) and takes the row out at once.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * Action codes as NotificationsFragment reads them: renteeRequest 0 reject, 1 accept, 2
     * ignore; ownerRequest 0 reject, 1 accept, 3 profile, 4 chat.
     */
    private static final int ACTION_REJECT = 0;
    private static final int ACTION_ACCEPT = 1;
    private static final int ACTION_IGNORE = 2;
    private static final int ACTION_PROFILE = 3;
    /**
     * ACTION_CHAT is used both by the chat button and by row taps on the message and rental-time
     * types.
     */
    private static final int ACTION_CHAT = 4;

    private final Context context;
    /**
     * The caller's list, changed directly by the remove button, so the owner sees the shorter list
     * too.
     */
    private final ArrayList<NotificationModel> notifications;
    /**
     * Optional; every handler checks it for null when tapped, so it may be set after rows are
     * bound.
     */
    private MyOnClickListener myOnClickListener;

    public interface MyOnClickListener {
        void itemHasBeenRented(int itemID, int userId, int notificationID);

        void reportUser(int itemId, int userId, int notificationId, String name);

        void renteeRequest(int itemId, int action, int notificationId, String requestID);

        /**
         * action is one of the ACTION codes above, and isnew carries the notification's unread
         * state.
         */
        void ownerRequest(int userId, int itemId, int action, int notificationId, String requestID, String conversationId, boolean isnew);

        void extendTimer(int itemId, int userId, int notificationId);

        void reloadItemAndGoToIt(int itemId);
    }

    public NotificationsAdapter(Context context, ArrayList<NotificationModel> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    /**
     * Stores the listener that every button reads on its next tap.
     */
    public void SetClickListener(MyOnClickListener myOnClickListener) {
        this.myOnClickListener = myOnClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final NotificationModel notification = notifications.get(position);
        final int type = notification.getType();

        holder.title.setText(notification.getTitle());
        // New notifications get a bold title; the typeface is set on every bind so a reused row
        // resets it.
        holder.title.setTypeface(null, notification.isNew() ? Typeface.BOLD : Typeface.NORMAL);
        holder.message.setText(notification.getMessage());
        holder.date.setText(formatDate(notification.getDate()));

        // The sender's picture is preferred, and the item's picture is used when the notification
        // has no user image. The default avatar shows while loading, on failure, or when neither
        // picture is set.
        String image = !TextUtils.isEmpty(notification.getUserImage()) ? notification.getUserImage() : notification.getItemImage();
        if (!TextUtils.isEmpty(image)) {
            Picasso.with(context).load(image)
                    .error(R.drawable.username)
                    .placeholder(R.drawable.username).into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.username);
        }

        // These three flags decide the row's buttons, and a type matches at most one of them: the
        // rent request as the owner receives it, the owner's answer as the renter receives it, and
        // the ended rental.
        boolean ownerRequest = type == PushUtils.Type.REQUEST_ITEM_FOR_RENT;
        boolean renteeRequest = type == PushUtils.Type.OWNER_ACCEPT_REJECT;
        boolean rentalEnded = type == PushUtils.Type.RENTAL_TIME_EXPIRED_OWNER;
        boolean hasChat = !TextUtils.isEmpty(notification.getConversationId());

        // The rental period shows only for the two request types and only with a positive start
        // date. A start of 0, for example, hides the line even if an end date is set.
        if ((ownerRequest || renteeRequest) && notification.getStartingDate() > 0) {
            holder.rentDates.setVisibility(View.VISIBLE);
            holder.rentDates.setText(context.getString(R.string.notification_rent_dates,
                    formatMillis(notification.getStartingDate()), formatMillis(notification.getEndingDate())));
        } else {
            holder.rentDates.setVisibility(View.GONE);
        }

        // Every button's visibility is set on each bind, because one holder can be reused for
        // notifications of different types.
        holder.accept.setVisibility(ownerRequest || renteeRequest ? View.VISIBLE : View.GONE);
        holder.reject.setVisibility(ownerRequest || renteeRequest ? View.VISIBLE : View.GONE);
        holder.ignore.setVisibility(renteeRequest ? View.VISIBLE : View.GONE);
        holder.returned.setVisibility(rentalEnded ? View.VISIBLE : View.GONE);
        holder.extend.setVisibility(rentalEnded ? View.VISIBLE : View.GONE);
        holder.rate.setVisibility(type == PushUtils.Type.ITEM_RETURNED_PLEASE_RATE ? View.VISIBLE : View.GONE);
        // Profile and report need a user id; an id of 0 hides both.
        holder.profile.setVisibility(ownerRequest && notification.getUserId() != 0 ? View.VISIBLE : View.GONE);
        holder.report.setVisibility(ownerRequest && notification.getUserId() != 0 ? View.VISIBLE : View.GONE);
        // The chat button needs both a type that offers it and a non-empty conversation id.
        holder.chat.setVisibility((ownerRequest || renteeRequest || rentalEnded) && hasChat ? View.VISIBLE : View.GONE);
        // The button row is hidden as a whole for types with no actions.
        holder.actions.setVisibility(ownerRequest || renteeRequest || rentalEnded || type == PushUtils.Type.ITEM_RETURNED_PLEASE_RATE ? View.VISIBLE : View.GONE);

        holder.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myOnClickListener == null) {
                    return;
                }
                // Accept and reject serve both request types, and the type picks the callback: the
                // owner's side goes through ownerRequest with user and conversation ids, and the
                // renter's side through renteeRequest.
                if (type == PushUtils.Type.REQUEST_ITEM_FOR_RENT) {
                    myOnClickListener.ownerRequest(notification.getUserId(), notification.getItemId(), ACTION_ACCEPT, notification.getId(), notification.getRequestId(), notification.getConversationId(), notification.isNew());
                } else {
                    myOnClickListener.renteeRequest(notification.getItemId(), ACTION_ACCEPT, notification.getId(), notification.getRequestId());
                }
            }
        });
        holder.reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myOnClickListener == null) {
                    return;
                }
                if (type == PushUtils.Type.REQUEST_ITEM_FOR_RENT) {
                    myOnClickListener.ownerRequest(notification.getUserId(), notification.getItemId(), ACTION_REJECT, notification.getId(), notification.getRequestId(), notification.getConversationId(), notification.isNew());
                } else {
                    myOnClickListener.renteeRequest(notification.getItemId(), ACTION_REJECT, notification.getId(), notification.getRequestId());
                }
            }
        });
        holder.ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myOnClickListener != null) {
                    // Ignore is shown only on the renter's side, so it always goes to
                    // renteeRequest.
                    myOnClickListener.renteeRequest(notification.getItemId(), ACTION_IGNORE, notification.getId(), notification.getRequestId());
                }
            }
        });
        holder.profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myOnClickListener != null) {
                    // Shown only for owner requests with a user id; it goes through ownerRequest
                    // with ACTION_PROFILE.
                    myOnClickListener.ownerRequest(notification.getUserId(), notification.getItemId(), ACTION_PROFILE, notification.getId(), notification.getRequestId(), notification.getConversationId(), notification.isNew());
                }
            }
        });
        holder.chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myOnClickListener != null) {
                    myOnClickListener.ownerRequest(notification.getUserId(), notification.getItemId(), ACTION_CHAT, notification.getId(), notification.getRequestId(), notification.getConversationId(), notification.isNew());
                }
            }
        });
        holder.report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myOnClickListener != null) {
                    // The user's name is passed along with the item, user and notification ids.
                    myOnClickListener.reportUser(notification.getItemId(), notification.getUserId(), notification.getId(), notification.getUserName());
                }
            }
        });
        holder.returned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myOnClickListener != null) {
                    // The returned button reports through itemHasBeenRented with the item, user
                    // and notification ids.
                    myOnClickListener.itemHasBeenRented(notification.getItemId(), notification.getUserId(), notification.getId());
                }
            }
        });
        holder.extend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myOnClickListener != null) {
                    myOnClickListener.extendTimer(notification.getItemId(), notification.getUserId(), notification.getId());
                }
            }
        });
        holder.rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rating needs an item to open; with an item id of 0 the tap does nothing.
                if (myOnClickListener != null && notification.getItemId() != 0) {
                    myOnClickListener.reloadItemAndGoToIt(notification.getItemId());
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myOnClickListener == null) {
                    return;
                }
                // For these three types, the row opens the chat through the same ACTION_CHAT path
                // as the chat button. Without a conversation id, or for any other type, the tap
                // falls back to the item, and it does nothing when the item id is 0.
                boolean chatType = type == PushUtils.Type.RENTAL_TIME_EXPIRES_2_HRS || type == PushUtils.Type.RENTAL_TIME_EXPIRED_RENTER
                        || type == PushUtils.Type.MESSAGE_RECEIVED;
                if (chatType && !TextUtils.isEmpty(notification.getConversationId())) {
                    myOnClickListener.ownerRequest(notification.getUserId(), notification.getItemId(), ACTION_CHAT, notification.getId(), notification.getRequestId(), notification.getConversationId(), notification.isNew());
                } else if (notification.getItemId() != 0) {
                    myOnClickListener.reloadItemAndGoToIt(notification.getItemId());
                }
            }
        });
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification's index is looked up when tapped rather than taken from
                // binding, because earlier removals may have shifted positions. A result of -1
                // means it is no longer in the list, and the tap is ignored.
                int index = notifications.indexOf(notification);
                if (index < 0) {
                    return;
                }
                try {
                    // The row is taken out only if deleteNotification returns without throwing.
                    // Either exception is printed and leaves the list untouched.
                    NotificationHelper.deleteNotification(context, notification.getId());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                notifications.remove(index);
                // Rebinds every row, so the rows after the removed one pick up their new
                // positions.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * The server's UTC date shown in local time; text that doesn't parse is shown as it came.
     */
    private String formatDate(String utcDate) {
        // A null or empty date gives an empty string.
        if (TextUtils.isEmpty(utcDate)) {
            return "";
        }
        long millis = Methods.returnDataInMilliSec(utcDate);
        // A result of 0 from returnDataInMilliSec is treated as a failed parse, and the server's
        // text is shown unchanged.
        return millis == 0 ? utcDate : formatMillis(millis);
    }

    private String formatMillis(long millis) {
        // Medium-length date with short time, in the default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * Holds every view of row_notification, looked up once per holder so binds only set values and
     * listeners.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView image;
        final TextView title;
        final TextView message;
        final TextView date;
        final TextView rentDates;
        final TextView remove;
        final View actions;
        final TextView accept;
        final TextView reject;
        final TextView ignore;
        final TextView returned;
        final TextView extend;
        final TextView rate;
        final TextView profile;
        final TextView chat;
        final TextView report;

        ViewHolder(View view) {
            super(view);
            image = (CircleImageView) view.findViewById(R.id.notification_image);
            title = (TextView) view.findViewById(R.id.notification_title);
            message = (TextView) view.findViewById(R.id.notification_message);
            date = (TextView) view.findViewById(R.id.notification_date);
            rentDates = (TextView) view.findViewById(R.id.notification_rent_dates);
            remove = (TextView) view.findViewById(R.id.notification_remove);
            actions = view.findViewById(R.id.notification_actions);
            accept = (TextView) view.findViewById(R.id.notification_accept);
            reject = (TextView) view.findViewById(R.id.notification_reject);
            ignore = (TextView) view.findViewById(R.id.notification_ignore);
            returned = (TextView) view.findViewById(R.id.notification_returned);
            extend = (TextView) view.findViewById(R.id.notification_extend);
            rate = (TextView) view.findViewById(R.id.notification_rate);
            profile = (TextView) view.findViewById(R.id.notification_profile);
            chat = (TextView) view.findViewById(R.id.notification_chat);
            report = (TextView) view.findViewById(R.id.notification_report);
        }
    }
}
