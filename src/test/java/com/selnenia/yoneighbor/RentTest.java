/*
 * Drives the app through rental flows between an item owner and other signed-in users, each test
 * seeding the stub server's database and rental API, then tapping through real fragments and
 * dialogs. Each flow opens the app as one user through open, which stores the activity in the
 * shared static main field that the screen helpers (top, view, text, waitForTop) read, so open
 * must run before any of them. Results are checked in two places: the stub database's item fields
 * and the notifications it recorded per user, read through notificationsOf and told. pick fills
 * the date and time pickers and returns the instant it chose, so assertions compare exact
 * milliseconds.
 */
package com.selnenia.yoneighbor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selnenia.yoneighbor.fragments.ItemsFragment;
import com.selnenia.yoneighbor.fragments.MessagesFragment;
import com.selnenia.yoneighbor.fragments.MyItemsFragment;
import com.selnenia.yoneighbor.fragments.MyRentalsFragment;
import com.selnenia.yoneighbor.fragments.NotificationsFragment;
import com.selnenia.yoneighbor.fragments.ProfileFragment;
import com.selnenia.yoneighbor.fragments.RenteeCreateRentRequestFragment;
import com.selnenia.yoneighbor.fragments.RentingItemOwnerCreate;
import com.selnenia.yoneighbor.fragments.RentingItemOwnerExtend;
import com.selnenia.yoneighbor.fragments.RentingMyItem;
import com.selnenia.yoneighbor.fragments.SingleItemFragment;
import com.selnenia.yoneighbor.ui.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import stubhost.Host;
import stubserver.Db;
import stubserver.MessagesApi;
import stubserver.RentApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Renting between an owner (olga) and a renter (rita), each signed in on their own launch. */
@Config(qualifiers = "h1200dp")
public class RentTest extends AppTestBase {
    /**
     * One hour in milliseconds; rental windows below are built as now plus multiples of it.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Activity of the most recent open call, shared by every helper; each test replaces it when it
     * signs in.
     */
    private static MainActivity main;

    @Test
    public void renterRequestsAnItemForDates() throws Exception {
        Db.User olga = user("olga", true), rita = user("rita", true);
        item(olga, "Drill");
        open(rita);
        // Clicks the first row of the home screen's vertical list, which must lead to the
        // ItemsFragment waited on next.
        row((RecyclerView) main.findViewById(R.id.vertical_recycler_view), 0).performClick();
        // row 0 of the items list is its pull-to-refresh header
        row((RecyclerView) waitForTop(ItemsFragment.class).getView().findViewById(R.id.recycler_view), 1).performClick();
        // Matches on the item name as well as the fragment type, so a detail screen still showing
        // another item does not count.
        assertTrue(Host.waitUntil(() -> top() instanceof SingleItemFragment && "Drill".contentEquals(text(R.id.item_name)), 10000));
        view(R.id.message_linear).performClick();
        waitForTop(RenteeCreateRentRequestFragment.class);
        assertEquals("olga", text(R.id.renter_name));

        pick(R.id.from_return_date, -1, 10);
        pick(R.id.return_date, 1, 10);
        view(R.id.rent).performClick();
        waitShows(main.getString(R.string.dates_in_past));
        long start = pick(R.id.from_return_date, 2, 10);
        pick(R.id.return_date, 1, 10);
        view(R.id.rent).performClick();
        waitShows(main.getString(R.string.error_exceed_start_date));
        long end = pick(R.id.return_date, 4, 18);
        view(R.id.rent).performClick();

        // Waits for both the owner's notification and the form leaving the top, so the recorded
        // request is read only after the flow has finished.
        assertTrue(Host.waitUntil(() -> told(olga, 27) != null && !(top() instanceof RenteeCreateRentRequestFragment), 10000));
        // The stored dates must equal pick's returned instants exactly, which holds only because
        // pick zeroes minutes, seconds and milliseconds.
        assertEquals(start, told(olga, 27).get("startingDate"));
        assertEquals(end, told(olga, 27).get("endingDate"));
        assertEquals(rita.id, told(olga, 27).get("userId"));
    }

