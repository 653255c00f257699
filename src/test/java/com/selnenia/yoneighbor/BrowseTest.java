/*
 * Drives the app's browse screens through Robolectric as a user would. Each test seeds the stub
 * server's Db with users and items, may store a session with signedInAs, then calls openApp and
 * works the views. Helpers tap, scroll, pull or drag and then let queued work run with Host.idle.
 * Checks read either the visible texts or, by reflection, the item list held by the list's
 * adapter. Replies from the server come later than the action, so most checks poll with
 * Host.waitUntil up to a timeout.
 */
package com.selnenia.yoneighbor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.selnenia.yoneighbor.adapters.ItemsAdapter;
import com.selnenia.yoneighbor.fragments.ConversationsFragment;
import com.selnenia.yoneighbor.fragments.FavoritesFragment;
import com.selnenia.yoneighbor.fragments.ItemsFragment;
import com.selnenia.yoneighbor.fragments.MainFragment;
import com.selnenia.yoneighbor.fragments.MyItemsFragment;
import com.selnenia.yoneighbor.fragments.MyProfileFragment;
import com.selnenia.yoneighbor.fragments.MyRentalsFragment;
import com.selnenia.yoneighbor.fragments.NotificationsFragment;
import com.selnenia.yoneighbor.fragments.RentOutFragment;
import com.selnenia.yoneighbor.fragments.SearchFragment;
import com.selnenia.yoneighbor.fragments.SettingsFragment;
import com.selnenia.yoneighbor.fragments.SpeakToYoNeighborFragment;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.models.ItemWrapper;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.ui.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubhost.Host;
import stubserver.Db;
import stubserver.ItemsApi;
import stubserver.MessagesApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Browsing: the main screen and its drawer, categories, the items of a subcategory, search, filters. */
public class BrowseTest extends AppTestBase {

    @Before
    public void noRatePrompt() {
        // the rate-the-app prompt (10 to 60 s after the start) is no part of these jobs
        SecurePreferences.getInstance(context()).put("canRateApp", "-1");
    }

