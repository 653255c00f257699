/*
 * Shows the signed-in user's notifications in a pull-to-refresh list fetched from the server, and
 * turns each row action into a server request or a screen change. onCreateView builds the list and
 * starts the first fetch through getNotifications. popluteNotifications then installs a new
 * adapter whose listener sends rented, report, rentee, owner, extend and open-item actions to the
 * request methods below. Each request method shows the loading view, stores a new client in the
 * shared myHttpClient field and posts its request. On success it mostly refetches the whole list
 * or hands a result to MainActivity for navigation. Navigation requests restore the content view
 * through the delayed myhandler/runnable pair, and onDestroy cancels requests on whichever client
 * the field holds last.
 */
package com.selnenia.yoneighbor.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.NotificationsAdapter;
import com.selnenia.yoneighbor.models.Conversation;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.models.MessageWrapper;
import com.selnenia.yoneighbor.models.NotificationModel;
import com.selnenia.yoneighbor.models.OwnerItem;
import com.selnenia.yoneighbor.models.PushEvent;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * Relies on BaseFragment for withLoadingView, showLoadingView, showContentView and setError(View,
 * String), which every request method here uses to switch between the loading and content states
 * and to show messages.
 */
public class NotificationsFragment extends BaseFragment {
    /**
     * Container handed to the base setError, so it must be assigned before any request callback
     * reports a message; onCreateView sets it before the first fetch.
     */
    private LinearLayout root;
    /**
     * Notification list with pull-to-refresh only; load-more is turned off in onCreateView and its
     * callback is empty.
     */
    private XRecyclerView recyclerView;
    /**
     * Each request method overwrites this with a new client before posting, so it only ever refers
     * to the client of the most recent request, which is the one onDestroy acts on.
     */
    private MyHttpClient myHttpClient;
    /**
     * Delay in milliseconds, as Handler.postDelayed takes it, before the runnable restores the
     * content view after a navigation request finishes; 1000 gives one second.
     */
    private static int POST_DELAY = 1000;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the runnable runs on that thread.
     */
    private Handler myhandler=new Handler();
    /**
     * Posted from the onFinish of the navigation requests (item, owner items, conversation). By
     * the time it runs, the activity may have replaced this fragment, so it checks for an attached
     * activity before touching the view.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (getActivity()!=null){
                showContentView();
            }
        }
    };
    /**
     * Replaced wholesale by each successful fetch and handed to the new adapter; it is never
     * updated item by item.
     */
    private ArrayList<NotificationModel> myNotifications=new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // withLoadingView wraps the layout so that later showLoadingView and showContentView calls
        // can swap between a loading state and this content.
        View view = withLoadingView(inflater,R.layout.fragment_notifcation);
       recyclerView=(XRecyclerView)view.findViewById(R.id.recycler_view);
       recyclerView.setLoadingMoreEnabled(false);
        // Pulling down refetches the whole list; getNotifications' onFinish calls refreshComplete
        // to stop the pull indicator whether the fetch worked or not.
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {

                try {
                    getNotifications();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadMore() {

            }
        });