    @Test
    public void ownerOffersARentalFromTheChat() throws Exception {
        Db.User olga = user("olga", true), rita = user("rita", true);
        Db.Item drill = item(olga, "Drill");
        MessagesApi.say(drill.id, rita, olga, "Could I borrow the drill?");
        // The renter's message is stored before the owner signs in, so the owner's first
        // conversation in the list is that chat about the drill.
        openChat(olga);
        // The chat's answer says who owns the item; the button acts once it is in.
        assertTrue(Host.waitUntil(() -> view(R.id.lease).isShown()
                && ((RecyclerView) view(R.id.recycler_view)).getAdapter() != null, 10000));
        view(R.id.lease).performClick();
        waitForTop(RentingItemOwnerCreate.class);
        assertEquals("rita", text(R.id.renter_name));

        // One day ahead at 9:00 to three days ahead at 9:00, both in the future and in order, so
        // the form accepts them on the first try.
        long start = pick(R.id.from_return_date, 1, 9);
        long end = pick(R.id.return_date, 3, 9);
        view(R.id.rent).performClick();

        // The owner lands back on the chat, and the renter is told with the picked dates.
        assertTrue(Host.waitUntil(() -> told(rita, 32) != null && top() instanceof MessagesFragment, 10000));
        assertEquals(start, told(rita, 32).get("startingDate"));
        assertEquals(end, told(rita, 32).get("endingDate"));
        assertEquals(12, drill.status);
    }

    @Test
    public void ownerMarksAnItemRentedFromTheChatThroughMyItems() throws Exception {
        Db.User olga = user("olga", true), rita = user("rita", true);
        Db.Item drill = item(olga, "Drill");
        // The second item is given status 13 so the list opened from the chat has exactly one
        // candidate, the drill.
        item(olga, "Ladder").status = 13;
        // This message is stored with item id 0, so the chat offers renting through the toolbar
        // menu rather than through a lease button.
        MessagesApi.say(0, rita, olga, "Hello neighbour");
        openChat(olga);
        assertTrue(Host.waitUntil(() -> view(R.id.send).isShown(), 10000));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The menu item is looked up in a wait because the toolbar menu is filled after the chat
        // loads.
        assertTrue(Host.waitUntil(() -> toolbar.getMenu().findItem(R.id.rent_out_to_neighbour) != null, 10000));
        toolbar.getMenu().performIdentifierAction(R.id.rent_out_to_neighbour, 0);

        // Only the item that can be rented out now is offered.
        RecyclerView items = waitForTop(MyItemsFragment.class).getView().findViewById(R.id.recycler_view);
        View first = row(items, 0);
        assertEquals(1, items.getAdapter().getItemCount());
        first.performClick();
        waitForTop(RentingMyItem.class);
        assertEquals("rita", text(R.id.renter_name));
        long start = pick(R.id.from_return_date, 1, 8);
        long end = pick(R.id.return_date, 2, 20);
        view(R.id.rent).performClick();

        // Afterwards the drill carries the renter's id and the exact picked start and end.
        assertTrue(Host.waitUntil(() -> told(rita, 29) != null && !(top() instanceof RentingMyItem), 10000));
        assertEquals(14, drill.status);
        assertEquals(rita.id, drill.renterId);
        assertEquals(start, drill.rentalStart);
        assertEquals(end, drill.rentalEnd);
    }

    @Test
    public void ownerAcceptsOneRequestThenRejectsAnother() throws Exception {
        Db.User olga = user("olga", true), rita = user("rita", true), ben = user("ben", true);
        Db.Item drill = item(olga, "Drill");
        long now = System.currentTimeMillis();
        // Two pending requests whose windows do not overlap: 24 to 48 hours and 72 to 96 hours
        // from now, so accepting the first leaves the second acceptable in principle.
        RentApi.rental(drill.id, rita.id, now + 24 * HOUR, now + 48 * HOUR, false, false);
        RentApi.rental(drill.id, ben.id, now + 72 * HOUR, now + 96 * HOUR, false, false);
        open(olga);
        notifications();

        notification("rita would like").findViewById(R.id.notification_accept).performClick();
        assertTrue(Host.waitUntil(() -> told(rita, 29) != null && top() instanceof MessagesFragment, 10000));
        assertEquals(14, drill.status);
        // Going back and reopening the list forces the notifications to be shown afresh, so the
        // hidden accept button reflects the stored state.
        main.onBackPressed();
        notifications();
        assertFalse(notification("rita would like").findViewById(R.id.notification_accept).isShown());
        notification("ben would like").findViewById(R.id.notification_reject).performClick();
        assertTrue(Host.waitUntil(() -> told(ben, 10) != null, 10000));
        // Rejecting the second request leaves the accepted renter on the item.
        assertEquals(rita.id, drill.renterId);
    }

