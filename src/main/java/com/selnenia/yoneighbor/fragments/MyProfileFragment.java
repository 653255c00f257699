/*
 * Shows one user's profile, looked up by the user id in the fragment arguments. The screen shows
 * the user's name, picture, rating with its count, a banner when the user has been reported, and
 * that user's items in a two-column grid. The request starts from onCreateView after every view
 * has been found, and the loading view stays up until the response finishes. Tapping an item opens
 * it with a flag telling whether the profile is the logged-in user's own. Toolbar clicks are
 * turned off while the view exists and turned back on in onDestroyView.
 */
package com.selnenia.yoneighbor.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.MyItemsAdapter;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.OwnerItem;
import com.selnenia.yoneighbor.models.User;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.selnenia.yoneighbor.widget.GridItemSpacesDecoration;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;

public class MyProfileFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private TextView name, report;
    private MyHttpClient myHttpClient;
    private LinearLayout root;
    private LinearLayout reportUser;
    private User user;
    private boolean showReportUser = false;
    private int userId, itemId, notificationId;
    private ImageView profileImage;
    private RatingBar rateBar;
    private TextView tvRateCount;

    /**
     * The key "ItemId" is capitalised here and must stay spelled the same as in
     * getFragmentArguments, or the item id reads back as 0.
     */
    public static MyProfileFragment newInstance(int userId, int itemId, boolean reportUser, int notificationId) {

        MyProfileFragment fragment = new MyProfileFragment();
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        args.putInt("ItemId", itemId);
        args.putBoolean("reportUser", reportUser);
        args.putInt("notificationId", notificationId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the user id goes into the arguments, so getFragmentArguments reads 0 for the item and
     * notification ids and false for the report flag, which are the Bundle defaults for missing
     * keys.
     */
    public static MyProfileFragment newInstance(int userId, String name) {
        MyProfileFragment fragment = new MyProfileFragment();
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = withLoadingView(inflater, R.layout.fragment_my_profile);
        // The loading view is shown at once, and onFinish of the profile request replaces it with
        // the content.
        showLoadingView();
        ((MainActivity) getActivity()).disableToolbarClick();
        name = (TextView) view.findViewById(R.id.name);
        root = (LinearLayout) view.findViewById(R.id.root);
        reportUser = (LinearLayout) view.findViewById(R.id.report_user);
        report = (TextView) view.findViewById(R.id.report);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(
                new GridItemSpacesDecoration(2));
        profileImage = (ImageView) view.findViewById(R.id.profile_image);
        tvRateCount = (TextView) view.findViewById(R.id.tvRateCount);
        rateBar = (RatingBar) view.findViewById(R.id.rateBar);

        // This both reads the arguments and starts the request, so it has to come after every
        // findViewById above, because populate writes into those views.
        getFragmentArguments();

        return view;
    }

    private void getFragmentArguments() {
        // Without arguments userId keeps its default of 0, and the profile request is still sent,
        // for "0".
        if (getArguments() != null) {
            userId = getArguments().getInt("userId");
            showReportUser = getArguments().getBoolean("reportUser");
            itemId = getArguments().getInt("ItemId");
            notificationId = getArguments().getInt("notificationId");

        }
        try {
            getProfile(userId);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void getProfile(int userId) throws JSONException, UnsupportedEncodingException {
        // The client is kept in the field so onDestroy can cancel the request if the fragment goes
        // away first.
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.getUserProfile_V2(1, "" + userId);
        // The TypeToken subclass keeps the generic type ServerResponse<User> at runtime so the
        // handler can build a User from the response.
        Type type = new TypeToken<ServerResponse<User>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(),
                requestModel.getEntity(), "application/json",
                new ServerResponseHandler<User>(type) {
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
                    public void onServerSuccess(User data, String message) {
                        // A null user or a detached fragment leaves the views untouched; onFinish
                        // still removes the loading view.
                        if (getActivity() != null && data != null) {
                            user = data;
                            populate(user);

                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (getActivity() != null) {
                            showContentView();
                        }
                    }
                });
    }

    private void populate(User user) {

        // Empty or null fields are skipped, so the layout's own text and image stay in place
        // instead of being blanked.
        if (!TextUtils.isEmpty(user.getUsername())) {
            name.setText(user.getUsername());
        }

        if (!TextUtils.isEmpty(user.getUserImageUrl())) {
            // The placeholder shows while the picture loads, and the same drawable is used if
            // loading fails.
            Picasso.with(getActivity()).load(user.getUserImageUrl()).error(R.drawable.place_holder_photo).placeholder(R.drawable.place_holder_photo).into(profileImage);
        }

        // When the user has not been reported, the banner is made INVISIBLE rather than GONE, so
        // it still takes up its space and the layout below does not shift.
        if (user.isHasBeenReported()) {
            report.setText(getString(R.string.user_reported));
            reportUser.setVisibility(View.VISIBLE);

        } else {
            reportUser.setVisibility(View.INVISIBLE);
        }

        rateBar.setRating(user.getUserRating());
        // The count is wrapped in brackets; for example, a count of 7 shows as "(7)".
        tvRateCount.setText("(" + user.getCountUserRating() + ")");


        // With no items the adapter is never set, so the grid stays empty.
        if (user.getUserItems() != null && !user.getUserItems().isEmpty()) {

            // The cast requires getUserItems to return an ArrayList; any other List type would
            // throw here.
            MyItemsAdapter myItemsAdapter = new MyItemsAdapter(getActivity(), (ArrayList<OwnerItem>) user.getUserItems());
            recyclerView.setAdapter(myItemsAdapter);

            myItemsAdapter.setOnItemClick(new MyItemsAdapter.OnItemClick() {
                // The stored id is compared as text with the profile's id turned into a string, so
                // a stored "42" matches a userId of 42.
                @Override
                public void onClick(OwnerItem myItem) {
                    // 0 when the profile belongs to the logged-in user, 1 otherwise
                    if (SecurePreferences.getInstance(getActivity()).getString("userId").equals("" + userId)) {
                        ((MainActivity) getActivity()).goToPersonsItem(myItem.getItemId(), 0, myItem.getName());
                    } else {
                        ((MainActivity) getActivity()).goToPersonsItem(myItem.getItemId(), 1, myItem.getName());

                    }
                }
            });
        }

        // Puts the username in the toolbar title, but only while the fragment is still attached.
        if (getActivity() != null && user.getUsername() != null) {
            ((MainActivity) getActivity()).changeToolbarName(user.getUsername());
        }

        showContentView();
    }

    private void report(int itemId, int userId, int notificationId) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestModel requestModel = new RequestDataProvider(getActivity()).reportUser(itemId, userId, 1, notificationId);
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json",
                new ServerResponseHandler<Integer>(type) {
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
                        setError(message);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        showContentView();
                    }
                });
    }

    /**
     * Shows the message inside the root layout through the base fragment's error display.
     */
    private void setError(String message) {
        setError(root, message);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels what the client created last is still running, so no callback updates views that
        // are being torn down.
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }

    private void askToReportDialog(final int id, final int userId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.report_title));
        alertDialog.setMessage(getString(R.string.report_message));
        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    report(itemId, userId, notificationId);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes the disableToolbarClick from onCreateView; the null check skips it when the
        // fragment is already detached.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).enableToolbarClick();
        }
    }
}
