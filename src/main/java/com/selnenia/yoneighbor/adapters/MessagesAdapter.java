/*
 * Shows a chat thread in a RecyclerView with two row layouts. Messages whose user id equals the
 * signed-in id, read from SecurePreferences at construction, get the "my" layout with a delivery
 * status icon; all others get the "his" layout. Each row shows text, time and avatar, and a date
 * header appears above the first message and wherever a message's day differs from the one before
 * it. Tapping one of my undelivered messages hands it to the MessageNotSent callback for
 * resending. The list is held by reference, so callers change it and then call a notify method.
 */
package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Messages;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Messages> messages;
    /**
     * Read once in the constructor; a later change to the stored userId does not reach this
     * adapter.
     */
    private String myUserId;
    /**
     * Optional; taps on failed messages do nothing while it is null.
     */
    private MessageNotSent messageNotSent;

    public void setMessageNotSent(MessageNotSent messageNotSent) {
        this.messageNotSent = messageNotSent;
    }

    public interface MessageNotSent {
        void resendMessage(Messages message);
    }

    /**
     * Chooses the layout per message by comparing its user id with myUserId. getUserId() must be
     * non-null, or equals throws.
     */
    @Override
    public int getItemViewType(int position) {
        if (messages.get(position).getUserId().equals(myUserId)) {
            return Parameters.MY_VIEW_HOLDER;
        }

        return Parameters.HIS_VIEW_HOLDER;
    }

    public MessagesAdapter(Context context, List<Messages> messages) {
        this.context = context;
        this.messages = messages;
        this.myUserId = SecurePreferences.getInstance(context).getString("userId");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Any view type other than HIS_VIEW_HOLDER gets the "my" layout.
        if (viewType == Parameters.HIS_VIEW_HOLDER) {
            View vHisMessage = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_his_message, parent, false);
            holder = new HisViewHolder(vHisMessage);
        } else {
            View myMessage = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_message, parent, false);
            holder = new MyViewHolder(myMessage);
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Index of the message above this one; it is -1 for the first row, which always gets a
        // header.
        int previousPosition = position - 1;

        // This message's date in milliseconds, as returned by Methods.returnDataInMilliSec, used
        // only to build the header text.
        long currentDateMilli = Methods.returnDataInMilliSec(messages.get(position).getDate());

        if (holder instanceof MessagesAdapter.HisViewHolder) {
            HisViewHolder hisHolder = (HisViewHolder) holder;
            hisHolder.message.setText(messages.get(position).getMessage());
            hisHolder.date.setText(Methods.getTime(context, messages.get(position).getDate()));
            if (!TextUtils.isEmpty(messages.get(position).getUserImageUrl())) {
                Picasso.with(context).load(messages.get(position).getUserImageUrl()).into(hisHolder.circleImageView);
            }

            // The header shows for the first message, or when isSameDay returns false for this and
            // the previous message's dates. It is set to GONE otherwise, so recycled rows lose
            // stale headers.
            if (previousPosition < 0) {
                hisHolder.headerDate.setVisibility(View.VISIBLE);
                hisHolder.headerDate.setText(Methods.getMessageHeaderDate(context, currentDateMilli));
            } else {
                if (!Methods.isSameDay(messages.get(position).getDate(), messages.get(previousPosition).getDate())) {
                    hisHolder.headerDate.setVisibility(View.VISIBLE);
                    hisHolder.headerDate.setText(Methods.getMessageHeaderDate(context, currentDateMilli));
                } else {
                    hisHolder.headerDate.setVisibility(View.GONE);
                }
            }

        } else if (holder instanceof MessagesAdapter.MyViewHolder) {
            MyViewHolder myHolder = (MyViewHolder) holder;
            myHolder.message.setText(messages.get(position).getMessage());
            myHolder.date.setText(Methods.getTime(context, messages.get(position).getDate()));
            // As for the other user's rows, the avatar is loaded only for a non-empty URL.
            if (!TextUtils.isEmpty(messages.get(position).getUserImageUrl())) {
                Picasso.with(context).load(messages.get(position).getUserImageUrl()).into(myHolder.circleImageView);
            }

            // DELIVERED shows the success icon and clears any resend listener left from a recycled
            // failed row. Every other status counts as failed and makes the row tappable.
            if (messages.get(position).getStatus() == Parameters.DELIVERED) {
                myHolder.status.setImageResource(R.drawable.success);
                myHolder.itemView.setOnClickListener(null);
            } else {
                myHolder.status.setImageResource(R.drawable.failed);
                myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (messageNotSent != null) {
                            // Reads the position at tap time, so the right message is resent even
                            // if rows shifted after binding.
                            messageNotSent.resendMessage(messages.get(holder.getAdapterPosition()));
                        }
                    }
                });
            }

            // Same header rule as for the other user's rows.
            if (previousPosition < 0) {
                myHolder.headerDate.setVisibility(View.VISIBLE);
                myHolder.headerDate.setText(Methods.getMessageHeaderDate(context, currentDateMilli));
            } else {
                if (!Methods.isSameDay(messages.get(position).getDate(), messages.get(previousPosition).getDate())) {
                    myHolder.headerDate.setVisibility(View.VISIBLE);
                    myHolder.headerDate.setText(Methods.getMessageHeaderDate(context, currentDateMilli));
                } else {
                    myHolder.headerDate.setVisibility(View.GONE);
                }
            }
        }


    }

    public void updateChat(int lastMessageId) {
        for (int i = 0; i < messages.size(); i++) {

        }
        // Redraws every row, so each header, status icon and listener is recomputed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Holder for the other user's messages: text, time, date header and avatar, with no status
     * icon.
     */
    public static class HisViewHolder extends RecyclerView.ViewHolder {
        private TextView message, date, headerDate;
        private CircleImageView circleImageView;

        public HisViewHolder(View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.message);
            date = (TextView) itemView.findViewById(R.id.date_message);
            headerDate = (TextView) itemView.findViewById(R.id.tv_message_date);
            circleImageView = (CircleImageView) itemView.findViewById(R.id.circleImageView);
        }
    }

    /**
     * Holder for the signed-in user's messages; it adds the delivery status icon to the same
     * views.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView message, date, headerDate;
        private ImageView status;
        private CircleImageView circleImageView;

        public MyViewHolder(View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.message);
            status = (ImageView) itemView.findViewById(R.id.status);
            date = (TextView) itemView.findViewById(R.id.date_message);
            headerDate = (TextView) itemView.findViewById(R.id.tv_message_date);
            circleImageView = (CircleImageView) itemView.findViewById(R.id.circleImageView);
        }
    }
}
