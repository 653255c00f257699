/*
 * Shows one listing loaded from the server by id and lets the signed-in user favourite, like,
 * message, rent, rate or locate it, or open the seller's profile. The id comes in through the
 * arguments set by newInstance. onCreateView binds the views and starts getItemById, whose success
 * callback stores the Item in myItem and calls populateItem to fill the screen and attach the
 * click listeners. onClick gates most actions: with no stored token it asks for login, and when
 * the "ISVerified" value is not "1" it starts a mobile-number, profile-update and
 * code-verification chain that ends in verifySuccess replaying the tapped view. Like and favourite
 * change myItem before their request and undo the change on failure, with per-action flags that
 * drop repeated taps.
 */
package com.selnenia.yoneighbor.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.CommentsAdapter;
import com.selnenia.yoneighbor.adapters.EmptyAdapter;
import com.selnenia.yoneighbor.adapters.ImagePagerAdapter;
import com.selnenia.yoneighbor.dialogs.VerificationDialogFragment;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.models.ItemComment;
import com.selnenia.yoneighbor.models.MessageWrapper;
import com.selnenia.yoneighbor.models.User;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.ProfileHelper;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.server.VerificationHelper;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.utilities.DialogHelper;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;
import com.obtalia.reloaded.utils.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

/**
 * Implements OnClickListener for every tappable view and OnVerifyComplete so the verification
 * dialog can report back through verifySuccess.
 */
public class SingleItemFragment extends BaseFragment implements View.OnClickListener, VerificationDialogFragment.OnVerifyComplete {

    private TextView price, distance, title, likesNumber, rateNumber, dateFromto,
            favoriteTextView;
    private LinearLayout favorite, like, message, location, rating;
    private ImageView favoriteIcon, likeIcon, messageIcon, locationIcon, ratingIcon;
    private LinearLayout root, userLinear, messageTop;
    private MyHttpClient myHttpClient;
    private RecyclerView mRecyclerView;
    /**
     * Null until the first successful load and replaced on each reload. Handlers for most views
     * dereference it directly, because their listeners are attached only at the end of
     * populateItem, after it has been set.
     */
    private Item myItem;
    /**
     * Read from the "ItemId" argument and left at 0 when there are no arguments. It is reused to
     * reload after a comment or seller rating and is passed to goToProfile.
     */
    private int myItemId;
    private TextView tvRent, itemName, itemDescription, tvRateCount, tvDeposit;
    private CircleImageView photo;
    /**
     * The signed-in user's own comment, found in the rate click and used to prefill the rating
     * dialog. It is assigned only when a match is found, so otherwise it keeps its earlier value
     * (null at first).
     */
    private ItemComment myComment;
    /**
     * Hold the values last submitted from the rating dialog; the rating is stored as an int.
     */
    private int ratingValue;
    private String commentSt;
    /**
     * Set to true just before a like/unlike request and cleared only in that request's onFinish,
     * so taps during the request are ignored.
     */
    private boolean isBeingLiked = false;
    /**
     * Same role as isBeingLiked for favourite/unfavourite, cleared in the onFinish of either
     * request.
     */
    private boolean isBeingFavourited = false;
    /**
     * Created once in onCreateView and shown and hidden by the verification-code callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * The view whose tap was stopped for verification. verifySuccess replays it once and then
     * clears it.
     */
    private View selectedView;
    private ViewPager viewPager;
    private RatingBar rateBar;
    private LinearLayout llDetails;

    public SingleItemFragment() {
        // Required empty public constructor
    }

