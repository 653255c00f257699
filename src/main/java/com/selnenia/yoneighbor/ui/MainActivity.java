/*
 * Hosts the app's main screen: a toolbar, a left navigation drawer built from an expandable list,
 * a filters drawer, and one content frame whose fragments are swapped by the navigation methods
 * below. Fragments call the public go-to methods, which set currentFragment, commit a transaction
 * (often with a named back-stack entry) and usually retitle the toolbar through changeToolbarName,
 * which also saves the title in SecurePreferences so it can be restored. Push notifications arrive
 * as an Intent "type" extra whose first two digits pick a destination, both at launch and through
 * onNewIntent, while a broadcast receiver and EventBus events only refresh the drawer's
 * notification and message dots. Login state is read from the stored USER_TOKEN each time a
 * decision needs it, and onCreate must assign fragmentManager before handlePush runs.
 */
package com.selnenia.yoneighbor.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.fcmlibrary.api.PushProxy;
import com.selnenia.fcmlibrary.exception.PushException;
import com.selnenia.fcmlibrary.fcm.FCMAdditionalMethods;
import com.selnenia.fcmlibrary.local.RegistrationSharedPreference;
import com.selnenia.fcmlibrary.utils.PushUtils;
import com.selnenia.yoneighbor.ApplicationContext;
import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.ExpandableListAdapter;
import com.selnenia.yoneighbor.dialogs.VerificationDialogFragment;
import com.selnenia.yoneighbor.fragments.ChangeStatusFragment;
import com.selnenia.yoneighbor.fragments.ConversationsFragment;
import com.selnenia.yoneighbor.fragments.DisplayFragment;
import com.selnenia.yoneighbor.fragments.EditItemDetailsFragment;
import com.selnenia.yoneighbor.fragments.EditItemFragment;
import com.selnenia.yoneighbor.fragments.EditLocationFragment;
import com.selnenia.yoneighbor.fragments.FavoritesFragment;
import com.selnenia.yoneighbor.fragments.FiltersDrawerFragment;
import com.selnenia.yoneighbor.fragments.ItemsFragment;
import com.selnenia.yoneighbor.fragments.MainFragment;
import com.selnenia.yoneighbor.fragments.MessagesFragment;
import com.selnenia.yoneighbor.fragments.MyItemsFragment;
import com.selnenia.yoneighbor.fragments.MyProfileFragment;
import com.selnenia.yoneighbor.fragments.MyRentalsFragment;
import com.selnenia.yoneighbor.fragments.MySingleItemFragment;
import com.selnenia.yoneighbor.fragments.NotificationsFragment;
import com.selnenia.yoneighbor.fragments.NotificationsSettingsFragment;
import com.selnenia.yoneighbor.fragments.ProfileFragment;
import com.selnenia.yoneighbor.fragments.RentOutFragment;
import com.selnenia.yoneighbor.fragments.RentOutPhotoFragment;
import com.selnenia.yoneighbor.fragments.RenteeCreateRentRequestFragment;
import com.selnenia.yoneighbor.fragments.RentingItemOwnerCreate;
import com.selnenia.yoneighbor.fragments.RentingItemOwnerExtend;
import com.selnenia.yoneighbor.fragments.RentingMyItem;
import com.selnenia.yoneighbor.fragments.SearchFragment;
import com.selnenia.yoneighbor.fragments.SettingsFragment;
import com.selnenia.yoneighbor.fragments.SingleItemFragment;
import com.selnenia.yoneighbor.fragments.SpeakToYoNeighborFragment;
import com.selnenia.yoneighbor.interfaces.FilterSettingsListener;
import com.selnenia.yoneighbor.interfaces.FiltersDrawerListener;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Conversation;
import com.selnenia.yoneighbor.models.ExpandedMenuModel;
import com.selnenia.yoneighbor.models.Image;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.models.MessageWrapper;
import com.selnenia.yoneighbor.models.Messages;
import com.selnenia.yoneighbor.models.Notification;
import com.selnenia.yoneighbor.models.OwnerItem;
import com.selnenia.yoneighbor.models.PushEvent;
import com.selnenia.yoneighbor.models.SendMessageEvent;
import com.selnenia.yoneighbor.models.User;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.ProfileHelper;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.server.VerificationHelper;
import com.selnenia.yoneighbor.utilities.DialogHelper;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.selnenia.yoneighbor.widget.BaseActivity;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the filters-drawer callbacks (open, close, query, applyFilters) and the
 * verification-complete callback, so the filters fragment and the verification dialog can reach
 * this activity through those interfaces.
 */
public class MainActivity extends BaseActivity
        implements FiltersDrawerListener, FilterSettingsListener, VerificationDialogFragment.OnVerifyComplete {

    /**
     * Action the drawer receiver listens for. The receiver is registered only between onResume and
     * onPause, so broadcasts sent while the activity is paused never reach it.
     */
    public static final String ACTION_UPDATE_DRAWER = "updateDrawer";

    /**
     * Snooze length for the rate prompt: 2629746000 ms is about 30.4 days. It is added to the
     * current time when the user picks remind-me-later.
     */
    private static final long ONE_MONTH_MS = 2629746000L;

    /**
     * Header label that shows the cached username; clicking it opens the user's own profile.
     */
    public TextView username;
    /**
     * Last fragment this class put in the frame. The navigation methods set it; back-stack pops do
     * not. The broadcast receiver checks its type to decide whether a dot is needed.
     */
    private Fragment currentFragment;
    /**
     * Cached support fragment manager, assigned in onCreate and reassigned by most navigation
     * methods. handlePush and goToRentout use it without reassigning it, so they depend on
     * onCreate having set it.
     */
    private FragmentManager fragmentManager;
    private Toolbar toolbar;
    /**
     * Avatar inside the toolbar, used on chat screens. changeToolbarName hides it and
     * setMessageActionBarTitle shows it.
     */
    private CircleImageView userImage;
    private CircleImageView profileImage;
    private TextView toolbarTitle;
    private DrawerLayout mDrawerLayout;
    private LinearLayout root;
    private MyHttpClient myHttpClient;
    private NavigationView filtersDrawer;
    private ExpandableListView expandableList;
    private ExpandableListAdapter mMenuAdapter;
    private List<ExpandedMenuModel> listDataHeader;
    private HashMap<ExpandedMenuModel, List<String>> listDataChild;
    /**
     * A single progress dialog shared by the verification flow: sendVerificationCode shows it in
     * onStart and hides it in onFinish.
     */
    private ProgressDialog progressDialog;
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Drawer destination chosen last. onBackPressed uses it to restore the toolbar title once the
     * back stack is empty. It starts at home.
     */
    private int selectedPosition = Parameters.POSITION_HOME;
    // capture my image
    private String mCurrentPhotoPath = null;
    /**
     * These camera and gallery holders are only stored and returned by the accessors near the end
     * of the class; nothing else here reads them.
     */
    private Uri mCapturedImageURI = null;
    // select from gallery
    private ArrayList<String> mPathList;
    /**
     * Handler and runnable are kept in fields so onDestroy can remove a rate prompt that is still
     * pending.
     */
    private Handler rateDialogHandler;
    private Runnable runnable;

    private static final int FILTER_ITEMS = 0;
    private static final int FILTER_SEARCH = 1;

    /**
     * Runs only when a user token is stored. It parses the first two characters of the "type"
     * extra and lights the notification dot for one set of codes or the message dot for another.
     * Example: "1542" gives 15, so updateMessageList(true) runs unless a MessagesFragment is
     * current. Codes in neither list are ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("type")) {
                if (!TextUtils.isEmpty(intent.getStringExtra("type"))) {
                    if (!TextUtils.isEmpty(SecurePreferences.getInstance(MainActivity.this).getString("USER_TOKEN"))) {
                        // Expects the extra to start with two digits. A one-character or
                        // non-numeric value makes substring or Integer.valueOf throw inside
                        // onReceive.
                        int type = Integer.valueOf(intent.getStringExtra("type").substring(0, 2));
                        switch (type) {
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 22:
                            case 23:
                            case 24:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 30:
                            case 31:
                            case 32:
                            case 34:
                            case 35:
                                // Nothing is lit while a NotificationsFragment is the current
                                // fragment, or before both the adapter and a current fragment
                                // exist.
                                if (mMenuAdapter != null && currentFragment != null && !(currentFragment instanceof NotificationsFragment)) {
                                    mMenuAdapter.updateNotificationList(true);
                                }
                                break;
                            case 15:
                            case 16:
                            case 21:
                                // Same rule for the message dot, with MessagesFragment as the
                                // screen that suppresses it.
                                if (mMenuAdapter != null && currentFragment != null && !(currentFragment instanceof MessagesFragment)) {
                                    mMenuAdapter.updateMessageList(true);
                                }
                                break;
                        }
                    }
                }
            }
        }
    };
    /**
     * Whether the drawer shows the notification dot. The two profile requests write it, and so
     * does PushEvent. The profile paths refresh the adapter only when the value changes; PushEvent
     * refreshes it every time.
     */
    private boolean showNotifications = false;

    public boolean isShowNotifications() {
        return showNotifications;
    }

    public void setShowNotifications(boolean showNotifications) {
        this.showNotifications = showNotifications;
    }

    /**
     * Fragments can read and replace the title view through this pair; changeToolbarName and the
     * other title helpers write to whichever view is stored here.
     */
    public TextView getToolbarTitle() {
        return toolbarTitle;
    }

    public void setToolbarTitle(TextView toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here and unregistration in onPause keep the pair balanced. Moving only one
        // of them would break the balance, and unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_DRAWER);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registers the @Subscribe handlers below; onDestroy unregisters them.
        EventBus.getDefault().register(this);

        // initialize toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        userImage = (CircleImageView) toolbar.findViewById(R.id.user_image);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // Initial title. The support action bar's own title is blanked two lines below so only
        // this custom TextView shows text.
        toolbarTitle.setText(getResources().getString(R.string.app_name));
        // customize toolbar
        root = (LinearLayout) findViewById(R.id.root);
        setSupportActionBar(toolbar);
        // remove title set by support action bar
        getSupportActionBar().setTitle("");

        // Built once here and reused, so show and hide in the verification callbacks act on the
        // same dialog.
        progressDialog = DialogHelper.initProgressDialog(this, getString(R.string.loading), false, false);

        // get and set drawers
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The left drawer's entries come from this ExpandableListView, not from the NavigationView
        // menu. Clicks are handled by the group and child listeners set below.
        expandableList = (ExpandableListView) findViewById(R.id.navigation_expandable);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Second drawer, which holds FiltersDrawerFragment. It is locked closed to swipes further
        // down, so only openDrawer shows it.
        filtersDrawer = (NavigationView) findViewById(R.id.filtersDrawer);

//Setting up the navigation drawer content.
        // set header view to do a stuff with
        setupDrawerContent(navigationView);
        View headerView = navigationView.getHeaderView(0);
        username = (TextView) headerView.findViewById(R.id.username);
        profileImage = (CircleImageView) headerView.findViewById(R.id.profile_image);

        // header username opens my profile, header image opens settings
        username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored id at click time. goToMyProfile does nothing when it is empty,
                // for example for a logged-out user.
                goToMyProfile(SecurePreferences.getInstance(MainActivity.this).getString("userId"), SecurePreferences.getInstance(MainActivity.this).getString("USER_USERNAME"));
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 7 is the settings header in prepareListData, so the header image opens
                // SettingsFragment for a logged-in user and the login dialog otherwise.
                goToFragment(7);
            }
        });
        // Fills the header right away from values cached by an earlier getMyProfile. The
        // getMyProfile call below refreshes the cache but does not redraw these views.
        final String savedUsername = String.valueOf(SecurePreferences.getInstance(this).getString("USER_USERNAME"));
        String savedImageURL = SecurePreferences.getInstance(this).getString("USER_IMAGE");
        if (savedUsername != null) {
            username.setText(savedUsername);
        }
        if (!TextUtils.isEmpty(savedImageURL)) {
            // Picasso shows the placeholder while it loads the stored image URL. Without a URL the
            // default drawable is set directly.
            Picasso.with(this).load(savedImageURL).placeholder(R.drawable.username).into(profileImage);
        } else {
            profileImage.setImageResource(R.drawable.username);
        }
        // Must run before the adapter is built, because the adapter reads listDataHeader and
        // listDataChild. The login/logout label is fixed at this moment from USER_TOKEN.
        prepareListData();
        mMenuAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
