/*
 * Builds the home screen: a horizontal strip of categories, a vertical list of the selected
 * category's subcategories, and a collapsing title bar. onCreateView starts two GET requests. The
 * categories reply fills both lists and selects the first category. The conversations reply
 * records each session's read state in ApplicationContext and posts a SendMessageEvent. Category
 * taps swap the subcategory list and title, subcategory taps hand the id and name to
 * MainActivity.getItems, and the search menu item opens the search screen. Both requests assign
 * the same myHttpClient field, so it ends up holding the conversations client.
 */
package com.selnenia.yoneighbor.fragments;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenia.yoneighbor.ApplicationContext;
import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.CategoryRecyclerAdapter;
import com.selnenia.yoneighbor.adapters.CustomSpeedLineaLayoutManager;
import com.selnenia.yoneighbor.adapters.SubCategoryRecyclerAdapter;
import com.selnenia.yoneighbor.models.Category;
import com.selnenia.yoneighbor.models.Conversation;
import com.selnenia.yoneighbor.models.SendMessageEvent;
import com.selnenia.yoneighbor.models.Subcategory;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class MainFragment extends BaseFragment {

    private RecyclerView categoryRecycler;
    private RecyclerView subCategoryRecycler;

    /**
     * getConversations runs after getCategories and overwrites this field, so it holds the client
     * of the later request.
     */
    private MyHttpClient myHttpClient;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private TextView title;
    private CoordinatorLayout root;
    private CategoryRecyclerAdapter categoryRecyclerAdapter;
    private SubCategoryRecyclerAdapter subCategoryRecyclerAdapter;

    /**
     * The list shown in the vertical recycler. It is replaced by the tapped category's list on
     * each category tap.
     */
    private ArrayList<Subcategory> subcategories = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        View parent = withLoadingView(inflater, R.layout.fragment_main);
        setHasOptionsMenu(true);

        categoryRecycler = parent.findViewById(R.id.horizontal_recycler_view);
        subCategoryRecycler = parent.findViewById(R.id.vertical_recycler_view);
        appBarLayout = parent.findViewById(R.id.appbarLayout);
        collapsingToolbarLayout = parent.findViewById(R.id.collapsing_toolbar);
        title = parent.findViewById(R.id.title);
        root = parent.findViewById(R.id.root);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {


                // verticalOffset is 0 when the bar is fully expanded and grows negative as it
                // collapses. For example, -70 / 3.5 gives -20, so the toolbar turns 20 degrees
                // around its X axis. The zero duration applies each angle at once.
                collapsingToolbarLayout.animate().rotationX((float) Math.abs(verticalOffset / 3.5)).setDuration(0);
            }
        });

        // Categories are requested first, then conversations. Each failure is only logged, so the
        // second request still runs.
        try {
            getCategories();

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            getConversations();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return parent;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true only for search, so every other item falls through to default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.search:
                ((MainActivity) getActivity()).goToSearchFragment();
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }


    /**
     * The horizontal adapter is given its layout manager and recycler as well as the data. The tap
     * handler uses subCategoryRecyclerAdapter, which populateVerticalList creates just below.
     */
    private void setCategoriesRecycler(final ArrayList<Category> categories) {
        final LinearLayoutManager horizontalLayoutManager = new CustomSpeedLineaLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        categoryRecyclerAdapter = new CategoryRecyclerAdapter(getActivity(), categories, horizontalLayoutManager, categoryRecycler);
        categoryRecycler.setLayoutManager(horizontalLayoutManager);
        categoryRecycler.setAdapter(categoryRecyclerAdapter);

        categoryRecyclerAdapter.setOnCategoryClick(new CategoryRecyclerAdapter.OnCategoryClick() {
            @Override
            public void OnClick(int position) {
                subcategories = categories.get(position).getSubCategory();
                subCategoryRecyclerAdapter.updateList(subcategories);
                // An empty name keeps the previous title while the subcategory list still changes.
                if (!TextUtils.isEmpty(categories.get(position).getCategoryName()))
                    title.setText(categories.get(position).getCategoryName());
            }
        });

        populateVerticalList(categories);

    }

    /**
     * Shows the first category's subcategories and name by default. For a null or empty list no
     * adapter is built, but the loading view is still replaced by the content.
     */
    private void populateVerticalList(final ArrayList<Category> categories) {
        if (categories != null && !categories.isEmpty()) {

            subcategories = categories.get(0).getSubCategory();
            if (!TextUtils.isEmpty(categories.get(0).getCategoryName()))
                title.setText(categories.get(0).getCategoryName());

            LinearLayoutManager verticalLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            subCategoryRecyclerAdapter = new SubCategoryRecyclerAdapter(getActivity(), subcategories);
            subCategoryRecycler.setLayoutManager(verticalLinearLayoutManager);
            subCategoryRecycler.setAdapter(subCategoryRecyclerAdapter);

            subCategoryRecyclerAdapter.setOnSubCategoryPress(new SubCategoryRecyclerAdapter.OnSubCategoryPress() {
                @Override
                public void OnClick(int id, String name) {
                    ((MainActivity) getActivity()).getItems(id, name);
                }
            });
        }
        showContentView();
    }

    /**
     * Each failure callback shows its message on the root layout. Only a successful reply, with
     * the activity still attached, builds the lists.
     */
    private void getCategories() throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        GetRequestModel getRequestModel = requestDataProvider.getCategories();

        Type type = new TypeToken<ServerResponse<ArrayList<Category>>>() {
        }.getType();
        myHttpClient.get(getRequestModel.getUrl(), getRequestModel.getParams()
                , new ServerResponseHandler<ArrayList<Category>>(type) {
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
                    public void onServerSuccess(ArrayList<Category> data, String message) {
                        // Dropped when the fragment was detached meanwhile: onDestroy cancels only
                        // the conversations request.
                        if (getActivity() != null)
                            setCategoriesRecycler(data);
                    }
                });
    }

    /**
     * Shows the message on the coordinator root through BaseFragment.
     */
    private void setError(String error) {
        setError(root, error);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }

    /**
     * Failures in this request are ignored silently and leave the stored conversation state
     * unchanged.
     */
    private void getConversations() throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        GetRequestModel getRequestModel = requestDataProvider.getConversations();

        Type type = new TypeToken<ServerResponse<ArrayList<Conversation>>>() {
        }.getType();
        myHttpClient.get(getRequestModel.getUrl(), getRequestModel.getParams()
                , new ServerResponseHandler<ArrayList<Conversation>>(type) {
                    @Override
                    public void onConnectivityError(String message) {


                    }

                    @Override
                    public void onDataError(String message) {

                    }

                    @Override
                    public void onServerFailure(String message) {

                    }

                    @Override
                    public void onServerSuccess(ArrayList<Conversation> data, String message) {

                        // An empty or missing list, or a detached fragment, leaves the previous
                        // conversation map in ApplicationContext as it was.
                        if (getActivity() != null && data != null && !data.isEmpty()) {
                            // Maps each session id to true when unread and false when read. If a
                            // session id repeats, the later entry overwrites the earlier one.
                            HashMap<String, Boolean> myConversations = new HashMap<>();
                            for (int i = 0; i < data.size(); i++) {
                                if (!data.get(i).isRead()) {
                                    myConversations.put(data.get(i).getSessionId(), true);
                                } else {
                                    myConversations.put(data.get(i).getSessionId(), false);
                                }

                            }
                            // The new map replaces the application-wide one, and only then is the
                            // event posted, so anything reacting to it reads the updated map.
                            ApplicationContext.getInstance().setConversationList(myConversations);
                            EventBus.getDefault().post(new SendMessageEvent("", false));

                        }


                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

}