        // Assigned before the first fetch below, so the error callbacks of that fetch have a
        // container for their messages.
        root=(LinearLayout)view.findViewById(R.id.root);
        // Starts the first load every time the view is created, so returning to this screen always
        // shows a freshly fetched list.
        try {
            getNotifications();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Fetches the whole notification list and rebuilds the screen from it. Every action handler
     * below calls this again after it succeeds, so the list always comes from a fresh server
     * response and is never patched locally. On failure the error is shown, and onFinish ends the
     * refresh and switches back from the loading view whatever the outcome.
     */
    private void getNotifications() throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        // Replaces the shared client field, so onDestroy can reach this request while it is the
        // latest one.
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.getNotificationMessage();
        // The anonymous TypeToken subclass keeps the full generic type, so the response handler
        // can parse the JSON into a ServerResponse that wraps a list of NotificationModel.
        Type type = new TypeToken<ServerResponse<ArrayList<NotificationModel>>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<ArrayList<NotificationModel>>(type) {
            @Override
            public void onConnectivityError(String message) {

                // Error callbacks only show the message; leaving the loading view is left to
                // onFinish.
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
            public void onServerSuccess(ArrayList<NotificationModel> data, String message) {
                // Callbacks can arrive after the fragment has been detached. A null activity or
                // null data skips the rebuild, and the current list stays as it is.
                if (getActivity() != null && data != null) {

                    popluteNotifications(data);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after success and every failure alike, so the pull indicator stops and the
                // content view returns however the request ends.
                recyclerView.refreshComplete();
                showContentView();
            }
        });

    }

    /**
     * Asks before reporting: the accept button sends the report with the four values captured
     * here, and the decline button only cancels the dialog, so nothing goes to the server.
     */
    private void askToReportDialog(final int itemId, final int userId, final int notificationId, final String name) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle(getString(R.string.report_title));

        alertDialog.setMessage(getString(R.string.report_message));

        alertDialog.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    report(itemId,userId,notificationId,name);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });

        alertDialog.setNegativeButton(getString(R.string.decline), new DialogInterface
                .OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        alertDialog.show();


    }

    /**
     * Installs the freshly fetched list by building a new layout manager and a new adapter every
     * time, not by updating the old adapter. The adapter's click callbacks are wired to this
     * fragment's request methods here, so every row action goes through the listener below.
     */
    private void popluteNotifications(ArrayList<NotificationModel> data) {

        myNotifications=data;
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        NotificationsAdapter notificationsAdapter=new NotificationsAdapter(getActivity(),myNotifications);
        // Each callback wraps its request method in the same two catches, which only print the
        // stack trace, so a request that fails to build is never shown to the user.
        notificationsAdapter.SetClickListener(new NotificationsAdapter.MyOnClickListener() {
            @Override
            public void itemHasBeenRented(int itemID, int userId, int notificationID) {
                try {
                    setItemAsReturned(itemID,userId,notificationID);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void reportUser(int itemId, int userId, int notificationId, String name) {
                // Reporting goes through a confirmation dialog first; the report request is sent
                // only when the user accepts it.
                askToReportDialog(itemId,userId,notificationId,name);

            }

            @Override
            public void renteeRequest(int itemId, int action, int notificationId,String requestID) {
                switch (action){
                    case 0:
                        try {
                            renteeRejectItem(itemId,notificationId,requestID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            renteeAcceptItem(itemId,notificationId,requestID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            renteeIgnoreItem(itemId,notificationId,requestID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void ownerRequest(int userId, int itemId, int action, int notificationId,String requestID, String conversationId,boolean isnew) {
                switch (action){
                        case 0:
                            try {
                                ownerRejectItem(itemId,notificationId,requestID);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                ownerAcceptItem(itemId,notificationId,requestID);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 3:
                            ((MainActivity)getActivity()).goToProfile(userId,itemId,false,0, "");
                            break;
                        case 4:
                            try {
                                getConversationObject(conversationId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                }
            }
            @Override
            public void extendTimer(int itemId, int userId, int notificationId) {

                try {
                    getOwnersItems(itemId, userId, notificationId);
                } catch (JSONException e) {

                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }

            }

            @Override
            public void reloadItemAndGoToIt(int itemId) {
                try {
                    goToItem(itemId);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });
        // A new layout manager and adapter are set on every rebuild, so the list is redrawn
        // entirely from the latest data.
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(notificationsAdapter);
        // Also stops the pull indicator here, because a rebuild can finish before the fetch's
        // onFinish runs.
        recyclerView.refreshComplete();
        // Posts a PushEvent built with false on the default EventBus after each successful
        // rebuild, so any subscriber learns that the list has been loaded.
        EventBus.getDefault().post(new PushEvent(false));
        showContentView();
    }

    /**
     * Uses the overload that posts URL params, not a JSON entity. The three error callbacks are
     * empty, so a failure shows no message and only the delayed restore in onFinish runs.
     */
    private void goToItem(int itemId) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        GetRequestModel requestModel = requestDataProvider.getItemByItemIDV2(itemId);
        Type type = new TypeToken<ServerResponse<Item>>() {
        }.getType();
        myHttpClient.post(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<Item>(type) {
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
                // On success the item screen replaces this one through MainActivity; a null item
                // or a detached fragment leaves the screen as it is.
                if (getActivity() != null && data != null) {

                    ((MainActivity)getActivity()).goToItemReplace(data);
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The content view comes back one POST_DELAY later, not at once, and the runnable
                // checks again that the fragment is still attached.
                if (getActivity() != null) {
                    myhandler.postDelayed(runnable, POST_DELAY);
                }
            }
        });
    }

    /**
     * Sends the report built from the item, user and notification ids, with the fixed value 1 the
     * provider call takes. On success the server's message is shown and the user's profile
     * replaces this screen, getting the notification id and name. onFinish restores the content
     * view after any outcome.
     */
    private void report(final int itemId, final int userId, final int notificationId, final String name) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.reportUser(itemId,userId,1,notificationId);
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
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
                // The server's success message is shown through the same error display as
                // failures.
                setError(message);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).goToProfileReplace(userId, itemId, false, notificationId,name);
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
     * Every message in this fragment, including success messages, goes through this helper, so all
     * of them appear in root.
     */
    private void setError(String message) {
        setError(root, message);
    }

    /**
     * Marks the item returned. Its onFinish adds nothing, so each error callback restores the
     * content view itself, and on success the refetch's own onFinish does it.
     */
    private void setItemAsReturned(final int itemId, final int userId, int notificationID) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.setItemAsReturned(itemId,userId,notificationID);
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
            @Override
            public void onConnectivityError(String message) {

                setError(message);
                showContentView();
            }

            @Override
            public void onDataError(String message) {

                setError(message);
                showContentView();
            }

            @Override
            public void onServerFailure(String message) {

                setError(message);
                showContentView();
            }

            @Override
            public void onServerSuccess(Integer data, String message) {
                setError(message);

                // The rating dialog opens before the refetch starts; it is a separate window, so
                // it stays above the loading view that getNotifications shows.
                showRateUserDialog(userId,itemId);
                try {
                    getNotifications();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Accepts a request as owner; the response carries a Conversation. Connectivity and data
     * errors only show the message and restore the content view, while a server failure also
     * refetches the list, since the request's state may have changed on the server.
     */
    private void ownerAcceptItem(int itemId, int notificationId, String requestID) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.ownerAcceptRequest(String.valueOf(itemId),String.valueOf(notificationId),requestID);
        Type type = new TypeToken<ServerResponse<Conversation>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Conversation>(type) {
            @Override
            public void onConnectivityError(String message) {

                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onDataError(String message) {

                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
                if (getActivity() != null) {
                    try {
                        getNotifications();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onServerSuccess(Conversation data, String message) {
                setError(message);
                if (getActivity() != null) {
                    try {
                        // The list refetch and the conversation lookup below start one after the
                        // other without waiting, and each stores its own new client in
                        // myHttpClient, so the field ends up holding the conversation request's
                        // client.
                        getNotifications();
                        // The attachment check is repeated, and a null Conversation skips the chat
                        // lookup while the list refetch still runs.
                        if (getActivity() != null && data != null) {
                            // Opens the chat for the accepted request using the session id from
                            // the response; an empty id makes getConversationObject do nothing.
                            getConversationObject(data.getSessionId());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Rejects a request as owner. It follows the same pattern as ownerAcceptItem, except that the
     * Integer result is ignored and success only refetches the list.
     */
    private void ownerRejectItem(int itemId, int notificationId, String requestID) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.ownerRejectRequest(String.valueOf(itemId),String.valueOf(notificationId),requestID);
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        // The ids are sent as strings via String.valueOf, for example itemId 12 becomes "12",
        // together with the request id string.
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
            @Override
            public void onConnectivityError(String message) {


                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onDataError(String message) {

                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onServerFailure(String message) {

                // A server failure still refetches, so the row shows the server's current state
                // and not a stale one.
                setError(message);
                if (getActivity() != null) {
                    try {
                        getNotifications();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onServerSuccess(Integer data, String message) {
                setError(message);
                if (getActivity() != null) {
                    try {
                        getNotifications();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Accepts a request on the rentee side. Connectivity and data errors only restore the content
     * view; a server failure or a success refetches the list, whose onFinish restores the view.
     */
    private void renteeAcceptItem(int itemId, int notificationId, String requestID) throws JSONException, UnsupportedEncodingException {

        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.renteeAcceptRequest(String.valueOf(itemId),String.valueOf(notificationId),requestID);
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
            @Override
            public void onConnectivityError(String message) {


                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onDataError(String message) {

                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onServerFailure(String message) {

                setError(message);
                if (getActivity() != null) {
                    try {
                        getNotifications();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onServerSuccess(Integer data, String message) {
                setError(message);
                if (getActivity() != null) {
                    try {
                        getNotifications();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }

    /**
     * Rejects a request on the rentee side with the same error and refetch handling as
     * renteeAcceptItem; the Integer result is not read.
     */
    private void renteeRejectItem(int itemId, int notificationId, String requestID) throws JSONException, UnsupportedEncodingException {

        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.renteeRejectRequest(String.valueOf(itemId),String.valueOf(notificationId),requestID);
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
            @Override
            public void onConnectivityError(String message) {


                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onDataError(String message) {

                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onServerFailure(String message) {

                setError(message);
                if (getActivity() != null) {
                    try {
                        getNotifications();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onServerSuccess(Integer data, String message) {

                setError(message);
                if (getActivity() != null) {
                    try {
                        getNotifications();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }


            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }

    /**
     * Ignores a request on the rentee side. It is handled like the other rentee actions: show the
     * message, then restore the view or refetch the list.
     */
    private void renteeIgnoreItem(int itemId, int notificationId, String requestID) throws JSONException, UnsupportedEncodingException {

        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.renteeIgnoreRequest(String.valueOf(itemId),String.valueOf(notificationId),requestID);
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
            @Override
            public void onConnectivityError(String message) {


                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onDataError(String message) {

                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onServerFailure(String message) {

                setError(message);
                if (getActivity() != null) {
                    try {
                        getNotifications();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onServerSuccess(Integer data, String message) {

                setError(message);
                if (getActivity() != null) {
                    try {
                        getNotifications();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }


            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }
    /**
     * Asks the client still held in myHttpClient, passing true, to cancel its requests when the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }

    /**
     * Loads the owner's items, passing the provider an empty string, and searches them for
     * userItemID. The first item whose id matches opens the extend screen with UserID and
     * notificationId. A missing item or an empty list shows an error instead. onFinish also
     * schedules the delayed restore after a successful navigation.
     */
    private void getOwnersItems(final int userItemID, final int UserID,final int notificationId) throws JSONException, UnsupportedEncodingException {
        showLoadingView();

        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.getOwnersItems("");
        Type type = new TypeToken<ServerResponse<ArrayList<OwnerItem>>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<ArrayList<OwnerItem>>(type) {
            @Override
            public void onConnectivityError(String message) {

                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onDataError(String message) {

                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onServerFailure(String message) {

                setError(message);
                if (getActivity() != null) {
                    showContentView();
                }
            }

            @Override
            public void onServerSuccess(ArrayList<OwnerItem> data, String message) {


                if (getActivity() != null) {
                    // A null list and an empty list are both handled by the else branch.
                    if (data != null && data.size() != 0) {
                        // Stays true only when no item id matches. Example: userItemID 12 and ids
                        // [5, 12, 30] match at i = 1, so the loop navigates with that item and
                        // breaks.
                        boolean datanotFound = true;
                        for (int i = 0; i < data.size(); i++) {
                            if (data.get(i).getItemId() == userItemID) {
                                ((MainActivity) getActivity()).goToRentExtendOutUploadFragment(data.get(i),UserID,notificationId);
                                datanotFound = false;
                                break;

                            }
                        }
                        if (datanotFound) {
                            showContentView();
                            setError("error occured item not found");
                        }
                    } else {
                        setError("error occured no items found");
                        showContentView();
                    }

                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after every outcome, so the delayed restore is also posted when an error
                // branch has already shown the content view.
                if (getActivity() != null) {
                    myhandler.postDelayed(runnable, POST_DELAY);
                }
            }
        });

    }
    /**
     * Opens a chat by its id. TextUtils.isEmpty is true for both null and "", so either makes the
     * method return at once, with no loading view and no request. Otherwise it fetches the message
     * wrapper with fixed paging values 1 and 1, and on success replaces this screen with the chat.
     */
    private void getConversationObject(final String convId) throws JSONException, UnsupportedEncodingException {
        if (!TextUtils.isEmpty(convId)) {
            showLoadingView();
            myHttpClient = new MyHttpClient();
            RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
            RequestModel requestModel = requestDataProvider.getMessage(convId, "", 1, 1, "");
            Type type = new TypeToken<ServerResponse<MessageWrapper>>() {
            }.getType();
            myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<MessageWrapper>(type) {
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
                public void onServerSuccess(MessageWrapper data, String message) {

                    // Navigation needs an attached activity, a response and its conversation; if
                    // any of these is missing, the screen stays and only the delayed restore runs.
                    if (getActivity() != null && data != null && data.getConversation() != null) {
                        ((MainActivity) getActivity()).goToChatMessagesReplace("" + data.getConversation().getSessionId(), false, data.getItem().getItemName(), data.getConversation().getUserImage(),false);
                    }

                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Restores the content view one POST_DELAY later, the same way as the other
                    // navigation requests.
                    if (getActivity() != null) {
                        myhandler.postDelayed(runnable, POST_DELAY);
                    }
                }
            });
        }
    }
    /**
     * Shows a custom rating dialog for the user whose item came back. Cancel only dismisses it;
     * Rate sends the star value read from the RatingBar at the moment of the tap.
     */
    private void showRateUserDialog(final int userId, final int itemId) {
        final Dialog rateUserDialog = new Dialog(getActivity());
        rateUserDialog.setContentView(R.layout.dialog_rate_user);
        // A transparent window background means only the drawing in the dialog's own layout shows
        // around its content.
        rateUserDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rateUserDialog.show();
        TextView tvCancel = (TextView) rateUserDialog.findViewById(R.id.tvCancel);
        final TextView tvRate = (TextView) rateUserDialog.findViewById(R.id.tvRate);
        final RatingBar selectedRating = (RatingBar) rateUserDialog.findViewById(R.id.ratingBar);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUserDialog.dismiss();
            }
        });
        tvRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A userId of 0 makes Rate do nothing: the dialog stays open and no request is
                // sent.
                if (userId != 0) {
                    rateUserDialog.dismiss();
                    try {
                        rateUser(selectedRating.getRating(), userId, itemId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


    }

    /**
     * Sends the float rating for userId. itemId goes to no request and is used only when opening
     * the profile after success. onFinish restores the content view after any outcome.
     */
    private void rateUser(float rating, final int userId, final int itemId) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.rateUser(rating, userId);
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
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
                ((MainActivity) getActivity()).goToProfile(userId, itemId, false, 0, "");
                setError(message);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
    }

}
