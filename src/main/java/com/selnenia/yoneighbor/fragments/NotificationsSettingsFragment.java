/*
 * Shows four notification switches, loads their saved values from the server when the view is
 * built, and sends all four values back whenever any one of them is toggled. onCreateView finds
 * the switches and starts getNotificationSettings. Its success callback hands the result to
 * populateNotifications, which sets the switches and only then attaches their listeners. Each
 * listener passes its own new value and the other three current values to changeNotifications,
 * which turns them into 1 or 0 and posts them through changeNotificationSettings. Errors and
 * server messages from both requests appear through setError on the root layout.
 */
package com.selnenia.yoneighbor.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.models.Notification;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

public class NotificationsSettingsFragment extends BaseFragment {

    private LinearLayout root;
    private Switch comments;
    private Switch messages;
    private Switch approval;
    private Switch bulkNotifications;

    /**
     * Each request builds a new client and stores it here, so onDestroy cancels requests of the
     * client from the most recent request.
     */
    private MyHttpClient myHttpClient;

    public static NotificationsSettingsFragment newInstance() {
        NotificationsSettingsFragment notificationsSettingsFragment = new NotificationsSettingsFragment();
        Bundle bundle = new Bundle();
        notificationsSettingsFragment.setArguments(bundle);
        return notificationsSettingsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflates through the base fragment's withLoadingView; showLoadingView and
        // showContentView below switch between its loading and content states.
        View view = withLoadingView(inflater, R.layout.fragment_notification_settings);

        comments = (Switch) view.findViewById(R.id.comments);
        messages = (Switch) view.findViewById(R.id.messages);
        approval = (Switch) view.findViewById(R.id.approval);
        bulkNotifications = (Switch) view.findViewById(R.id.bulk_notifications);

        root = (LinearLayout) view.findViewById(R.id.root);

        // The checked exceptions come from building the request and are only printed; the view is
        // still returned, with the switches at their layout defaults and no listeners attached.
        try {
            getNotificationSettings();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return view;

    }

    private void changeNotifications(boolean commentsChecked,
                                     boolean messagesChecked, boolean approvalChecked,
                                     boolean bulkNotificationsChecked) {

        // Boolean here is the nested interface at the end of the class, not java.lang.Boolean, so
        // TRUE and FALSE are the ints 1 and 0; e.g. commentsChecked true gives comments = 1.
        int comments = commentsChecked ? Boolean.TRUE : Boolean.FALSE;
        int messages = messagesChecked ? Boolean.TRUE : Boolean.FALSE;
        int approval = approvalChecked ? Boolean.TRUE : Boolean.FALSE;
        int bulkNotification = bulkNotificationsChecked ? Boolean.TRUE
                : Boolean.FALSE;
        try {
            changeNotificationSettings(comments, messages, approval,
                    bulkNotification);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading state, then posts the settings request as JSON; the response is parsed as
     * a Notification whose four flags feed the switches.
     */
    private void getNotificationSettings() throws JSONException, UnsupportedEncodingException {

        showLoadingView();

        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(
                getActivity());

        RequestModel requestModel = requestDataProvider
                .getNotificationSettings();
        // The anonymous TypeToken subclass keeps the generic type ServerResponse<Notification>,
        // which erasure would otherwise drop, so the handler can parse the payload.
        Type type = new TypeToken<ServerResponse<Notification>>() {
        }.getType();

        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Notification>(type) {
            @Override
            public void onConnectivityError(String error) {
                setError(error);
            }

            @Override
            public void onServerFailure(String error) {
                setError(error);
            }

            @Override
            public void onServerSuccess(@Nullable Notification data, @NonNull String message) {
                // When data is null the switches keep their layout values and no listeners are
                // attached, so toggling them sends nothing.
                if (data != null) {
                    populateNotifications(data);
                }
            }

            @Override
            public void onDataError(String error) {
                setError(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
    }

    /**
     * The switches are set before any listener is attached, so loading the saved values does not
     * post them back as a change.
     */
    private void populateNotifications(Notification notification) {
        comments.setChecked(notification
                .isCommentedOnListing());
        messages.setChecked(notification
                .isSomeoneSentAMessage());
        approval.setChecked(notification
                .isAdminApprovesItem());
        bulkNotifications.setChecked(notification
                .isBulkNotifications());

        // Each listener sends the full set of four values, e.g. switching messages off while the
        // others are on sends 1, 0, 1, 1.
        comments.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeNotifications(isChecked, messages.isChecked(), approval
                        .isChecked(), bulkNotifications.isChecked());
            }
        });

        messages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeNotifications(comments.isChecked(),
                        isChecked, approval
                                .isChecked(), bulkNotifications.isChecked());
            }
        });
        approval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeNotifications(comments.isChecked(),
                        messages.isChecked(),
                        isChecked, bulkNotifications.isChecked());
            }
        });
        bulkNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeNotifications(comments.isChecked(),
                        messages.isChecked(),
                        approval.isChecked(),
                        isChecked);
            }
        });
    }

    /**
     * Unlike the load, this does not show the loading view first; on success the server's message
     * is shown through setError, so confirmations and failures appear in the same place.
     */
    private void changeNotificationSettings(int comments, int messages, int approval, int bulkNotifications) throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(
                getActivity());

        RequestModel requestModel = requestDataProvider
                .changeNotificationSettings(comments, messages, approval, bulkNotifications);

        Type type = new TypeToken<ServerResponse<Notification>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Notification>(type) {
            @Override
            public void onConnectivityError(String error) {
                setError(error);
            }

            @Override
            public void onServerFailure(String error) {
                setError(error);
            }

            @Override
            public void onServerSuccess(@Nullable Notification data, @NonNull String message) {
                // The returned Notification is not used; the switches already hold the values that
                // were sent.
                setError(message);
            }

            @Override
            public void onDataError(String error) {
                setError(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });

    }

    /**
     * Passes the root layout to the base fragment's setError as the view to show the message on.
     */
    private void setError(String error) {
        setError(root, error);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myHttpClient != null) {
            // Drops pending responses so their callbacks no longer reach this fragment's views
            // after it is destroyed.
            myHttpClient.cancelAllRequests(true);
        }
    }

    /**
     * Nested inside this class, this name shadows java.lang.Boolean for all code here.
     */
    interface Boolean {
        int TRUE = 1;
        int FALSE = 0;
    }

}
