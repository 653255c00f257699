/*
 * Shows the items returned by the rentals request in a two-column grid, or a single empty-state
 * row when the server returns none. The request is made from onCreateView, so it runs again
 * whenever the view is recreated. Its client is kept so onDestroy can cancel whatever is still
 * pending. The toolbar title is set to the rentals string, the main menu offers search, and
 * tapping an item opens it through goToItem.
 */
package com.selnenia.yoneighbor.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.EmptySearchAdapter;
import com.selnenia.yoneighbor.adapters.MyItemsAdapter;
import com.selnenia.yoneighbor.models.OwnerItem;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.selnenia.yoneighbor.widget.GridItemSpacesDecoration;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;

public class MyRentalsFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private MyHttpClient myHttpClient;
    private ArrayList<OwnerItem> myItems = new ArrayList<>();
    private LinearLayout root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The shared main menu is inflated into whatever the menu already holds; it only appears
        // because setHasOptionsMenu(true) is called in onCreateView.
        inflater.inflate(R.menu.menu_main, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Only search is handled; returning false for any other item lets the event go on to other
        // handlers.
        switch (item.getItemId()) {

            case R.id.search:
                ((MainActivity) getActivity()).goToSearchFragment();
                return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = withLoadingView(inflater, R.layout.fragment_receycler_view);
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).changeToolbarName(getResources().getString(R.string.my_rentals_string));

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        root = (LinearLayout) view.findViewById(R.id.root);

        // Two columns, matching GridItemSpacesDecoration(2); setEmptyList later replaces this
        // manager with a vertical linear one.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.addItemDecoration(
                new GridItemSpacesDecoration(2));

        // Fetching here rather than in onResume means the list refreshes when the view is
        // recreated, not on every resume.
        try {
            getRentals();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return view;
    }

    private void getRentals() throws JSONException, UnsupportedEncodingException {
        // A new client per call is kept in the field so onDestroy can cancel its requests.
        myHttpClient = new MyHttpClient();

        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());

        RequestModel requestModel = requestDataProvider.getRentals();
        // The anonymous TypeToken subclass keeps the full generic list type at runtime for the
        // handler to build the items.
        Type type = new TypeToken<ServerResponse<ArrayList<OwnerItem>>>() {
        }.getType();


        myHttpClient.post(getActivity(), requestModel.getUrl(),
                requestModel.getEntity(), "application/json",
                new ServerResponseHandler<ArrayList<OwnerItem>>(type) {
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
                    public void onServerSuccess(ArrayList<OwnerItem> data, String message) {
                        // A response that arrives after the fragment has left its activity is
                        // ignored, so no view is touched without a context.
                        if (getActivity() != null) {

                            // A null list and an empty list both lead to the same empty-state row.
                            if (data != null && !data.isEmpty()) {
                                populateMyRentalsItems(data);
                            } else {
                                setEmptyList();
                            }
                        }
                    }
                });
    }

    /**
     * Swaps the grid for a vertical list holding the EMPTY_MY_RENTALS empty-state adapter, then
     * removes the loading view.
     */
    private void setEmptyList() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        EmptySearchAdapter searchAdapter = new EmptySearchAdapter(getActivity(), Parameters.EMPTY_MY_RENTALS);
        recyclerView.setAdapter(searchAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        showContentView();
    }

    private void populateMyRentalsItems(ArrayList<OwnerItem> data) {

        // The field now refers to the server's list, and the adapter is given that same list.
        myItems = data;

        MyItemsAdapter myItemsAdapter = new MyItemsAdapter(getActivity(), myItems);
        recyclerView.setAdapter(myItemsAdapter);

        // A tapped rental opens by its id and name, with false as the third argument to goToItem.
        myItemsAdapter.setOnItemClick(new MyItemsAdapter.OnItemClick() {
            @Override
            public void onClick(OwnerItem myItem) {
                ((MainActivity) getActivity()).goToItem(myItem.getItemId(), myItem.getName(), false);

            }
        });

        showContentView();
    }

    /**
     * Sends every request error to the base fragment's error display inside the root layout.
     */
    private void setError(String message) {
        setError(root, message);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels pending requests so a late response does not reach a destroyed fragment.
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }
}
