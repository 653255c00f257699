package com.selnenia.yoneighbor.adapters;

import com.selnenia.yoneighbor.models.Conversation;

/**
 * Holds the row-click callback of the conversations list. The list itself is shown by
 * {@link ConversationsSwipeAdapter}, which takes this callback.
 */
public class ConversationsAdapter {

    /**
     * Called with the tapped conversation and its position in the list.
     */
    public interface OnItemClick {
        void onClick(Conversation conversation, int position);
    }
}