// setting list adapter
        expandableList.setAdapter(mMenuAdapter);

// ExpandableListView on child click listener

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                String child = (String) mMenuAdapter.getChild(groupPosition, childPosition);
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Only group 2 (my stuff) has children, so childPosition alone picks the target: 0
                // my items, 1 favorites, 2 rentals. Each one needs a stored token and records
                // selectedPosition for onBackPressed.
                switch (childPosition) {
                    case 0:

                        if (!TextUtils.isEmpty(SecurePreferences.getInstance(MainActivity.this).getString("USER_TOKEN"))) {
                            selectedPosition = Parameters.POSITION_MY_ITEMS;
                            changeToolbarName(getString(R.string.my_items_string));
                            MyItemsFragment myItemsFragment = new MyItemsFragment();
                            // Commits without a back-stack entry, so pressing back does not return
                            // to the screen this replaced.
                            fragmentManager.beginTransaction().replace(R.id.frame, myItemsFragment).commit();
                            // collapse the view
                            expandableList.collapseGroup(groupPosition);
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        } else {
                            askToLoginDialog();
                        }

                        break;
                    case 1:
                        if (!TextUtils.isEmpty(SecurePreferences.getInstance(MainActivity.this).getString("USER_TOKEN"))) {
                            selectedPosition = Parameters.POSITION_MY_FAVORITES;
                            changeToolbarName(getString(R.string.my_favorites_string));
                            FavoritesFragment favoritesFragment = new FavoritesFragment();
                            fragmentManager.beginTransaction().replace(R.id.frame, favoritesFragment).commit();
                            // collapse the view
                            expandableList.collapseGroup(groupPosition);
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        } else {
                            askToLoginDialog();
                        }

                        break;
                    case 2:
                        if (!TextUtils.isEmpty(SecurePreferences.getInstance(MainActivity.this).getString("USER_TOKEN"))) {
                            selectedPosition = Parameters.POSITION_MY_RENTALS;
                            changeToolbarName(getString(R.string.my_rentals_string));
                            MyRentalsFragment myRentalsFragment = new MyRentalsFragment();
                            fragmentManager.beginTransaction().replace(R.id.frame, myRentalsFragment).commit();
                            // collapse the view
                            expandableList.collapseGroup(groupPosition);
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        } else {
                            askToLoginDialog();
                        }
                        break;
                }
                // Returns true for every child so the click counts as handled, including positions
                // that have no case.
                return true;
            }
        });
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                boolean shouldCloseDrawer = true;
                if (groupPosition == 2) {
                    // clicked my stuff, let the group expand
                    shouldCloseDrawer = false;
                } else {
                    // close my stuff drawer in case it's opened and go to right fragment
                    expandableList.collapseGroup(2);
                    goToFragment(groupPosition);
                }
                return shouldCloseDrawer;
            }
        });

        // The lock stops edge swipes from opening the filters drawer. openDrawer still opens it
        // from code, because DrawerLayout lock modes only limit user gestures.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, filtersDrawer);

        // Links the toolbar navigation icon to the left drawer. Both overrides only call super.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

        };
        // set toggle
        new Handler().post(new Runnable() {
            // The Handler post queues this on the main looper, so the back-stack listener is added
            // only after onCreate returns.
            @Override
            public void run() {
                // set toggle whenever fragment changed
                getSupportFragmentManager().addOnBackStackChangedListener(
                        new FragmentManager.OnBackStackChangedListener() {
                            public void onBackStackChanged() {
                                // With at least one entry, the toolbar shows an up arrow whose
                                // click pops through onBackPressed. At zero entries, syncState
                                // restores the drawer icon and the click opens the left drawer
                                // instead.
                                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            onBackPressed();
                                        }
                                    });
                                } else {
                                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                    actionBarDrawerToggle.syncState();
                                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mDrawerLayout.openDrawer(GravityCompat.START);
                                        }
                                    });
                                }
                            }
                        });
            }
        });

        try {
            // Refreshes the cached user data and the notification dot. If building the request
            // fails, the error is only printed and startup continues.
            getMyProfile();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // On a fresh start no fragment exists yet, so both views start disabled.
        // setMessageActionBarTitle or enableToolbarClick turns them back on later.
        if (getSupportFragmentManager().findFragmentByTag("CONVERSATIONS") != null) {
            toolbarTitle.setEnabled(true);
            userImage.setEnabled(true);
        } else {

            toolbarTitle.setEnabled(false);
            userImage.setEnabled(false);
        }

        mDrawerLayout.addDrawerListener(actionBarDrawerToggle);
        // Called after the listener is added, so the hamburger icon matches the drawer's current
        // state.
        actionBarDrawerToggle.syncState();

        // put home fragment
        currentFragment = new MainFragment();
        // Must be assigned before handlePush below, because the notification cases in handlePush
        // commit through this field.
        fragmentManager = getSupportFragmentManager();
        // MainFragment is committed without a back-stack entry, so it is the base screen that
        // everything stacked later returns to.
        fragmentManager.beginTransaction()
                .replace(R.id.frame, currentFragment)
                .commit();

        try {
            // Throws when the user is not subscribed to FCM. The exception is only printed, so
            // startup continues without push registration.
            checkPushServices();
        } catch (PushException e) {
            e.printStackTrace();
        }

        // Handles a notification that launched the activity; later notifications arrive through
        // onNewIntent. Its transactions are queued after MainFragment's, so pushed screens stack
        // above it.
        handlePush(getIntent());

        // Second back-stack listener. After each change it looks at the fragment now in the frame:
        // SearchFragment or ItemsFragment gets a fresh filters fragment, any other fragment
        // removes it, and an empty frame leaves the filters drawer as it is.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                if (fragment != null) {
                    if (fragment instanceof SearchFragment || fragment instanceof ItemsFragment) {
                        createFiltersDrawer();
                    } else {
                        removeFiltersDrawer();
                    }
                }
            }
        });
        // Switches BaseActivity from its loading state to content. goToItem and
        // getConversationObject later toggle that state around their requests.
        showContentView();
        checkRateApp();
    }

    /**
     * The canRateApp preference drives the prompt. Missing means first launch: "0" is stored and
     * the timer starts. "-1" means the user chose to rate, and the prompt never returns. Any other
     * value is a time in milliseconds before which the prompt is skipped. Example: a stored "0"
     * parses to 0, which any current time exceeds, so later launches also start the timer until a
     * choice is made.
     */
    private void checkRateApp() {
        if (!SecurePreferences.getInstance(this).containsKey("canRateApp")) {
            SecurePreferences.getInstance(this).put("canRateApp", "0");
            startRateTimer();
        } else {
            if (!SecurePreferences.getInstance(this).getString("canRateApp").equals("-1")) {
                // check if already one month passed from last time I decided not to rate the app
                long currentTime = System.currentTimeMillis();
                // Long.parseLong expects a value written by this class; any other non-numeric
                // string would throw here.
                long displayTime = Long.parseLong(SecurePreferences.getInstance(this).getString("canRateApp"));
                if (currentTime >= displayTime) {
                    startRateTimer();
                }
            }
        }
    }

    private void startRateTimer() {
        // get random time between 10 to 60 seconds
        int time = new Random().nextInt(50) + 10;
        rateDialogHandler = new Handler();
        // The runnable is kept in a field so onDestroy can remove it before the dialog is
        // requested on a destroyed activity.
        rateDialogHandler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                showRateDialog();
            }
        }, time * 1000);
    }

    private void showRateDialog() {
        // Only the two buttons store anything. Rate now writes "-1", so checkRateApp never starts
        // the timer again. Remind later writes the current time plus ONE_MONTH_MS. If neither
        // button is pressed, canRateApp keeps its value and the timer starts again on the next
        // launch.
        DialogHelper.showAlertDialog(getActivity(), false, null, getString(R.string.rate_app_message),
                getString(R.string.rate_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preference is written before the store intent starts, so the choice
                        // is remembered even if nothing handles the intent.
                        SecurePreferences.getInstance(MainActivity.this).put("canRateApp", "-1");
                        Intent rateAppIntent = new Intent(Intent.ACTION_VIEW);
                        rateAppIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.selnenia.yoneighbor"));
                        startActivity(rateAppIntent);
                        dialog.dismiss();
                    }
                }, null, null, getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // save current time with one month added
                        long currentTime = System.currentTimeMillis();
                        // Example: at 1,000,000,000,000 ms the stored value becomes
                        // 1,002,629,746,000, about 30.4 days later.
                        currentTime += ONE_MONTH_MS;
                        SecurePreferences.getInstance(MainActivity.this).put("canRateApp", String.valueOf(currentTime));
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Registers the FCM token with PushProxy. When a registration GUID is already stored, it also
     * posts the push id to the app's server through registerPush.
     */
    private void checkPushServices() throws PushException {
        // This is the method to check if user is subscribed to fcm service and if not, an exception will be thrown
        if (!FCMAdditionalMethods.isUserSubscribedToFCM()) {
            throw new PushException(getString(R.string.error_not_registered_with_fcm));
        }

        String appId = PushUtils.getAppGUID(this);
        // Read before PushProxy.register is called, so it reflects whatever registration was
        // stored at that moment.
        String regId = RegistrationSharedPreference.getStored(this).getRegistrationGuid();
        PushProxy.register(this, FCMAdditionalMethods.getFCMToken(), appId, "1");

        // An empty stored GUID skips the server registration completely. Any failure to build the
        // request is only printed.
        if (!regId.equals("")) {
            try {
                registerPush();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Besides setting the title text, this saves the name under FRAGMENT_NAME for
     * revertToolbarBack, clears userId_message so the chat avatar click does nothing, hides the
     * avatar and closes the keyboard. Code that sets toolbarTitle directly skips all of this.
     */
    public void changeToolbarName(String name) {
        Methods.closeKeyboardAlternate(this);
        toolbarTitle.setText(name);
        SecurePreferences.getInstance(this).put("FRAGMENT_NAME", name);
        SecurePreferences.getInstance(getActivity()).put("userId_message", "");
        userImage.setVisibility(View.GONE);
    }

    /**
     * Chat-screen version: shows and enables the avatar and title, saves the title under
     * FRAGMENT_NAME, and attaches a click that opens the profile stored in userId_message. The id
     * is read at click time, so it only has to be stored before the click. An empty value makes
     * the click do nothing; a non-numeric one makes parseInt throw.
     */
    public void setMessageActionBarTitle(final String title , final String image){
        toolbarTitle.setText(title);
        SecurePreferences.getInstance(this).put("FRAGMENT_NAME", title);
        userImage.setVisibility(View.VISIBLE);
        toolbarTitle.setEnabled(true);
        userImage.setEnabled(true);
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(SecurePreferences.getInstance(MainActivity.this).getString("userId_message"))) {
                    // Passes itemId 0, no report option and notificationId 0, with the chat title
                    // as the back-stack name. goToProfile then picks the own or other-user
                    // fragment by comparing ids.
                    goToProfile(Integer.parseInt(SecurePreferences.getInstance(MainActivity.this).getString("userId_message")), 0, false, 0, title);
                }

            }
        });
        // An empty image leaves the avatar showing whatever it showed before, since only a
        // non-empty URL triggers a load.
        if (!TextUtils.isEmpty(image)){
            Picasso.with(this).load(image)
                    .error(R.drawable.username)
                    .placeholder(R.drawable.username).into(userImage);
        }
    }

    /**
     * Posts the device push id to the server. Success writes pushRegistered, which
     * showLogoutDialog checks before unregistering. The three-argument failure defers to
     * ServerResponseHandler; the other failure callbacks are empty.
     */
    private void registerPush() throws JSONException, UnsupportedEncodingException {
        MyHttpClient myHttpClient = new MyHttpClient();

        RequestDataProvider requestDataProvider = new RequestDataProvider(this);
        RequestModel requestModel = requestDataProvider.registerUserWithPushID(com.selnenia.yoneighbor.utilities.PushUtils.getPushId(this));

        Type type = new TypeToken<ServerResponse<String>>() {
        }.getType();

        myHttpClient.post(this, requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<String>(type) {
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
            public void onServerFailure(int responseCode, String data, String message) {
                super.onServerFailure(responseCode, data, message);
            }

            @Override
            public void onServerSuccess(String data, String message) {
                SecurePreferences.getInstance(MainActivity.this).put("pushRegistered", "registered");
            }
        });
    }

    /**
     * Turns on only the title. disableToolbarClick turns off both the title and the avatar.
     */
    public void enableToolbarClick() {
        toolbarTitle.setEnabled(true);
    }

    public void disableToolbarClick() {
        toolbarTitle.setEnabled(false);
        userImage.setEnabled(false);
    }

    /**
     * Reads the stored userId while building the request, so it has to run before showLogoutDialog
     * clears userId. The response is not used.
     */
    private void unregisterPush() throws JSONException, UnsupportedEncodingException {
        MyHttpClient myHttpClient = new MyHttpClient();

        RequestDataProvider requestDataProvider = new RequestDataProvider(this);
        RequestModel requestModel = requestDataProvider.unRegisterUserWithPushID(com.selnenia.yoneighbor.utilities.PushUtils.getPushId(this), SecurePreferences.getInstance(this).getString("userId"));

        Type type = new TypeToken<ServerResponse<Notification>>() {
        }.getType();

        myHttpClient.post(this, requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Notification>(type) {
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
            public void onServerFailure(int responseCode, Notification data, String message) {
                super.onServerFailure(responseCode, data, message);
            }

            @Override
            public void onServerSuccess(Notification data, String message) {

            }
        });
    }

    /**
     * The "type" extra holds a two-digit code followed by an optional numeric id. For example,
     * "11305" gives type 11 and id 305, while "36" gives id -1. Each code opens an item screen (as
     * owner or not), a conversation, a profile, the notifications list, or nothing; codes not
     * listed fall to the notifications list. Afterwards, a non-empty PushID extra is reported to
     * PushProxy as clicked.
     */
    private void handlePush(Intent intent) {
        if (intent != null && intent.hasExtra("type")) {
            if (!TextUtils.isEmpty(intent.getStringExtra("type"))) {
                // Both parts must be numeric; otherwise Integer.valueOf throws
                // NumberFormatException before any routing happens.
                int type = Integer.valueOf(intent.getStringExtra("type").substring(0, 2));
                int id = -1;
                // get id number after type
                if (intent.getStringExtra("type").length() > 2) {
                    id = Integer.valueOf(intent.getStringExtra("type").substring(2));
                }
                // Never changes, so passing !isOwner always sends false and opens the non-owner
                // SingleItemFragment.
                Boolean isOwner = true;
                switch (type) {
                    case 36: // go to my profile
                        // Opens the user's own profile. goToMyProfile ignores the request when no
                        // userId is stored.
                        goToMyProfile(SecurePreferences.getInstance(MainActivity.this).getString("userId"), SecurePreferences.getInstance(MainActivity.this).getString("USER_USERNAME"));
                        break;
                    case 34:
                    case 29:
                    case 23:
                    case 14:
                        // These four codes share the non-owner item screen, titled with the
                        // generic item string.
                        goToItemPush(id, !isOwner, getString(R.string.push_item));
                        break;

                    case 10:
                        // Code 10 opens nothing; only the click report after the switch runs.
                        break;

                    case 11:

                        goToItemPush(id, isOwner, getString(R.string.push_my_item));
                        break;
                    case 12:
                        goToItemPush(id, isOwner, getString(R.string.push_my_item));

                        break;
                    case 13:

                        goToItemPush(id, isOwner, getString(R.string.push_my_item));
                        break;

                    case 15:
                        try {
                            // Conversation codes treat the id as a conversation id. The screen
                            // opens only after getConversationObject's request succeeds. An id of
                            // -1 still becomes the string "-1" and is requested.
                            getConversationObject(String.valueOf(id));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }


                        break;
                    case 16:
                        try {
                            getConversationObject(String.valueOf(id));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;



                    case 17:
                        if (!TextUtils.isEmpty(SecurePreferences.getInstance(this).getString("USER_TOKEN"))) {
                            // go to notifications and change toolbar name
                            changeToolbarName(getString(R.string.notifications_string));
                            // Needs a stored token. The list is stacked with
                            // commitAllowingStateLoss, which does not throw IllegalStateException
                            // when the activity's state is already saved, unlike commit.
                            currentFragment = new NotificationsFragment();
                            fragmentManager.beginTransaction().addToBackStack("NOTIFICATIONS").replace(R.id.frame, currentFragment, getString(R.string.notifications_string)).commitAllowingStateLoss();
                        } else {
                            askToLoginDialog();
                        }
                        break;

                    case 18:
                        goToItemPush(id, isOwner, getString(R.string.push_my_item));

                        break;
                    case 19:
                        // Opens the user's own profile: sellerId equals the stored userId, so
                        // goToProfile picks MyProfileFragment. The pushed id is passed as itemId,
                        // with showReportUser true and a fixed notificationId. parseInt throws
                        // when no userId is stored.
                        goToProfile(Integer.parseInt(SecurePreferences.getInstance(this).getString("userId")), id, true, 123, SecurePreferences.getInstance(this).getString("USER_USERNAME"));

                        break;
                    case 20:

                        goToItemPush(id, isOwner, getString(R.string.push_my_item));
                        break;
                    case 21:
                        try {
                            getConversationObject(String.valueOf(id));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }


                        break;
                    case 22:
                        goToItemPush(id, isOwner, getString(R.string.push_my_item));
                        break;
                    case 24:
                        goToItemPush(id, isOwner, getString(R.string.push_my_item));

                        break;
                    case 26:
                        goToItemPush(id, isOwner, getString(R.string.push_my_item));

                        break;
                    case 27:
                        if (!TextUtils.isEmpty(SecurePreferences.getInstance(this).getString("USER_TOKEN"))) {
                            // go to notifications and change toolbar name
                            changeToolbarName(getString(R.string.notifications_string));
                            currentFragment = new NotificationsFragment();
                            fragmentManager.beginTransaction().addToBackStack("NOTIFICATIONS").replace(R.id.frame, currentFragment, getString(R.string.notifications_string)).commitAllowingStateLoss();
                        } else {
                            askToLoginDialog();
                        }
                        break;
                    case 28:
                        goToItemPush(id, isOwner, getString(R.string.push_my_item));

                        break;



                    case 30:

                        goToItemPush(id, isOwner, getString(R.string.push_my_item));

                        break;
                    case 31:
                        // Like the first item group, code 31 opens the non-owner screen.
                        goToItemPush(id, !isOwner, getString(R.string.push_item));

                        break;

                       case 35:
                        try {
                            // Code 35 fetches the item first, because goToItem(Item) takes the
                            // owner flag from the server's Item rather than from the push.
                            goToItem(id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        break;

                    default:
                        // Codes with no case end up on the notifications list when logged in, or
                        // the login dialog otherwise.
                        if (!TextUtils.isEmpty(SecurePreferences.getInstance(this).getString("USER_TOKEN"))) {
                            // go to notifications and change toolbar name
                            changeToolbarName(getString(R.string.notifications_string));
                            currentFragment = new NotificationsFragment();
                            fragmentManager.beginTransaction().addToBackStack("NOTIFICATIONS").replace(R.id.frame, currentFragment, getString(R.string.notifications_string)).commitAllowingStateLoss();
                        } else {
                            askToLoginDialog();
                        }
                        break;
                }

                // IsBroadcast defaults to "-1" when absent. The report is sent only with a
                // non-empty PushID, and Integer.valueOf needs IsBroadcast to be numeric.
                String isBroadCast = "-1";
                String pushId = "";
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    if (extras.containsKey("IsBroadcast")) {
                        isBroadCast = intent.getStringExtra("IsBroadcast");
                    }
                    if (extras.containsKey("PushID")) {
                        pushId = intent.getStringExtra("PushID");
                    }
                    if (!TextUtils.isEmpty(pushId)) {
                        PushProxy.addStatusClickedPushNotification(this, pushId, Integer.valueOf(isBroadCast));
                    }
                }
            }
        }
    }

    /**
     * Replaces whatever is in the filters container with a new FiltersDrawerFragment.
     * goToFragment(3) and the back-stack listener both call it, so the fragment can be rebuilt on
     * every stack change while a search or items screen is shown.
     */
    private void createFiltersDrawer() {
        FiltersDrawerFragment fragment = new FiltersDrawerFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.filtersDrawer, fragment).commit();
    }

    private void removeFiltersDrawer() {
        // Does nothing when the container is already empty.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.filtersDrawer);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * First step of the verification chain that guards rent-out. getProfile puts the entered
     * number into the fetched profile, updateProfile saves it, sendVerificationCode sends a code
     * and opens the verification dialog, and verifySuccess marks the end. Any failure shows its
     * message through setError and stops the chain.
     */
    private void showMobileNumberDialog() {
        final String mobileNumber = SecurePreferences.getInstance(getActivity()).getString("mobileNumber");
        DialogHelper.showMobileNumberDialog(getActivity(), mobileNumber, new DialogHelper.MobileDialogListener() {
            @Override
            public void mobileNumberClicked(String number) {
                getProfile(number);
            }
        });
    }

    /**
     * Fetches the current profile so the update sends the whole user with only the mobile number
     * changed.
     */
    private void getProfile(final String number) {
        try {
            ProfileHelper.getProfile(getActivity(), Methods.getUserId(MainActivity.this), new ProfileHelper.GetProfileListener() {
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

    private void updateProfile(final User profile) {
        try {
            ProfileHelper.updateProfile(getActivity(), profile, new ProfileHelper.UpdateProfileListener() {
                @Override
                public void onUpdateProfileSuccess() {
                    // The code is sent only after the server accepts the new number, so the code
                    // goes to the number now saved on the profile.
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
     * The shared progress dialog brackets the request through onStart and onFinish. On success,
     * the verification dialog opens for the same number, with this activity passed as its first
     * argument.
     */
    private void sendVerificationCode(final User profile) {
        try {
            // Integer.parseInt needs getUserID to return a numeric string.
            VerificationHelper.sendVerificationCode(getActivity(), profile.getUserMobileNumber(), Integer.parseInt(profile.getUserID()), new VerificationHelper.SendVerificationListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void sendCodeSuccess() {
                    VerificationHelper.showVerificationDialog(MainActivity.this, getSupportFragmentManager(), 12345, profile.getUserMobileNumber());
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
     * Indices follow the header order in prepareListData: 0 home, 1 upload, 2 my stuff, 3 search,
     * 4 notifications, 5 messages, 6 speak, 7 settings, 8 tips, 9 terms, 10 rate, 11 login or
     * logout. Screens replace the frame without a back-stack entry, and all screen cases except 2
     * record selectedPosition. The last four launch a browser, the store, RegisterActivity or a
     * dialog instead.
     */
    private void goToFragment(int groupPosition) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Search installs the filters fragment right away, because a replace without
        // addToBackStack does not fire the back-stack listener that would otherwise install it.
        if (groupPosition == 3) {
            createFiltersDrawer();
        }
        switch (groupPosition) {
            case 0:
                selectedPosition = Parameters.POSITION_HOME;
                changeToolbarName(getString(R.string.app_name));
                currentFragment = new MainFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.frame, currentFragment, getString(R.string.app_name))
                        .commit();
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case 1:
                // check if user is logged in to yo neighbor
                if (TextUtils.isEmpty(SecurePreferences.getInstance(this).getString("USER_TOKEN"))) {
                    askToLoginDialog();
                } else {
                    // check if user is verified before letting him access rent out
                    if (!SecurePreferences.getInstance(getActivity()).getString("ISVerified").equals("1")) {
                        showMobileNumberDialog();
                    } else {
                        selectedPosition = Parameters.POSITION_RENT_OUT;
                        changeToolbarName(getString(R.string.Upload));
                        currentFragment = new RentOutFragment();
                        fragmentManager.beginTransaction().replace(R.id.frame, currentFragment).commit();
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
                break;
            case 2:
                // check if user is logged in and if so show my stuff list, else show login dialog
                if (!TextUtils.isEmpty(SecurePreferences.getInstance(this).getString("USER_TOKEN"))) {
                    // Leaves selectedPosition and the title unchanged, unlike the other screen
                    // cases.
                    currentFragment = new MyItemsFragment();
                    fragmentManager.beginTransaction().replace(R.id.frame, currentFragment).commit();
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    askToLoginDialog();
                }
                break;
            case 3:
                selectedPosition = Parameters.POSITION_SEARCH;
                changeToolbarName(getString(R.string.search_string));
                currentFragment = new SearchFragment();
                fragmentManager.beginTransaction().replace(R.id.frame, currentFragment).commit();
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case 4:
                if (!TextUtils.isEmpty(SecurePreferences.getInstance(this).getString("USER_TOKEN"))) {
                    selectedPosition = Parameters.POSITION_NOTIFICATIONS;
                    changeToolbarName(getString(R.string.notifications_string));
                    currentFragment = new NotificationsFragment();
                    fragmentManager.beginTransaction().replace(R.id.frame, currentFragment).commit();
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    askToLoginDialog();
                }
                break;
            case 5:
                if (!TextUtils.isEmpty(SecurePreferences.getInstance(this).getString("USER_TOKEN"))) {
                    selectedPosition = Parameters.POSITION_MESSAGES;
                    changeToolbarName(getString(R.string.messages_string));
                    currentFragment = new ConversationsFragment();
                    fragmentManager.beginTransaction().replace(R.id.frame, currentFragment).commit();
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    askToLoginDialog();
                }
                break;
            case 6:
                changeToolbarName(getString(R.string.speak_string));
                selectedPosition = Parameters.POSITION_SPEAK;
                currentFragment = new SpeakToYoNeighborFragment();
                fragmentManager.beginTransaction().replace(R.id.frame, currentFragment).commit();
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case 7:
                if (!TextUtils.isEmpty(SecurePreferences.getInstance(this).getString("USER_TOKEN"))) {
                    selectedPosition = Parameters.POSITION_SETTINGS;
                    changeToolbarName(getString(R.string.settings_string));
                    currentFragment = new SettingsFragment();
                    fragmentManager.beginTransaction().replace(R.id.frame, currentFragment).commit();
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    askToLoginDialog();
                }
                break;
            case 8:
                // Tips and terms both open URLs from string resources in whatever app handles
                // ACTION_VIEW.
                showTips();
                break;
            case 9:
                showTermsAndConditions();
                break;
            case 10:
                rateApp();
                break;
            case 11:
                // With no token, RegisterActivity opens on top of this one. With a token, the
                // logout confirmation is shown.
                if (TextUtils.isEmpty(SecurePreferences.getInstance(this).getString("USER_TOKEN"))) {
                    startActivity(new Intent(this, RegisterActivity.class));
                } else {
                    showLogoutDialog();
                }
                break;
        }
    }

    /**
     * Tries the market: scheme first. If no app handles it, ActivityNotFoundException falls back
     * to the web store page.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop, hence the version check.
        // NO_HISTORY keeps the store activity out of history once the user leaves it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }

    }

    private void showTermsAndConditions() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        String url = getString(R.string.terms_and_condition_url);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    private void showTips() {
        String url = getString(R.string.tips_url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);

    }

    /**
     * On yes, this unregisters push on the server (only if pushRegistered is set and the local
     * check agrees), posts logout, unregisters from PushProxy, clears the stored credentials,
     * deletes local conversations and messages, and starts RegisterActivity. The network calls are
     * asynchronous, so local state is wiped without waiting for their results.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.are_you_sure_logout));
        alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // remove user stuff from preferences and show login activity
                if (!TextUtils.isEmpty(SecurePreferences.getInstance(MainActivity.this).getString("pushRegistered")) && com.selnenia.yoneighbor.utilities.PushUtils.CheckIfPushRegistered(MainActivity.this)) {
                    try {
                        unregisterPush();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    logout();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The stored values are cleared with empty strings rather than removed, which
                // matches the TextUtils.isEmpty checks used throughout the class.
                PushProxy.unRegister(MainActivity.this);
                SecurePreferences.getInstance(MainActivity.this).put("pushRegistered", "");
                SecurePreferences.getInstance(MainActivity.this).put("USER_USERNAME", "");
                SecurePreferences.getInstance(MainActivity.this).put("USER_IMAGE", "");
                SecurePreferences.getInstance(MainActivity.this).put("USER_TOKEN", "");
                SecurePreferences.getInstance(MainActivity.this).put("userId", "");
                Intent logoutIntent = new Intent(MainActivity.this, RegisterActivity.class);
                // CLEAR_TASK together with NEW_TASK clears the current task, so this activity and
                // its back stack are gone once RegisterActivity starts.
                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // delete conversations and messages from db
                Conversation.deleteAll();
                Messages.deleteAllMessages();
                startActivity(logoutIntent);
            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // do nothing
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Posts the logout request. Only success does anything visible: the server message is shown as
     * a Toast.
     */
    private void logout() throws UnsupportedEncodingException, JSONException {
        MyHttpClient myHttpClient = new MyHttpClient();

        RequestDataProvider requestDataProvider = new RequestDataProvider(this);
        RequestModel requestModel = requestDataProvider.logOut();

        Type type = new TypeToken<ServerResponse<Notification>>() {
        }.getType();

        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<ServerResponse<Notification>>() {

            @Override
            public void onDataError(String message) {

            }

            @Override
            public void onConnectivityError(String message) {
            }

            @Override
            public void onServerSuccess(ServerResponse<Notification> data, String message) {

                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onServerFailure(String message) {

            }
        });
    }

    /**
     * Passes the result to every non-null fragment the support manager holds, so each fragment
     * must check requestCode itself. getFragments may contain null entries, and those are skipped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // get fragments and call result to them
        // need this for handling permissions result in fragments

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    private void askToLoginDialog() {
        // The second argument is passed unchanged to DialogHelper.showLoginDialog.
        DialogHelper.showLoginDialog(this, true);
    }

    /**
     * add keeps the screen below alive under the item screen. The Item's owner flag chooses
     * between MySingleItemFragment and SingleItemFragment, and the back-stack name records which
     * one was used.
     */
    public void goToItem(Item myItem) {
        fragmentManager = getSupportFragmentManager();
        if (myItem.isOwner()) {
            currentFragment = MySingleItemFragment.newInstance(myItem.getItemID());
            fragmentManager.beginTransaction().add(R.id.frame, currentFragment, myItem.getItemName()).addToBackStack("MY ITEM").commit();
        } else {
            currentFragment = SingleItemFragment.newInstance(myItem.getItemID());
            fragmentManager.beginTransaction().add(R.id.frame, currentFragment, myItem.getItemName()).addToBackStack("ITEM").commit();
        }
    }

    /**
     * Same choice, but replace removes the screen below; pressing back restores it from the back
     * stack.
     */
    public void goToItemReplace(Item myItem) {
        fragmentManager = getSupportFragmentManager();
        if (myItem.isOwner()) {
            currentFragment = MySingleItemFragment.newInstance(myItem.getItemID());
            fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, myItem.getItemName()).addToBackStack("MY ITEM").commit();
        } else {
            currentFragment = SingleItemFragment.newInstance(myItem.getItemID());
            fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, myItem.getItemName()).addToBackStack("ITEM").commit();
        }
    }

    public void goToDisplayImage(ArrayList<Image> images, int position) {
        fragmentManager = getSupportFragmentManager();
        currentFragment = DisplayFragment.newInstance(images);
        // Sets POSITION on the arguments after newInstance, so newInstance must have created an
        // arguments Bundle, or getArguments() is null here.
        currentFragment.getArguments().putInt("POSITION", position);
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, getString(R.string.app_name)).addToBackStack("DISPLAY").commit();
    }

    /**
     * Same verification gate as the drawer entry. It uses the fragmentManager field without
     * reassigning it.
     */
    public void goToRentout() {
        if (!SecurePreferences.getInstance(getActivity()).getString("ISVerified").equals("1")) {
            showMobileNumberDialog();
        } else {
            currentFragment = new RentOutFragment();
            fragmentManager.beginTransaction().add(R.id.frame, currentFragment, getString(R.string.Upload)).addToBackStack("RENT OUT").commit();
        }
    }

    /**
     * Push version of goToItem: the caller supplies the owner flag, the commit tolerates saved
     * state, and name becomes the tag that onBackPressed may later use as the title.
     */
    public void goToItemPush(int myItemId, boolean isOwner, String name) {
        fragmentManager = getSupportFragmentManager();
        if (isOwner) {
            currentFragment = MySingleItemFragment.newInstance(myItemId);
            fragmentManager.beginTransaction().add(R.id.frame, currentFragment, name).addToBackStack("MY ITEM").commitAllowingStateLoss();
        } else {
            currentFragment = SingleItemFragment.newInstance(myItemId);
            fragmentManager.beginTransaction().add(R.id.frame, currentFragment, name).addToBackStack("ITEM").commitAllowingStateLoss();
        }
    }

    public void getToNotificationSettings() {
        fragmentManager = getSupportFragmentManager();
        changeToolbarName(getString(R.string.notifications_settings_string));
        currentFragment = NotificationsSettingsFragment.newInstance();
        // The tag equals the title just set, so popping back to this screen restores the same
        // title through its tag.
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, getString(R.string.notifications_settings_string)).addToBackStack("SETTINGS").commit();
    }

    public void changeStatus(Item item) {
        fragmentManager = getSupportFragmentManager();
        currentFragment = ChangeStatusFragment.newInstance(item);
        // Replaces the frame, so the item screen that called this is removed until back is
        // pressed.
        fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, item.getItemName()).addToBackStack("CHANGE STATUS").commit();
    }

    public void goToMyItems(int id, String name) {
        fragmentManager = getSupportFragmentManager();
        currentFragment = MyItemsFragment.newInstance(id, name);
        // Tagged with the given name, which onBackPressed can use as the title when this becomes
        // the top screen again.
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, name).addToBackStack("MY ITEMS").commit();

    }

    /**
     * The name serves as title, tag and back-stack entry name, so popping back here restores the
     * same title.
     */
    public void goToItem(int myItemId, String name, boolean isOwner) {
        changeToolbarName(name);
        fragmentManager = getSupportFragmentManager();
        if (isOwner) {
            currentFragment = MySingleItemFragment.newInstance(myItemId);
            fragmentManager.beginTransaction().add(R.id.frame, currentFragment, name).addToBackStack(name).commit();
        } else {
            currentFragment = SingleItemFragment.newInstance(myItemId);
            fragmentManager.beginTransaction().add(R.id.frame, currentFragment, name).addToBackStack(name).commit();
        }
    }

    public void goToItemReplace(int myItemId, String name, boolean isOwner) {
        changeToolbarName(name);
        fragmentManager = getSupportFragmentManager();
        if (isOwner) {
            currentFragment = MySingleItemFragment.newInstance(myItemId);
            fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, name).addToBackStack(name).commit();
        } else {
            currentFragment = SingleItemFragment.newInstance(myItemId);
            fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, name).addToBackStack(name).commit();
        }
    }

    /**
     * Three buttons: show item replaces the frame with the owner or non-owner item screen, contact
     * opens the email chooser, and cancel only closes the dialog.
     */
    public void displayDialog(final int myItemId, final String name, final boolean isOwner) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getResources().getString(R.string.what_would_you_like_to_do));
        alertDialog.setNegativeButton(getResources().getString(R.string.show_item), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                changeToolbarName(name);
                fragmentManager = getSupportFragmentManager();
                if (isOwner) {
                    currentFragment = MySingleItemFragment.newInstance(myItemId);
                    fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, name).addToBackStack(name).commit();
                } else {
                    currentFragment = SingleItemFragment.newInstance(myItemId);
                    fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, name).addToBackStack(name).commit();
                }
            }
        });
        alertDialog.setPositiveButton(getResources().getString(R.string.contact), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendEmail();
            }
        });
        alertDialog.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // do nothing
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    public void sendEmail() {
        try {
            String to = getString(R.string.yo_neighbor_email_address);
            // Empty subject and body; the recipient comes from a string resource.
            // ActivityNotFoundException is caught and nothing happens.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * mine == 0 selects MySingleItemFragment; any other value opens SingleItemFragment.
     */
    public void goToPersonsItem(int id, int mine, String name) {
        fragmentManager = getSupportFragmentManager();
        changeToolbarName(name);
        if (mine == 0) {
            currentFragment = MySingleItemFragment.newInstance(id);
            fragmentManager.beginTransaction().add(R.id.frame, currentFragment, name).addToBackStack(name).commit();
        } else {
            currentFragment = SingleItemFragment.newInstance(id);
            fragmentManager.beginTransaction().add(R.id.frame, currentFragment, name).addToBackStack(name).commit();
        }
    }

    public void goToProfile(int sellerId, int itemId, boolean showReportUser, int notificationId, String name) {
        fragmentManager = getSupportFragmentManager();

        // Compares sellerId as a string with the stored userId. For example, stored "42" with
        // sellerId 42 gives MyProfileFragment; any other id gives ProfileFragment.
        if (!String.valueOf(sellerId).equals(SecurePreferences.getInstance(this).getString("userId"))) {
            currentFragment = ProfileFragment.newInstance(sellerId, itemId, showReportUser, notificationId);

        } else {

            currentFragment = MyProfileFragment.newInstance(sellerId, itemId, showReportUser, notificationId);
        }

        // Added on top, with name as both tag and back-stack entry name.
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, name).addToBackStack(name).commit();
    }

    public void goToProfileReplace(int sellerId, int itemId, boolean showReportUser, int notificationId, String name) {
        fragmentManager = getSupportFragmentManager();

        if (!String.valueOf(sellerId).equals(SecurePreferences.getInstance(this).getString("userId"))) {
            currentFragment = ProfileFragment.newInstance(sellerId, itemId, showReportUser, notificationId);

        } else {

            currentFragment = MyProfileFragment.newInstance(sellerId, itemId, showReportUser, notificationId);
        }

        // Same choice as goToProfile, but the screen below is replaced instead of kept.
        fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, name).addToBackStack(name).commit();
    }

    public void goToMyProfile(String sellerId, String name) {
        // An empty id does nothing; parseInt needs a numeric id. The left drawer is closed because
        // this is also reached from the drawer header.
        if (!TextUtils.isEmpty(sellerId)) {
            fragmentManager = getSupportFragmentManager();
            currentFragment = MyProfileFragment.newInstance(Integer.parseInt(sellerId), name);
            fragmentManager.beginTransaction().add(R.id.frame, currentFragment, name).addToBackStack(name).commit();
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    public void goToMyItem(OwnerItem myItem) {
        fragmentManager = getSupportFragmentManager();
        currentFragment = MySingleItemFragment.newInstance(myItem.getItemId());
        fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, myItem.getName()).addToBackStack("MY ITEM").commit();
    }

    public void goToRentMyItem(OwnerItem myItem, int userId, String name) {

        fragmentManager = getSupportFragmentManager();

        // Passes 0 and false for the notification id and extend flag. The Replace variant below
        // takes both from the caller and tags with the item's name.
        currentFragment = RentingMyItem.newInstance(myItem, userId, name, 0, false);
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, name).addToBackStack("ITEM").commit();
    }

    public void goToRentMyItemReplace(OwnerItem myItem, int userId, String name, int notificationId, boolean fromExtend) {

        fragmentManager = getSupportFragmentManager();

        currentFragment = RentingMyItem.newInstance(myItem, userId, name, notificationId, fromExtend);
        fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, myItem.getName()).addToBackStack("ITEM").commit();
    }

    public void goToChatMessages(String sellerId, Boolean canLease, String username, String image, Boolean showRentOut) {

        fragmentManager = getSupportFragmentManager();
        changeToolbarName(username);
        currentFragment = MessagesFragment.newInstance(sellerId, canLease, username, image, showRentOut);
        // Added over the current screen under the back-stack name CONVERSATIONS. The ForPush
        // variant differs only in using commitAllowingStateLoss; the Replace variant replaces the
        // frame and uses the username as the entry name.
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, username).addToBackStack("CONVERSATIONS").commit();
    }

    public void goToChatMessagesForPush(String sellerId, Boolean canLease, String username, String image, Boolean showRentOut) {

        fragmentManager = getSupportFragmentManager();
        changeToolbarName(username);
        currentFragment = MessagesFragment.newInstance(sellerId, canLease, username, image, showRentOut);
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, username).addToBackStack("CONVERSATIONS").commitAllowingStateLoss();
    }

    public void goToChatMessagesReplace(String sellerId, Boolean canLease, String username, String image, Boolean showRentOut) {

        fragmentManager = getSupportFragmentManager();
        changeToolbarName(username);
        currentFragment = MessagesFragment.newInstance(sellerId, canLease, username, image, showRentOut);
        fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, username).addToBackStack(username).commit();
    }


    public void goToChatMessagesPushReplace(String sellerId, Boolean canLease) {

        fragmentManager = getSupportFragmentManager();
        currentFragment = MessagesFragment.newInstance(sellerId, canLease, "", "", true);
        // Push-replace variant: no title change, empty username and image, showRentOut true, and a
        // commit that tolerates saved state.
        fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, getString(R.string.messages_string)).addToBackStack("CONVERSATIONS").commitAllowingStateLoss();
    }


    public void goToRentOutUploadFragment() {
        fragmentManager = getSupportFragmentManager();
        currentFragment = RentOutPhotoFragment.newInstance();
        // Stacked under RENT OUT like goToRentout, so one back press returns to the previous
        // rent-out step.
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, getString(R.string.Upload)).addToBackStack("RENT OUT").commit();

    }

    public void goToRentExtendOutUploadFragment(OwnerItem myOwnerItem, int userId, int notificationId) {
        fragmentManager = getSupportFragmentManager();
        changeToolbarName(getString(R.string.extend));
        currentFragment = RentingItemOwnerExtend.newInstance(myOwnerItem, userId, "", notificationId);
        // Replaces the frame, tagged with the extend title so back navigation can show it again.
        fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, getString(R.string.extend)).addToBackStack("FRAGMENT_EXTEND_OWNER").commit();

    }

    public void goToRenteeCreateRequestFragment(Item item) {
        fragmentManager = getSupportFragmentManager();
        changeToolbarName(getString(R.string.request_rent));
        // Seller id, seller username and category are taken from the item itself.
        currentFragment = RenteeCreateRentRequestFragment.newInstance(item, item.getSellerID(), item.getSellerUsername(), item.getCategoryType());
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, getString(R.string.request_rent)).addToBackStack("FRAGMENT_REQUEST_RENTEE").commit();

    }

    public void goToRentToThisNeighbor(Item item, int userId, String username) {
        fragmentManager = getSupportFragmentManager();
        changeToolbarName(item.getItemName());
        currentFragment = RentingItemOwnerCreate.newInstance(item, userId, username);
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, item.getItemName()).addToBackStack("FRAGMENT_REQUEST_OWNER").commit();

    }

    public void goToEditItem(Item myItem) {
        fragmentManager = getSupportFragmentManager();
        currentFragment = EditItemFragment.newInstance(myItem);
        fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, myItem.getItemName()).addToBackStack("EDIT ITEMS").commit();
    }

    public void goToEditItemDetails(Item myItem, String image) {
        fragmentManager = getSupportFragmentManager();
        currentFragment = EditItemDetailsFragment.newInstance(myItem, image);
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, myItem.getItemName()).addToBackStack("EDIT ITEM").commit();
    }


    /**
     * Sets the title text directly instead of calling changeToolbarName, so FRAGMENT_NAME and
     * userId_message keep their old values; it still hides the avatar. Because the transaction
     * adds a back-stack entry, the second back-stack listener installs the filters drawer.
     */
    public void goToSearchFragment() {
        toolbarTitle.setText(getResources().getString(R.string.search));
        fragmentManager = getSupportFragmentManager();
        currentFragment = new SearchFragment();
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, getString(R.string.search_string)).addToBackStack("SEARCH").commit();
        userImage.setVisibility(View.GONE);
    }

    public void revertToolbarBack() {
        fragmentManager = getSupportFragmentManager();
        // Restores the title saved by the last changeToolbarName or setMessageActionBarTitle. Like
        // every changeToolbarName call, it also hides the avatar and clears userId_message.
        changeToolbarName(SecurePreferences.getInstance(this).getString("FRAGMENT_NAME"));
    }

    public void showImageInToolbar() {
        // The null checks allow these to be called before onCreate has found the toolbar views.
        if (userImage != null) {
            userImage.setVisibility(View.VISIBLE);
        }
    }

    public void hideImageInToolbar() {
        if (userImage != null) {
            userImage.setVisibility(View.GONE);
        }
    }

    /*
     * Preparing the list data
     */
    private void prepareListData() {
        // The header order fixes the indices used by goToFragment and onGroupClick. Group 2 must
        // stay the my-stuff entry, since it alone gets children and is the only group allowed to
        // expand. Inserting a header shifts every later index.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        final ExpandedMenuModel item1 = new ExpandedMenuModel();
        item1.setIconName(getResources().getString(R.string.home_string));
        item1.setIconImg(R.drawable.home);
// Adding data header
        listDataHeader.add(item1);

        final ExpandedMenuModel item2 = new ExpandedMenuModel();
        item2.setIconName(getResources().getString(R.string.Upload));
        item2.setIconImg(R.drawable.rent_out);
        listDataHeader.add(item2);

        final ExpandedMenuModel item3 = new ExpandedMenuModel();
        item3.setIconName(getResources().getString(R.string.my_stuff_string));
        item3.setIconImg(R.drawable.my_stuff);
        listDataHeader.add(item3);

        final ExpandedMenuModel item4 = new ExpandedMenuModel();
        item4.setIconName(getResources().getString(R.string.search_string));
        item4.setIconImg(R.drawable.search);
        listDataHeader.add(item4);

        final ExpandedMenuModel item5 = new ExpandedMenuModel();
        item5.setIconName(getResources().getString(R.string.notifications_string));
        // Both branches set the same icon; the dot itself is drawn by the adapter through
        // updateNotificationList.
        if (isShowNotifications()) {
            item5.setIconImg(R.drawable.ic_notifications);
        } else {
            item5.setIconImg(R.drawable.ic_notifications);
        }
        listDataHeader.add(item5);

        final ExpandedMenuModel item6 = new ExpandedMenuModel();
        item6.setIconName(getResources().getString(R.string.messages_string));
        item6.setIconImg(R.drawable.messages);
        listDataHeader.add(item6);

        final ExpandedMenuModel item7 = new ExpandedMenuModel();
        item7.setIconName(getResources().getString(R.string.speak_string));
        item7.setIconImg(R.drawable.speak_to_yo_neighbor);
        listDataHeader.add(item7);

        final ExpandedMenuModel item8 = new ExpandedMenuModel();
        item8.setIconName(getResources().getString(R.string.settings_string));
        item8.setIconImg(R.drawable.settings);
        listDataHeader.add(item8);

        final ExpandedMenuModel item9 = new ExpandedMenuModel();
        item9.setIconName(getResources().getString(R.string.tips_string));
        item9.setIconImg(R.drawable.tips);
        listDataHeader.add(item9);

        final ExpandedMenuModel item10 = new ExpandedMenuModel();
        item10.setIconName(getResources().getString(R.string.terms_string));
        item10.setIconImg(R.drawable.terms_conditions);
        listDataHeader.add(item10);

        final ExpandedMenuModel itemRate = new ExpandedMenuModel();
        // The rate entry lands at index 10, which goToFragment maps to rateApp.
        itemRate.setIconName(getResources().getString(R.string.rate_the_app).toUpperCase());
        itemRate.setIconImg(R.drawable.ic_rate_test);
        listDataHeader.add(itemRate);

        final ExpandedMenuModel item11 = new ExpandedMenuModel();
        // Index 11 shows login without a token and logout with one. The choice is made once, when
        // the list is built.
        if (TextUtils.isEmpty(SecurePreferences.getInstance(this).getString("USER_TOKEN"))) {
            item11.setIconName(getResources().getString(R.string.login_navigation_view));
            item11.setIconImg(R.drawable.ic_login);
        } else {
            item11.setIconName(getResources().getString(R.string.logout_navigation_view));
            item11.setIconImg(R.drawable.ic_logout);
        }
        listDataHeader.add(item11);

        // Adding child data
        List<String> my_stuff_items = new ArrayList<>();
        my_stuff_items.add(getResources().getString(R.string.my_items_string));
        my_stuff_items.add(getResources().getString(R.string.my_favorites_string));
        my_stuff_items.add(getResources().getString(R.string.my_rentals_string));
        // Children are keyed by the header object at index 2. The order of the three strings
        // matches the childPosition cases in onChildClick.
        listDataChild.put(listDataHeader.get(2), my_stuff_items); // Header, Child data
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean toReturn = true;
        switch (item.getItemId()) {
            // The home button opens the left drawer. The search action closes the keyboard and
            // stacks a search screen. Any other id goes to super, and its result is returned.
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.search:
                if (this != null) {
                    Methods.closeKeyboardAlternate(this);

                }
                goToSearchFragment();
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Marks the menu item checked and closes both drawers; no screen change
                        // happens here.
                        menuItem.setChecked(true);
                        mDrawerLayout.closeDrawers();
                        return true;
                    }
                });
    }

    /**
     * Stacks an ItemsFragment for the id; the back-stack listener then installs the filters drawer
     * for it.
     */
    public void getItems(int id, String name) {
        changeToolbarName(name);
        FragmentManager fragmentManager = getSupportFragmentManager();
        currentFragment = ItemsFragment.newInstance(id);
        fragmentManager.beginTransaction().add(R.id.frame, currentFragment, name).addToBackStack("YO NEIGHBOR!").commit();

    }

    public void editLocation(User myProfile) {
        changeToolbarName(getString(R.string.edit_location));
        FragmentManager fragmentManager = getSupportFragmentManager();
        currentFragment = EditLocationFragment.newInstance(myProfile);
        // Replaces the frame, using the profile's username as the tag.
        fragmentManager.beginTransaction().replace(R.id.frame, currentFragment, myProfile.getUsername()).addToBackStack("EDIT LOCATION").commit();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // && binds before ||, so this means RESULT_OK with request code 10 or 12. In either case
        // the header image is reloaded from the stored USER_IMAGE; an empty value keeps the
        // current image.
        if (resultCode == RESULT_OK &&
                requestCode == 10 ||
                resultCode == RESULT_OK &&
                        requestCode == 12) {
            String savedImageURL = SecurePreferences.getInstance(this).getString("USER_IMAGE");
            if (!TextUtils.isEmpty(savedImageURL)) {
                Picasso.with(this).load(savedImageURL).placeholder(R.drawable.username).into(profileImage);
            }
        }
    }

    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public void setCurrentPhotoPath(String mCurrentPhotoPath) {
        this.mCurrentPhotoPath = mCurrentPhotoPath;
    }

    public Uri getCapturedImageURI() {
        return mCapturedImageURI;
    }

    public void setCapturedImageURI(Uri mCapturedImageURI) {
        this.mCapturedImageURI = mCapturedImageURI;
    }

    public ArrayList<String> getPathList() {
        return mPathList;
    }

    public void setPathList(ArrayList<String> mPathList) {
        this.mPathList = mPathList;
    }

    /**
     * Order of precedence: an open filters drawer closes first, then a non-empty back stack pops,
     * then an open left drawer closes, and only after that does the two-press exit apply.
     */
    @Override
    public void onBackPressed() {
        Methods.closeKeyboardAlternate(this);
        if (mDrawerLayout.isDrawerOpen(filtersDrawer)) {
            mDrawerLayout.closeDrawer(filtersDrawer);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();

            // Once the stack is empty, the title comes from selectedPosition, the last drawer
            // screen. Positions not listed fall back to the app name.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                switch (selectedPosition) {
                    case Parameters.POSITION_HOME:
                        changeToolbarName(getString(R.string.app_name));

                        break;
                    case Parameters.POSITION_RENT_OUT:
                        changeToolbarName(getString(R.string.Upload));

                        break;
                    case Parameters.POSITION_MY_ITEMS:
                        changeToolbarName(getString(R.string.my_items_string));

                        break;
                    case Parameters.POSITION_MY_FAVORITES:
                        changeToolbarName(getString(R.string.my_favorites_string));

                        break;
                    case Parameters.POSITION_MY_RENTALS:
                        changeToolbarName(getString(R.string.my_rentals_string));

                        break;
                    case Parameters.POSITION_SEARCH:
                        changeToolbarName(getString(R.string.search_string));

                        break;
                    case Parameters.POSITION_NOTIFICATIONS:
                        changeToolbarName(getString(R.string.notifications_string));

                        break;
                    case Parameters.POSITION_MESSAGES:
                        changeToolbarName(getString(R.string.messages_string));

                        break;
                    case Parameters.POSITION_SPEAK:
                        changeToolbarName(getString(R.string.speak_string));

                        break;

                    case Parameters.POSITION_SETTINGS:
                        changeToolbarName(getString(R.string.settings_string));

                        break;

                    case Parameters.POSITION_TIPS:
                        changeToolbarName(getString(R.string.tips_string));

                        break;
                    case Parameters.POSITION_TERMS:
                        changeToolbarName(getString(R.string.terms_and_condition));

                        break;


                    default:
                        changeToolbarName(getString(R.string.app_name));
                        break;
                }
            } else {
                try {
                    // While entries remain, the fragment at the index equal to the remaining entry
                    // count in getFragments() supplies its tag as the title; with 2 entries left,
                    // that is index 2. A null or empty tag leaves the title unchanged, and a null
                    // fragment throws NullPointerException, which is caught and falls back to the
                    // app name.
                    if (getSupportFragmentManager().getFragments().size()>getSupportFragmentManager().getBackStackEntryCount() && getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getBackStackEntryCount())
                            .getTag() != null && !TextUtils.isEmpty(getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getBackStackEntryCount())
                            .getTag())) {
                        changeToolbarName(getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getBackStackEntryCount())
                                .getTag());
                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                    changeToolbarName(getString(R.string.app_name));
                }
            }


        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);

        } else {

            // exit application on second back press within two seconds
            if (doubleBackToExitPressedOnce) {
                // A second press within 2000 ms calls super with an empty back stack, which
                // finishes the activity.
                super.onBackPressed();

            } else {
                // The first press sets the flag and shows a toast. The posted runnable clears the
                // flag after 2000 ms, so a later press starts over.
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }

        }
    }

    /**
     * Shows BaseActivity's loading view until onFinish restores the content. On success,
     * goToItem(Item) picks the owner or non-owner screen. Connectivity, data and server failures
     * are dropped silently. The client is stored in myHttpClient so onDestroy can cancel it, and a
     * later request replaces that reference.
     */
    private void goToItem(int itemId) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();

        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        GetRequestModel requestModel = requestDataProvider.getItemByItemIDV2(itemId);

        Type type = new TypeToken<ServerResponse<Item>>() {
        }.getType();

        myHttpClient.post(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<Item>(type) {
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
            public void onServerSuccess(Item data, String message) {

                if (getActivity() != null) {
                    if (data != null) {
                        ((MainActivity)getActivity()).goToItem(data);
                    }
                }
            }
            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
    }


    private void getConversationObject(String convId) throws JSONException, UnsupportedEncodingException {

        // An empty id does nothing. Otherwise the conversation is fetched, and MessagesFragment
        // opens keyed by the returned session id, titled with the item name and showing the
        // conversation's user image. It uses the commitAllowingStateLoss variant because push
        // routing calls it. Connectivity and data errors go through setError, and onFinish clears
        // the loading view either way.
        if (!TextUtils.isEmpty(convId)) {
            showLoadingView();
            myHttpClient = new MyHttpClient();

            RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
            RequestModel requestModel = requestDataProvider.getMessage(convId, "", 1, 1, "");

            Type type = new TypeToken<ServerResponse<MessageWrapper>>() {
            }.getType();

            myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<MessageWrapper>(type) {
                @Override
                public void onConnectivityError(String message) {
                    setError(message);}

                @Override
                public void onDataError(String message) {
                    setError(message);}

                @Override
                public void onServerFailure(String message) {

                }

                @Override
                public void onServerSuccess(MessageWrapper data, String message) {

                    if (getActivity() != null) {
                        ((MainActivity)getActivity()).goToChatMessagesForPush(data.getConversation().getSessionId() + "", false, data.getItem().getItemName(), data.getConversation().getUserImage(),false);

                    }

                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    showContentView();
                }
            });
        }

    }

    /**
     * Fetches the profile for the stored userId and caches username, image, id, place, address and
     * coordinates in SecurePreferences, for other screens and the header on the next launch.
     */
    private void getMyProfile() throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();

        RequestDataProvider requestDataProvider = new RequestDataProvider(this);
        String userId = SecurePreferences.getInstance(this).getString("userId");
        RequestModel requestModel = requestDataProvider.getUserProfile_V2(0, userId);

        Type type = new TypeToken<ServerResponse<User>>() {
        }.getType();

        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<User>(type) {
            @Override
            public void onConnectivityError(String message) {
                setError(message);
            }

            @Override
            public void onDataError(String message) {

            }

            @Override
            public void onServerFailure(String message) {

            }

            @Override
            public void onServerSuccess(User data, String message) {
                if (getActivity() != null) {
                    // save username
                    SecurePreferences.getInstance(getActivity()).put("USER_USERNAME", data.getUsername());
                    // save image
                    SecurePreferences.getInstance(getActivity()).put("USER_IMAGE", data.getUserImageUrl());
                    // save id maybe needed
                    SecurePreferences.getInstance(getActivity()).put("USER_ID_FOR_MESSAGE",data.getUserID());
                    SecurePreferences.getInstance(getActivity()).put("PlaceId", data.getPlaceID());
                    SecurePreferences.getInstance(getActivity()).put("address", data.getUserAddress());
                    SecurePreferences.getInstance(getActivity()).put("latitude", data.getLatitude());
                    SecurePreferences.getInstance(getActivity()).put("longitude", data.getLongitude());

                    // save has notification boolean value in private value
                    if (isShowNotifications() != data.isHasNotifications()) {
                        setShowNotifications(data.isHasNotifications());
                        if (mMenuAdapter != null) {
                            mMenuAdapter.updateNotificationList(isShowNotifications());
                        }
                    }
                }

            }
        });
    }


    /**
     * Same request, but with an empty user id, and success only updates the notification dot;
     * nothing is cached.
     */
    public void getMyProfileUpdateMessageDot() throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();

        RequestDataProvider requestDataProvider = new RequestDataProvider(this);
        RequestModel requestModel = requestDataProvider.getUserProfile_V2(0, "");

        Type type = new TypeToken<ServerResponse<User>>() {
        }.getType();

        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<User>(type) {
            @Override
            public void onConnectivityError(String message) {
                setError(message);
            }

            @Override
            public void onDataError(String message) {

            }

            @Override
            public void onServerFailure(String message) {

            }

            @Override
            public void onServerSuccess(User data, String message) {
                if (getActivity() != null) {

                    // save has notification boolean value in private value
                    if (isShowNotifications() != data.isHasNotifications()) {
                        setShowNotifications(data.isHasNotifications());
                        if (mMenuAdapter != null) {
                            mMenuAdapter.updateNotificationList(isShowNotifications());
                        }
                    }
                }

            }
        });
    }

    /**
     * The shared map in ApplicationContext holds a key from getUserId() mapped to an unread flag.
     * A non-empty id has its flag set from notRead(), then any true value lights the message dot.
     * Example: {"5": false} plus an unread event for "7" gives {"5": false, "7": true}, so
     * updateMessageList(true) runs. A null map means nothing happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SendMessageEvent event) {
        // display red dot if needed

        if (ApplicationContext.getInstance().getConversationList() != null) {
            HashMap<String, Boolean> myConversations = ApplicationContext.getInstance().getConversationList();
            if (!TextUtils.isEmpty(event.getUserId())) {
                if (event.notRead()) {
                    myConversations.put(event.getUserId(), true);
                } else {
                    myConversations.put(event.getUserId(), false);
                }
            }

            boolean hasUnread = false;
            for (String key : myConversations.keySet()) {
                // The loop stops at the first unread entry; an empty map leaves hasUnread false
                // and clears the dot.
                if (myConversations.get(key)) {
                    hasUnread = true;
                    break;
                }
            }
            if (mMenuAdapter != null) {
                mMenuAdapter.updateMessageList(hasUnread);
            }
        }
    }

    /**
     * Takes the flag from the event and refreshes the adapter every time, even when the value is
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PushEvent event) {
        setShowNotifications(event.getEvent());
        if (mMenuAdapter != null) {
            mMenuAdapter.updateNotificationList(isShowNotifications());
        }
    }

    /**
     * Routes notifications that arrive while the activity exists. setIntent is not called, so
     * getIntent() still returns the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handlePush(intent);
    }

    /**
     * Shows the message through BaseActivity's setError, anchored to the root layout.
     */
    private void setError(String message) {
        setError(root, message);
    }

    @Override
    public void onDestroy() {
        // Balances the EventBus registration from onCreate. Afterwards it clears userId_message,
        // cancels requests on the last stored client, and removes the pending rate prompt.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        SecurePreferences.getInstance(getActivity()).put("userId_message","");
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
        if (rateDialogHandler != null) {
            rateDialogHandler.removeCallbacks(runnable);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its configured fonts to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * These three callbacks act only on the filters drawer, never on the left navigation drawer.
     */
    @Override
    public void openDrawer() {
        mDrawerLayout.openDrawer(filtersDrawer);
    }

    @Override
    public void closeDrawer() {
        mDrawerLayout.closeDrawer(filtersDrawer);
    }

    @Override
    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(filtersDrawer);
    }

    /**
     * Passes the chosen filter and distance to the ItemsFragment or SearchFragment in the frame;
     * any other fragment type ignores them.
     */
    @Override
    public void applyFilters(int selectedFilter, String maxDistance) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
        if (fragment != null) {
            if (fragment instanceof ItemsFragment) {
                ((ItemsFragment) fragment).applyFilter(selectedFilter, maxDistance);
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment)fragment).applyFilter(selectedFilter, maxDistance);
            }
        }
    }

    /**
     * Ends the verification chain by showing a thank-you dialog only; ISVerified is not written
     * here.
     */
    @Override
    public void verifySuccess() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.thank_you_verify_number))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }
}
