/*
 * Shows a user's profile (name, picture, average rating with its count, report status and a
 * two-column grid of their items) and lets the viewer rate, report or message that user.
 * newInstance stores the user id, item id, notification id and report flag as arguments.
 * onCreateView reads them and fetches the profile, whose success callback keeps the User and fills
 * the views through populate. Clicks go through onClick: the report row asks before calling
 * report, the user row opens a rating dialog when the fetched user allows it, and the message
 * button hands the user's details to MainActivity. A successful rating fetches the profile again
 * so the shown rating updates.
 */
package com.selnenia.yoneighbor.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvRateCount;
    private TextView name;
    private TextView report;
    private LinearLayout reportUser;
    private LinearLayout llUser;
    private LinearLayout root;
    private RecyclerView recyclerView;
    private ImageView profileImage;
    private RatingBar rateBar;

    /**
     * These ids come from the arguments; each stays 0 when its key is missing, because
     * Bundle.getInt returns 0 for an absent key.
     */
    private int userId;
    private int itemId;
    private int notificationId;
    private MyHttpClient myHttpClient;

    private boolean showReportUser = false;
    /**
     * Null until the profile response arrives; onClick checks it before offering a rating.
     */
    private User user;

    public static ProfileFragment newInstance(int id, int itemId, boolean showReportUser, int notificationId) {
        ProfileFragment profileFragment = new ProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("userId", id);
        bundle.putInt("ItemId", itemId);
        bundle.putBoolean("reportUser", showReportUser);
        bundle.putInt("notificationId", notificationId);
        profileFragment.setArguments(bundle);
        return profileFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = withLoadingView(inflater, R.layout.fragment_profile);
        // The loading state is shown at once because the profile fetch starts at the end of
        // onCreateView.
        showLoadingView();
        ((MainActivity) getActivity()).disableToolbarClick();

        name = (TextView) view.findViewById(R.id.name);
        root = (LinearLayout) view.findViewById(R.id.root);
        reportUser = (LinearLayout) view.findViewById(R.id.report_user);
        reportUser.setOnClickListener(this);
        report = (TextView) view.findViewById(R.id.report);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(
                getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The spacing decoration is given the same column count, 2, as the grid layout manager.
        recyclerView.addItemDecoration(new GridItemSpacesDecoration(2));

        profileImage = (ImageView) view.findViewById(R.id.profile_image);
        tvRateCount = (TextView) view.findViewById(R.id.tvRateCount);
        rateBar = (RatingBar) view.findViewById(R.id.rateBar);
        llUser = (LinearLayout) view.findViewById(R.id.llUser);
        llUser.setOnClickListener(this);
        view.findViewById(R.id.message).setOnClickListener(this);

        // Called last, after every view is found, because the profile response fills those views.
        getFragmentArguments();
        return view;

    }

    private void getFragmentArguments() {
        // Without arguments the ids stay 0, and the profile is still requested, for user "0".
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

    private void getProfile(final int userId) throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(
                getActivity());

        // userId + "" turns the id into a string for the request, e.g. 42 becomes "42".
        RequestModel requestModel = requestDataProvider.getUserProfile_V2(1, userId + "");

        Type type = new TypeToken<ServerResponse<User>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<User>(type) {
            @Override
            public void onConnectivityError(String error) {
                setError(error);
            }

            @Override
            public void onServerFailure(String error) {
                setError(error);
            }

            @Override
            public void onServerSuccess(@Nullable User data, @NonNull String message) {
                // The response can arrive after the fragment is detached; populate needs the
                // activity for Picasso, getString and the MainActivity casts, so it stops here.
                if (getActivity() == null) {
                    return;
                }
                if (data != null) {
                    user = data;
                    populate(user);
                }
            }

            @Override
            public void onDataError(String error) {
                setError(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Same detach guard before touching the views.
                if (getActivity() != null) {
                    showContentView();
                }
            }
        });
    }

    /**
     * An empty name or image URL leaves the layout's text or picture in place; Picasso shows the
     * placeholder while loading and also when loading fails.
     */
    private void populate(User user) {
        if (!TextUtils.isEmpty(user.getUsername())) {
            name.setText(user.getUsername());
        }
        if (!TextUtils.isEmpty(user.getUserImageUrl())) {
            Picasso.with(getActivity())
                    .load(user.getUserImageUrl())
                    .error(R.drawable.place_holder_photo)
                    .placeholder(R.drawable.place_holder_photo)
                    .into(profileImage);
        }
        rateBar.setRating(user.getUserRating());
        // The rating count is shown in brackets, e.g. a count of 7 becomes "(7)".
        tvRateCount.setText("(" + user.getCountUserRating() + ")");

        // A reported user gets the user_reported text in the report row; either way the row is
        // made visible.
        if (user.isHasBeenReported()) {
            report.setText(getString(R.string.user_reported));
            reportUser.setVisibility(View.VISIBLE);
        } else {
            // Not yet reported, the row offers the report (its layout text).
            reportUser.setVisibility(View.VISIBLE);
        }

        // The adapter is set only for a non-empty list, so a user without items leaves the grid
        // without an adapter; the cast needs the list to be an ArrayList at runtime, or a
        // ClassCastException is thrown.
        if (user.getUserItems() != null && !user.getUserItems().isEmpty()) {
            MyItemsAdapter myItemsAdapter = new MyItemsAdapter(getActivity(), (ArrayList<OwnerItem>) user.getUserItems());
            recyclerView.setAdapter(myItemsAdapter);

            myItemsAdapter.setOnItemClick(new MyItemsAdapter.OnItemClick() {

                // Example: a stored "userId" of "42" and a userId field of 42 give
                // "42".equals("42"), which is true, so the item opens in mode 0.
                @Override

                public void onClick(OwnerItem item) {

                    // The logged-in user's own items open in owner mode (0), others in viewer mode (1)
                    if (SecurePreferences.getInstance(getActivity())
                            .getString("userId").equals(userId + "")) {
                        ((MainActivity) getActivity())
                                .goToPersonsItem(item.getItemId(), 0, item.getName());
                    } else {
                        ((MainActivity) getActivity())
                                .goToPersonsItem(item.getItemId(), 1, item.getName());
                    }
                }
            });
        }

        // The toolbar title becomes the user's name once it is known.
        if (getActivity() != null && user.getUsername() != null) {
            ((MainActivity) getActivity()).changeToolbarName(user.getUsername());
        }
        // Switches to the content state as soon as the views are filled.
        showContentView();
    }

    /**
     * Posts the rating chosen in the dialog; the Integer in the response is not read.
     */
    private void rateUser(float rate, final int userId) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(
                getActivity());

        RequestModel requestModel = requestDataProvider.rateUser(rate, userId);
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
            @Override
            public void onConnectivityError(String error) {
                setError(error);
            }

            @Override
            public void onServerFailure(String error) {
                setError(error);
            }

            @Override
            public void onServerSuccess(@Nullable Integer data, @NonNull String message) {
                // After showing the server's message, the profile is fetched again so the rating
                // bar and count show the new values.
                setError(message);
                try {
                    getProfile(userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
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
     * On success only the server's message is shown; the profile is not fetched again, so the
     * report row's text changes only after the next profile load.
     */
    private void report(int itemId, int userId, int notificationId) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(
                getActivity());

        // The item id, user id, the constant 1 and the notification id are passed to the request
        // in this order.
        RequestModel requestModel = requestDataProvider.reportUser(itemId, userId, 1, notificationId);

        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
            @Override
            public void onConnectivityError(String error) {
                setError(error);
            }

            @Override
            public void onServerFailure(String error) {
                setError(error);
            }

            @Override
            public void onServerSuccess(@Nullable Integer data, @NonNull String message) {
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
        // Cancels requests of the client in the field, which is the one created by the most recent
        // request.
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }

    /**
     * Inside the Yes handler, itemId resolves to the field, userId to this method's parameter, and
     * notificationId is read from the field through ProfileFragment.this.
     */
    private void askToReportDialog(final int id, final int userId) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                getActivity());

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.report_title));

        // Setting Dialog Message
        alertDialog
                .setMessage(getString(R.string.report_message));

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            report(itemId, userId,
                                    ProfileFragment.this.notificationId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Setting Negative "Cancel" Button
        alertDialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message

        alertDialog.show();
    }

    private void showRateUserDialog() {
        // A plain Dialog with a transparent window background, so only the drawn parts of
        // dialog_rate_user show.
        final Dialog rateUserDialog = new Dialog(getActivity());
        rateUserDialog.setContentView(R.layout.dialog_rate_user);
        rateUserDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));

        rateUserDialog.show();

        final TextView tvCancel = (TextView) rateUserDialog
                .findViewById(R.id.tvCancel);
        final TextView tvRate = (TextView) rateUserDialog
                .findViewById(R.id.tvRate);
        final RatingBar selectedRating = (RatingBar) rateUserDialog
                .findViewById(R.id.ratingBar);

        // The dialog's stars start at the rating currently shown on the profile.
        selectedRating.setRating(rateBar.getRating());

        tvCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rateUserDialog.dismiss();
            }
        });

        tvRate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A userId of 0 means the argument was missing; the Rate tap then does nothing and
                // the dialog stays open.
                if (userId != 0) {
                    rateUserDialog.dismiss();
                    try {
                        rateUser(selectedRating.getRating(), userId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The report row, the user row and the message button were all given this listener in
        // onCreateView.
        switch (view.getId()) {
            case R.id.report_user:
                askToReportDialog(itemId, userId);
                break;
            case R.id.llUser:
                // Before the profile loads, user is null, so taps on the user row do nothing.
                if (user != null && user.isCanRateUser()) {
                    showRateUserDialog();
                }
                break;
            case R.id.message:
                showMessageDialog();
                break;
        }
    }

    /**
     * Opens the chat screen in MainActivity with the loaded user's id, name and picture URL.
     */
    private void showMessageDialog() {
        ((MainActivity) getActivity()).goToChatMessages(user.getUserID(),
                true, user.getUsername(),
                user.getUserImageUrl(), false);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Turns back on the toolbar clicks disabled in onCreateView; the activity check covers a
        // fragment that is already detached.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).enableToolbarClick();
        }
    }
}
