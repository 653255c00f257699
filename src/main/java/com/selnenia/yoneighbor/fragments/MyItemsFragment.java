/*
 * Shows the owner's items in a two-column grid and fetches them from the server again each time
 * the fragment resumes. Creating the fragment through newInstance puts it into a rent-out mode. In
 * that mode it keeps the user id and name from the arguments and filters the fetched list by item
 * status. An empty result then shows a different empty-state message, and tapping an item opens
 * the rent flow for that user instead of the item's own screen. Every request failure is shown as
 * an error inside the root layout, and pending requests are cancelled when the fragment is
 * destroyed.
 */
package com.selnenia.yoneighbor.fragments;

import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * Acts as its own click listener, but only for the rent_out button wired in onCreateView.
 */
public class MyItemsFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private MyHttpClient myHttpClient;
    /**
     * Starts empty and is replaced by the server's list in populateOwnersItems, so it always
     * points at the last list received.
     */
    private ArrayList<OwnerItem> myItems = new ArrayList<>();
    private RelativeLayout root;
    private TextView rentOut;
    /**
     * The name and userId identify the user an item is being rented to; they are only read from
     * the arguments and passed on to goToRentMyItem.
     */
    private String name;
    private int userId;
    /**
     * Set to true only when arguments exist. It decides three things: whether items are filtered,
     * which empty-state message is shown, and where a tapped item leads.
     */
    private Boolean toRentTheItem = false;

    /**
     * Stores the keys "userId" and "userName", which onCreateView reads back under the same names;
     * any fragment made here is therefore in rent-out mode.
     */
    public static MyItemsFragment newInstance(int userId, String name) {
        MyItemsFragment myItemsFragment = new MyItemsFragment();
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        args.putString("userName", name);
        myItemsFragment.setArguments(args);
        return myItemsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is cast to MainActivity, so this fragment only works inside that activity; the
        // null check skips the call when no activity is attached.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideImageInToolbar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onCreateView, so recyclerView, root and the rent-out flag are
        // already set when the request starts; coming back to this screen refetches the list.
        try {
            getOwnersItems();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // withLoadingView wraps the layout with the base fragment's loading state, which stays
        // until showContentView is called from one of the result paths.
        View view = withLoadingView(inflater, R.layout.fragment_my_items);
        ((MainActivity) getActivity()).disableToolbarClick();
        setHasOptionsMenu(true);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        rentOut = (TextView) view.findViewById(R.id.rent_out);
        root = (RelativeLayout) view.findViewById(R.id.root);

        // Two columns, matching the spacing decoration added just below; the empty-state paths
        // later replace this manager with a vertical linear one.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.addItemDecoration(
                new GridItemSpacesDecoration(2));

        // arguments are only passed when an item is being picked to rent out to a user
        if (getArguments() != null) {
            userId = getArguments().getInt("userId");
            name = getArguments().getString("userName");
            toRentTheItem = true;
        }

        rentOut.setOnClickListener(this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first keeps items left by another fragment's menu from piling up before
        // menu_main is inflated.
        if (menu != null) {
            menu.clear();
        }
        inflater.inflate(R.menu.menu_main, menu);

        super.onCreateOptionsMenu(menu, inflater);

        ((MainActivity) getActivity()).hideImageInToolbar();
        ((MainActivity) getActivity()).disableToolbarClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only search is handled here; returning false for any other item lets the event go on to
        // other handlers.
        switch (item.getItemId()) {

            case R.id.search:
                ((MainActivity) getActivity()).goToSearchFragment();
                return true;
        }

        return false;
    }

    private void getOwnersItems() throws JSONException, UnsupportedEncodingException {

        // A new client is made on every fetch and kept in the field, so onDestroy cancels through
        // the most recent one.
        myHttpClient = new MyHttpClient();

        RequestModel requestModel = new RequestDataProvider(getActivity()).getOwnersItems("");
        // The anonymous TypeToken subclass keeps the full generic type
        // ServerResponse<ArrayList<OwnerItem>>, which erasure would otherwise lose, so the handler
        // can build the typed list.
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
                        // The response can arrive after the fragment has left its activity; in
                        // that case nothing is drawn.
                        if (getActivity() != null) {

                            // A null list and an empty list are treated the same. In rent-out mode
                            // the empty message is the one used from messages; otherwise it is the
                            // plain empty-items one.
                            if (data != null && !data.isEmpty()) {
                                populateOwnersItems(data);
                            } else {
                                if (toRentTheItem) {
                                    setEmptyListFromMessages();

                                } else {
                                    setEmptyList();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Swaps the grid for a vertical list holding a single empty-state adapter keyed by
     * EMPTY_MY_ITEMS, then removes the loading view.
     */
    private void setEmptyList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        EmptySearchAdapter searchAdapter = new EmptySearchAdapter(getActivity(), Parameters.EMPTY_MY_ITEMS);
        recyclerView.setAdapter(searchAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        showContentView();
    }

    /**
     * Same as setEmptyList, except that the adapter is keyed by EMPTY_MY_ITEMS_FROM_MESSAGES, the
     * message used when picking an item to rent out.
     */
    private void setEmptyListFromMessages() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        EmptySearchAdapter searchAdapter = new EmptySearchAdapter(getActivity(), Parameters.EMPTY_MY_ITEMS_FROM_MESSAGES);
        recyclerView.setAdapter(searchAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        showContentView();
    }

    private void populateOwnersItems(ArrayList<OwnerItem> data) {

        // myItems now refers to the server's list itself, so the removal below changes that same
        // list.
        myItems = data;

        // when renting out, keep only items with status 3 or 12
        if (toRentTheItem) {

            // Items to drop are gathered first and removed after the loop, so the index-based loop
            // never runs over a list that is shrinking. An item is dropped only when its status
            // equals neither ITEM_PAID nor ITEM_AVAILABLE; for example, one matching ITEM_PAID
            // fails the first test and is kept.
            ArrayList<OwnerItem> removedItems = new ArrayList<>();
            for (int i = 0; i < myItems.size(); i++) {
                if (Integer.valueOf(myItems.get(i).getItemStatus()) != Parameters.ITEM_PAID) {
                    if (Integer.valueOf(myItems.get(i).getItemStatus()) != Parameters.ITEM_AVAILABLE) {
                        removedItems.add(myItems.get(i));
                    }
                }
            }
            myItems.removeAll(removedItems);
        }

        // The server list was non-empty to get here, so a size of 0 can only come from the
        // rent-out filter removing everything, which is why the messages variant is shown.
        if (myItems.size() == 0) {
            setEmptyListFromMessages();
        } else if (myItems.size() != 0) {
            MyItemsAdapter myItemsAdapter = new MyItemsAdapter(getActivity(), myItems);
            recyclerView.setAdapter(myItemsAdapter);

            // The click target depends on the mode: in rent-out mode it passes the chosen item
            // with the userId and name taken from the arguments, and otherwise it opens the item's
            // own screen.
            myItemsAdapter.setOnItemClick(new MyItemsAdapter.OnItemClick() {
                @Override
                public void onClick(OwnerItem myItem) {
                    if (toRentTheItem) {
                        ((MainActivity) getActivity()).goToRentMyItem(myItem, userId, name);
                    } else {
                        ((MainActivity) getActivity()).goToMyItem(myItem);
                    }
                }
            });

        } else {
            setEmptyList();
        }

        showContentView();
    }

    /**
     * Routes every request error to the base fragment's error display inside the root layout.
     */
    private void setError(String message) {
        setError(root, message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops pending requests so their callbacks do not try to update a fragment that is gone.
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the rent_out view is handled; clicks from any other id do nothing.
        switch (v.getId()) {
            case R.id.rent_out:
                ((MainActivity) getActivity()).goToRentout();


        }
    }
}