    @Test
    public void renterAcceptsRejectsAndIgnoresOffers() throws Exception {
        Db.User olga = user("olga", true), rita = user("rita", true);
        Db.Item drill = item(olga, "Drill"), saw = item(olga, "Saw"), tent = item(olga, "Tent");
        long now = System.currentTimeMillis();
        for (Db.Item item : new Db.Item[]{drill, saw, tent}) {
            // Each of the three items gets the same 24 to 48 hour window with the flags set the
            // other way round from the owner-side requests, which makes them rows addressed to the
            // renter that offer() finds.
            RentApi.rental(item.id, rita.id, now + 24 * HOUR, now + 48 * HOUR, true, false);
        }
        open(rita);
        notifications();

        offer("Drill").findViewById(R.id.notification_accept).performClick();
        assertTrue(Host.waitUntil(() -> told(olga, 28) != null, 10000));
        offer("Saw").findViewById(R.id.notification_reject).performClick();
        assertTrue(Host.waitUntil(() -> told(olga, 30) != null, 10000));
        offer("Tent").findViewById(R.id.notification_ignore).performClick();
        // Ignoring sends nothing to the owner; the row instead changes its text to an ignored
        // form.
        assertTrue(Host.waitUntil(() -> notification("Tent to you (ignored)") != null, 10000));

        // Two notifications: one from accepting and one from rejecting, and none from ignoring.
        assertEquals(2, notificationsOf(olga).size());
        assertEquals(14, drill.status);
        assertEquals(12, saw.status);
        assertEquals(12, tent.status);
    }

    @Test
    public void ownerExtendsAnEndedRental() throws Exception {
        Db.User olga = user("olga", true), rita = user("rita", true);
        Db.Item drill = item(olga, "Drill");
        // Leaves the owner with an ended-rental notification that offers both extend and returned
        // buttons.
        endedRental(drill, rita);
        open(olga);
        notifications();
        notification("has ended").findViewById(R.id.notification_extend).performClick();
        waitForTop(RentingItemOwnerExtend.class);
        assertTrue(Host.waitUntil(() -> "rita".equals(text(R.id.renter_name)), 10000));

        // A return date one day back is refused first; the second pick, two days ahead at 12:00,
        // is the one stored.
        pick(R.id.return_date, -1, 10);
        view(R.id.rent).performClick();
        waitShows(main.getString(R.string.dates_in_past));
        long end = pick(R.id.return_date, 2, 12);
        view(R.id.rent).performClick();

        // The item's end must become exactly the picked instant, and the flow returns to the
        // notifications list.
        assertTrue(Host.waitUntil(() -> drill.rentalEnd == end && told(rita, 10) != null && top() instanceof NotificationsFragment, 10000));
        assertEquals(14, drill.status);
        // The ended rental's notification no longer offers returned / extend.
        notifications();
        // Reopens the list and waits for the row's text to change to its extended form.
        assertTrue(Host.waitUntil(() -> notification("has ended (extended)") != null, 10000));
    }

