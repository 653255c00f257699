/*
 * Shows one of the user's items and lets them mark it available or not available for rent.
 * newInstance packs the Item into the arguments; onCreateView binds the views, reads the item
 * back, fills the views and preselects a radio button from the item's status. The update menu
 * action checks that an option is chosen, maps it to a status constant and posts it through
 * MyHttpClient. While the request runs, the menu is hidden and the loading view shown. Success
 * closes the screen, failures show the message and restore the menu, and onDestroy cancels a
 * pending request.
 */
package com.selnenia.yoneighbor.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.ImagePagerAdapter;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

public class ChangeStatusFragment extends BaseFragment {

    private CircleImageView photo;
    private TextView title, price, itemName, itemDescription, rateNumber,
            likesNumber;
    private ViewPager viewPager;
    /**
     * Set only from the arguments; updateStatus reads its id, so the update action relies on an
     * item having been passed.
     */
    private Item myItem;
    private LinearLayout root;
    /**
     * Kept in a field so onDestroy can cancel a request still in flight when the fragment goes
     * away.
     */
    private MyHttpClient myHttpClient;
    private RadioButton available, notAvailable;
    /**
     * Written in updateStatus just before the request is built, holding the status being sent.
     */
    private int status;

    /**
     * The whole Item is stored under the key "ItemId", and getFragmentArguments reads it back with
     * the same key, so the two keys must match.
     */
    public static ChangeStatusFragment newInstance(Item myItem) {
        ChangeStatusFragment changeStatusFragment = new ChangeStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ItemId", myItem);
        changeStatusFragment.setArguments(bundle);
        return changeStatusFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = withLoadingView(inflater, R.layout.fragment_change_status);
        // Shows the update action; changeItemAvailability turns the menu off while its request is
        // pending.
        setHasOptionsMenu(true);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        photo = (CircleImageView) view.findViewById(R.id.image);
        title = (TextView) view.findViewById(R.id.title);
        price = (TextView) view.findViewById(R.id.price);
        itemName = (TextView) view.findViewById(R.id.item_name);
        itemDescription = (TextView) view.findViewById(R.id.item_description);
        rateNumber = (TextView) view.findViewById(R.id.number_favorites);
        likesNumber = (TextView) view.findViewById(R.id.number_likes);
        available = (RadioButton) view.findViewById(R.id.available_for_rent);
        notAvailable = (RadioButton) view
                .findViewById(R.id.not_available_for_rent);
        root = (LinearLayout) view.findViewById(R.id.root);
        // Runs after every view is looked up, because populateMyItem writes into them and checks
        // one of the radio buttons.
        getFragmentArguments();
        // Nothing is fetched when the screen opens, so the content is shown right after the item
        // is bound.
        showContentView();
        return view;
    }

    private void getFragmentArguments() {
        if (getArguments() != null) {
            myItem = getArguments().getParcelable("ItemId");
        }
        if (myItem != null) {
            populateMyItem(myItem);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items the host put in the menu, so only the update action is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.menu_update, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnResult;
        switch (item.getItemId()) {
            case R.id.action_update:
                // At least one option must be chosen, otherwise an error is shown and nothing is
                // sent; the event counts as handled in both cases.
                if (available.isChecked() || notAvailable.isChecked()) {
                    updateStatus();
                } else {
                    setError(getString(R.string.error_choose_option));
                }
                returnResult = true;
                break;

            default:
                returnResult = super.onOptionsItemSelected(item);
                break;
        }
        return returnResult;
    }

    private void updateStatus() {
        // Only reached with one button checked, so the else branch means notAvailable is checked.
        if (available.isChecked()) {
            status = Parameters.ITEM_AVAILABLE_FOR_RENT;
        } else {
            status = Parameters.ITEM_NOT_AVAILABLE_FOR_RENT;
        }
        // Errors while building the request are only printed to the log, with no message shown to
        // the user.
        try {
            changeItemAvailability(myItem.getItemID(), status);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void changeItemAvailability(int itemId, int action) throws JSONException, UnsupportedEncodingException {
        // Hiding the menu stops a second update from being sent while this one is pending; each
        // failure callback turns it back on.
        setHasOptionsMenu(false);
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.setItemAvailability(itemId, action);
        // The type token makes the handler parse the reply as a ServerResponse wrapping an
        // Integer.
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {

            @Override
            public void onConnectivityError(String message) {
                setError(message);
                // The activity check skips restoring the menu if the fragment was detached before
                // the reply arrived.
                if (getActivity() != null)
                    setHasOptionsMenu(true);
            }

            @Override
            public void onDataError(String message) {
                setError(message);
                if (getActivity() != null)
                    setHasOptionsMenu(true);
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
                if (getActivity() != null)
                    setHasOptionsMenu(true);
            }

            @Override
            public void onServerSuccess(Integer data, String message) {
                // On success the server's message is shown and the screen is closed through the
                // activity's back handling.
                setError(message);
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Swaps the loading view back for the content once the request ends.
                showContentView();
            }
        });
    }

    private void populateMyItem(Item myItem) {
        // The stored user photo and name fill the header first; the seller's image and name below
        // replace them when present.
        if (!TextUtils.isEmpty(SecurePreferences.getInstance
                (getActivity()).getString("USER_IMAGE"))) {
            Picasso.with(getActivity())
                    .load(SecurePreferences.getInstance
                            (getActivity()).getString("USER_IMAGE"))
                    .into(photo);
        }
        if (!TextUtils.isEmpty(SecurePreferences.getInstance
                (getActivity()).getString("userName"))) {
            title.setText(SecurePreferences.getInstance
                    (getActivity()).getString("userName"));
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
        // With a seller image, the default avatar shows while it loads and if it fails; without
        // one, the avatar is set directly.
        if (!TextUtils.isEmpty(myItem.getSellerImage())) {
            Picasso.with(getActivity()).load(myItem.getSellerImage())
                    .placeholder(R.drawable.username)
                    .error(R.drawable.username).into(photo);
        } else {
            photo.setImageResource(R.drawable.username);
        }

        // Items with status 13 or 14 are shown as not available
        if (myItem.getItemStatus() == Parameters.ITEM_NOT_AVAILABLE
                || myItem.getItemStatus() == Parameters.ITEM_RENTED) {
            notAvailable.setChecked(true);
        } else {
            // Every other status checks the available button, so exactly one option is preselected
            // and the update can be sent at once.
            available.setChecked(true);
        }


        // Price and currency symbol are joined with a space, e.g. 25 and € give "25 €".
        price.setText(myItem.getPrice() + " " + myItem.getCurrencySymbol());
        likesNumber.setText(String.valueOf(myItem.getNumberOfLikes()));
        rateNumber.setText(String.valueOf(myItem.getAvgRating()));

        // The pager gets an adapter only when the item has images; otherwise it stays empty.
        if (myItem.getItemImages() != null
                && !myItem.getItemImages().isEmpty()) {
            viewPager.setAdapter(new ImagePagerAdapter(
                    getChildFragmentManager(), myItem.getItemImages()));
        }
    }

    /**
     * All messages, success ones included, are shown against the root layout.
     */
    private void setError(String message) {
        setError(root, message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // myHttpClient stays null until an update is sent, hence the check.
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }
}
