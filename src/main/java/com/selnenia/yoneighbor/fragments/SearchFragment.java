/*
 * Runs a search screen. The query is typed or picked from a saved history dropdown, then sent as a
 * paged request together with the drawer's filter and a distance range, and the returned items
 * fill a two-column grid that grows page by page. The history click, keyboard action,
 * pull-to-refresh, load-more, the long-press range dialog, applyFilter and the return from
 * location settings all lead into search. Those entry points share the fields pageNumber,
 * searchQuery, firstSelected and minDistance/maxDistance. Most of them reset pageNumber to 1,
 * while load-more increments it. The host activity must implement FiltersDrawerListener and is
 * cast to MainActivity for navigation and toolbar changes.
 */
package com.selnenia.yoneighbor.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.EmptySearchAdapter;
import com.selnenia.yoneighbor.adapters.SearchResultsAdapter;
import com.selnenia.yoneighbor.dialogs.SeekBarDialogFragment;
import com.selnenia.yoneighbor.interfaces.FiltersDrawerListener;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Item;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;

public class SearchFragment extends BaseFragment implements View.OnClickListener {
    private XRecyclerView resultsRecyclerView;
    private SearchResultsAdapter searchResultsAdapter;
    /**
     * Set only by a non-null server response: true when that page held items. A null data list
     * leaves the previous value, which then decides whether the empty placeholder is shown.
     */
    private boolean hasItems = false;
    /**
     * Backing list of searchResultsAdapter. Page 1 replaces it with the response list and later
     * pages append to it, so the adapter and this field must stay the same list object.
     */
    private ArrayList<Item> myItems = new ArrayList<>();
    /**
     * Recreated on every search, so onDestroy can cancel only the requests of the most recent
     * call.
     */
    private MyHttpClient myHttpClient;
    /**
     * One-based page sent with each request; the failure callbacks step it back after a failed
     * load-more.
     */
    private int pageNumber = 1;
    private LinearLayout root;
    private ImageView btnFilter;
    private AutoCompleteTextView searchView;
    /**
     * Past queries without duplicates, persisted as JSON under HISTORY_LIST in SecurePreferences.
     */
    private ArrayList<String> historyList = new ArrayList<>();
    private TextView rentout;
    /**
     * searchQuery holds the last query so refresh and load-more can resend it. minDistance and
     * maxDistance are sent only while firstSelected is 0.
     */
    private String longitude = "", latitude = "", minDistance = "", maxDistance = "", searchQuery;
    private static final int LAYOUT_GRID = 0, LAYOUT_LINEAR = 1;
    /**
     * firstSelected is the filter index from the drawer; 0 is the choice that uses distances and
     * needs location.
     */
    private int firstSelected = 0, secondSelected = -1;
    /**
     * Maximum distance chosen in the drawer; an empty string means no distance limit.
     */
    private String filterMaxDistance = "";
    /**
     * The host activity, set in onAttach and cleared in onDetach so the filter button does nothing
     * once detached.
     */
    private FiltersDrawerListener drawerListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement FiltersDrawerListener.
        drawerListener = (FiltersDrawerListener) context;
    }

    @Override
    public void onDetach() {
        drawerListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = withLoadingView(inflater, R.layout.fragment_search);
        setHasOptionsMenu(true);
        resultsRecyclerView = view.findViewById(R.id.recycler_view);
        searchView = view.findViewById(R.id.search_view);
        rentout = view.findViewById(R.id.rent_out);
        btnFilter = view.findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(this);
        // A long press picks a custom distance range instead of the drawer's fixed distances.
        btnFilter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showProximityRange();
                return true;
            }
        });
        root = view.findViewById(R.id.root);
        // Starts as a two-column grid. The spacing decoration is added once and stays attached
        // when setLayoutManager later swaps managers.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        resultsRecyclerView.setLayoutManager(gridLayoutManager);
        resultsRecyclerView.addItemDecoration(new GridItemSpacesDecoration(2));
        populateHistory();
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                hideKeyboard();
                searchQuery = searchView.getText().toString();
                showLoadingView();
                // A new query starts again at page 1.
                pageNumber = 1;
                try {
                    // The request uses the history entry clicked in the shown (filtered) list, but
                    // searchQuery is read from the text field; refresh and load-more resend it.
                    search((String) adapterView.getItemAtPosition(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // Tapping the field opens the history list even before anything is typed.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.showDropDown();
            }
        });

        // Any editor action triggers a search, but only the search action hides the keyboard.
        // Returning false lets the default handling continue.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                }
                searchQuery = searchView.getText().toString();
                // A new query is appended and the whole list is re-serialized, so the stored JSON
                // always matches the in-memory history.
                if (historyList != null && !historyList.contains(searchView.getText().toString())) {
                    historyList.add(searchView.getText().toString());
                    String mySavedList = new Gson().toJson(historyList);
                    SecurePreferences.getInstance(getActivity()).put("HISTORY_LIST", mySavedList);
                }
                showLoadingView();
                pageNumber = 1;
                try {
                    search(searchView.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        resultsRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                showLoadingView();
                //Pull to make new request
                resultsRecyclerView.setLoadingMoreEnabled(true);
                pageNumber = 1;
                try {
                    search(searchQuery);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadMore() {
                // Asks for the next page with the same query; a failed request steps pageNumber
                // back.
                pageNumber++;
                try {
                    search(searchQuery);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });
        rentout.setOnClickListener(this);
        showContentView();
        return view;

    }

    /**
     * Swaps between the two-column grid used for results and the vertical list used for the
     * empty-result placeholder.
     */
    private void setLayoutManager(int layout) {
        switch (layout) {
            case LAYOUT_GRID:
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                resultsRecyclerView.setLayoutManager(gridLayoutManager);
                break;
            case LAYOUT_LINEAR:
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                        LinearLayoutManager.VERTICAL, false);
                resultsRecyclerView.setLayoutManager(linearLayoutManager);
                break;
        }
    }

    /**
     * Loads saved history into historyList and attaches the dropdown adapter only when there is at
     * least one entry. When the stored list is empty no adapter is attached here, so the dropdown
     * stays without entries until the view is created again.
     */
    private void populateHistory() {
        if (!TextUtils.isEmpty(SecurePreferences.getInstance(getActivity()).getString("HISTORY_LIST"))) {
            historyList = new Gson().fromJson(SecurePreferences.getInstance(getActivity()).getString("HISTORY_LIST"),
                    new TypeToken<ArrayList<String>>() {
                    }.getType());
        }

        // Gson returns null for stored JSON such as "null", so the list is recreated to keep later
        // contains/add calls working.
        if (historyList != null) {
            if (!historyList.isEmpty()) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.row_dropdown_search, historyList);
                adapter.setDropDownViewResource(R.layout.row_dropdown_search);
                searchView.setAdapter(adapter);
                searchView.showDropDown();
            }
        } else
            historyList = new ArrayList<>();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears menu items contributed by the activity or other fragments before this screen's
        // menu is built.
        if (menu != null)
            menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        ((MainActivity) getActivity()).hideImageInToolbar();
    }

    private void hideKeyboard() {
        // The keyboard is hidden through the focused view's window token; with nothing focused it
        // stays as it is.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the toolbar search action, since this screen has its own search field.
        MenuItem item = menu.findItem(R.id.search);
        if (item != null)
            item.setVisible(false);
    }

    /**
     * Builds and posts one page request. The query is trimmed, the page size comes from Parameters
     * and the current pageNumber is added. The distance range is included only for filter 0: with
     * firstSelected 2, minDistance "0" and maxDistance "5", both are sent as "". The response is
     * parsed as ServerResponse<ArrayList<Item>> through the TypeToken type.
     */
    private void search(String query) throws JSONException, UnsupportedEncodingException {
        String mySearchItem;
        final String min = firstSelected == 0 ? minDistance : "";
        final String max = firstSelected == 0 ? maxDistance : "";

        mySearchItem = query;
        mySearchItem = mySearchItem.trim();
        myHttpClient = new MyHttpClient();

        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.getItemBySearchName_V2(mySearchItem, Parameters.NUMBER_PER_PAGE_VALUE, pageNumber, firstSelected, min, max);

        Type type = new TypeToken<ServerResponse<ArrayList<Item>>>() {
        }.getType();

        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<ArrayList<Item>>(type) {
            // A failed later page is asked for again by the next load-more.
            @Override
            public void onConnectivityError(String message) {
                setError(message);
                // Page 1 is never lowered, so a failed first search stays at page 1; a failed page
                // 4 goes back to 3.
                if (pageNumber > 1) pageNumber--;
            }

            @Override
            public void onDataError(String message) {
                setError(message);
                if (pageNumber > 1) pageNumber--;
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
                if (pageNumber > 1) pageNumber--;
            }

            @Override
            public void onServerSuccess(ArrayList<Item> data, String message) {
                // A non-empty page goes to populateItems; an empty one only clears hasItems.
                if (data != null) {
                    if (data.isEmpty())
                        hasItems = false;
                    else {
                        populateItems(data);
                        hasItems = true;
                    }
                }
                resultsRecyclerView.loadMoreComplete();
                // When a first page had no items, the results are replaced by the placeholder
                // adapter in a linear layout. An empty later page leaves the results in place.
                if (!hasItems && pageNumber == 1)
                    updateAdapter();
            }

            @Override
            public void onFinish() {
                // Hides the loading view and ends both the refresh and load-more indicators so the
                // list accepts further pulls.
                super.onFinish();
                 showContentView();
                resultsRecyclerView.loadMoreComplete();
                resultsRecyclerView.refreshComplete();
            }
        });
    }

    /**
     * Page 1 restores the grid, undoing the linear placeholder layout, and builds a new adapter
     * over the response list; tapping an item opens it through MainActivity. Later pages append to
     * myItems and rely on the adapter created for page 1.
     */
    private void populateItems(ArrayList<Item> data) {
        if (pageNumber == 1) {
            setLayoutManager(LAYOUT_GRID);
            myItems = data;
            searchResultsAdapter = new SearchResultsAdapter(getActivity(), myItems);
            searchResultsAdapter.setOnItemClick(new SearchResultsAdapter.OnItemClick() {
                @Override
                public void onClick(Item myItem) {
                    ((MainActivity) getActivity()).goToItem(myItem);
                }
            });
            resultsRecyclerView.setAdapter(searchResultsAdapter);
        } else {
            myItems.addAll(data);
            searchResultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the results with the empty-search placeholder in a vertical list.
     */
    private void updateAdapter() {
        setLayoutManager(LAYOUT_LINEAR);
        EmptySearchAdapter emptySearchAdapter = new EmptySearchAdapter(getActivity(), Parameters.EMPTY_SEARCH);
        resultsRecyclerView.setAdapter(emptySearchAdapter);
    }

    /**
     * Shows the message on the root layout through BaseFragment.
     */
    private void setError(String message) {
        setError(root, message);
    }

    @Override
    public void onDestroy() {
        // Cancels in-flight requests of the last client so their callbacks do not touch the views
        // after destruction, then restores the activity's toolbar back state.
        super.onDestroy();
        if (myHttpClient != null)
            myHttpClient.cancelAllRequests(true);
        ((MainActivity) getActivity()).revertToolbarBack();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnFilter:
                if (drawerListener != null)
                    drawerListener.openDrawer();
                break;
            case R.id.rent_out:
                // Renting out requires a stored user token; without one the login dialog is shown
                // instead.
                if (!TextUtils.isEmpty(SecurePreferences.getInstance(getActivity()).getString("USER_TOKEN"))) {
                    ((MainActivity) getActivity()).goToRentout();
                } else {
                    askToLoginDialog();
                }
                break;
        }
    }

    /**
     * Long-press range picker. The chosen min and max replace minDistance and maxDistance and a
     * page-1 search runs at once. The range is only sent while firstSelected is 0.
     */
    private void showProximityRange() {
        SeekBarDialogFragment dialog = SeekBarDialogFragment.newInstance();
        dialog.show(getChildFragmentManager(), "SeekBar");
        dialog.setClickListener(new SeekBarDialogFragment.OnButtonClicked() {
            @Override
            public void onButtonClicked(String min, String max) {
                try {
                    minDistance = min;
                    maxDistance = max;
                    pageNumber = 1;
                    searchQuery = searchView.getText().toString();
                    search(searchView.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void askToLoginDialog() {
        DialogHelper.showLoginDialog(getActivity(), true);
    }

    /**
     * Turns the drawer's single maximum into a range: "" clears both bounds, while "10" gives min
     * "0" and max "10". Either way this overwrites a custom range picked by long press.
     */
    private void searchWithFilter() {
        if (filterMaxDistance.equals("")) {
            maxDistance = "";
            minDistance = "";
        } else {
            maxDistance = filterMaxDistance;
            minDistance = "0";
        }
        try {
            showLoadingView();
            // Refresh and load-more go on with this query.
            searchQuery = searchView.getText().toString();
            search(searchView.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opened when filter 0 is chosen with location off. The positive button opens location
     * settings under request code 2324, which onActivityResult handles. Cancel searches anyway
     * without a fresh location.
     */
    private void showLocationDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(getActivity().getResources().getString(R.string.gps_network_not_enabled));
        dialog.setPositiveButton(getActivity().getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(myIntent, 2324);

                    }
                }
        );
        dialog.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                paramDialogInterface.dismiss();
                searchWithFilter();

            }
        });
        dialog.show();


    }

    /**
     * Entry point for the filters drawer. It restarts paging and stores the filter. Filter 0 with
     * location disabled first asks the user to turn location on.
     */
    public void applyFilter(int selectedFilter, String maxDistance) {
        pageNumber = 1;
        firstSelected = selectedFilter;
        filterMaxDistance = maxDistance;
        if (!LocationUtilities.isLocationEnabled(getActivity()) && selectedFilter == 0) {
            showLocationDialog();
        } else {
            searchWithFilter();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, since returning from settings gives no useful result. A
        // location fix is requested, the coordinates are stored when one arrives, and the search
        // runs even if the location is null.
        if (requestCode == 2324) {
            LocationUtilities locationUtilities = new LocationUtilities();
            locationUtilities.getLocation(getActivity(), new LocationUtilities.LocationResult() {
                @Override
                public void onLocationReceived(Location location) {
                    if (location != null) {
                        SecurePreferences.getInstance(getActivity()).put("currentLatitude", String.valueOf(location.getLatitude()));
                        SecurePreferences.getInstance(getActivity()).put("currentLongitude", String.valueOf(location.getLongitude()));
                    }
                    searchWithFilter();
                }
            });
        }
    }
}