    @Test
    public void drawerAsGuestAsksToSignInAndOpensTheRest() throws Exception {
        // No signedInAs here, so no token is stored and the app runs as a guest.
        Activity a = openApp();
        // Each of these entries should raise the sign-in dialog; signInAsked dismisses it so the
        // next tap reaches the drawer.
        for (int entry : new int[]{1, 4, 5, 7}) {   // rent out, notifications, messages, settings
            tapMenu(a, entry);
            assertTrue("entry " + entry, signInAsked());
        }
        // Tapping group 2 expands it, which tapSubmenu needs because it finds each child by its
        // flat position under group 2.
        tapMenu(a, 2);                               // my stuff: my items, favourites, rentals
        for (int child = 0; child < 3; child++) {
            tapSubmenu(a, child);
            assertTrue("my stuff " + child, signInAsked());
        }
        // Search and home open even without a session.
        tapMenu(a, 3);
        assertTrue(top(a) instanceof SearchFragment);
        tapMenu(a, 0);
        assertTrue(top(a) instanceof MainFragment);
        tapMenu(a, 6);
        Fragment speak = top(a);
        assertTrue(speak instanceof SpeakToYoNeighborFragment);
        assertEquals("Speak to YoNeighbor", title(a));
        speak.getView().findViewById(R.id.btnSendEmail).performClick();
        // The started intent carries the mail intent under EXTRA_INTENT, as a chooser does;
        // getSchemeSpecificPart drops the URI's scheme and leaves the address.
        Intent mail = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@rental-app.example", mail.getData().getSchemeSpecificPart());
        // Each next() takes one started intent off the queue, so every tap must be checked before
        // the next one starts another activity.
        tapMenu(a, 8);
        assertEquals(a.getString(R.string.tips_url), next(a).getDataString());
        tapMenu(a, 9);
        assertEquals(a.getString(R.string.terms_and_condition_url), next(a).getDataString());
        tapMenu(a, 10);
        assertEquals("market://details?id=com.selnenia.yoneighbor", next(a).getDataString());
        // For a guest the last entry starts RegisterActivity; signed in, the same entry asks to
        // log out.
        tapMenu(a, 11);
        assertEquals(RegisterActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void drawerSignedInOpensEachScreen() throws Exception {
        // Not verified, so signedInAs stores ISVerified as "0".
        signedInAs(user("dana", false));
        Activity a = openApp();
        // The dialog that opens must hold the mobile_number field; it is closed without being
        // filled in.
        tapMenu(a, 1);                               // not verified: the mobile number comes first
        Dialog mobile = ShadowDialog.getLatestDialog();
        assertNotNull(mobile.findViewById(R.id.mobile_number));
        mobile.dismiss();
        // Writes the preference directly, so this step passes only if the app reads ISVerified
        // again when the entry is tapped.
        SecurePreferences.getInstance(context()).put("ISVerified", "1");   // as once verified
        tapMenu(a, 1);
        assertTrue(top(a) instanceof RentOutFragment);
        Class<?>[] myStuff = {MyItemsFragment.class, FavoritesFragment.class, MyRentalsFragment.class};
        for (int child = 0; child < 3; child++) {
            tapMenu(a, 2);
            tapSubmenu(a, child);
            // The child order 0, 1, 2 under group 2 maps to my items, favourites and rentals.
            assertEquals(myStuff[child], top(a).getClass());
        }
        tapMenu(a, 4);
        assertTrue(top(a) instanceof NotificationsFragment);
        tapMenu(a, 5);
        assertTrue(top(a) instanceof ConversationsFragment);
        tapMenu(a, 7);
        assertTrue(top(a) instanceof SettingsFragment);
        tapMenu(a, 11);
        // Dismissing the confirmation keeps the session, so the drawer's header can still open the
        // profile.
        assertTrue(dialogTexts().contains(a.getString(R.string.are_you_sure_logout)));
        ShadowDialog.getLatestDialog().dismiss();
        a.findViewById(R.id.username).performClick();   // the name atop the drawer
        assertTrue(top(a) instanceof MyProfileFragment);
    }

    @Test
    public void drawerDotsShowWhatIsUnread() throws Exception {
        // Both users are verified and placed at the same spot by user().
        Db.User me = user("mia", true);
        Db.User owner = user("olga", true);
        // A message from the owner to me about an item of the owner's; the test expects it to
        // light the dots of two entries.
        MessagesApi.say(item(owner, 103, "Ladder", 10, 1).id, owner, me, "It is free on Sunday");
        signedInAs(me);
        Activity a = openApp();
        ExpandableListView menu = a.findViewById(R.id.navigation_expandable);
        List<String> dotted = new ArrayList<>();
        // The lambda runs again on each poll, so the list is cleared first; it succeeds once
        // exactly two rows show a visible dot.
        assertTrue(Host.waitUntil(() -> {
            dotted.clear();
            for (int i = 0; i < menu.getChildCount(); i++) {
                if (menu.getChildAt(i).findViewById(R.id.unread_dot).getVisibility() == View.VISIBLE) {
                    dotted.add(((TextView) menu.getChildAt(i).findViewById(R.id.submenu)).getText().toString());
                }
            }
            return dotted.size() == 2;
        }, 10000));
        // The order follows the drawer's rows, top to bottom.
        assertEquals(Arrays.asList("Notifications", "Messages"), dotted);
    }

    @Test
    public void homeListsCategoriesAndOpensTheItemsOfASubcategory() throws Exception {
        // 503 is the subcategory that the later tap on Tutoring must list.
        item(user("olga", true), 503, "Chess lessons", 20, 1);
        Activity a = openApp();
        // The home screen shows the category row and the subcategories of the first category; all
        // eight texts must be present before the tap.
        assertTrue(Host.waitUntil(() -> texts(a.findViewById(R.id.frame)).containsAll(Arrays.asList(
                "Tools", "Electronics", "Outdoors", "Home & Party", "Services", "Power tools", "Garden tools", "Ladders")), 10000));
        // Choosing a category swaps the subcategory list and the title above it.
        tap(a.findViewById(R.id.horizontal_recycler_view), "Services");
        assertEquals("Services", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertTrue(texts(a.findViewById(R.id.vertical_recycler_view)).containsAll(Arrays.asList("Cleaning", "Handyman", "Tutoring", "Pet sitting")));
        tap(a.findViewById(R.id.vertical_recycler_view), "Tutoring");
        assertEquals("Tutoring", title(a));
        Fragment items = top(a);
        assertTrue(items instanceof ItemsFragment);
        assertTrue(Host.waitUntil(() -> shown(items).equals(Arrays.asList("Chess lessons")), 10000));
    }

    /**
     * The helper item places each ladder n km north, so nearest first means the number order.
     */
    @Test
    public void itemsComeTenAPageNearestFirstWithLoadMoreAndRefresh() throws Exception {
        Db.User owner = user("olga", true);
        for (int n = 1; n <= 12; n++) {
            item(owner, 103, "Ladder " + n, 10, n);
        }
        // Also at 0 km, this one would head the list if shown; its status 5 replaces the listed
        // status 12 set by AppTestBase.item, and the checks expect it left out.
        item(owner, 103, "Unlisted ladder", 10, 0).status = 5;
        signedInAs(user("mia", true));
        Activity a = openApp();
        Fragment items = openSubcategory(a, "Ladders");
        // The first page holds ten items.
        assertTrue(Host.waitUntil(() -> shown(items).equals(numbered("Ladder", 1, 10)), 10000));
        scrollDown(items);
        assertTrue(Host.waitUntil(() -> shown(items).equals(numbered("Ladder", 1, 12)), 10000));
        // Only two of the twelve came on page 2, so another page is not expected; the wait makes
        // sure no late reply changes the list.
        scrollDown(items);                           // the last page came: the list stays
        Host.idle(1000);
        assertEquals(numbered("Ladder", 1, 12), shown(items));

        // A new listed item at 0 km goes first after a refresh, and page 1 again holds ten, so
        // Ladder 10 drops to page 2.
        item(owner, 103, "Ladder 0", 10, 0);
        pullDown(items);
        assertTrue(Host.waitUntil(() -> shown(items).equals(numbered("Ladder", 0, 9)), 10000));
    }

    @Test
    public void searchByNameKeepsAHistory() throws Exception {
        // Prices 15, 25, 20 at 1, 2 and 3 km.
        Db.User owner = user("olga", true);
        item(owner, 101, "Cordless drill", 15, 1);
        item(owner, 101, "Hammer drill", 25, 2);
        item(owner, 103, "Step ladder", 20, 3);
        Activity a = openApp();
        Fragment search = openSearch(a);
        // No item matches, so the empty-state text must show.
        search(search, "kayak");
        assertTrue(Host.waitUntil(() -> texts(search.getView()).contains(a.getString(R.string.empty_state_search)), 10000));
        // The spaces and capital letter are kept in the query; the test expects both drills and
        // not the ladder.
        search(search, " Drill ");
        assertTrue(Host.waitUntil(() -> shown(search).equals(Arrays.asList("Hammer drill", "Cordless drill")), 10000));
        // The history is stored as a JSON array in the order searched, with the query as typed,
        // spaces included.
        assertEquals("[\"kayak\",\" Drill \"]", SecurePreferences.getInstance(context()).getString("HISTORY_LIST"));

        // Leaving and reopening search shows the stored history at once, before anything is typed.
        a.onBackPressed();
        Fragment again = openSearch(a);
        AutoCompleteTextView field = again.getView().findViewById(R.id.search_view);
        assertTrue(field.isPopupShowing());          // the history
        // Only entries containing "dr" remain in the suggestions adapter.
        field.setText("dr");                         // narrows it down to " Drill "
        assertTrue(Host.waitUntil(() -> field.getAdapter().getCount() == 1, 5000));
        field.performClick();
        // AutoCompleteTextView keeps its ListPopupWindow in a private field, read here by
        // reflection to tap the first suggestion.
        ListPopupWindow history = (ListPopupWindow) field(field, "mPopup");
        history.getListView().performItemClick(field, 0, 0);
        assertTrue(Host.waitUntil(() -> shown(again).equals(Arrays.asList("Hammer drill", "Cordless drill")), 10000));

        View drawer = openFilters(a, again);
        ((TabLayout) drawer.findViewById(R.id.tabLayout)).getTabAt(0).select();   // price
        drawer.findViewById(R.id.btnApply).performClick();
        assertTrue(Host.waitUntil(() -> shown(again).equals(Arrays.asList("Cordless drill", "Hammer drill")), 10000));
    }

    @Test
    public void searchOpenedTwiceFromTheDrawerKeepsOneFiltersDrawer() throws Exception {
        Activity a = openApp();
        tapMenu(a, 3);
        // Opening the same screen twice must still leave a single fragment in the filters drawer's
        // container.
        tapMenu(a, 3);
        assertTrue(top(a) instanceof SearchFragment);
        int filters = 0;
        // Counts the fragments the manager holds whose container is filtersDrawer.
        for (Fragment f : ((AppCompatActivity) a).getSupportFragmentManager().getFragments()) {
            filters += f.getId() == R.id.filtersDrawer ? 1 : 0;
        }
        assertEquals(1, filters);
    }

    @Test
    public void subcategoryTappedJustAsTheCategoryChangesIsLeftAlone() throws Exception {
        Activity a = openApp();
        // The horizontal list holds categories, the vertical one the current category's
        // subcategories.
        RecyclerView categories = a.findViewById(R.id.horizontal_recycler_view), subcategories = a.findViewById(R.id.vertical_recycler_view);
        // Waits until Services and the first category's Power tools both have a row on screen.
        assertTrue(Host.waitUntil(() -> rowWith(categories, "Services") != null && rowWith(subcategories, "Power tools") != null, 10000));
        rowWith(categories, "Services").performClick();
        // No idle between the two clicks, so this row still belongs to the old category; the app
        // is expected to ignore it and stay on home.
        rowWith(subcategories, "Power tools").performClick();   // before the list has shown the new rows
        assertTrue(top(a) instanceof MainFragment);
        // Once the list shows the new rows, a tap on one works as usual.
        tap(subcategories, "Handyman");
        assertEquals("Handyman", title(a));
    }

    @Test
    public void searchResultsWithoutPhotosDoNotShowAnotherResultsPhoto() throws Exception {
        Db.User owner = user("olga", true);
        // Db.saveFile stores a 40 x 30 PNG and returns the value an item keeps in imageUrls.
        String photo = Db.saveFile(png(40, 30), "photo.png");
        for (int n = 1; n <= 4; n++) {
            // 11 to 14 km, with no photos.
            item(owner, 101, "Drill rope " + n, 10, 10 + n);                 // farther: listed last
        }
        for (int n = 1; n <= 6; n++) {
            // 1 to 6 km, each with the photo; with the ropes, ten items in all.
            item(owner, 101, "Drill " + n, 10, n).imageUrls.add(photo);
        }
        signedInAs(user("mia", true));
        Activity a = openApp();
        Fragment search = openSearch(a);
        search(search, "drill");
        assertTrue(Host.waitUntil(() -> withPhoto(search).containsAll(Arrays.asList("Drill 1", "Drill 2")), 10000));
        // Scrolling moves rows off and back on screen, so recycled row views are reused for the
        // photo-less items.
        scrollDown(search);
        Host.idle(1000);
        // No rope row may show a picture other than the placeholder.
        assertTrue(withPhoto(search).stream().noneMatch(name -> name.startsWith("Drill rope")));
    }

    @Test
    public void searchPagesKeepTheirResultsAndANewQueryStartsOver() throws Exception {
        Db.User owner = user("olga", true);
        for (int n = 1; n <= 12; n++) {
            // Drills at 1 to 12 km; the saw in another subcategory must not match.
            item(owner, 101, "Drill " + n, 10, n);
        }
        item(owner, 102, "Saw", 10, 1);
        signedInAs(user("mia", true));
        Activity a = openApp();
        Fragment search = openSearch(a);
        search(search, "drill");
        assertTrue(Host.waitUntil(() -> shown(search).size() == 10, 10000));
        scrollDown(search);
        assertTrue(Host.waitUntil(() -> shown(search).size() == 12, 10000));
        // The second page had two items, so a further scroll must leave the twelve as they are.
        scrollDown(search);                          // past the last page: the results stay
        Host.idle(1500);
        assertEquals(12, shown(search).size());
        // A new query replaces the results instead of adding to them.
        search(search, "saw");
        assertTrue(Host.waitUntil(() -> shown(search).equals(Arrays.asList("Saw")), 10000));
    }

    @Test
    public void filtersSortTheOpenListAndLimitTheDistance() throws Exception {
        Db.User owner = user("olga", true);
        for (int n = 1; n <= 12; n++) {
            // Ladder n is at 2.5 + n km and costs 100 - n, so Ladder 1 is at 3.5 km for 99 and
            // Ladder 12 at 14.5 km for 88.
            item(owner, 103, "Ladder " + n, 100 - n, 2.5 + n);   // 3.5 km and more, the nearer the dearer
        }
        signedInAs(user("mia", true));
        Activity a = openApp();
        Fragment items = openSubcategory(a, "Ladders");
        assertTrue(Host.waitUntil(() -> shown(items).size() == 10, 10000));
        scrollDown(items);
        assertTrue(Host.waitUntil(() -> shown(items).size() == 12, 10000));

        View drawer = openFilters(a, items);
        ((TabLayout) drawer.findViewById(R.id.tabLayout)).getTabAt(0).select();   // price
        drawer.findViewById(R.id.btnApply).performClick();
        // Applying closes the drawer.
        assertTrue(filtersOpen(a, false));
        // Cheapest first reloads page 1: Ladder 12 (88) down to Ladder 3 (97), ten items.
        assertTrue(Host.waitUntil(() -> shown(items).equals(reversed(numbered("Ladder", 3, 12))), 10000));
        // Page 2 then brings Ladder 2 and Ladder 1.
        scrollDown(items);                           // sorted again from page 1, so more can come
        assertTrue(Host.waitUntil(() -> shown(items).equals(reversed(numbered("Ladder", 1, 12))), 10000));

        drawer = openFilters(a, items);
        drawer.findViewById(R.id.tvProximity).performClick();
        drawer.findViewById(R.id.tvDistance5km).performClick();
        drawer.findViewById(R.id.btnApply).performClick();
        // Only Ladder 1 (3.5 km) and Ladder 2 (4.5 km) lie within 5 km.
        assertTrue(Host.waitUntil(() -> shown(items).equals(numbered("Ladder", 1, 2)), 10000));
        // Turns location off in the system settings, so the next distance filter asks for it.
        Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        drawer = openFilters(a, items);
        drawer.findViewById(R.id.tvDistance2km).performClick();
        drawer.findViewById(R.id.btnApply).performClick();
        Host.idle(300);                              // asked to turn location on: goes on without
        assertTrue(dialogTexts().contains(a.getString(R.string.gps_network_not_enabled)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitUntil(() -> texts(items.getView()).contains(a.getString(R.string.empty_state_items)), 10000));
    }

    @Test
    public void distanceDialogLimitsTheListToTheRange() throws Exception {
        Db.User owner = user("olga", true);
        for (int n = 1; n <= 12; n++) {
            // Ladder n lies at 10n - 5 km.
            item(owner, 103, "Ladder " + n, 10, n * 10 - 5);   // 5, 15, 25 … 115 km
        }
        signedInAs(user("mia", true));
        Activity a = openApp();
        Fragment items = openSubcategory(a, "Ladders");
        assertTrue(Host.waitUntil(() -> shown(items).size() == 10, 10000));
        scrollDown(items);                           // a range picked after load-more starts at page 1
        assertTrue(Host.waitUntil(() -> shown(items).size() == 12, 10000));
        // A long click, not a click, opens the range dialog; it is found under the tag SeekBar in
        // the screen's child fragments.
        items.getView().findViewById(R.id.btnFilter).performLongClick();
        Host.idle(300);
        DialogFragment range = (DialogFragment) items.getChildFragmentManager().findFragmentByTag("SeekBar");
        View bar = range.getDialog().findViewById(R.id.rangeSeekbar);
        // Moves the low thumb from 0 to 10 and the high thumb from 100 to 30.
        drag(bar, 0, 10);
        drag(bar, 100, 30);
        assertEquals("10", ((TextView) range.getDialog().findViewById(R.id.tvMin)).getText().toString());
        assertEquals("30", ((TextView) range.getDialog().findViewById(R.id.tvMax)).getText().toString());
        range.getDialog().findViewById(R.id.btnDone).performClick();
        // Only Ladder 2 (15 km) and Ladder 3 (25 km) fall in 10 to 30 km.
        assertTrue(Host.waitUntil(() -> shown(items).equals(numbered("Ladder", 2, 3)), 10000));
        // Done dismisses the dialog fragment.
        assertFalse(range.isAdded());
    }

    @Test
    public void searchThroughTheFiltersThenRefreshAndAnEmptyLaterPageKeepTheResults() throws Exception {
        Db.User owner = user("olga", true);
        Db.Item tenth = null;
        for (int n = 1; n <= 12; n++) {
            // Keeps Drill 10 to break its page later.
            Db.Item drill = item(owner, 101, "Drill " + n, 10, n);
            tenth = n == 10 ? drill : tenth;
        }
        // Nearest of all, but in subcategory 102, so the search for drill must not show it.
        item(owner, 102, "Saw", 10, 0.5);
        signedInAs(user("mia", true));
        Activity a = openApp();
        Fragment search = openSearch(a);
        ((AutoCompleteTextView) search.getView().findViewById(R.id.search_view)).setText("drill");
        openFilters(a, search).findViewById(R.id.btnApply).performClick();   // searches the typed text
        assertTrue(Host.waitUntil(() -> shown(search).equals(numbered("Drill", 1, 10)), 10000));
        // At 0 km this new drill heads the list after a refresh, pushing Drill 10 onto page 2.
        item(owner, 101, "Drill 0", 10, 0);
        pullDown(search);                            // the same search again
        assertTrue(Host.waitUntil(() -> shown(search).equals(numbered("Drill", 0, 9)), 10000));
        // Drill 10 is now the first item of page 2.
        tenth.price = Double.NaN;                    // the server fails on the next page
        scrollDown(search);
        Host.idle(1500);
        tenth.price = 10;
        ((RecyclerView) search.getView().findViewById(R.id.recycler_view)).scrollBy(0, -300);
        // A static flag on the stub server; the finally block resets it so it cannot leak into
        // later tests in the same run.
        ItemsApi.emptyListPastTheLastPage = true;
        try {
            scrollDown(search);                      // tries that page again
            // Drill 0 to Drill 12: thirteen items.
            assertTrue(Host.waitUntil(() -> shown(search).size() == 13, 10000));
            scrollDown(search);                      // past the last page, as an empty list
            Host.idle(1500);
            assertEquals(13, shown(search).size());
        } finally {
            ItemsApi.emptyListPastTheLastPage = false;
        }
    }

    @Test
    public void itemsLoadMoreGoesOnAfterAFailedPage() throws Exception {
        Db.User owner = user("olga", true);
        // Thirteen slots so each index matches the ladder's number; slot 0 stays null.
        Db.Item[] ladder = new Db.Item[13];
        for (int n = 1; n <= 12; n++) {
            ladder[n] = item(owner, 103, "Ladder " + n, 10, n);
        }
        signedInAs(user("mia", true));
        Activity a = openApp();
        Fragment items = openSubcategory(a, "Ladders");
        assertTrue(Host.waitUntil(() -> shown(items).equals(numbered("Ladder", 1, 10)), 10000));
        // Ladder 11 is the first item of page 2.
        ladder[11].price = Double.NaN;               // the server fails on the next page
        scrollDown(items);
        Host.idle(1500);
        // The failed page adds nothing and keeps page 1.
        assertEquals(numbered("Ladder", 1, 10), shown(items));
        ladder[11].price = 10;
        ((RecyclerView) items.getView().findViewById(R.id.recycler_view)).scrollBy(0, -300);
        scrollDown(items);                           // tries that page again
        assertTrue(Host.waitUntil(() -> shown(items).equals(numbered("Ladder", 1, 12)), 10000));

        ladder[1].price = Double.NaN;                // and on a refresh
        pullDown(items);
        Host.idle(1500);
        // Child 1 of the screen's ViewSwitcher is the list, child 0 the spinner.
        assertEquals(1, ((android.widget.ViewSwitcher) items.getView()).getDisplayedChild());   // the list, not the spinner
        ladder[1].price = 10;
        // A second pull must still start a refresh after the failed one.
        pullDown(items);                             // can be pulled again
        assertTrue(Host.waitUntil(() -> shown(items).equals(numbered("Ladder", 1, 10)), 10000));
    }

    // ---- helpers ----

    /** The shown row of the list that holds the text, or null. */
    private static View rowWith(RecyclerView list, String text) {
        // Looks only at attached children, so rows scrolled off screen are never found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The names of the shown items whose row shows a picture other than the placeholder. */
    private static List<String> withPhoto(Fragment screen) {
        // A drawable not created from the placeholder resource counts as a photo, so one decoded
        // from bytes does.
        RecyclerView list = screen.getView().findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.ImageView image = list.getChildAt(i).findViewById(R.id.image);
            if (image != null && image.getDrawable() != null
                    && Shadows.shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.place_holder_items) {
                // Row 0 of the list is a header, so the adapter position minus one indexes
                // shown(), which reads the adapter's own item list.
                names.add(shown(screen).get(list.getChildAdapterPosition(list.getChildAt(i)) - 1));   // 0 is the header
            }
        }
        return names;
    }

    /** "name from" to "name to", as the numbered items are called. */
    private static List<String> numbered(String name, int from, int to) {
        // Both ends are included: numbered("Ladder", 3, 5) gives Ladder 3, Ladder 4, Ladder 5;
        // from above to gives an empty list.
        List<String> names = new ArrayList<>();
        for (int n = from; n <= to; n++) {
            names.add(name + " " + n);
        }
        return names;
    }

    /**
     * Builds on AppTestBase.item and then sets the subcategory, price, description and distance.
     */
    private static Db.Item item(Db.User owner, int subcategory, String name, double price, double kmNorthOfUsers) {
        Db.Item item = item(owner, name);
        item.description = name;
        item.price = price;
        // AppTestBase.item put 101 at index 0; set replaces it, so each item has one subcategory.
        item.subcategoryIds.set(0, subcategory);
        // A degree of latitude is about 111.195 km, so 5 km adds 0.04497 to give 52.56497; the
        // longitude stays, so the distance is all north.
        item.latitude = String.valueOf(52.52 + kmNorthOfUsers / 111.195);   // user() places users at 52.52, 13.40
        return item;
    }

    private static List<String> reversed(List<String> names) {
        // Reverses a copy and leaves the caller's list as it was.
        List<String> copy = new ArrayList<>(names);
        java.util.Collections.reverse(copy);
        return copy;
    }

    private static Fragment top(Activity a) {
        // Idles first so pending fragment transactions have run before the frame is read.
        Host.idle(300);
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static Intent next(Activity a) {
        // Takes the next intent from Robolectric's queue of started activities.
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    /** Taps an entry of the drawer's menu. */
    private static void tapMenu(Activity a, int group) {
        ExpandableListView menu = a.findViewById(R.id.navigation_expandable);
        // Converts the group's packed position to its flat row, which moves as groups above
        // expand, and passes the group as the id.
        menu.performItemClick(menu, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        Host.idle(300);
    }

    /** Taps an entry under "my stuff" (opened). */
    private static void tapSubmenu(Activity a, int child) {
        ExpandableListView menu = a.findViewById(R.id.navigation_expandable);
        // Children are looked up under group 2, so that group must be expanded.
        menu.performItemClick(menu, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, child)), child);
        Host.idle(300);
    }

    /** Whether the dialog on top asks to sign in; closes it. */
    private static boolean signInAsked() {
        // Reads the texts before dismissing, since dialogTexts returns nothing for a dialog no
        // longer showing.
        boolean asked = dialogTexts().contains(context().getString(R.string.login_required_message));
        ShadowDialog.getLatestDialog().dismiss();
        return asked;
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when there is no dialog or the latest one was closed, so an old dialog cannot
        // satisfy a check.
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Depth first, parent before children; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Taps the row (or button) showing the text. */
    private static boolean tap(View view, String text) {
        // Needs an exact match of the whole text; case and spaces count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View target = view;
            // Climbs to the nearest ancestor with a click listener, such as the row holding the
            // label.
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
            Host.idle(300);
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // Returning false lets Host.waitUntil retry until a row with the text has been shown.
        return false;
    }

    /** From the home screen (first category), taps the subcategory and returns its list. */
    private static Fragment openSubcategory(Activity a, String name) {
        // Retrying the tap covers the time until home has loaded its subcategories.
        assertTrue(Host.waitUntil(() -> tap(a.findViewById(R.id.vertical_recycler_view), name), 10000));
        return top(a);
    }

    /** Taps the toolbar's search. */
    private static Fragment openSearch(Activity a) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The toolbar's menu is filled in later than the screen, so the search item is awaited.
        assertTrue(Host.waitUntil(() -> toolbar.getMenu().findItem(R.id.search) != null, 5000));
        a.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.search));
        Fragment search = top(a);
        assertTrue(search instanceof SearchFragment);
        return search;
    }

    private static void search(Fragment search, String query) {
        AutoCompleteTextView field = search.getView().findViewById(R.id.search_view);
        field.setText(query);
        // Stands in for the keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The filters drawer, opened with the list's filter button. */
    private static View openFilters(Activity a, Fragment list) {
        list.getView().findViewById(R.id.btnFilter).performClick();
        assertTrue(filtersOpen(a, true));
        // The drawer's content is the fragment in the filtersDrawer container.
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.filtersDrawer).getView();
    }

    /** Waits for the filters drawer to slide open or shut (drawing the frames, which Robolectric doesn't). */
    private static boolean filtersOpen(Activity a, boolean open) {
        DrawerLayout drawers = a.findViewById(R.id.drawer);
        return Host.waitUntil(() -> {
            // computeScroll moves the DrawerLayout's slide one step on each poll; without it the
            // drawer would never reach its end state.
            drawers.computeScroll();
            return ((MainActivity) a).isDrawerOpen() == open;
        }, 5000);
    }

    /** The names of the items the screen's list shows, in order; none while it shows its placeholder. */
    @SuppressWarnings("unchecked")
    private static List<String> shown(Fragment screen) {
        RecyclerView list = screen.getView().findViewById(R.id.recycler_view);
        // The RecyclerView's adapter wraps the app's own adapter in a field named adapter.
        Object rows = list.getAdapter() == null ? null : field(list.getAdapter(), "adapter");   // XRecyclerView wraps it
        List<String> names = new ArrayList<>();
        if (rows instanceof ItemsAdapter || rows instanceof com.selnenia.yoneighbor.adapters.SearchResultsAdapter) {
            Object items = field(rows, "items");
            // The items field holds either an ItemWrapper or a plain list of Item, depending on
            // the adapter.
            for (Item item : items instanceof ItemWrapper ? ((ItemWrapper) items).getItems() : (List<Item>) items) {
                names.add(item.getItemName());
            }
        }
        return names;
    }

    private static Object field(Object owner, String name) {
        // getDeclaredField sees only a class's own fields, so the search walks up through the
        // superclasses.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    private static void scrollDown(Fragment screen) {
        RecyclerView list = screen.getView().findViewById(R.id.recycler_view);
        // 100000 px is far past the end, and the list stops at its last row, which the tests use
        // to ask for the next page.
        list.scrollBy(0, 100000);
        Host.idle(300);
    }

    /** Pulls the list down from its top and lets go. */
    private static void pullDown(Fragment screen) {
        RecyclerView list = screen.getView().findViewById(R.id.recycler_view);
        // Starts from the very top, or the gesture would scroll the list instead of pulling it.
        list.scrollBy(0, -100000);
        Host.idle(300);
        long t = SystemClock.uptimeMillis();
        // Presses at y = 100 and moves down in 10 px steps to 500, a pull of 400 px, before
        // letting go at 600 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 110; y <= 500; y += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 500, 0));
        Host.idle(300);
    }

    /** Drags the range bar's thumb from one value (0 to 100) to another. */
    private static void drag(View bar, int from, int to) {
        // Leaves an inset of 10 dp on each side of the track, inside the padding; values 0 to 100
        // map linearly onto the rest.
        float left = bar.getPaddingLeft() + 10 * bar.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - 20 * bar.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // With left = 20 and width = 300, value 30 lies at 20 + 300 * 30 / 100 = 110.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + width * from / 100, 10, 0));
        // One move halfway between the two values, before the release at the target.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, left + width * (from + to) / 200, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, left + width * to / 100, 10, 0));
    }
}
