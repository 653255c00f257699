/*
 * Shows a paged two-column grid of items for one category, fetched from the server and filtered by
 * distance, and switches to a single-column placeholder list when a first page comes back empty.
 * onCreateView sets up the views, reads the category id and any stored coordinates, then makes the
 * first request. Pull-to-refresh, load-more, the long-press range dialog and applyFilter each set
 * the shared fields (pageNumber, firstSelected, minDistance, maxDistance) and call getItems. Its
 * callbacks either replace the adapter on page 1 or append to the held ItemWrapper, and
 * requestFailed steps pageNumber back. The host activity must implement FiltersDrawerListener, and
 * item and rent-out taps cast it to MainActivity.
 */
package com.selnenia.yoneighbor.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.EmptySearchAdapter;
import com.selnenia.yoneighbor.adapters.ItemsAdapter;
import com.selnenia.yoneighbor.dialogs.SeekBarDialogFragment;
import com.selnenia.yoneighbor.interfaces.FiltersDrawerListener;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.models.ItemWrapper;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.utilities.DialogHelper;
import com.selnenia.yoneighbor.utilities.LocationUtilities;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.selnenia.yoneighbor.widget.GridItemSpacesDecoration;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

public class ItemsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Values for setLayoutManager: the grid holds real items, and the linear layout holds the
     * empty placeholder.
     */
    private static final int LAYOUT_GRID = 0;
    private static final int LAYOUT_LINEAR = 1;

    private XRecyclerView mRecyclerView;
    private ItemsAdapter itemsAdapter;
    private ImageView btnFilters;
    private TextView rentout;
    /**
     * Reset at the start of every successful response and set true only when that page had at
     * least one item.
     */
    private boolean hasItems = false;

    private FiltersDrawerListener drawerListener;
    private SingleItemFragment singleItemFragment;

    private RelativeLayout root;
    /**
     * Read from the "ItemId" argument that newInstance stores. It stays 0 when the fragment has no
     * arguments.
     */
    private int categoryId;
    /**
     * 1-based page index. Refresh, applyFilter and the range dialog reset it to 1, load-more adds
     * one, and requestFailed takes one back.
     */
    private int pageNumber = 1;
    /**
     * Empty until a range is picked. getItems sends them only while firstSelected is 0.
     */
    private String minDistance = "", maxDistance = "";
    /**
     * Copied from SecurePreferences only when both stored values are non-empty; otherwise both
     * stay "".
     */
    private String longitude = "", latitude = "";
    /**
     * Passed straight into every request. applyFilter sets firstSelected, and nothing in this
     * class assigns secondSelected after its start value of -1.
     */
    private int firstSelected = 0, secondSelected = -1;

    /**
     * True until the first successful response. That response may show the empty placeholder
     * whatever its page.
     */
    private boolean isFirstApiCall = true;
    /**
     * Replaced by a new client on every getItems call, so onDestroy cancels through the most
     * recent one.
     */
    private MyHttpClient myHttpClient;
    /**
     * Set only by applyFilter and read by getItemsWithFilter, so applyFilter must run before any
     * path that reaches getItemsWithFilter.
     */
    private String filterMaxDistance;
    /**
     * Holds the page-1 response that the adapter is built on. Later pages are appended to its item
     * list in place.
     */
    private ItemWrapper itemWrapper;

    /**
     * The id is stored in the arguments under "ItemId", which onCreateView reads back.
     */
    public static ItemsFragment newInstance(int categoryId) {
        ItemsFragment itemsFragment = new ItemsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ItemId", categoryId);
        itemsFragment.setArguments(bundle);
        return itemsFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement FiltersDrawerListener makes this cast throw
        // ClassCastException when the fragment attaches.
        drawerListener = (FiltersDrawerListener) context;
    }

    @Override
    public void onDetach() {
        // Cleared so that a filter tap after detach does nothing instead of calling a stale
        // activity.
        drawerListener = null;
        super.onDetach();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The loading view stays up until a response handler calls showContentView.
        View parent = withLoadingView(inflater, R.layout.fragment_items);
        showLoadingView();

        mRecyclerView = (XRecyclerView) parent.findViewById(R.id.recycler_view);
        rentout = (TextView) parent.findViewById(R.id.rent_out);
        root = (RelativeLayout) parent.findViewById(R.id.root);

        // Both coordinates are required. If only one is stored, neither is used and the request
        // goes out with empty strings.
        if (!SecurePreferences.getInstance(getActivity()).getString("latitude").isEmpty()
                && !SecurePreferences.getInstance(getActivity()).getString("longitude").isEmpty()) {
            latitude = SecurePreferences.getInstance(getActivity()).getString("latitude");
            longitude = SecurePreferences.getInstance(getActivity()).getString("longitude");

        }

        // Items start as a two-column grid, and setLayoutManager later swaps between this and a
        // linear list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.addItemDecoration(new GridItemSpacesDecoration(2));

        btnFilters = (ImageView) parent.findViewById(R.id.btnFilter);
        btnFilters.setOnClickListener(this);
        // A long press picks a custom distance range instead of the drawer's fixed distances.
        btnFilters.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showProximityRange();
                return true;
            }
        });

        if (getArguments() != null)
            categoryId = getArguments().getInt("ItemId");

        // Refresh re-enables load-more because a response reporting fewer than 10 pages turns it
        // off.
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                showLoadingView();
                mRecyclerView.setLoadingMoreEnabled(true);
                pageNumber = 1;
                try {
                    getItems(categoryId, pageNumber, firstSelected, secondSelected, latitude, longitude);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request. If it fails, requestFailed takes it
                // back, so the next load-more asks for the same page again.
                pageNumber = pageNumber + 1;
                try {
                    getItems(categoryId, pageNumber, firstSelected, secondSelected, latitude, longitude);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // The first load always asks for page 1 with firstSelected 0, so any range already chosen
        // applies to it.
        try {
            getItems(categoryId, pageNumber, firstSelected, secondSelected, latitude, longitude);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        rentout.setOnClickListener(this);

        return parent;
    }

    /**
     * Opens the seek-bar dialog and registers its button listener. The listener is attached after
     * show, and the dialog calls it with the chosen min and max strings.
     */
    private void showProximityRange() {
        final SeekBarDialogFragment dialog = SeekBarDialogFragment.newInstance();
        dialog.show(getChildFragmentManager(), "SeekBar");
        dialog.setClickListener(new SeekBarDialogFragment.OnButtonClicked() {
            @Override
            public void onButtonClicked(String min, String max) {
                // getItems reads minDistance and maxDistance from the fields, so the new range
                // applies to this request. As with applyFilter, a new range starts again at page 1.
                minDistance = min;
                maxDistance = max;
                pageNumber = 1;
                mRecyclerView.setLoadingMoreEnabled(true);
                try {
                    getItems(categoryId, pageNumber, firstSelected, secondSelected, latitude, longitude);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The parameters shadow the fields of the same names. The response handler below therefore
     * sees the page number this request was made with, even if the field changes before the reply
     * arrives. The distance range is sent only when firstSelected is 0. For example, with
     * firstSelected 1 both distances go out as "" even if a range was picked.
     */
    private void getItems(int categoryId, int pageNumber, int firstSelected, int secondSelected, String latitude, String longitude) throws JSONException, UnsupportedEncodingException {
        String minLocation = "";
        String maxLocation = "";
        if (firstSelected == 0) {
            minLocation = minDistance;

        }
        if (firstSelected == 0) {
            maxLocation = maxDistance;
        }

        // Each request gets a new client, replacing the one in the field.
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        // Asks for NUMBER_PER_PAGE_VALUE items on the given page, with the range computed above.
        RequestModel postRequestModel = requestDataProvider.getItemsBySubcategoryID_V2(categoryId,
                firstSelected, secondSelected,
                longitude, latitude,
                Parameters.NUMBER_PER_PAGE_VALUE, pageNumber, minLocation, maxLocation);

        // The TypeToken keeps the full generic type, so the handler can parse the JSON reply into
        // ServerResponse of ItemWrapper.
        Type type = new TypeToken<ServerResponse<ItemWrapper>>() {
        }.getType();
        myHttpClient.post(getActivity(), postRequestModel.getUrl(),
                postRequestModel.getEntity(), "application/json",
                new ServerResponseHandler<ItemWrapper>(type) {
                    @Override
                    public void onConnectivityError(String message) {
                        setError(message);
                        requestFailed();
                    }

                    @Override
                    public void onDataError(String message) {
                        setError(message);
                        requestFailed();
                    }

                    // No error message is shown for a server failure.
                    @Override
                    public void onServerFailure(String message) {
                        requestFailed();
                    }

                    @Override
                    public void onServerSuccess(ItemWrapper data, String message) {
                        hasItems = false;
                        if (data != null && data.getItems() != null && !data.getItems().isEmpty()) {
                            setItemsRecycler(data);
                            hasItems = true;
                            // If the reply reports fewer than 10 pages, load-more stays off until
                            // a refresh, filter or new range turns it back on.
                            if (data.getNumberOfPages() < 10) {
                                mRecyclerView.setLoadingMoreEnabled(false);
                            }
                        }
                        // The load-more footer is stopped on every successful reply, empty or not.
                        mRecyclerView.loadMoreComplete();
                        // The empty placeholder appears for an empty first page (first load,
                        // refresh or filter). An empty later page leaves the current list in place.
                        if (!hasItems && (isFirstApiCall || pageNumber == 1)) {
                            setEmptyList();
                        }
                        if (isFirstApiCall) {
                            isFirstApiCall = false;
                        }
                    }
                });
    }

    /**
     * A value other than the two constants leaves the current layout manager in place.
     */
    private void setLayoutManager(int layout) {
        switch (layout) {
            case ItemsFragment.LAYOUT_GRID:
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                mRecyclerView.setLayoutManager(gridLayoutManager);
                break;
            case ItemsFragment.LAYOUT_LINEAR:
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                        LinearLayoutManager.VERTICAL, false);
                mRecyclerView.setLayoutManager(linearLayoutManager);
                break;
        }
    }

    /**
     * The placeholder replaces the items adapter and uses a linear layout. The next non-empty
     * page-1 reply therefore rebuilds the grid and a new ItemsAdapter.
     */
    private void setEmptyList() {
        setLayoutManager(LAYOUT_LINEAR);
        EmptySearchAdapter emptySearchAdapter = new EmptySearchAdapter(getActivity(), Parameters.EMPTY_CATEGORIES);
        mRecyclerView.setAdapter(emptySearchAdapter);
        mRecyclerView.refreshComplete();
        showContentView();
    }

    /**
     * Reads the pageNumber field. Page 1 builds a new adapter on the response, and any later page
     * relies on the itemWrapper and itemsAdapter kept from an earlier page 1. When the activity is
     * gone, the list is left alone but the loading view is still hidden.
     */
    private void setItemsRecycler(ItemWrapper itemWrapper) {
        if (getActivity() != null) {
            if (pageNumber == 1) {
                setLayoutManager(LAYOUT_GRID);
                this.itemWrapper = itemWrapper;
                itemsAdapter = new ItemsAdapter(getActivity(), this.itemWrapper);
                mRecyclerView.setAdapter(itemsAdapter);
                itemsAdapter.setOnItemClick(new ItemsAdapter.OnItemClick() {
                    @Override
                    public void onClick(Item myItem) {
                        ((MainActivity) getActivity()).goToItem(myItem);
                    }
                });
            } else {
                // Appends into the list the adapter already holds, then notifies it so the new
                // rows are drawn below the old ones.
                this.itemWrapper.getItems().addAll(itemWrapper.getItems());
                itemsAdapter.notifyDataSetChanged();
            }

            mRecyclerView.refreshComplete();
        }
        showContentView();
    }



    /**
     * One handler serves the filter button, which opens the host's drawer, and the rent-out text.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFilter:
                if (drawerListener != null) {
                    drawerListener.openDrawer();
                }
                break;

            case R.id.rent_out:
                // Rent-out needs a non-empty stored user token. Without one, a login dialog is
                // shown instead. With one, the back stack is popped back to and including the
                // entry named "YO NEIGHBOR!" before the upload screen opens.
                if (!TextUtils.isEmpty(SecurePreferences.getInstance(getActivity()).getString("USER_TOKEN"))) {
                    getActivity().getSupportFragmentManager().popBackStack("YO NEIGHBOR!", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ((MainActivity) getActivity()).changeToolbarName(getString(R.string.Upload));
                    ((MainActivity) getActivity()).goToRentout();

                } else {
                    askToLoginDialog();
                }


                break;
        }
    }

    private void askToLoginDialog() {
        DialogHelper.showLoginDialog(getActivity(), true);
    }


    /**
     * Offers the system location settings under request code 2324, which onActivityResult handles
     * by fetching a location before loading. Cancel loads right away with whatever location is
     * already stored.
     */
    private void showLocationDialog(final int selectedFilter, final String maxDistance) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(getActivity().getResources().getString(R.string.gps_network_not_enabled));
        dialog.setPositiveButton(getActivity().getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(myIntent, 2324);

            }
        });
        dialog.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                paramDialogInterface.dismiss();
                getItemsWithFilter();
            }
        });
        dialog.show();

    }

    /**
     * Turns the stored filter distance into a range. An empty value clears both bounds; a value
     * such as "5" gives min "0" and max "5". It reuses pageNumber, which applyFilter has already
     * set to 1.
     */
    private void getItemsWithFilter() {
        if (filterMaxDistance.equals("")) {
            minDistance = "";
            maxDistance = "";
        } else {
            minDistance = "0";
            maxDistance = filterMaxDistance;

        }
        try {
            showLoadingView();
            getItems(categoryId, pageNumber, firstSelected, secondSelected, latitude, longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the message on the root layout through BaseFragment.
     */
    private void setError(String error) {
        setError(root, error);
    }

    /**
     * A failed request hides the loading view and ends the refresh and load-more indicators. A
     * failed later page is asked for again by the next load-more.
     */
    private void requestFailed() {
        showContentView();
        mRecyclerView.refreshComplete();
        mRecyclerView.loadMoreComplete();
        // Page 1 is never decremented. For example, a failed page 3 leaves pageNumber at 2, and
        // the next load-more asks for 3 again.
        if (pageNumber > 1) {
            pageNumber--;
        }
    }

    /**
     * Starts a filtered load from page 1. Filter 0 is the only one whose distance range getItems
     * sends, so only that filter first asks for location settings when location is off. Any other
     * filter, or filter 0 with location on, loads immediately.
     */
    public void applyFilter(final int selectedFilter, final String maxDistance) {
        pageNumber = 1;
        // As on refresh: an earlier last page may have turned load-more off.
        mRecyclerView.setLoadingMoreEnabled(true);
        firstSelected = selectedFilter;
        filterMaxDistance = maxDistance;
        if (!LocationUtilities.isLocationEnabled(getActivity()) && selectedFilter == 0) {
            showLocationDialog(selectedFilter, maxDistance);
        } else {
            getItemsWithFilter();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from location settings, a fresh location is stored under currentLatitude and
        // currentLongitude, which RequestDataProvider sends with the request below (it does not
        // send the latitude and longitude fields passed to it). The request runs even when no
        // location was received.
        if (requestCode == 2324) {
            LocationUtilities myLocation = new LocationUtilities();
            myLocation.getLocation(getActivity(), new LocationUtilities.LocationResult() {
                @Override
                public void onLocationReceived(Location location) {
                    if (location != null) {
                        SecurePreferences.getInstance(getActivity()).put("currentLatitude", String.valueOf(location.getLatitude()));
                        SecurePreferences.getInstance(getActivity()).put("currentLongitude", String.valueOf(location.getLongitude()));
                    }

                    getItemsWithFilter();
                }

            });

        }
    }


    /**
     * Pending requests are cancelled only through the client held in the field, which is the one
     * created by the latest getItems.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }

}
