/*
 * Shows one chat conversation with another user: cached messages come from the local ActiveAndroid
 * store, newer ones are fetched from the server, and new messages are sent with an optimistic
 * local row. onCreateView calls getFragmentArguments, which loads cached and unsent rows, builds
 * the list through populateMessages (setting lastMessageId), then calls getMessages. getMessages'
 * success handler hands the batch to storeMessages, which persists and merges it into myMessages,
 * the list the adapter wraps, and then sets up the lease button from the item's status. Sending
 * saves a status-0 row under a random key; saveMessage later rewrites that row with the server's
 * id and status 1. An ordered broadcast or a matching EventBus string triggers a refetch after
 * lastMessageId.
 */
package com.selnenia.yoneighbor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.MessagesAdapter;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Conversation;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.models.MessageWrapper;
import com.selnenia.yoneighbor.models.Messages;
import com.selnenia.yoneighbor.models.SendMessageEvent;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class MessagesFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Registered in onStart at priority 1. When a conversation id is set, it fetches messages
     * newer than lastMessageId. It then aborts the ordered broadcast, so receivers with a lower
     * priority never get it.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(id)) {
                try {
                    getMessages(id, lastMessageId, Parameters.MESSAGE_LIMIT, Parameters.NEXT_MESSAGE);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            abortBroadcast();
        }
    };
    /**
     * Shared by randomString to build the temporary keys of locally created messages.
     */
    static SecureRandom rnd = new SecureRandom();
    /**
     * Set only in getMessages' success handler, so it is null until the first fetch succeeds. The
     * options item, the name click and the owner path of getItemById read it.
     */
    private Conversation myConversation;
    private Button send;
    private RecyclerView recyclerView;
    private EditText comment;
    private TextView itemIsRented, nameOfUser;
    private MyHttpClient myHttpClient;
    private ImageView lease;
    private Messages recentlySentMessage;
    /**
     * The other user's id from the "userId" argument. It keys the conversation in the local store
     * and in every request.
     */
    private String id;
    /**
     * userStatus holds one of the UserStatus constants and is chosen in getMessages' success
     * handler. itemId is parsed from the response item and is used by the lease and name clicks.
     */
    private int userStatus = UserStatus.NO_CONNECTION, itemId;
    private LinearLayout root;
    /**
     * lastMessageId is the cursor for getMessages. populateMessages sets it to the newest status-1
     * cached message, storeMessages to the last fetched message, and saveMessage or
     * saveResendMessage to the server id of a sent message.
     */
    private String myUserId, lastMessageId, userName, commentSt;
    /**
     * The same list object is handed to MessagesAdapter, so adding or removing here and then
     * calling notifyDataSetChanged updates the screen.
     */
    private List<Messages> myMessages = new ArrayList<>();
    private List<Messages> newMessages = new ArrayList<>();
    /**
     * Keys of cached unsent messages that may be resent. resendMessage removes a key before
     * resending, so a second tap on the same message does nothing.
     */
    private List<String> notSentMessagesIDs = new ArrayList<>();
    private List<Messages> notSentMessages = new ArrayList<>();
    /**
     * True when populateMessages built the adapter from cached rows. storeMessages then only
     * notifies instead of building a second adapter.
     */
    private Boolean storedData = false;
    private MessagesAdapter messagesAdapter;
    private boolean showRentOut = true;

    /**
     * The bundle keys written here are read back in getFragmentArguments. "Message" decides
     * whether the fragment shows its options menu, and "RENT_OUT" sets the first visibility of the
     * lease button.
     */
    public static MessagesFragment newInstance(String id, boolean canLease,
                                               String username, String image, boolean showRentOut) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", id);
        bundle.putBoolean("Message", canLease);
        bundle.putString("userName", username);
        bundle.putString("USER_IMAGE", image);
        bundle.putBoolean("RENT_OUT", showRentOut);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the receiver active only while
        // the fragment is started.
        IntentFilter filter = new IntentFilter("BROADCAST_NOTIFICATION");
        filter.setPriority(1);
        getActivity().registerReceiver(notificationReceiver, filter);
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(notificationReceiver);
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with unregister in onDetach, so onMessageEvent is delivered only while the
        // fragment is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the items the activity already put in the menu. The fragment's own item picks one
        // of the user's items to rent to the other user (My Items in rent-out mode).
        if (menu != null) menu.clear();
        // Added after the clear, so it is the only item this menu adds itself.
        menu.add(Menu.NONE, R.id.rent_out_to_neighbour, Menu.NONE, R.string.rent_out_to_neighbour);
        super.onCreateOptionsMenu(menu, inflater);
        ((MainActivity) getActivity()).enableToolbarClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.rent_out_to_neighbour && myConversation != null) {
            ((MainActivity) getActivity()).goToMyItems(Integer.valueOf(myConversation.getUserId()), myConversation.getUserName());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The search item may come from the activity's menu; it is hidden here when present.
        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null)
            searchItem.setVisible(false);

    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        ((MainActivity) getActivity()).disableToolbarClick();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (!TextUtils.isEmpty(event) && !TextUtils.isEmpty(id) && event.equals(id))
            try {
                getMessages(id, lastMessageId, Parameters.MESSAGE_LIMIT, Parameters.NEXT_MESSAGE);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialized before getFragmentArguments, which runs the Messages queries on the local
        // store.
        ActiveAndroid.initialize(getActivity());
        View view = withLoadingView(inflater, R.layout.fragment_messages);
        setHasOptionsMenu(true);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, and that shrink is what the
        // layout listener in onViewCreated reacts to.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        itemIsRented = (TextView) view.findViewById(R.id.rented);
        nameOfUser = (TextView) view.findViewById(R.id.name);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        send = (Button) view.findViewById(R.id.send);
        comment = (EditText) view.findViewById(R.id.comment);
        root = (LinearLayout) view.findViewById(R.id.root);
        lease = (ImageView) view.findViewById(R.id.lease);
        send.setOnClickListener(this);
        lease.setOnClickListener(this);
        // Called after all views are found, because it uses lease and recyclerView.
        getFragmentArguments();
        return view;
    }

    /**
     * Reads the arguments, loads this conversation's cached and unsent rows, and shows them. It
     * then sets the lease button and options menu and fetches anything newer than lastMessageId.
     */
    private void getFragmentArguments() {
        if (getArguments() != null) {
            id = getArguments().getString("userId");
            SecurePreferences.getInstance(getActivity()).put("userId_message", id);
            showRentOut = getArguments().getBoolean("RENT_OUT");
        }

        myUserId = SecurePreferences.getInstance(getActivity()).getString("userId");
        // Both lists come from the local store keyed by the other user's id.
        myMessages = Messages.getMessagesForUser(id);
        notSentMessages = Messages.getNotSentMessages(id);

        if (notSentMessages != null && !notSentMessages.isEmpty())
            for (int i = 0; i < notSentMessages.size(); i++) {
                notSentMessagesIDs.add(notSentMessages.get(i).getMessageId());
            }
        // Runs before the fetch so lastMessageId already points at the newest cached sent message.
        // With an empty cache lastMessageId stays null.
        populateMessages();

        if (showRentOut)
            lease.setVisibility(View.VISIBLE);
        else
            lease.setVisibility(View.GONE);

        // The "Message" argument (canLease in newInstance) turns the options menu on or off.
        if (!getArguments().getBoolean("Message")) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }

        try {
            getMessages(id, lastMessageId, Parameters.MESSAGE_LIMIT, Parameters.NEXT_MESSAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reacts only when the RecyclerView's bottom edge moves up. For example, bottom 1800 to
        // 1100 when the keyboard opens scrolls to the last message, while growing back does not.
        // The scroll is posted 100 ms later instead of run inside the layout callback.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView
                                    .scrollToPosition(myMessages.size() - 1);
                        }
                    }, 100);
                }
            }
        });
    }

    /**
     * Does anything only when cached messages exist. It builds the adapter and layout manager,
     * marks storedData, picks the fetch cursor, scrolls to the end and hooks the resend callback.
     */
    private void populateMessages() {
        if (myMessages != null && myMessages.size() > 0) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            storedData = true;
            messagesAdapter = new MessagesAdapter(getActivity(), myMessages);
            recyclerView.setAdapter(messagesAdapter);
            recyclerView.setLayoutManager(linearLayoutManager);

            // Walks backwards and stops at the first status-1 row. For example, statuses [1, 1, 0]
            // give the id at index 1. The trailing unsent row is skipped, so the cursor is a
            // message the server returned or confirmed.
            for (int i = myMessages.size(); i > 0; i--) {
                if (myMessages.get(i - 1).getStatus() == 1) {
                    lastMessageId = myMessages.get(i - 1).getMessageId();
                    break;
                }
            }
            recyclerView.smoothScrollToPosition(myMessages.size() - 1);
            messagesAdapter.setMessageNotSent(new MessagesAdapter.MessageNotSent() {
                @Override
                public void resendMessage(Messages myMessage) {
                    // Only keys still listed as unsent are resent. The key is removed before the
                    // request, so the same message is not posted twice.
                    if (notSentMessagesIDs.contains(myMessage.getMessageId())) {

                        notSentMessagesIDs.remove(myMessage.getMessageId());
                        try {
                            resendMessageTask(myMessage.getConversationOwnerID(), myMessage.getMessage(), myMessage.getMessageId(),
                                    myMessage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }


    /**
     * Posts the message request built by RequestDataProvider and parses the reply as
     * ServerResponse<MessageWrapper>. Each error path goes to setError, and onFinish shows the
     * content view in every case.
     */
    private void getMessages(String userId, String lastMessageId, int messageLimit, int isNextMessage) throws JSONException, UnsupportedEncodingException {

        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel model = requestDataProvider.getMessage(userId, lastMessageId, messageLimit, isNextMessage, "");
        // The anonymous TypeToken subclass keeps the generic type, so Gson can build the wrapper
        // type.
        Type wrapperType = new TypeToken<ServerResponse<MessageWrapper>>() {
        }.getType();
        myHttpClient.post(getActivity(), model.getUrl(),
                model.getEntity(), "application/json", new ServerResponseHandler<MessageWrapper>(wrapperType) {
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
                    public void onServerSuccess(final MessageWrapper data, String message) {
                        // Stops when the fragment is detached or the reply has no message list, so
                        // the header and lease state stay as they were.
                        if (getActivity() == null || data == null || data.getMessages() == null)
                            return;
                        // This local list shadows the field; storeMessages assigns the field from
                        // it.
                        ArrayList<Messages> newMessages = new ArrayList<>();
                        newMessages = data.getMessages();
                        itemId = Integer.valueOf(data.getItem().getItemId());
                        // Messages from this user id are marked sent below. The toolbar title is
                        // made clickable to open the conversation's item page, using the item from
                        // this same response.
                        String userIdMessage = SecurePreferences.getInstance(getActivity()).getString("USER_ID_FOR_MESSAGE");

                        ((MainActivity) getActivity()).enableToolbarClick();
                        ((MainActivity) getActivity()).getToolbarTitle().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).disableToolbarClick();
                                    ((MainActivity) getActivity()).goToItem(Integer.valueOf(data.getItem().getItemId()), data.getItem().getItemName(), data.getItem().isOwner());
                                }
                            }
                        });

                        // Only the in-memory objects change here, and these objects are what
                        // storeMessages appends to myMessages. The stored rows are always written
                        // with status 1 regardless.
                        for (int i = 0; i < newMessages.size(); i++)
                            if (userIdMessage.equals(newMessages.get(i).getUserId())) {
                                newMessages.get(i).setStatus(1);
                            }
                        // Persists and merges the batch before the header is updated from the same
                        // response.
                        storeMessages(newMessages);
                        nameOfUser.setText(data.getConversation().getUserName());
                        // Attached in the same main-thread callback that sets myConversation two
                        // lines later, so the name click handler finds it set.
                        nameOfUser.setOnClickListener(MessagesFragment.this);

                        EventBus.getDefault().post(new SendMessageEvent(userId, false));
                        myConversation = data.getConversation();
                        // Chooses the role from the item's owner flag, then the item's status
                        // below can override it.
                        if (data.getItem().isOwner())
                            userStatus = UserStatus.OWNER;
                        else
                            userStatus = UserStatus.RENTEE;

                        // A rented or unavailable item sets NO_CONNECTION, shows the banner and
                        // hides the lease button. Only the unavailable case replaces the banner
                        // text; a rented item keeps the layout's text.
                        if (Integer.valueOf(data.getItem().getItemStatus()) == Parameters.ITEM_RENTED
                                || Integer.valueOf(data.getItem().getItemStatus()) == Parameters.ITEM_NOT_AVAILABLE) {
                            userStatus = UserStatus.NO_CONNECTION;
                            itemIsRented.setVisibility(View.VISIBLE);
                            lease.setVisibility(View.GONE);

                            if (Integer.valueOf(data.getItem().getItemStatus())
                                    == Parameters.ITEM_NOT_AVAILABLE) {
                                itemIsRented.setText(getString(R.string.not_available_for_rent_2));
                            }


                        } else
                            itemIsRented.setVisibility(View.GONE);

                        // Applies the final userStatus to the lease button.
                        setupStatus();
                        try {
                            ((MainActivity) getActivity()).getMyProfileUpdateMessageDot();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Restores the content view whether the request succeeded or failed.
                        showContentView();
                    }


                });
    }

    /**
     * Maps userStatus to the lease button. For example, OWNER shows the rent-out image, RENTEE
     * shows the request image and NO_CONNECTION hides it.
     */
    private void setupStatus() {
        switch (userStatus) {

            case UserStatus.NO_CONNECTION:
                lease.setVisibility(View.GONE);
                break;
            case UserStatus.OWNER:
                lease.setVisibility(View.VISIBLE);
                lease.setImageResource(R.drawable.rent_out_button_new);
                break;
            case UserStatus.RENTEE:
                lease.setVisibility(View.VISIBLE);
                lease.setImageResource(R.drawable.ic_request_rent);
                break;

        }
    }


    /**
     * Saves a fetched batch, drops local unsent copies the server has now returned, appends the
     * batch to myMessages and refreshes the list.
     */
    private void storeMessages(ArrayList<Messages> newMessages) {
        this.newMessages = newMessages;

        // An empty batch leaves lastMessageId unchanged, so the next fetch uses the same cursor.
        if (newMessages.size() != 0)
            lastMessageId = newMessages.get(newMessages.size() - 1).getMessageId();

        Messages storingMessage;

        // All rows are saved in one transaction. setTransactionSuccessful is reached only if no
        // save throws, and endTransaction in finally commits or rolls back.
        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < this.newMessages.size(); i++) {

                // Each row is stored under the conversation id with status 1, whatever status the
                // in-memory object carries.
                storingMessage = new Messages(id, this.newMessages.get(i).getMessage(),
                        this.newMessages.get(i).getMessageId(), 1,
                        this.newMessages.get(i).getUserId(), this.newMessages.get(i).getUserImageUrl()
                        , this.newMessages.get(i).getUserName(), this.newMessages.get(i).getDate());
                storingMessage.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // Re-read after the save so only rows still at unsent status are compared.
        notSentMessages = Messages.getNotSentMessages(id);
        if (notSentMessages != null && notSentMessages.size() != 0 &&
                newMessages.size() != 0) {

            String userIdMessage = SecurePreferences.getInstance(getActivity()).getString("USER_ID_FOR_MESSAGE");

            // Drop local unsent copies of own messages that the server has now returned
            for (int j = 0; j < this.newMessages.size(); j++) {
                for (int k = 0; k < notSentMessages.size(); k++) {
                    // Matches by sender and exact text. For example, an unsent local "hi" is
                    // deleted when the batch holds "hi" from this user. Two unsent rows with the
                    // same text are both deleted.
                    if (TextUtils.equals(this.newMessages.get(j).getUserId(), userIdMessage) &&
                            this.newMessages.get(j).getMessage().equals(notSentMessages.get(k).getMessage())) {
                        Messages.removeMessageById(notSentMessages.get(k).getMessageId());
                        myMessages.remove(notSentMessages.get(k));
                    }
                }
            }

        }

        // Appended after the removals, so the server's copies take the place of the dropped local
        // ones at the end of the list.
        myMessages.addAll(this.newMessages);


        // Only the first fetch with an empty cache builds the adapter. Otherwise the existing
        // adapter already wraps myMessages and is told that it changed.
        if (!storedData) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            messagesAdapter = new MessagesAdapter(getActivity(), myMessages);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(messagesAdapter);
        } else
            messagesAdapter.notifyDataSetChanged();
        // Keeps the newest message in view after each merge.
        recyclerView.scrollToPosition(myMessages.size() - 1);

    }


    /**
     * Posts the text for the conversation. On success it renames the local row saved under
     * messageKey to the server's message and asks the adapter to update the chat.
     */
    private void sendMessage(String id, String comment, String messageKey) throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        // The request carries only the id and the text. messageKey stays local and is used to find
        // the optimistic row when the reply arrives.
        RequestModel requestModel = requestDataProvider.sendMessage(id, comment);
        Type wrapperType = new TypeToken<ServerResponse<Messages>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(),
                requestModel.getEntity(), "application/json", new ServerResponseHandler<Messages>(wrapperType) {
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
                    public void onServerSuccess(Messages data, String message) {
                        showContentView();
                        saveMessage(data, messageKey);
                        // The adapter may be null when the cache was empty and no fetch has built
                        // it yet.
                        if (messagesAdapter != null)
                            messagesAdapter.updateChat(Integer.parseInt(id));
                    }

                });
    }

    /**
     * Resends a cached unsent message with the same request as sendMessage. It shows the loading
     * view first and passes the shown object on to saveResendMessage.
     */
    private void resendMessageTask(String id, String comment, String messageKey,
                                   final Messages messages) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        this.comment.setText("");
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.sendMessage(id, comment);
        Type wrapperType = new TypeToken<ServerResponse<Messages>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(),
                requestModel.getEntity(), "application/json", new ServerResponseHandler<Messages>(wrapperType) {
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
            public void onServerSuccess(Messages data, String message) {
                showContentView();
                // Updates both the shown object and the stored row found by the temporary key.
                saveResendMessage(messages, data, messageKey);


            }

        });
    }


    /**
     * The lease click fetches the item for an owner or a rentee. The name click opens the other
     * user's profile, and send queues a new message.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.lease:
                switch (userStatus) {
                    case UserStatus.OWNER:
                        try {
                            // Owner and rentee make the same call; getItemById's success handler
                            // branches on userStatus.
                            getItemById(itemId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case UserStatus.RENTEE:
                        try {
                            getItemById(itemId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            // myConversation is set in the same callback that attaches this click listener.
            case R.id.name:
                ((MainActivity) getActivity()).goToProfile(Integer.valueOf(myConversation.getUserId()), itemId, false, 0, myConversation.getUserName());
                break;
            case R.id.send:
                // Kept in a field because putMessageInConversation sends commentSt, not its own
                // parameter.
                commentSt = comment.getText().toString();
                if (!TextUtils.isEmpty(commentSt))
                    putMessageInConversation(id, commentSt);
                // Empty text sends nothing, but the box is still cleared and focused.
                comment.requestFocus();
                comment.setText("");
                break;
        }

    }

    /**
     * Fetches the item and, on success, opens the owner's rent-out screen or the rentee's request
     * screen. Its error callbacks do nothing, and onFinish hides the loading view.
     */
    private void getItemById(final int itemId) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        GetRequestModel model = requestDataProvider.getItemByItemIDV2(itemId);
        Type type = new TypeToken<ServerResponse<Item>>() {
        }.getType();
        // Uses the params overload of post, unlike the JSON-entity calls elsewhere in this class.
        myHttpClient.post(model.getUrl(), model.getParams(), new ServerResponseHandler<Item>(type) {
            @Override
            public void onConnectivityError(String message) {

            }

            @Override
            public void onDataError(String message) {

            }

            @Override
            public void onServerFailure(String message) {

            }

            @Override
            public void onServerSuccess(Item data, String message) {

                if (getActivity() == null || data == null)
                    return;
                switch (userStatus) {
                    // userStatus may have changed to NO_CONNECTION between the tap and the reply;
                    // then nothing opens.
                    case UserStatus.NO_CONNECTION:
                        break;
                    case UserStatus.OWNER:
                        ((MainActivity) getActivity())
                                .goToRentToThisNeighbor(data, Integer.valueOf(myConversation.getUserId()),
                                        myConversation.getUserName());
                        break;

                    case UserStatus.RENTEE:
                        ((MainActivity) getActivity()).goToRenteeCreateRequestFragment(data);
                        break;
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
    }

    /**
     * Formats the current time in the device's default time zone with the same pattern and no zone
     * suffix.
     */
    private String getMyTime() {
        long millis = System.currentTimeMillis();
        java.util.Date date = new java.util.Date(millis);
        Calendar cal = Calendar.getInstance();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        cal.setTimeInMillis(millis);
        return sdf.format(cal.getTime());
    }

    /**
     * The output has no offset suffix, so a reader of the text must already know it is UTC.
     * putMessageInConversation uses it as the date of local rows.
     */
    private String getMyTimeInUTC() {
        java.util.Date date = new java.util.Date();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(date);
        return utcTime;
    }

    /**
     * Saves the message locally with status 0 under a random key, posts it, then appends it to the
     * shown list and scrolls to it.
     */
    private void putMessageInConversation(String id, String message) {
        // This temporary key is the row's message id until saveMessage replaces it with the
        // server's id.
        String randomMessageString = randomString();
        ActiveAndroid.beginTransaction();
        try {
            // Status 0 marks the row unsent; name and image stay null until the server reply fills
            // them in.
            recentlySentMessage = new Messages(id, message, randomMessageString,
                    0, myUserId, null, null,
                    getMyTimeInUTC());
            recentlySentMessage.save();

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        try {
            // commentSt holds the same text as message, set in onClick just before this call.
            sendMessage(id, commentSt, randomMessageString);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        myMessages.add(recentlySentMessage);
        if (messagesAdapter != null)
            messagesAdapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(myMessages.size() - 1);
    }

    /**
     * Returns the name of the last message in the list sent by the other user. For example, two
     * such messages named "A" then "B" give "B"; an empty or null list gives "".
     */
    private String getUsername() {
        String userName = "";
        if (myMessages == null || myMessages.size() == 0) return  "";

        for (int i = 0; i < myMessages.size(); i++) {
            if (id.equals(myMessages.get(i).getUserId())) {
                userName = myMessages.get(i).getUserName();
            }
        }
        return userName;
    }

    /**
     * Marks the shown message sent under the server's id, copies the local message's name and
     * image onto the response object, and stores all of it on the row. A NullPointerException when
     * no row has messageKey skips setTransactionSuccessful, so the transaction is rolled back.
     */
    private void saveResendMessage(Messages messages, Messages newMessage, String messageKey) {
        messages.setStatus(1);
        newMessage.setUserName(messages.getUserName());
        newMessage.setUserImageUrl(messages.getUserImageUrl());
        messages.setMessageId(newMessage.getMessageId());
        ActiveAndroid.beginTransaction();
        try {
            Messages currentMessage = Messages.getMessageById(messageKey);
            currentMessage.setStatus(1);
            currentMessage.setUserName(messages.getUserName());
            currentMessage.setUserImageUrl(messages.getUserImageUrl());
            currentMessage.setMessageId(messages.getMessageId());
            currentMessage.save();
            ActiveAndroid.setTransactionSuccessful();

        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }

        lastMessageId = newMessage.getMessageId();
        // The key is already removed in resendMessage; this removal has no effect when the key is
        // gone.
        notSentMessagesIDs.remove(messageKey);
        messagesAdapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(myMessages.size() - 1);
        comment.requestFocus();
    }

    /**
     * Updates the in-list object saved under messageKey and the stored row to status 1 and the
     * server id. After this, messageKey no longer finds the row. A missing row throws
     * NullPointerException, which is caught, and the transaction rolls back.
     */
    private void saveMessage(Messages messages, String messageKey) {
        for (Messages sentMessage : myMessages)
            if (messageKey.equals(sentMessage.getMessageId())) {
                sentMessage.setStatus(1);
                sentMessage.setUserName(messages.getUserName());
                sentMessage.setUserImageUrl(messages.getUserImageUrl());
                sentMessage.setMessageId(messages.getMessageId());
            }

        ActiveAndroid.beginTransaction();
        try {
            Messages currentMessage = Messages.getMessageById(messageKey);
            currentMessage.setStatus(1);
            currentMessage.setUserName(messages.getUserName());
            currentMessage.setUserImageUrl(messages.getUserImageUrl());
            currentMessage.setMessageId(messages.getMessageId());
            currentMessage.save();
            ActiveAndroid.setTransactionSuccessful();

        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }


        lastMessageId = messages.getMessageId();
        if (messagesAdapter != null)
            messagesAdapter.notifyDataSetChanged();
        comment.requestFocus();
    }


    /**
     * Alphabet of 62 characters: digits, uppercase and lowercase letters.
     */
    private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Draws 20 characters from AB with SecureRandom, giving 62^20 possible keys for locally
     * created messages.
     */
    private String randomString() {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        }
        return sb.toString();
    }


    /**
     * Logs under the tag "message sending" and then shows the message through BaseFragment's
     * setError on the root layout.
     */
    private void setError(String message) {
        Log.e("message sending", message);
        setError(root, message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each request method assigns a new client to myHttpClient, so the client cancelled here
        // is the one from the latest request.
        if (myHttpClient != null)
            myHttpClient.cancelAllRequests(true);
    }

    /**
     * Role of this user in the conversation, set from getMessages: NO_CONNECTION hides the lease
     * button, OWNER opens the rent-out screen and RENTEE opens the request screen.
     */
    interface UserStatus {
        int NO_CONNECTION = 0;
        int OWNER = 1;
        int RENTEE = 2;
    }


}
