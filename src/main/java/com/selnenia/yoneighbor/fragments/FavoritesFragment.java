/*
 * Shows the user's favourite items in a two-column grid, fetched from the server when the view is
 * created. getFavorites posts a JSON request. A non-empty result goes to a FavoritesAdapter whose
 * clicks open the item through MainActivity, while a null or empty result swaps in an empty-state
 * adapter with a vertical list. Errors show a message on the root layout, the search menu entry
 * opens search, and onDestroy cancels the client's pending requests.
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
import com.selnenia.yoneighbor.adapters.FavoritesAdapter;
import com.selnenia.yoneighbor.models.Favorites;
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

public class FavoritesFragment extends BaseFragment {

    private RecyclerView recyclerView;
    /**
     * The whole list is replaced by each successful load.
     */
    private ArrayList<Favorites> myItems = new ArrayList<>();
    private MyHttpClient myHttpClient;
    private LinearLayout root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = withLoadingView(inflater, R.layout.fragment_receycler_view);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        if (getActivity() != null)
            ((MainActivity) getActivity()).changeToolbarName(getString(R.string.my_favorites_string));
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        root = (LinearLayout) view.findViewById(R.id.root);

        // Two columns; the spacing decoration is given the same span count, 2.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);

        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.addItemDecoration(new GridItemSpacesDecoration(2));

        // If building the request fails, the error is only printed and no request is sent.
        try {
            getFavorites();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * A new client is stored in the field each time so that onDestroy can cancel its requests.
     */
    private void getFavorites() throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.getFavoriteItems();

        Type type = new TypeToken<ServerResponse<ArrayList<Favorites>>>() {
        }.getType();

        // The body is sent as an entity with content type application/json, not as form params.
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<ArrayList<Favorites>>(type) {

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
            public void onServerSuccess(ArrayList<Favorites> data, String message) {
                // A null list and an empty list both lead to the empty state.
                if (data != null &&
                        !data.isEmpty()) {
                    populateFavorites(data);
                } else {
                    setEmptyList();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Shows the content after every outcome, including errors.
                showContentView();
            }
        });
    }

    /**
     * Swaps the grid for a one-column vertical list so the single empty-state view spans the
     * width, then shows the content.
     */
    private void setEmptyList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        EmptySearchAdapter emptyAdapter = new EmptySearchAdapter(getActivity(), Parameters.EMPTY_MY_FAVORITES);
        recyclerView.setAdapter(emptyAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);
        showContentView();
    }

    /**
     * Keeps the list in myItems and opens an item on click unless its status equals
     * Parameters.ITEM_NOT_AVAILABLE, in which case the click does nothing.
     */
    private void populateFavorites(ArrayList<Favorites> data) {
        myItems = data;
        FavoritesAdapter myFavoritesAdapter = new FavoritesAdapter(getActivity(), myItems);
        recyclerView.setAdapter(myFavoritesAdapter);
        myFavoritesAdapter.setOnItemClick(new FavoritesAdapter.OnItemClick() {
            @Override
            public void onClick(Favorites myItem) {
                // Items with status 13 cannot be opened
                if (myItem.getItemStatus() != Parameters.ITEM_NOT_AVAILABLE) {
                    ((MainActivity) getActivity()).goToItem(myItem.getItemId(), myItem.getName(), false);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the search item is handled here; any other item returns false so that others can handle
     * it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.search:
                ((MainActivity) getActivity()).goToSearchFragment();
                result = true;
                break;
        }
        return result;
    }

    private void setError(String msg) {
        setError(root, msg);
    }

    /**
     * Cancels requests still pending when the fragment is destroyed, so their callbacks do not
     * reach a torn-down view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }
}