    @Test
    public void ownerMarksItReturnedThenRatesTheRenter() throws Exception {
        Db.User olga = user("olga", true), rita = user("rita", true);
        Db.Item drill = item(olga, "Drill");
        endedRental(drill, rita);
        open(olga);
        notifications();
        notification("has ended").findViewById(R.id.notification_returned).performClick();

        // The rating dialog is recognised by its rate button, since the latest dialog may still be
        // an earlier one while it opens.
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvRate) != null, 10000));
        Dialog rate = ShadowDialog.getLatestDialog();
        // Marking returned updates the item and notifies the renter before the rating is given.
        assertEquals(12, drill.status);
        assertNotNull(told(rita, 34));
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        rate.findViewById(R.id.tvRate).performClick();

        // The rating is stored on the renter keyed by the owner's id, and the flow ends on a
        // profile screen.
        assertTrue(Host.waitUntil(() -> top() instanceof ProfileFragment && rita.ratings.containsKey(olga.id), 10000));
        assertEquals(4f, rita.ratings.get(olga.id), 0.01);
    }

    @Test
    public void myRentalsListTheItemsIRented() throws Exception {
        Db.User olga = user("olga", true), rita = user("rita", true);
        Db.Item drill = item(olga, "Drill");
        item(olga, "Saw");
        long now = System.currentTimeMillis();
        // One accepted rental of the drill to the renter; the saw is never rented, so the list
        // must hold exactly one row.
        RentApi.rental(drill.id, rita.id, now + HOUR, now + 2 * HOUR, false, true);
        open(rita);
        drawer(main, 2);
        ExpandableListView menu = main.findViewById(R.id.navigation_expandable);
        // The position adds the header views because ExpandableListView counts headers in its flat
        // positions.
        menu.performItemClick(null, menu.getHeaderViewsCount() + 5, 2);

        RecyclerView list = waitForTop(MyRentalsFragment.class).getView().findViewById(R.id.recycler_view);
        View first = row(list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        first.performClick();
        assertTrue(Host.waitUntil(() -> top() instanceof SingleItemFragment && "Drill".contentEquals(text(R.id.item_name)), 10000));
    }

    @Test
    public void acceptingARequestForBookedDatesIsRefused() throws Exception {
        Db.User olga = user("olga", true), rita = user("rita", true), ben = user("ben", true);
        Db.Item drill = item(olga, "Drill");
        long now = System.currentTimeMillis();
        // A pending request for 24 to 72 hours and an accepted rental for 48 to 96 hours overlap
        // between 48 and 72 hours, so accepting the pending one must be refused.
        RentApi.rental(drill.id, ben.id, now + 24 * HOUR, now + 72 * HOUR, false, false);
        RentApi.rental(drill.id, rita.id, now + 48 * HOUR, now + 96 * HOUR, false, true);
        open(olga);
        notifications();
        notification("ben would like").findViewById(R.id.notification_accept).performClick();

        waitShows("The item is already booked for these dates");
        // After the refusal the row keeps its accept button and the item stays with the accepted
        // renter.
        assertTrue(Host.waitUntil(() -> notification("ben would like").findViewById(R.id.notification_accept).isShown(), 10000));
        assertEquals(rita.id, drill.renterId);
    }

    // ------------------------------------------------------------------ helpers

    /** An accepted rental of the item to the renter that ended an hour ago (by the server's clock). */
    private static void endedRental(Db.Item item, Db.User renter) throws Exception {
        // Ends at now plus two hours; moving the server clock three hours ahead makes that end one
        // hour in the past.
        long now = System.currentTimeMillis();
        RentApi.rental(item.id, renter.id, now + HOUR, now + 2 * HOUR, false, true);
        // Shifts only the rental API's idea of now, so the client's own clock still sees the real
        // time.
        RentApi.clockOffset = 3 * HOUR;
        // The owner's notification is looked up through the item's ownerId, and the shorter
        // five-second wait applies here.
        assertTrue(Host.waitUntil(() -> told(Db.users.get(item.ownerId), 17) != null, 5000));
    }

    private static void open(Db.User user) throws Exception {
        // Signing in before openApp makes the app start already logged in as this user.
        signedInAs(user);
        main = (MainActivity) openApp();
    }

    /** Signs in and opens the first conversation from the drawer's Messages. */
    private static void openChat(Db.User user) throws Exception {
        open(user);
        // Opens the drawer entry that leads to the conversation list.
        drawer(main, 5);
        // The list is read afresh on each poll because it only exists once the messages screen is
        // up.
        assertTrue(Host.waitUntil(() -> ((ListView) main.findViewById(R.id.list_view)) != null
                && ((ListView) main.findViewById(R.id.list_view)).getChildCount() > 0, 10000));
        ((ListView) main.findViewById(R.id.list_view)).getChildAt(0).findViewById(R.id.surface).performClick();
        // Returns only once the chat fragment has a view, so callers can look up its widgets
        // directly.
        waitForTop(MessagesFragment.class);
    }

    private static void notifications() {
        // Opens the drawer entry for notifications and waits until that fragment has a view.
        drawer(main, 4);
        waitForTop(NotificationsFragment.class);
    }

    /** The shown row of the notifications list whose text holds the words. */
    private static View notification(String words) {
        // A one-element array lets the lambda hand the found row out, since lambdas may only
        // capture effectively final locals.
        View[] found = new View[1];
        // Fails with the searched words as the message if no matching row appears within ten
        // seconds.
        assertTrue(words, Host.waitUntil(() -> (found[0] = shownRow(words)) != null, 10000));
        return found[0];
    }

    /** The row of the owner's still answerable offer of the item. */
    private static View offer(String item) {
        // Matches rows reading "<item> to you" and also requires a visible accept button, so an
        // offer already answered is not returned.
        View[] found = new View[1];
        assertTrue(item, Host.waitUntil(() -> (found[0] = shownRow(item + " to you")) != null
                && found[0].findViewById(R.id.notification_accept).isShown(), 10000));
        return found[0];
    }

    private static View shownRow(String words) {
        // Returns null until the notifications screen is on top with a view, which lets the waits
        // above simply keep polling.
        if (!(top() instanceof NotificationsFragment) || top().getView() == null) {
            return null;
        }
        RecyclerView list = top().getView().findViewById(R.id.recycler_view);
        // Scans only the rows the RecyclerView has laid out, so a row scrolled off screen is never
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.notification_message);
            if (message != null && message.isShown() && message.getText().toString().contains(words)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Picks the day (from today) and the hour in the field's date and time pickers; returns the instant. */
    private static long pick(int field, int days, int hour) {
        // Builds the target in local time: today plus days, at hour:00:00.000; for days 2 and hour
        // 10 that is the day after tomorrow at 10:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Tapping the field opens a date dialog and, after it is confirmed, a time dialog; both
        // are fetched as the latest shown dialog.
        view(field).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the time dialog is shown before it is fetched as the latest dialog.
        Host.idle(60);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(60);
        // Returns the instant set above, not anything read back from the screen.
        return c.getTimeInMillis();
    }

    private static Fragment top() {
        // The fragment currently in the main frame, or null when none is there.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static <T extends Fragment> T waitForTop(Class<T> type) {
        // Waits for both the type and a created view, since callers look up widgets in it right
        // away.
        assertTrue(type.getSimpleName(), Host.waitUntil(() -> type.isInstance(top()) && top().getView() != null, 10000));
        return type.cast(top());
    }

    private static View view(int id) {
        // Looks in the top fragment's view only, so widgets in the activity's toolbar or drawer
        // are not found here.
        return top().getView().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void waitShows(String text) {
        // Succeeds once the text is among the texts shown anywhere on the activity, such as a
        // message or snackbar.
        assertTrue(text, Host.waitUntil(() -> Host.visibleTexts(main).contains(text), 10000));
    }

    private static List<Map<String, Object>> notificationsOf(Db.User user) {
        List<Map<String, Object>> mine = new ArrayList<>();
        // Holds the Db class lock while copying the matching entries, so the stub server can keep
        // adding notifications while the caller walks its own list.
        synchronized (Db.class) {
            for (Map<String, Object> n : Db.notifications) {
                // Boxes the id as Integer, so a toUserId stored as another number type would not
                // match.
                if (Integer.valueOf(user.id).equals(n.get("toUserId"))) {
                    mine.add(n);
                }
            }
        }
        return mine;
    }

    /** The first notification of that type the user was given, or null. */
    private static Map<String, Object> told(Db.User user, int type) {
        for (Map<String, Object> n : notificationsOf(user)) {
            // Compares the type the same way as the user id, as an Integer.
            if (Integer.valueOf(type).equals(n.get("type"))) {
                return n;
            }
        }
        return null;
    }
}