    /**
     * The "ItemId" key must match the one getFragmentArguments reads; a fragment made any other
     * way loads id 0.
     */
    public static SingleItemFragment newInstance(int id) {
        SingleItemFragment fragment = new SingleItemFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ItemId", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shared by every gated branch of onClick when no user token is stored.
     */
    private void askToLoginDialog() {
        DialogHelper.showLoginDialog(getActivity(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the menu_main items, rather than adding them to whatever the
        // menu already held.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = withLoadingView(inflater, R.layout.fragment_single_item);

        // Without this call the framework does not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        distance = (TextView) view.findViewById(R.id.tv_distance);
        favorite = (LinearLayout) view.findViewById(R.id.favorite_linear);
        like = (LinearLayout) view.findViewById(R.id.like_linear);
        message = (LinearLayout) view.findViewById(R.id.message_linear);
        location = (LinearLayout) view.findViewById(R.id.location_linear);
        rating = (LinearLayout) view.findViewById(R.id.rate_linear);
        root = (LinearLayout) view.findViewById(R.id.root);
        userLinear = (LinearLayout) view.findViewById(R.id.user_linear);
        messageTop = (LinearLayout) view.findViewById(R.id.messages_top_linear);
        favoriteIcon = (ImageView) view.findViewById(R.id.favorite_icon);
        likeIcon = (ImageView) view.findViewById(R.id.like_icon);
        messageIcon = (ImageView) view.findViewById(R.id.message_icon);
        locationIcon = (ImageView) view.findViewById(R.id.location_icon);
        ratingIcon = (ImageView) view.findViewById(R.id.rate_icon);
        photo = (CircleImageView) view.findViewById(R.id.image);
        title = (TextView) view.findViewById(R.id.title);
        price = (TextView) view.findViewById(R.id.price);
        itemName = (TextView) view.findViewById(R.id.item_name);
        itemDescription = (TextView) view.findViewById(R.id.item_description);
        rateNumber = (TextView) view.findViewById(R.id.number_favorites);
        likesNumber = (TextView) view.findViewById(R.id.number_likes);
        favoriteTextView = (TextView) view.findViewById(R.id.favorite_text_view);
        dateFromto = (TextView) view.findViewById(R.id.date_from_to);
        rateBar = (RatingBar) view.findViewById(R.id.rateBar);
        tvRateCount = (TextView) view.findViewById(R.id.rateCount);

        // CommentsAdapter
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Vertical, non-reversed list for the comments; its adapter is chosen in populateItem.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        tvRent = (TextView) view.findViewById(R.id.tvRent);
        llDetails = (LinearLayout) view.findViewById(R.id.llDetails);
        // Attached here, unlike the other listeners, so it can fire before the item loads; its
        // onClick case checks myItem for null for that reason.
        llDetails.setOnClickListener(this);

        tvDeposit = (TextView) view.findViewById(R.id.tvDeposit);

        // Built once and reused by each verification-code send.
        progressDialog = DialogHelper.initProgressDialog(getActivity(), getString(R.string.loading), false, false);
        // Must run after all views are bound, because the load's callback writes into them through
        // populateItem.
        getFragmentArguments();

        return view;
    }

    /**
     * With no arguments the request still goes out with id 0. If building the request throws, only
     * a stack trace is printed and no response callback runs.
     */
    private void getFragmentArguments() {
        if (getArguments() != null) {
            myItemId = getArguments().getInt("ItemId");
        }

        try {
            getItemById(myItemId);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the item request and posts it on a fresh MyHttpClient, which replaces the field. It
     * is also used for reloads after a comment or a seller rating; those reloads do not show the
     * loading view themselves.
     */
    private void getItemById(int id) throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();

        RequestDataProvider request = new RequestDataProvider(getActivity());
        GetRequestModel getRequestModel = request.getItemByItemIDV2(id);
        // The anonymous TypeToken subclass keeps the ServerResponse<Item> generic argument at
        // runtime so the handler can parse the response into an Item; a plain class literal would
        // lose it.
        Type listType = new TypeToken<ServerResponse<Item>>() {
        }.getType();
        myHttpClient.post(getRequestModel.getUrl(), getRequestModel.getParams(), new ServerResponseHandler<Item>(listType) {

            @Override
            public void onConnectivityError(String message) {
                // Every error path only reports the message; the loading view is cleared by
                // onFinish.
                setError(message);
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
            }

            @Override
            public void onDataError(String message) {
                setError(message);
            }

            @Override
            public void onServerSuccess(Item data, String message) {
                // The response can arrive after the fragment has left its activity, and
                // populateItem needs both resources and MainActivity.
                if (getActivity() == null) {
                    return;
                }
                // A null payload leaves myItem and the views as they were; onFinish still swaps in
                // the content view.
                if (data != null) {
                    myItem = data;
                    // Owner items are drawn too (populateItem then also names the renter).
                    populateItem(myItem);
                    showContentView();
                }
            }

            // Runs after every outcome, including the three error callbacks, so the loading view
            // never stays up.
            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
    }


    /**
     * Category type 1 is the value populateItem labels "rent"; any other value is treated as hire.
     * Used only to pick the rate-refusal message, and it needs myItem to be loaded.
     */
    private boolean isTypeItem() {
        return myItem.getCategoryType() == 1;
    }

    /**
     * The parameter shadows the field, and every read here goes through the parameter. Text views
     * are written only for non-empty values, so on a reload an empty name, description or seller
     * name leaves the previous text. Each call attaches the same listeners again.
     */
    private void populateItem(Item myItem) {
        if (myItem == null) {
            return;
        }
        // Category type 1 gets the rent label; every other value gets the hire label.
        if (myItem.getCategoryType() == 1)
            tvRent.setText(R.string.rent);
        else
            tvRent.setText(R.string.hire);
        // The cast assumes the host activity is MainActivity; the detach check only guards against
        // a null activity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).changeToolbarName(myItem.getItemName());
        }


        if (!TextUtils.isEmpty(myItem.getItemName())) {
            itemName.setText(myItem.getItemName());
        }

        if (!TextUtils.isEmpty(myItem.getItemDescription())) {
            itemDescription.setText(myItem.getItemDescription());
        }

        if (!TextUtils.isEmpty(myItem.getSellerUsername())) {
            title.setText(myItem.getSellerUsername());
        }
        // An empty image URL falls back to the default avatar. Picasso also shows that avatar
        // while loading and on error.
        if (!TextUtils.isEmpty(myItem.getSellerImage())) {
            Picasso.with(getActivity())
                    .load(myItem.getSellerImage())
                    .error(R.drawable.username)
                    .placeholder(R.drawable.username)
                    .into(photo);
        } else {
            photo.setImageResource(R.drawable.username);
        }

        // This seller rating is also the starting value of the rate-user dialog.
        rateBar.setRating(myItem.getUserRating());
        // A count of 7 is shown as "(7)".
        tvRateCount.setText("(" + String.valueOf(myItem.getCountUserRating()) + ")");

        distance.setVisibility(View.GONE);
        likesNumber.setText(String.valueOf(myItem.getNumberOfLikes()));
        // The average item rating goes into the view bound from number_favorites.
        rateNumber.setText(String.valueOf(myItem.getAvgRating()));

        // Show Favorites
        if (myItem.isFavorited()) {
            favoriteIcon.setImageResource(R.drawable.add_to_favorites);
            favoriteTextView.setText(getResources().getString(R.string.remove_favorites));
        } else {
            favoriteIcon.setImageResource(R.drawable.unfavorite);
            favoriteTextView.setText(getResources().getString(R.string.add_to_favorites));
        }

        // Show like image
        if (myItem.isLikedByUser()) {
            likeIcon.setImageResource(R.drawable.like);
        } else {
            likeIcon.setImageResource(R.drawable.unlike);
        }

        // The deposit amount is substituted into the deposit_badge_text format string; without a
        // deposit the badge is hidden.
        if (myItem.isHasDeposit()) {
            tvDeposit.setVisibility(View.VISIBLE);
            tvDeposit.setText(String.format(getString(R.string.deposit_badge_text), myItem.getDepositAmount()));
        } else {
            tvDeposit.setVisibility(View.GONE);
        }

        // The pager adapter is set only when there are images, so an item without images leaves
        // any earlier adapter in place.
        if (myItem.getItemImages() != null && !myItem.getItemImages().isEmpty()) {
            viewPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager(), myItem.getItemImages()));
        }

        // A null or empty comment list gets the EmptyAdapter placeholder; otherwise
        // CommentsAdapter receives the list and the item id.
        if (myItem.getCommentList() == null || myItem.getCommentList().size() == 0) {
            EmptyAdapter commentsAdapter = new EmptyAdapter(getActivity());
            mRecyclerView.setAdapter(commentsAdapter);
        } else {
            CommentsAdapter commentsAdapter = new CommentsAdapter(getActivity(), myItem.getCommentList(), myItem.getItemID());
            mRecyclerView.setAdapter(commentsAdapter);
        }


        // Status 14: the item is rented
        if (myItem.getItemStatus() == Parameters.ITEM_RENTED) {
            // Both rental timestamps must be non-zero. The renter's name is shown only to the
            // current renter or the owner. Others see a line like "From: 01-02-2020 10:00 To:
            // 03-02-2020 10:00" without a name.
            if (myItem.getStartDateRental() != 0 && myItem.getEndDateRental() != 0) {
                if (myItem.isCurrentlyRented() || myItem.isOwner()) {
                    dateFromto.setText(getResources().getString(R.string.rented_by) + " " + myItem.getRenteeName() + "\n" +
                            getResources().getString(R.string.from) + ": " + Methods.getDate(myItem.getStartDateRental(), "dd-MM-yyyy HH:mm") + " " +
                            getResources().getString(R.string.to) + ": " + Methods.getDate(myItem.getEndDateRental(), "dd-MM-yyyy HH:mm"));
                } else {
                    dateFromto.setText(getResources().getString(R.string.from) + ": " + Methods.getDate(myItem.getStartDateRental(), "dd-MM-yyyy HH:mm") + " " +
                            getResources().getString(R.string.to) + ": " + Methods.getDate(myItem.getEndDateRental(), "dd-MM-yyyy HH:mm"));
                }

            } else {
                dateFromto.setVisibility(View.GONE);
            }
        } else {
            dateFromto.setVisibility(View.GONE);
        }

        // Any price type other than PER_DAY is labelled per hour. The amount and currency symbol
        // go on the first line and the unit on the second.
        if (myItem.getPriceType() == Parameters.PER_DAY) {
            price.setText(Methods.trimLeadingZeros(myItem.getPrice()) + " " + myItem.getCurrencySymbol() + "\n"
                    + getString(R.string.per_day));
        } else {
            price.setText(Methods.trimLeadingZeros(myItem.getPrice()) + " " + myItem.getCurrencySymbol() + "\n"
                    + getString(R.string.per_hour));
        }

        // Attached only now that myItem is set. The containers and their icons are registered
        // separately, so a tap on either one reaches onClick.
        favorite.setOnClickListener(this);
        favoriteIcon.setOnClickListener(this);
        like.setOnClickListener(this);
        likeIcon.setOnClickListener(this);
        message.setOnClickListener(this);
        messageIcon.setOnClickListener(this);
        location.setOnClickListener(this);
        locationIcon.setOnClickListener(this);
        ratingIcon.setOnClickListener(this);
        rating.setOnClickListener(this);
        userLinear.setOnClickListener(this);
        messageTop.setOnClickListener(this);
        itemDescription.setOnClickListener(this);
    }

    /**
     * The same "userId" preference is compared against comment authors in the rate branch of
     * onClick.
     */
    private String getUserId() {
        return SecurePreferences.getInstance(getActivity()).getString("userId");
    }

    /**
     * Remembers the tapped view before the chain starts, so verifySuccess can replay it. The
     * chosen number flows into getProfile, then updateProfile, then sendVerificationCode.
     */
    private void showMobileNumberDialog(View v) {
        selectedView = v;
        String mobileNumber = SecurePreferences.getInstance(getActivity()).getString("mobileNumber");
        DialogHelper.showMobileNumberDialog(getActivity(), mobileNumber, new DialogHelper.MobileDialogListener() {
            @Override
            public void mobileNumberClicked(String number) {
                getProfile(number);
            }
        });
    }

    /**
     * Fetches the full profile first so the update sends the existing record with only the mobile
     * number replaced. A failure is reported and the chain stops.
     */
    private void getProfile(final String number) {
        try {
            ProfileHelper.getProfile(getActivity(), getUserId(), new ProfileHelper.GetProfileListener() {
                @Override
                public void onGetProfileSuccess(User profile) {
                    profile.setUserMobileNumber(number);
                    updateProfile(profile);
                }

                @Override
                public void onGetProfileFail(String message) {
                    setError(message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the chain continues to sending the code; on failure it ends with the message.
     */
    private void updateProfile(final User profile) {
        try {
            ProfileHelper.updateProfile(getActivity(), profile, new ProfileHelper.UpdateProfileListener() {
                @Override
                public void onUpdateProfileSuccess() {
                    sendVerificationCode(profile);
                }

                @Override
                public void onUpdateProfileFail(String message) {
                    setError(message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The fragment manager is captured before the asynchronous send so the dialog can be shown
     * from the callback. The profile's user id must be a numeric string, because Integer.parseInt
     * throws otherwise and that exception is not caught here.
     */
    private void sendVerificationCode(final User profile) {
        final FragmentManager manager = getFragmentManager();
        try {
            VerificationHelper.sendVerificationCode(getActivity(), profile.getUserMobileNumber(), Integer.parseInt(profile.getUserID()), new VerificationHelper.SendVerificationListener() {
                @Override
                public void onStart() {
                    // Shown when sending starts and hidden in onFinish, whether the send succeeds
                    // or fails.
                    progressDialog.show();
                }

                @Override
                public void sendCodeSuccess() {
                    // Passing this fragment as the target lets the verification dialog call back
                    // into verifySuccess.
                    VerificationHelper.showVerificationDialog(SingleItemFragment.this, manager,
                            12345, profile.getUserMobileNumber());
                }

                @Override
                public void sendCodeFail(String message) {
                    setError(message);
                }

                @Override
                public void onFinish() {
                    progressDialog.hide();
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The replay runs before the thank-you dialog and goes through the same checks in onClick. It
     * therefore continues past the gate only if the stored "ISVerified" value now reads "1";
     * otherwise the number dialog opens again.
     */
    @Override
    public void verifySuccess() {
        if (selectedView != null) {
            onClick(selectedView);
            selectedView = null;
        }

        // The thank-you dialog is skipped when the fragment is no longer attached.
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.thank_you_verify_number))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
        }
    }

    @Override
    public void onClick(View v) {

        // Most cases follow the same gate: an empty or missing "USER_TOKEN" leads to login, and a
        // verified flag other than "1" leads to verification with the view remembered. Only then
        // does the action run. The location and user-profile cases check the token only.
        switch (v.getId()) {
            case R.id.favorite_linear:
            case R.id.favorite_icon:
                if (TextUtils.isEmpty(SecurePreferences.getInstance(getActivity()).getString("USER_TOKEN"))) {
                    askToLoginDialog();
                } else if (!SecurePreferences.getInstance(getActivity()).getString("ISVerified")
                        .equals("1")) {
                    showMobileNumberDialog(v);
                } else {
                    // A tap while a favourite request is in flight does nothing; onFinish of that
                    // request clears the flag.
                    if (!isBeingFavourited) {
                        isBeingFavourited = true;
                        // The item's current favourited state decides the direction: favourited
                        // items are removed, others are added.
                        if (myItem.isFavorited()) {
                            try {
                                unFavoriteItem(myItem.getItemID());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                favoriteItem(myItem.getItemID());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            // The null checks matter here because this listener is live before the item has
            // loaded.
            case R.id.llDetails:
                if (myItem != null && myItem.getItemDescription() != null) {
                    showDescriptionDialog(myItem);
                }
                break;
            case R.id.item_description:
                if (myItem != null && myItem.getItemDescription() != null) {
                    showDescriptionDialog(myItem);
                }
                break;
            case R.id.like_linear:
            case R.id.like_icon:
                if (TextUtils.isEmpty(SecurePreferences.getInstance(getActivity()).getString("USER_TOKEN"))) {
                    askToLoginDialog();
                } else if (!SecurePreferences.getInstance(getActivity()).getString("ISVerified")
                        .equals("1")) {
                    showMobileNumberDialog(v);
                } else {
                    // A tap while a like request is in flight does nothing; likeOrUnlike's
                    // onFinish clears the flag.
                    if (!isBeingLiked) {
                        isBeingLiked = true;
                        // A liked item sends UNLIKE and an unliked item sends LIKE.
                        if (myItem.isLikedByUser()) {
                            try {
                                likeOrUnlike(myItem.getItemID(), Parameters.UNLIKE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                likeOrUnlike(myItem.getItemID(), Parameters.LIKE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

            // Opens the confirm-then-chat dialog. showRentingDialog also routes here for rented
            // items.
            case R.id.messages_top_linear:
                if (TextUtils.isEmpty(SecurePreferences.getInstance(getActivity()).getString("USER_TOKEN"))) {
                    askToLoginDialog();
                } else if (!SecurePreferences.getInstance(getActivity()).getString("ISVerified")
                        .equals("1")) {
                    showMobileNumberDialog(v);
                } else {
                    showMessageDialog();
                }

                break;
            // Leads to the rent request, or to a message prompt when the item is already rented.
            case R.id.message_linear:
            case R.id.message_icon:
                if (TextUtils.isEmpty(SecurePreferences.getInstance(getActivity()).getString("USER_TOKEN"))) {
                    askToLoginDialog();
                } else if (!SecurePreferences.getInstance(getActivity()).getString("ISVerified")
                        .equals("1")) {
                    showMobileNumberDialog(v);
                } else {
                    showRentingDialog();
                }
                break;
            case R.id.location_icon:
            case R.id.location_linear:
                if (TextUtils.isEmpty(SecurePreferences.getInstance(getActivity()).getString("USER_TOKEN"))) {
                    askToLoginDialog();
                } else {
                    // Coordinates are stored as strings and must parse as doubles; both must be
                    // non-empty or an unavailable message is shown.
                    if (!TextUtils.isEmpty(myItem.getLatitude()) && !TextUtils.isEmpty(myItem.getLongitude())) {
                        openGoogleMapWithLocation(getActivity(), Double.parseDouble(myItem.getLatitude()), Double.parseDouble(myItem.getLongitude()));
                    } else {
                        setError(getResources().getString(R.string.location_unavailable));
                    }

                }
                break;
            case R.id.rate_icon:
            case R.id.rate_linear:
                if (TextUtils.isEmpty(SecurePreferences.getInstance(getActivity()).getString("USER_TOKEN"))) {
                    askToLoginDialog();
                } else if (!SecurePreferences.getInstance(getActivity()).getString("ISVerified")
                        .equals("1")) {
                    showMobileNumberDialog(v);
                } else {
                    // The server-provided isCanRate flag decides whether the rating dialog opens.
                    // Otherwise the message is chosen in this order: currently rented, then
                    // rent-type item, then hire-type item.
                    if (myItem.isCanRate()) {
                        if (myItem.getCommentList() != null && !myItem.getCommentList().isEmpty()) {
                            // If the user has several comments, the loop keeps the last match.
                            for (int i = 0; i < myItem.getCommentList().size(); i++) {
                                if (myItem.getCommentList().get(i).getUserID().equals(SecurePreferences.getInstance(getActivity()).getString("userId"))) {
                                    myComment = myItem.getCommentList().get(i);
                                }
                            }
                        }
                        showRatingDialog(myComment);
                    } else {
                        if (myItem.isCurrentlyRented()) {
                            setError(getString(R.string.error_rent_before_return));
                        } else if (isTypeItem()) {
                            setError(getString(R.string.error_rent_before_rate));
                        } else {
                            setError(getString(R.string.error_hire_before_rate));
                        }
                    }
                }
                break;
            case R.id.user_linear:
                // Viewing the seller's profile needs only a token, not verification.
                if (!TextUtils.isEmpty(SecurePreferences.getInstance(getActivity()).getString("USER_TOKEN"))) {
                    ((MainActivity) getActivity()).goToProfile(myItem.getSellerID(), myItemId, false, 0, myItem.getSellerUsername());
                } else {
                    askToLoginDialog();
                }
                break;
        }
    }


    /**
     * Reuses the renting dialog layout. Proceed starts the conversation request and dismisses the
     * dialog at once, without waiting for the response.
     */
    private void showMessageDialog() {
        final Dialog messageDialog = new Dialog(getActivity());
        messageDialog.setContentView(R.layout.dialog_show_renting);
        // A transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView proceed = (TextView) messageDialog.findViewById(R.id.proceed);
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getConversationObject();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }

    /**
     * Reuses the renting layout as a read-only viewer: proceed is hidden and the title view holds
     * the full description.
     */
    private void showDescriptionDialog(Item myItem) {
        Dialog rentingDialog = new Dialog(getActivity());
        rentingDialog.setContentView(R.layout.dialog_show_renting);
        TextView proceed = (TextView) rentingDialog.findViewById(R.id.proceed);
        TextView title = (TextView) rentingDialog.findViewById(R.id.title);
        proceed.setVisibility(View.GONE);
        title.setText(myItem.getItemDescription());
        rentingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        rentingDialog.show();
    }

    /**
     * Rented items get a prompt whose positive button calls onClick(messageTop). That goes through
     * the messages_top_linear gate and then showMessageDialog. Other items go straight to creating
     * a rent request.
     */
    private void showRentingDialog() {
        // Status 14: the item is rented
        if (myItem.getItemStatus() == Parameters.ITEM_RENTED) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getResources().getString(R.string.rent));
            alertDialog.setMessage(getResources().getString(R.string.already_rented));
            alertDialog.setPositiveButton(getResources().getString(R.string.message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SingleItemFragment.this.onClick(messageTop);
                        }
                    });
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.show();
        } else {
            ((MainActivity) getActivity()).goToRenteeCreateRequestFragment(myItem);
        }
    }

    public static void openGoogleMapWithLocation(Context context, double latitude, double longitude) {
        String geoURI = String.format("http://maps.google.com/?q=%s,%s&z=%s", latitude, longitude, 12);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoURI));
        if (Utils.isAppInstalled(context, "com.google.android.apps.maps")) {
            marketIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            context.startActivity(marketIntent);
        } else context.startActivity(marketIntent);
    }


    /**
     * Shows the loading view and posts the comment and rating. Each error path restores the
     * content view itself, because this handler has no onFinish.
     */
    private void sendComment(int id, String comment, float rating) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider request = new RequestDataProvider(getActivity());
        RequestModel requestModel = request.addComment(id, comment, rating);
        Type listType = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(listType) {

            @Override
            public void onConnectivityError(String message) {
                setError(message);
                showContentView();
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
                showContentView();
            }

            @Override
            public void onDataError(String message) {
                setError(message);
                showContentView();
            }

            @Override
            public void onServerSuccess(Integer data, String message) {
                // The server's message is shown through setError even on success.
                setError(message);
                // The item reload does not show the loading view itself, so it is shown here; the
                // reload's onFinish clears it.
                showLoadingView();
                try {
                    getItemById(myItemId);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Opens at once, while the reload is still in flight, so it appears before the
                // refreshed data.
                showUserRatingDialog();
            }
        });
    }

    /**
     * Starts from rateBar's current value, which is the seller rating drawn by populateItem.
     */
    private void showUserRatingDialog() {
        final Dialog rateUserDialog = new Dialog(getActivity());
        rateUserDialog.setContentView(R.layout.dialog_rate_user);
        rateUserDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        rateUserDialog.show();
        TextView tvCancel = (TextView) rateUserDialog.findViewById(R.id.tvCancel);
        TextView tvRate = (TextView) rateUserDialog.findViewById(R.id.tvRate);

        final RatingBar selectedRating;
        selectedRating = (RatingBar) rateUserDialog.findViewById(R.id.ratingBar);
        selectedRating.setRating(rateBar.getRating());
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUserDialog.dismiss();
            }
        });

        tvRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myItem != null) {
                    rateUserDialog.dismiss();
                    try {
                        // The bar value is truncated to an int before sending, so 3.5 is sent as
                        // 3.
                        rateUser((int) selectedRating.getRating(), myItem.getSellerID());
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
     * Posts the rating for the given seller. On success it reloads the item; onFinish restores the
     * content view after every outcome.
     */
    private void rateUser(int rating, int userID) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider request = new RequestDataProvider(getActivity());
        RequestModel requestModel = request.rateUser(rating, userID);
        Type listType = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(listType) {

            @Override
            public void onConnectivityError(String message) {
                setError(message);
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
            }

            @Override
            public void onDataError(String message) {
                setError(message);
            }

            @Override
            public void onServerSuccess(Integer data, String message) {
                setError(message);
                try {
                    getItemById(myItemId);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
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
     * Requests the conversation for this item's id and opens the chat screen with the session id
     * returned in the response. The item name and seller image are passed along for the chat
     * header.
     */
    private void getConversationObject() throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider request = new RequestDataProvider(getActivity());
        RequestModel requestModel = request.getMessage("", "", 1, Parameters.NEXT_MESSAGE, String.valueOf(myItem.getItemID()));
        Type listType = new TypeToken<ServerResponse<MessageWrapper>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<MessageWrapper>(listType) {

            @Override
            public void onConnectivityError(String message) {
                setError(message);
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
            }

            @Override
            public void onDataError(String message) {
                setError(message);
            }

            @Override
            public void onServerSuccess(MessageWrapper data, String message) {
                // Navigation needs MainActivity, which is gone if the fragment detached while the
                // request was in flight.
                if (getActivity() == null) return;
                ((MainActivity) getActivity()).goToChatMessages("" + data.getConversation().getSessionId(),
                        false, myItem.getItemName(), myItem.getSellerImage(), false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
    }

    /**
     * Prefilled with the user's own earlier comment and rating when one was found. Send truncates
     * the rating to an int, so 4.5 is sent as 4.0 through the float parameter.
     */
    private void showRatingDialog(ItemComment myComment) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_rating);
        final RatingBar ratingBar;
        final EditText comment;
        Button send;

        ratingBar = (RatingBar) dialog.findViewById(R.id.rating_bar);
        comment = (EditText) dialog.findViewById(R.id.comment);
        send = (Button) dialog.findViewById(R.id.send);

        if (myComment != null) {
            if (!TextUtils.isEmpty(myComment.getCommentText())) {
                comment.setText(myComment.getCommentText());
            }

            ratingBar.setRating(myComment.getRating());
        }

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in fields before sending; the dialog is dismissed right after the request
                // starts.
                commentSt = comment.getText().toString();
                ratingValue = (int) ratingBar.getRating();
                try {
                    sendComment(myItem.getItemID(), commentSt, ratingValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    // action: 1 likes the item, 0 unlikes it
    private void likeOrUnlike(int id, final int action) throws JSONException, UnsupportedEncodingException {
        if (action == Parameters.LIKE) {
            likeIcon.setImageResource(R.drawable.like);
            myItem.setLikedByUser(true);
            myItem.setNumberOfLikes(myItem.getNumberOfLikes() + 1);
            likesNumber.setText(String.valueOf(myItem.getNumberOfLikes()));
        } else {
            likeIcon.setImageResource(R.drawable.unlike);
            myItem.setLikedByUser(false);
            myItem.setNumberOfLikes(myItem.getNumberOfLikes() - 1);
            likesNumber.setText(String.valueOf(myItem.getNumberOfLikes()));
        }
        myHttpClient = new MyHttpClient();
        RequestDataProvider request = new RequestDataProvider(getActivity());
        RequestModel requestModel = request.likeOrUnLike(id, action);
        Type listType = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(listType) {

            @Override
            public void onConnectivityError(String message) {
                setError(message);
                showContentView();
                // After a detach only the message is shown; views and myItem are left alone.
                if (getActivity() == null) return;
                if (action == Parameters.UNLIKE) {
                    likeIcon.setImageResource(R.drawable.like);
                    myItem.setLikedByUser(true);
                    myItem.setNumberOfLikes(myItem.getNumberOfLikes() + 1);
                    likesNumber.setText(String.valueOf(myItem.getNumberOfLikes()));
                } else {
                    likeIcon.setImageResource(R.drawable.unlike);
                    myItem.setLikedByUser(false);
                    myItem.setNumberOfLikes(myItem.getNumberOfLikes() - 1);
                    likesNumber.setText(String.valueOf(myItem.getNumberOfLikes()));
                }
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
                showContentView();
                if (getActivity() == null) return;
                if (action == Parameters.UNLIKE) {
                    likeIcon.setImageResource(R.drawable.like);
                    myItem.setLikedByUser(true);
                    myItem.setNumberOfLikes(myItem.getNumberOfLikes() + 1);
                    likesNumber.setText(String.valueOf(myItem.getNumberOfLikes()));
                } else {
                    likeIcon.setImageResource(R.drawable.unlike);
                    myItem.setLikedByUser(false);
                    myItem.setNumberOfLikes(myItem.getNumberOfLikes() - 1);
                    likesNumber.setText(String.valueOf(myItem.getNumberOfLikes()));
                }
            }

            @Override
            public void onDataError(String message) {
                setError(message);
                showContentView();
                if (getActivity() == null) return;
                if (action == Parameters.UNLIKE) {
                    likeIcon.setImageResource(R.drawable.like);
                    myItem.setLikedByUser(true);
                    myItem.setNumberOfLikes(myItem.getNumberOfLikes() + 1);
                    likesNumber.setText(String.valueOf(myItem.getNumberOfLikes()));
                } else {
                    likeIcon.setImageResource(R.drawable.unlike);
                    myItem.setLikedByUser(false);
                    myItem.setNumberOfLikes(myItem.getNumberOfLikes() - 1);
                    likesNumber.setText(String.valueOf(myItem.getNumberOfLikes()));
                }
            }

            @Override
            public void onServerSuccess(Integer data, String message) {
            }

            @Override
            public void onFinish() {
                super.onFinish();
                isBeingLiked = false;
            }
        });
    }

    /**
     * Marks the item favourited before sending but changes the icon and label only on success.
     * Each failure sets the unfavourited icon, label and flag. onFinish restores the content view
     * and reopens the action.
     */
    private void favoriteItem(int id) throws JSONException, UnsupportedEncodingException {
        myItem.setFavorited(true);
        myHttpClient = new MyHttpClient();
        RequestDataProvider request = new RequestDataProvider(getActivity());
        RequestModel requestModel = request.addToFavorites(id);
        Type listType = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json",
                new ServerResponseHandler<Integer>(listType) {

                    @Override
                    public void onConnectivityError(String message) {
                        setError(message);
                        if (getActivity() == null) return;
                        favoriteIcon.setImageResource(R.drawable.unfavorite);
                        favoriteTextView.setText(getResources().getString(R.string.add_to_favorites));
                        myItem.setFavorited(false);
                    }

                    @Override
                    public void onDataError(String message) {
                        setError(message);
                        if (getActivity() == null) return;
                        favoriteIcon.setImageResource(R.drawable.unfavorite);
                        favoriteTextView.setText(getResources().getString(R.string.add_to_favorites));
                        myItem.setFavorited(false);
                    }

                    @Override
                    public void onServerFailure(String message) {
                        setError(message);
                        if (getActivity() == null) return;
                        favoriteIcon.setImageResource(R.drawable.unfavorite);
                        favoriteTextView.setText(getResources().getString(R.string.add_to_favorites));
                        myItem.setFavorited(false);
                    }

                    @Override
                    public void onServerSuccess(Integer data, String message) {
                        // Applies the favourited icon, label and flag only while the fragment is
                        // attached.
                        if (getActivity() == null) return;
                        favoriteIcon.setImageResource(R.drawable.add_to_favorites);
                        favoriteTextView.setText(getResources().getString(R.string.remove_favorites));
                        myItem.setFavorited(true);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        showContentView();
                        isBeingFavourited = false;
                    }
                });
    }

    /**
     * Mirror of favoriteItem: clears the flag first, updates the visuals only on success, and
     * restores the favourited state on any failure.
     */
    private void unFavoriteItem(int id) throws JSONException, UnsupportedEncodingException {
        myItem.setFavorited(false);
        myHttpClient = new MyHttpClient();
        RequestDataProvider request = new RequestDataProvider(getActivity());
        RequestModel requestModel = request.removeFromFavorites(id);
        Type listType = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json",
                new ServerResponseHandler<Integer>(listType) {

                    @Override
                    public void onConnectivityError(String message) {
                        setError(message);
                        if (getActivity() == null) return;
                        favoriteIcon.setImageResource(R.drawable.add_to_favorites);
                        favoriteTextView.setText(getResources().getString(R.string.remove_favorites));
                        myItem.setFavorited(true);
                    }

                    @Override
                    public void onDataError(String message) {
                        setError(message);
                        if (getActivity() == null) return;
                        favoriteIcon.setImageResource(R.drawable.add_to_favorites);
                        favoriteTextView.setText(getResources().getString(R.string.remove_favorites));
                        myItem.setFavorited(true);
                    }

                    @Override
                    public void onServerFailure(String message) {
                        setError(message);
                        if (getActivity() == null) return;
                        favoriteIcon.setImageResource(R.drawable.add_to_favorites);
                        favoriteTextView.setText(getResources().getString(R.string.remove_favorites));
                        myItem.setFavorited(true);
                    }

                    @Override
                    public void onServerSuccess(Integer data, String message) {
                        // Applies the unfavourited icon, label and flag only while the fragment is
                        // attached.
                        if (getActivity() == null) return;
                        favoriteIcon.setImageResource(R.drawable.unfavorite);
                        favoriteTextView.setText(getResources().getString(R.string.add_to_favorites));
                        myItem.setFavorited(false);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        showContentView();
                        isBeingFavourited = false;
                    }
                });
    }

    /**
     * Every message in this class, success messages included, goes to BaseFragment's setError
     * anchored on the root layout.
     */
    private void setError(String error) {
        setError(root, error);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is first created by the load started in onCreateView, so it is null only if
        // that never ran. Cancelling goes through whichever client the latest request created.
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }
}
