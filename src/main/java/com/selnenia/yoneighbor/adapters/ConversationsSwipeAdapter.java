/*
 * Builds one swipeable row per Conversation from the list given to the constructor. The adapter
 * keeps that list by reference and reads it on every getCount and fillValues call, so changes to
 * the list show only after the owner notifies the adapter. BaseSwipeAdapter inflates a row through
 * generateView, finds its SwipeLayout through getSwipeLayoutResourceId and then binds it with
 * fillValues. Both callbacks are optional and can be set at any time, because the click handlers
 * read the fields when tapped, not when bound.
 */
package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.models.Conversation;
import com.selnenia.yoneighbor.utilities.Methods;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * ListView adapter of the conversations: each row shows the other user, the item and the time of
 * the last message, marked while unread. Swiping a row reveals a delete button, which hands the
 * conversation to {@link RemoveConversation}; tapping the row hands it to
 * {@link ConversationsAdapter.OnItemClick}.
 */
public class ConversationsSwipeAdapter extends BaseSwipeAdapter {

    private Context context;
    /**
     * The caller's list, not a copy; the positions passed to fillValues, getItem and getItemId
     * index straight into it.
     */
    private ArrayList<Conversation> conversations;
    private RemoveConversation removeConversation;
    private ConversationsAdapter.OnItemClick onItemClick;

    public interface RemoveConversation {
        void onRemove(String sessionId, String userId);
    }

    public ConversationsSwipeAdapter(Context context, ArrayList<Conversation> conversations) {
        this.context = context;
        this.conversations = conversations;
    }

    public void setRemoveConversation(RemoveConversation removeConversation) {
        this.removeConversation = removeConversation;
    }

    public void setOnItemClick(ConversationsAdapter.OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same SwipeLayout id, so row_conversation must contain a SwipeLayout
        // with this id.
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_conversation, parent, false);
    }

    /**
     * Rows are reused, so every value and both click listeners are set again for the row's
     * current position.
     */
    @Override
    public void fillValues(final int position, View convertView) {
        final Conversation conversation = conversations.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView itemName = (TextView) convertView.findViewById(R.id.item_name);
        TextView date = (TextView) convertView.findViewById(R.id.date);
        TextView unread = (TextView) convertView.findViewById(R.id.unread);
        CircleImageView image = (CircleImageView) convertView.findViewById(R.id.image);
        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);

        name.setText(conversation.getUserName());
        itemName.setText(conversation.getItemName());
        // A set date shows as a day header followed by the time of day, both derived from the same
        // stored date string. A missing date clears the text so a reused row keeps no stale date.
        if (!TextUtils.isEmpty(conversation.getDate())) {
            date.setText(Methods.getMessageHeaderDate(context, Methods.returnDataInMilliSec(conversation.getDate()))
                    + " " + Methods.getTime(context, conversation.getDate()));
        } else {
            date.setText("");
        }
        // Unread conversations get a bold name and the "new" mark.
        name.setTypeface(null, conversation.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        unread.setVisibility(conversation.isRead() ? View.GONE : View.VISIBLE);
        // With an image URL, Picasso shows the default avatar until the picture loads. Without
        // one, the avatar is set directly, which also replaces a picture left from the row's
        // previous conversation.
        if (!TextUtils.isEmpty(conversation.getUserImage())) {
            Picasso.with(context).load(conversation.getUserImage()).placeholder(R.drawable.username).into(image);
        } else {
            image.setImageResource(R.drawable.username);
        }

        // The surface is the visible front of the row; a tap reports the conversation and the
        // position captured when this row was last bound.
        convertView.findViewById(R.id.surface).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClick != null) {
                    onItemClick.onClick(conversation, position);
                }
            }
        });
        convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is closed at once, with no animation, before the listener runs, so it is
                // back in its resting state whatever the listener does with the list.
                swipeLayout.close(false);
                if (removeConversation != null) {
                    // Only the session id and user id are handed on; taking the conversation out
                    // of the list and refreshing is left to the listener.
                    removeConversation.onRemove(conversation.getSessionId(), conversation.getUserId());
                }
            }
        });
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a conversation's id changes when rows before it are
        // removed.
        return position;
    }
}
