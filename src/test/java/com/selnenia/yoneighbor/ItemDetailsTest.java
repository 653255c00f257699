/*
 * Robolectric tests that drive the item details screen of MainActivity the way a user would, by
 * tapping rows, toolbar entries, drawer entries and dialog buttons. Each test then checks both the
 * widgets and the in-memory stub server records in Db that the app's requests change. A test seeds
 * Db with users and items, signs in or stays a guest, opens the app through AppTestBase, and
 * reaches the screen through openItem or the drawer. The helpers read the activity kept in main,
 * so it must be set before top, waitForTop or shows run. Every Host.waitUntil result is wrapped in
 * assertTrue, so a condition that never holds fails the test.
 */
package com.selnenia.yoneighbor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selnenia.yoneighbor.adapters.CommentsAdapter;
import com.selnenia.yoneighbor.fragments.DisplayFragment;
import com.selnenia.yoneighbor.fragments.FavoritesFragment;
import com.selnenia.yoneighbor.fragments.ImageFlipFragment;
import com.selnenia.yoneighbor.fragments.ItemsFragment;
import com.selnenia.yoneighbor.fragments.MessagesFragment;
import com.selnenia.yoneighbor.fragments.MyProfileFragment;
import com.selnenia.yoneighbor.fragments.MySingleItemFragment;
import com.selnenia.yoneighbor.fragments.ProfileFragment;
import com.selnenia.yoneighbor.fragments.SingleItemFragment;
import com.selnenia.yoneighbor.ui.MainActivity;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubhost.Host;
import stubserver.AccountApi;
import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ItemDetailsTest extends AppTestBase {

    /** An item of the owner in "Power tools" (the first subcategory of the first category), listed, with two photos. */
    private static Db.Item pictured(Db.User owner, String name) {
        // The description, the price of 12 and the status set here are what the details screen
        // reads. The two saved files give the photo pager two pages, which the pager count and the
        // full-screen tests depend on.
        Db.Item item = item(owner, name);
        item.description = "A strong " + name;
        item.price = 12;
        item.status = 3;
        item.imageUrls.add(Db.saveFile(new byte[]{1}, "one.png"));
        item.imageUrls.add(Db.saveFile(new byte[]{2}, "two.png"));
        return item;
    }

    /**
     * Assigned by openItem or by the test itself. top, shows and every helper that calls them
     * dereference it, so they throw before it is set.
     */
    private MainActivity main;

    /** The fragment on top of MainActivity's frame. */
    private Fragment top() {
        // Null while the frame holds no fragment, which waitForTop's isInstance check treats as
        // not yet there.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private <T extends Fragment> T waitForTop(Class<T> type) {
        // The simple class name is the failure message, so a timed-out wait names the screen that
        // never came on top. The cast reads top() again, so the fragment must still be on top at
        // that moment.
        assertTrue(type.getSimpleName(), Host.waitUntil(() -> type.isInstance(top()), 10000));
        return type.cast(top());
    }

    private static View view(Fragment fragment, int id) {
        // Needs the fragment's view to exist; for a fragment not yet created or already destroyed,
        // getView is null and this throws.
        return fragment.getView().findViewById(id);
    }

    /** Waits for the item screen's photo page at that position, once it has its view. */
    private static ImageFlipFragment photoPage(SingleItemFragment details, int position) {
        // A one-slot array lets the lambda store what it finds, since captured locals must be
        // effectively final. If several pages match, the last one in the child manager's list
        // wins. The view check skips pages the pager has made but not yet laid out, so callers can
        // look up R.id.image on the result.
        ImageFlipFragment[] page = new ImageFlipFragment[1];
        assertTrue(Host.waitUntil(() -> {
            for (Fragment f : details.getChildFragmentManager().getFragments()) {
                if (f instanceof ImageFlipFragment && f.getArguments().getInt("POSITION") == position && f.getView() != null) {
                    page[0] = (ImageFlipFragment) f;
                }
            }
            return page[0] != null;
        }, 10000));
        return page[0];
    }

    private static String text(Fragment fragment, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) view(fragment, id)).getText().toString();
    }

    private boolean shows(String text) {
        return Host.visibleTexts(main).contains(text);
    }

    private static Dialog latestDialog() {
        // The short idle lets a dialog opened by the last click be shown before the shadow's
        // latest dialog is read; without it the previous dialog could come back.
        Host.idle(100);
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the app and goes home → Power tools → the item, as a user does; returns its details screen. */
    private SingleItemFragment openItem(Db.Item item) throws Exception {
        main = (MainActivity) openApp();
        row((RecyclerView) main.findViewById(R.id.vertical_recycler_view), 0).performClick();
        ItemsFragment items = waitForTop(ItemsFragment.class);
        // row 0 is the list's pull-to-refresh header
        row((RecyclerView) view(items, R.id.recycler_view), 1).performClick();
        SingleItemFragment details = waitForTop(SingleItemFragment.class);
        // Comparing the shown name with the item's makes a wrong row, or details not yet loaded,
        // fail here rather than in a later assertion.
        assertTrue(Host.waitUntil(() -> item.name.equals(text(details, R.id.item_name)), 10000));
        return details;
    }

    /** Taps rate, gives the stars and the text, sends; waits for the server to keep the comment. */
    private static void comment(SingleItemFragment details, Db.Item item, float stars, String text) {
        view(details, R.id.rate_linear).performClick();
        // The dialog read here is the one the rate tap opened; its rating bar and comment field
        // are filled before send.
        Dialog rating = latestDialog();
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(stars);
        ((EditText) rating.findViewById(R.id.comment)).setText(text);
        rating.findViewById(R.id.send).performClick();
        // Precondition: the item has no comments yet, because the wait asks for exactly one stored
        // comment whose text matches the one typed.
        assertTrue(Host.waitUntil(() -> item.comments.size() == 1 && text.equals(item.comments.get(0).get("comment")), 10000));
    }

    @Test
    public void favouriteFailuresAreUndoneAndALateAnswerAfterLeavingIsDropped() throws Exception {
        Db.Item drill = pictured(user("olga", true), "Drill");
        Db.User me = user("paul", true);
        signedInAs(me);
        SingleItemFragment details = openItem(drill);
        Db.items.remove(drill.id);                   // taken off meanwhile: the server refuses
        view(details, R.id.favorite_linear).performClick();
        // The label check shows the favourite state is left at its start after the refusal, not
        // flipped.
        assertTrue(Host.waitUntil(() -> shows("This item does not exist anymore"), 10000));
        assertEquals("Add to favorites", text(details, R.id.favorite_text_view));

        Db.items.put(drill.id, drill);
        view(details, R.id.favorite_linear).performClick();
        assertTrue(Host.waitUntil(() -> "Remove from favorites".equals(text(details, R.id.favorite_text_view)), 10000));
        // After a successful add, taking the item off again makes the removal fail. After two
        // seconds the label must still offer removal, so a failed removal changes nothing on
        // screen.
        Db.items.remove(drill.id);
        view(details, R.id.favorite_linear).performClick();
        Host.idle(2000);
        assertEquals("Remove from favorites", text(details, R.id.favorite_text_view));

        Db.items.put(drill.id, drill);
        view(details, R.id.favorite_linear).performClick();
        assertTrue(Host.waitUntil(() -> "Add to favorites".equals(text(details, R.id.favorite_text_view)), 10000));
        Host.idle(300);
        synchronized (Db.class) {                    // the server answers late
            // Holding Db's class monitor keeps any server code that locks the same monitor from
            // answering. The favourite and like requests are therefore still pending when the
            // fragment is popped.
            view(details, R.id.favorite_linear).performClick();
            view(details, R.id.like_linear).performClick();
            main.onBackPressed();                    // and the user has left by then
            // The idle inside the block gives the app time to send both requests while their
            // answers cannot complete.
            Host.idle(300);
        }
        // Once the lock is released the favourite still reaches the server. The idle after it
        // gives the late answers time to arrive at a screen that is gone.
        assertTrue(Host.waitUntil(() -> drill.favoritedBy.contains(me.id), 10000));
        Host.idle(1000);
    }

    @Test
    public void ownersItemOpenedFromFavouritesIsShownAndAFailedLoadIsReported() throws Exception {
        Db.User me = user("paul", true);
        Db.Item ladder = pictured(me, "Ladder");
        ladder.favoritedBy.add(me.id);
        signedInAs(me);
        main = (MainActivity) openApp();
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.navigation_expandable);
        // Group 2 is expanded first so that its child 1, the favourites entry, has a flat
        // position; performItemClick then acts as a tap on it.
        menu.expandGroup(2);
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1)), 0);
        FavoritesFragment favourites = waitForTop(FavoritesFragment.class);
        row((RecyclerView) view(favourites, R.id.recycler_view), 0).performClick();
        // Although the signed-in user owns this item, opening it from favourites must give the
        // visitor's SingleItemFragment, not MySingleItemFragment.
        SingleItemFragment details = waitForTop(SingleItemFragment.class);
        assertTrue(Host.waitUntil(() -> "Ladder".equals(text(details, R.id.item_name)), 10000));

        // Back returns to the same favourites fragment, whose row is still there. The item is
        // removed only on the server, so the second open must still show the details screen and
        // then report the failed load.
        main.onBackPressed();
        Db.items.remove(ladder.id);                  // taken off meanwhile
        row((RecyclerView) view(favourites, R.id.recycler_view), 0).performClick();
        waitForTop(SingleItemFragment.class);
        assertTrue(Host.waitUntil(() -> shows("This item does not exist anymore"), 10000));
    }

    @Test
    public void changeStatusBeforeMyItemHasLoadedWaitsForIt() throws Exception {
        Db.User me = user("paul", true);
        pictured(me, "Ladder");
        signedInAs(me);
        main = (MainActivity) openApp();
        row((RecyclerView) main.findViewById(R.id.vertical_recycler_view), 0).performClick();
        ItemsFragment items = waitForTop(ItemsFragment.class);
        View ladder = row((RecyclerView) view(items, R.id.recycler_view), 1);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        synchronized (Db.class) {                    // the item is slow to come
            // While the server is held, the tap opens the owner's screen and change_status is
            // tapped before the item's data can arrive.
            ladder.performClick();
            waitForTop(MySingleItemFragment.class);
            assertTrue(Host.waitUntil(() -> toolbar.getMenu().findItem(R.id.change_status) != null, 5000));
            toolbar.getMenu().performIdentifierAction(R.id.change_status, 0);
        }
        // The cast checks that the owner's screen is still on top after the early tap. Once the
        // server is free, the screen must still finish loading and show the name.
        MySingleItemFragment mine = (MySingleItemFragment) top();
        assertTrue(Host.waitUntil(() -> "Ladder".equals(text(mine, R.id.item_name)), 10000));
    }

    @Test
    public void photoFitsTheScreenOnceLoadedAndLeavesNoPagesBehind() throws Exception {
        Db.User owner = user("olga", true);
        pictured(owner, "Saw");
        Db.Item drill = pictured(owner, "Drill");   // the newer, so first in the list
        // Both slots get the same wide picture, so the ratio check below holds whichever page is
        // displayed.
        for (int i = 0; i < 2; i++) {
            drill.imageUrls.set(i, Db.saveFile(png(300, 100), "wide.png"));
        }
        signedInAs(user("paul", true));
        SingleItemFragment details = openItem(drill);
        ImageFlipFragment first = photoPage(details, 0);
        // Dropping both URLs from Picasso's memory cache makes the full-screen view load the photo
        // again instead of reusing the bitmap already shown on the page.
        for (String url : drill.imageUrls) {
            Picasso.with(main).invalidate(url);      // no longer held in memory
        }
        view(first, R.id.image).performClick();
        DisplayFragment display = waitForTop(DisplayFragment.class);
        ImageView photo = (ImageView) view(display, R.id.image);
        // The width above twice the height tells the wide photo apart from any drawable of another
        // shape. For a 300 by 100 picture, 300 is greater than 200.
        assertTrue(Host.waitUntil(() -> photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() > 2 * photo.getDrawable().getIntrinsicHeight(), 10000));
        // The idle lets the ImageView apply its matrix after the drawable is set.
        Host.idle(300);
        // Mapping the drawable's own bounds through the ImageView's matrix gives its rectangle on
        // screen. For a wide photo, fitting the screen means that width equals the view's width
        // within one pixel.
        RectF shown = new RectF(0, 0, photo.getDrawable().getIntrinsicWidth(), photo.getDrawable().getIntrinsicHeight());
        photo.getImageMatrix().mapRect(shown);
        assertEquals(photo.getWidth(), shown.width(), 1);

        // Two back presses leave the full-screen view and the details. Back in the category list,
        // row 2 is the older Saw, after the header and the Drill.
        main.onBackPressed();
        main.onBackPressed();
        ItemsFragment items = waitForTop(ItemsFragment.class);
        row((RecyclerView) view(items, R.id.recycler_view), 2).performClick();
        SingleItemFragment saw = waitForTop(SingleItemFragment.class);
        assertTrue(Host.waitUntil(() -> "Saw".equals(text(saw, R.id.item_name)), 10000));
        // The profile sets the toolbar title for itself, so the check after back catches a details
        // screen that does not restore its own.
        view(saw, R.id.user_linear).performClick();
        waitForTop(ProfileFragment.class);
        main.onBackPressed();                        // the title is the item's again
        assertEquals("Saw", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void itemDetailsShowPhotosOwnerPriceAndComments() throws Exception {
        Db.User owner = user("olga", true);
        // A single rating entry of 4 gives the count (1) and a bar at 4, as asserted below.
        owner.ratings.put(-1, 4f);
        Db.Item drill = pictured(owner, "Drill");
        drill.hasDeposit = true;
        drill.depositAmount = "50";
        // The map carries the fields the comments row reads. Its author is a third user, not the
        // signed-in one, which is why the edit control checked at the end must be hidden.
        Map<String, Object> comment = new java.util.LinkedHashMap<>();
        comment.put("commentId", Db.nextId());
        comment.put("userId", String.valueOf(user("rita", true).id));
        comment.put("userName", "rita");
        comment.put("comment", "Great drill");
        comment.put("rating", 5f);
        drill.comments.add(comment);
        signedInAs(user("paul", true));

        SingleItemFragment details = openItem(drill);
        assertEquals("olga", text(details, R.id.title));
        assertEquals("(1)", text(details, R.id.rateCount));
        assertEquals(4f, ((RatingBar) view(details, R.id.rateBar)).getRating(), 0.01);
        // The price 12 from pictured, the currency text and the per-day text, joined by a newline.
        assertEquals("12 AED\nper day", text(details, R.id.price));
        assertTrue(text(details, R.id.tvDeposit).contains("50"));
        // One pager page for each saved photo file.
        assertEquals(2, ((ViewPager) view(details, R.id.view_pager)).getAdapter().getCount());
        View row = row((RecyclerView) view(details, R.id.recycler_view), 0);
        assertEquals("Great drill", ((TextView) row.findViewById(R.id.comment)).getText().toString());
        // only one's own comments can be changed
        assertEquals(View.GONE, row.findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void likeAndUnlike() throws Exception {
        Db.Item drill = pictured(user("olga", true), "Drill");
        Db.User me = user("paul", true);
        signedInAs(me);
        SingleItemFragment details = openItem(drill);

        view(details, R.id.like_linear).performClick();
        assertTrue(Host.waitUntil(() -> drill.likedBy.contains(me.id), 10000));
        // The count follows the server, here one like.
        assertEquals("1", text(details, R.id.number_likes));

        // The short idle lets the first answer finish before the second tap. The unlike goes
        // through like_icon, so both the row and its icon must toggle.
        Host.idle(300);
        view(details, R.id.like_icon).performClick();
        assertTrue(Host.waitUntil(() -> drill.likedBy.isEmpty(), 10000));
        assertEquals("0", text(details, R.id.number_likes));
    }

    @Test
    public void favouriteFromDetailsThenListAndRemove() throws Exception {
        Db.Item drill = pictured(user("olga", true), "Drill");
        Db.User me = user("paul", true);
        signedInAs(me);
        SingleItemFragment details = openItem(drill);
        view(details, R.id.favorite_linear).performClick();
        assertTrue(Host.waitUntil(() -> drill.favoritedBy.contains(me.id), 10000));
        assertTrue(Host.waitUntil(() -> "Remove from favorites".equals(text(details, R.id.favorite_text_view)), 10000));

        // drawer: My stuff → Favorites
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.navigation_expandable);
        menu.expandGroup(2);
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1)), 0);
        FavoritesFragment favourites = waitForTop(FavoritesFragment.class);
        // Row 0 because the item is the only favourite.
        row((RecyclerView) view(favourites, R.id.recycler_view), 0).performClick();
        SingleItemFragment again = waitForTop(SingleItemFragment.class);
        assertTrue(Host.waitUntil(() -> "Remove from favorites".equals(text(again, R.id.favorite_text_view)), 10000));

        // The removal is done from a details screen opened from favourites, through the icon
        // rather than the row.
        view(again, R.id.favorite_icon).performClick();
        assertTrue(Host.waitUntil(() -> drill.favoritedBy.isEmpty(), 10000));
        assertTrue(Host.waitUntil(() -> "Add to favorites".equals(text(again, R.id.favorite_text_view)), 10000));
    }

    @Test
    public void commentAndRateItemThenEditAndDeleteTheComment() throws Exception {
        Db.Item drill = pictured(user("olga", true), "Drill");
        Db.User me = user("paul", true);
        drill.renterId = me.id; // rented and given back
        signedInAs(me);
        SingleItemFragment details = openItem(drill);

        // The stars are stored with the comment as its rating, checked on the next line.
        comment(details, drill, 4, "Works well");
        assertEquals(4f, ((Number) drill.comments.get(0).get("rating")).floatValue(), 0.01);
        latestDialog().findViewById(R.id.tvCancel).performClick(); // the seller's rating, not now
        RecyclerView comments = (RecyclerView) view(details, R.id.recycler_view);
        // The list switches to CommentsAdapter once the comment is loaded; rows read before then
        // would belong to another adapter.
        assertTrue(Host.waitUntil(() -> comments.getAdapter() instanceof CommentsAdapter, 10000));

        // The comment is the signed-in user's own, so its row shows the edit control that is
        // hidden for another user's comment.
        row(comments, 0).findViewById(R.id.edit).performClick();
        AlertDialog edit = (AlertDialog) latestDialog();
        ((EditText) edit.findViewById(R.id.comment)).setText("Works very well");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitUntil(() -> "Works very well".equals(drill.comments.get(0).get("comment")), 10000));

        row(comments, 0).findViewById(R.id.delete).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the server and the list must end empty, so the list has to refresh after the
        // deletion.
        assertTrue(Host.waitUntil(() -> drill.comments.isEmpty() && comments.getAdapter().getItemCount() == 0, 10000));
    }

    @Test
    public void rateTheOwnerAfterCommenting() throws Exception {
        Db.User owner = user("olga", true);
        Db.Item drill = pictured(owner, "Drill");
        Db.User me = user("paul", true);
        drill.renterId = me.id;
        signedInAs(me);
        SingleItemFragment details = openItem(drill);

        comment(details, drill, 5, "Nice owner");
        // After the comment is sent, the latest dialog is the owner-rating one. The stored rating
        // is keyed by the rater's id.
        Dialog rateOwner = latestDialog();
        ((RatingBar) rateOwner.findViewById(R.id.ratingBar)).setRating(4);
        rateOwner.findViewById(R.id.tvRate).performClick();
        assertTrue(Host.waitUntil(() -> Float.valueOf(4f).equals(owner.ratings.get(me.id)), 10000));
        // The owner had no ratings before, so the shown count becomes (1).
        assertTrue(Host.waitUntil(() -> "(1)".equals(text(details, R.id.rateCount)), 10000));
    }

    @Test
    public void ratingIsRefusedWhileTheItemIsStillRented() throws Exception {
        Db.Item drill = pictured(user("olga", true), "Drill");
        Db.User me = user("paul", true);
        drill.renterId = me.id;
        // Unlike the commenting tests, the renter here also has status 14 set. The rate tap must
        // then show the refusal message.
        drill.status = 14;
        signedInAs(me);
        SingleItemFragment details = openItem(drill);

        // Capturing the latest dialog before the tap lets the last assertion prove the tap opened
        // none.
        Dialog before = ShadowDialog.getLatestDialog();
        view(details, R.id.rate_icon).performClick();
        assertTrue(Host.waitUntil(() -> shows("You can rate this item after it has been returned"), 10000));
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void guestIsAskedToSignInBeforeLiking() throws Exception {
        Db.Item drill = pictured(user("olga", true), "Drill");
        // No signedInAs, so the app runs as a guest.
        openItem(drill);
        view((SingleItemFragment) top(), R.id.like_linear).performClick();
        AlertDialog login = (AlertDialog) latestDialog();
        assertEquals("Log in", ((TextView) login.findViewById(R.id.alertTitle)).getText().toString());
        // The idle gives any like request time to reach the server, so an empty likedBy shows none
        // was sent.
        Host.idle(500);
        assertTrue(drill.likedBy.isEmpty());
    }

    @Test
    public void unverifiedUserVerifiesTheNumberThenTheLikeGoesThrough() throws Exception {
        Db.Item drill = pictured(user("olga", true), "Drill");
        Db.User me = user("uma", false);
        signedInAs(me);
        SingleItemFragment details = openItem(drill);

        // The like tap must first open the number dialog. The code sent to that number, read back
        // from AccountApi, goes into the fragment tagged verify. After verification the pending
        // like must reach the server and the user must be marked verified.
        view(details, R.id.like_linear).performClick();
        Dialog number = latestDialog();
        ((EditText) number.findViewById(R.id.mobile_number)).setText("971501234567");
        number.findViewById(R.id.send_code).performClick();
        assertTrue(Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("verify") != null, 10000));
        Fragment verify = main.getSupportFragmentManager().findFragmentByTag("verify");
        Host.idle(100);
        ((EditText) view(verify, R.id.code)).setText(AccountApi.lastCodeSentTo("971501234567"));
        view(verify, R.id.verify).performClick();
        assertTrue(Host.waitUntil(() -> drill.likedBy.contains(me.id), 10000));
        assertTrue(me.verified);
    }

    @Test
    public void tappedPhotoOpensFullScreenAtThatPhoto() throws Exception {
        Db.Item drill = pictured(user("olga", true), "Drill");
        signedInAs(user("paul", true));
        SingleItemFragment details = openItem(drill);

        // Waits until page 1 has its view, so its image can be tapped.
        ImageFlipFragment second = photoPage(details, 1);
        view(second, R.id.image).performClick();

        DisplayFragment display = waitForTop(DisplayFragment.class);
        ViewPager pager = (ViewPager) view(display, R.id.id_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // The full-screen pager must start at the tapped position.
        assertEquals(1, pager.getCurrentItem());
        // getItem builds the page for position 1, so its arguments show which URL the adapter
        // hands that page.
        Fragment shown = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        assertEquals(drill.imageUrls.get(1), shown.getArguments().getString("images"));
    }

    @Test
    public void locationOpensInAMapsApp() throws Exception {
        Db.Item drill = pictured(user("olga", true), "Drill");
        signedInAs(user("paul", true));
        SingleItemFragment details = openItem(drill);

        view(details, R.id.location_linear).performClick();
        // With no maps app installed, the tap starts an implicit ACTION_VIEW of a maps web query
        // built from the item's location, with no component set.
        Intent map = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/?q=52.52,13.4&z=12", map.getDataString());
        assertNull(map.getComponent());

        // with Google Maps installed, the intent goes to it
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        Shadows.shadowOf(main.getPackageManager()).installPackage(maps);
        // After the package is installed, the same action, this time through the icon, must name
        // the maps activity class directly.
        view(details, R.id.location_icon).performClick();
        assertEquals("com.google.android.maps.MapsActivity",
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownersProfileShowsItemsAndLetsRateAndMessage() throws Exception {
        Db.User owner = user("olga", true);
        Db.Item drill = pictured(owner, "Drill");
        pictured(owner, "Saw").subcategoryIds.set(0, 102); // listed elsewhere, on the profile too
        Db.User me = user("paul", true);
        drill.renterId = me.id; // they rented with each other
        signedInAs(me);
        SingleItemFragment details = openItem(drill);

        view(details, R.id.user_linear).performClick();
        ProfileFragment profile = waitForTop(ProfileFragment.class);
        assertTrue(Host.waitUntil(() -> "olga".equals(text(profile, R.id.name)), 10000));
        RecyclerView items = (RecyclerView) view(profile, R.id.recycler_view);
        // Both of the owner's items are listed, including the one in subcategory 102, so the
        // profile does not filter by the details screen's category.
        assertEquals(2, items.getAdapter().getItemCount());

        // Tapping the user row opens a rating dialog. The stored rating is keyed by the rater's
        // id, and the shown count moves to (1).
        view(profile, R.id.llUser).performClick();
        Dialog rate = latestDialog();
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(3);
        rate.findViewById(R.id.tvRate).performClick();
        assertTrue(Host.waitUntil(() -> Float.valueOf(3f).equals(owner.ratings.get(me.id)), 10000));
        assertTrue(Host.waitUntil(() -> "(1)".equals(text(profile, R.id.tvRateCount)), 10000));

        view(profile, R.id.message).performClick();
        MessagesFragment chat = waitForTop(MessagesFragment.class);
        // The idle lets the chat screen finish setting up before the text is typed.
        Host.idle(1000);
        ((EditText) view(chat, R.id.comment)).setText("Hello Olga");
        view(chat, R.id.send).performClick();
        // The sent message must become a notification addressed to the owner whose text contains
        // the typed words.
        assertTrue(Host.waitUntil(() -> Db.notifications.stream().anyMatch(n ->
                Integer.valueOf(owner.id).equals(n.get("toUserId")) && String.valueOf(n.get("message")).contains("Hello Olga")), 10000));
    }

    @Test
    public void myProfileShowsMyItemsAndRating() throws Exception {
        Db.User me = user("paul", true);
        // One rating of 4, shown below as (1) and a bar at 4.
        me.ratings.put(-1, 4f);
        Db.Item mine = pictured(me, "Ladder");
        mine.status = 1; // awaiting approval: only I see it
        signedInAs(me);
        main = (MainActivity) openApp();

        ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(R.id.username).performClick();
        // The drawer header's user name opens the profile of the signed-in user.
        MyProfileFragment profile = waitForTop(MyProfileFragment.class);
        assertTrue(Host.waitUntil(() -> "paul".equals(text(profile, R.id.name)), 10000));
        assertEquals("(1)", text(profile, R.id.tvRateCount));
        assertEquals(4f, ((RatingBar) view(profile, R.id.rateBar)).getRating(), 0.01);
        // Row 0 is the user's own item, which opens the owner view.
        row((RecyclerView) view(profile, R.id.recycler_view), 0).performClick();
        waitForTop(MySingleItemFragment.class);
        // Going back must restore the toolbar title to the profile's name.
        main.onBackPressed();
        assertTrue(Host.waitUntil(() -> "paul".equals(((TextView) main.findViewById(R.id.toolbar_title)).getText().toString()), 5000));
    }
}
