/*
 * Lists the user's chat conversations and keeps a local copy of them. When the view is created the
 * list is fetched from the server. A non-empty result is sorted by date and shown in a swipe
 * adapter, and the local ActiveAndroid table is then rewritten from it. Swiping a row away deletes
 * that user's local messages, asks the server to remove the session and reloads the list on
 * success. Tapping a row opens its chat through MainActivity, which also receives the toolbar
 * title on attach and whenever the page becomes visible.
 */
package com.selnenia.yoneighbor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.ConversationsAdapter;
import com.selnenia.yoneighbor.adapters.ConversationsSwipeAdapter;
import com.selnenia.yoneighbor.models.Conversation;
import com.selnenia.yoneighbor.models.Messages;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.daimajia.swipe.util.Attributes;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;

public class ConversationsFragment extends BaseFragment {


    private MyHttpClient myHttpClient;
    private ListView listView;
    /**
     * Replaced by the server list on each non-empty load; the adapter and the cache loop both read
     * it.
     */
    private ArrayList<Conversation> myConversations = new ArrayList<>();
    private ConversationsSwipeAdapter conversationsAdapter;
    private LinearLayout root;
    private ImageView ivNoMessages;
    /**
     * Scratch values reused for each row written to the cache in populateConversations.
     */
    private long date = 0;
    private String image;

    /**
     * Sets the toolbar title when attached; the cast means the host activity must be a
     * MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) getActivity()).changeToolbarName(getResources().getString(R.string.messages_string));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = withLoadingView(inflater, R.layout.fragment_conversations);
        listView = (ListView) view.findViewById(R.id.list_view);
        root = (LinearLayout) view.findViewById(R.id.root);
        ivNoMessages = (ImageView) view.findViewById(R.id.ivNoMessages);
        setHasOptionsMenu(true);
        // The list is requested as soon as the views exist; errors building the request are only
        // printed to the log.
        try {
            getConversations();
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * true shows the list and hides the empty-state image, false does the reverse, so exactly one
     * of the two is visible.
     */
    private void displayList(boolean value) {
        listView.setVisibility(value ? View.VISIBLE : View.GONE);
        ivNoMessages.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called while the fragment is not attached, so the activity is checked before
        // the title is set.
        if (isVisibleToUser && getActivity() != null) {
            ((MainActivity) getActivity()).changeToolbarName(getResources().getString(R.string.messages_string));
        }
    }

    private void getConversations() throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        GetRequestModel requestModel = requestDataProvider.getConversations();
        Type type = new TypeToken<ServerResponse<ArrayList<Conversation>>>() {
        }.getType();
        myHttpClient.get(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<ArrayList<Conversation>>(type) {
            @Override
            public void onConnectivityError(String message) {
                setError(message);
            }

            @Override
            public void onDataError(String message) {
                setError(message);
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
            }

            @Override
            public void onServerSuccess(ArrayList<Conversation> data, String message) {
                // A detached fragment or a null list falls through to clearConversations, which
                // hides the list and empties the data.
                if (getActivity() != null && data != null) {
                    populateConversations(data);
                } else {
                    clearConversations();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
    }

    private void clearConversations() {
        displayList(false);
        // The list is cleared in place, and the adapter, if one exists, is told to redraw.
        if (myConversations != null && !myConversations.isEmpty()) {
            myConversations.clear();
            if (conversationsAdapter != null)
                conversationsAdapter.notifyDataSetChanged();
        }
    }

    private void populateConversations(ArrayList<Conversation> data) {
        // An empty reply only switches to the empty-state image; the previous list, adapter and
        // cache are left as they were.
        if (data.size() == 0) {
            displayList(false);
        } else {
            displayList(true);
            myConversations = data;
            // Newest conversations first
            Collections.sort(myConversations, new Comparator<Conversation>() {
                @Override
                public int compare(Conversation lhs, Conversation rhs) {
                    // Returns 1 when lhs is earlier, placing it after rhs: a conversation from
                    // Monday sorts below one from Tuesday, and equal dates keep their relative
                    // order because the sort is stable.
                    Date lhsDate = Methods.parseDate(lhs.getDate());
                    Date rhsDate = Methods.parseDate(rhs.getDate());
                    if (lhsDate.before(rhsDate)) {
                        return 1;
                    } else if (lhsDate.after(rhsDate)) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            // A new adapter is built on every load, and its remove and click callbacks are
            // attached here each time.
            conversationsAdapter = new ConversationsSwipeAdapter(
                    getActivity(), myConversations);

            // Single mode lets only one row stay swiped open at a time.
            conversationsAdapter.setMode(Attributes.Mode.Single);

            conversationsAdapter.setRemoveConversation(new ConversationsSwipeAdapter.RemoveConversation() {
                @Override
                public void onRemove(String sessionId, String userId) {
                    // Local messages for that user are deleted before the server call, so they are
                    // gone even if the removal then fails.
                    Messages.removeMessages(userId);
                    try {
                        removeConversation(sessionId);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });

            listView.setAdapter(conversationsAdapter);

            conversationsAdapter.setOnItemClick(new ConversationsAdapter.OnItemClick() {

                // Opens the chat for this conversation's session, passing its item name and the
                // other user's image to MainActivity.
                @Override
                public void onClick(Conversation conversation, int position) {
                    ((MainActivity) getActivity()).goToChatMessagesReplace(conversation.getSessionId(), true, conversation.getItemName(), conversation.getUserImage(), true);
                }
            });
            showContentView();


            // Replace the locally cached conversations with the fresh list
            Conversation.deleteAll();

            // The inserts run in one transaction: without setTransactionSuccessful, endTransaction
            // rolls them back, for instance when a save throws. The deleteAll above runs outside
            // it and stays done.
            ActiveAndroid.beginTransaction();
            try {
                for (int i = 0; i < myConversations.size(); i++) {


                    // Dates are cached as milliseconds in a string, and a missing date is stored
                    // as "0".
                    if (!TextUtils.isEmpty(myConversations.get(i).getDate())) {
                        date = Methods.returnDataInMilliSec(myConversations.get(i).getDate());
                    } else {
                        date = 0;
                    }
                    // An empty or null image is replaced by a fixed text, so the cached row never
                    // holds an empty image value.
                    if (!TextUtils.isEmpty(myConversations.get(i).getUserImage())) {
                        image = myConversations.get(i).getUserImage();
                    } else {
                        image = "backend people still send null";
                    }
                    // A fresh row is built from the server row with the converted date and image,
                    // instead of saving the server object itself.
                    Conversation convo =
                            new Conversation(myConversations.get(i).isRead(), "" + date, myConversations.get(i).getUserId(),
                                    myConversations.get(i).getSessionId(), image,
                                    myConversations.get(i).getUserName(), myConversations.get(i).getItemId(), myConversations.get(i).getItemName());
                    convo.save();

                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }


        }

    }

    private void reorderData() {
    }

    /**
     * Puts a new client in the shared field, then reloads the whole list on success instead of
     * removing the row locally.
     */
    private void removeConversation(String sessionListId) throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        GetRequestModel requestModel = requestDataProvider.removeConversation(sessionListId);
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<Integer>(type) {

            @Override
            public void onConnectivityError(String message) {
                setError(message);
            }

            @Override
            public void onDataError(String message) {
                setError(message);
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
            }

            @Override
            public void onServerSuccess(Integer data, String message) {
                // Shows the server's message, then fetches the list again so that the removed
                // conversation disappears from it.
                setError(message);
                try {
                    getConversations();
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setError(String message) {
        setError(root, message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the client the field holds at that moment, which is the last one created by a
        // load or a removal.
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }


}
