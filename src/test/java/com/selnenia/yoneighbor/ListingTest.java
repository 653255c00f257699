/*
 * Robolectric tests of listing, editing and managing one's own items. They walk the photo step,
 * the item-or-service choice and the details form, and answer permission requests. For the
 * gallery, the camera app, the crop screen and the media store, they write solid-colour JPEG files
 * where the app asks and deliver the activity results. Results are checked on the stub server's Db
 * records and by reading back the centre colour of served or shown pictures through pixel. Helpers
 * rely on order: choose needs an open chooser dialog, crop needs the crop activity to be the next
 * one started, and box needs the subcategory list loaded.
 */
package com.selnenia.yoneighbor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selnenia.yoneighbor.adapters.EmptySearchAdapter;
import com.selnenia.yoneighbor.fragments.ChangeStatusFragment;
import com.selnenia.yoneighbor.fragments.EditItemDetailsFragment;
import com.selnenia.yoneighbor.fragments.EditItemFragment;
import com.selnenia.yoneighbor.fragments.ItemsFragment;
import com.selnenia.yoneighbor.fragments.MainFragment;
import com.selnenia.yoneighbor.fragments.MyItemsFragment;
import com.selnenia.yoneighbor.fragments.MySingleItemFragment;
import com.selnenia.yoneighbor.fragments.RentOutFragment;
import com.selnenia.yoneighbor.fragments.RentOutPhotoFragment;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubhost.Host;
import stubserver.Db;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListingTest extends AppTestBase {

    @Test
    public void listAnItemWithAPhotoFromTheGallery() throws Exception {
        AppCompatActivity main = ownerApp(user("olga", true));
        // Drawer entry 1 opens the listing flow. The app asks for the camera with request code 4
        // and then for storage with code 2. allow requires each to be the latest request when it
        // runs, so the order of the two calls matters.
        drawer(main, 1);
        assertTrue(Host.waitUntil(() -> fragment(main, RentOutFragment.class) != null, 5000));
        allow(main, 4, Manifest.permission.CAMERA);
        allow(main, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickPhoto(main, Color.RED);
        View form = detailsForm(main, R.id.tvItem);
        fill(form, "Drill", "A strong drill", "5", "50");
        tick(form, "Power tools");
        menu(main, R.id.action_done);

        // Uploading can take long, hence the 20 second limit.
        assertTrue(Host.waitUntil(() -> Db.items.size() == 1, 20000));
        Db.Item item = Db.items.values().iterator().next();
        assertEquals("A strong drill", item.description);
        assertEquals("50", item.depositAmount);
        // Ticking Power tools stores subcategory 101, the id listed also uses for it.
        assertEquals(List.of(101), item.subcategoryIds);
        // served downloads the stored URL and rounds its centre pixel to full channels, so the
        // JPEG round trip still compares equal to Color.RED.
        assertEquals(Color.RED, served(item.imageUrls.get(0)));
        // A dialog containing text_view shows after the upload; it is cancelled before the My
        // items list is checked for the red photo.
        assertTrue(Host.waitUntil(() -> dialogWith(R.id.text_view) != null, 5000));
        dialogWith(R.id.text_view).cancel();
        assertTrue(Host.waitUntil(() -> rowImages(main, MyItemsFragment.class, R.id.recycler_view).equals(List.of(Color.RED)), 10000));

        drawer(main, 0);
        assertTrue(Host.waitUntil(() -> fragment(main, MainFragment.class) != null
                && find(fragment(main, MainFragment.class).getView(), TextView.class, "Power tools") != null, 10000));
        // find locates the category's TextView anywhere in the home screen, and row climbs to its
        // list row so the tap reaches the row's click handling.
        row(find(fragment(main, MainFragment.class).getView(), TextView.class, "Power tools")).performClick();
        assertTrue(Host.waitUntil(() -> rowImages(main, ItemsFragment.class, R.id.recycler_view).equals(List.of(Color.RED)), 10000));
    }

    @Test
    public void uploadFormRefusesMissingFieldsDepositAndCategoryCount() throws Exception {
        AppCompatActivity main = ownerApp(user("olga", true));
        // Granted up front, unlike the first test, so no permission answers are needed before the
        // chooser.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        drawer(main, 1);
        pickPhoto(main, Color.RED);
        View form = detailsForm(main, R.id.tvItem);

        menu(main, R.id.action_done);
        assertEquals("Please fill in all the fields.", ShadowToast.getTextOfLatestToast());
        // An empty deposit is refused for an item even when every other field is filled and a
        // category is ticked.
        fill(form, "Drill", "A strong drill", "5", "");
        tick(form, "Power tools");
        // Resetting the toast record makes the next assertion see only a toast raised by the next
        // tap, since the text would match the stale one.
        ShadowToast.reset();
        menu(main, R.id.action_done);
        assertEquals("Please fill in all the fields.", ShadowToast.getTextOfLatestToast());
        fill(form, "Drill", "A strong drill", "5", "50");
        // Power tools is still ticked from before, so these three make four subcategories, one
        // more than the limit of three.
        tick(form, "Ladders");
        tick(form, "Cameras");
        tick(form, "Gaming");
        menu(main, R.id.action_done);
        assertEquals("You can choose up to 3 categories.", ShadowToast.getTextOfLatestToast());
        // The idle gives any stray upload time to reach the server before checking that nothing
        // was stored.
        Host.idle(500);
        assertTrue(Db.items.isEmpty());
    }

    @Test
    public void aServiceWithACameraPhotoIsListedWithoutDeposit() throws Exception {
        AppCompatActivity main = ownerApp(user("olga", true));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        drawer(main, 1);
        takePhoto(main, Color.BLUE);
        // Choosing service hides the deposit row and gives a subcategory list without Power tools.
        // An empty deposit is then accepted.
        View form = detailsForm(main, R.id.tvService);
        assertEquals(View.GONE, form.findViewById(R.id.rlDeposit).getVisibility());
        assertEquals(null, box(form, "Power tools"));
        fill(form, "Lessons", "Maths for kids", "12", "");
        tick(form, "Tutoring");
        menu(main, R.id.action_done);
        assertTrue(Host.waitUntil(() -> Db.items.size() == 1, 20000));
        Db.Item item = Db.items.values().iterator().next();
        // The test expects category type 2 and no deposit for the listed service.
        assertEquals(2, item.categoryType);
        assertFalse(item.hasDeposit);
        assertEquals(Color.BLUE, served(item.imageUrls.get(0)));
    }

    @Test
    public void uploadAsksAgainForTheCameraAfterTheUserSaidNoOnce() throws Exception {
        AppCompatActivity main = ownerApp(user("olga", true));
        // after a refusal the platform asks the app to explain, and the app must still ask again
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // allow checks that the camera is still requested with code 4 while the rationale flag is
        // set.
        drawer(main, 1);
        assertTrue(Host.waitUntil(() -> fragment(main, RentOutFragment.class) != null, 5000));
        allow(main, 4, Manifest.permission.CAMERA);
    }

    @Test
    public void myItemsWithoutPhotosDoNotShowAnotherItemsPhoto() throws Exception {
        Db.User owner = user("olga", true);
        // Eight items get a red photo and eight get none, enough that some rows start off screen.
        for (int n = 1; n <= 8; n++) {
            listed(owner, "Drill " + n, 12, Color.RED);
        }
        for (int n = 1; n <= 8; n++) {
            listed(owner, "Rope " + n, 12);
        }
        AppCompatActivity main = ownerApp(owner);
        myItems(main);
        // The first screenful must hold images, and all of them red.
        assertTrue(Host.waitUntil(() -> !rowImages(main, MyItemsFragment.class, R.id.recycler_view).isEmpty()
                && rowImages(main, MyItemsFragment.class, R.id.recycler_view).stream().allMatch(c -> c == Color.RED), 10000));
        // Scrolling far past the end brings the photo-less rows into view through recycled row
        // views. None may still show a red bitmap left over from a drill; rows without a bitmap
        // read as 0.
        list(main, MyItemsFragment.class, R.id.recycler_view).scrollBy(0, 100000);   // down to the ropes
        Host.idle(1000);
        assertFalse(rowImages(main, MyItemsFragment.class, R.id.recycler_view).contains(Color.RED));
    }

    @Test
    public void myItemsListsEveryStatusAndOpensTheOwnerView() throws Exception {
        Db.User owner = user("olga", true);
        // Two of the owner's items with different statuses, plus one of another user's.
        listed(owner, "Ladder", 1, Color.GREEN);
        listed(owner, "Drill", 12, Color.RED);
        listed(user("piet", true), "Tent", 12, Color.BLUE);
        AppCompatActivity main = ownerApp(owner);

        myItems(main);
        // Exactly the owner's two, green before red, so both statuses are listed and the other
        // user's item is left out.
        assertTrue(Host.waitUntil(() -> rowImages(main, MyItemsFragment.class, R.id.recycler_view).equals(List.of(Color.GREEN, Color.RED)), 10000));
        openMyItem(main, 1, "Drill");
        View page = fragment(main, MySingleItemFragment.class).getView();
        // listed sets the price to 5, shown with the currency and the per_day string.
        assertEquals("5 AED\n" + main.getString(R.string.per_day), ((TextView) page.findViewById(R.id.price)).getText().toString());
        // With no renter set, the booking cannot be cancelled, so its control is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.cancel_booking).getVisibility());
    }

    @Test
    public void editMyItemKeepsReplacesAndAddsPhotos() throws Exception {
        Db.User owner = user("olga", true);
        Db.Item item = listed(owner, "Drill", 12, Color.RED, Color.GREEN);
        // The second photo's URL is kept to check that it survives the edit unchanged.
        String kept = item.imageUrls.get(1);
        AppCompatActivity main = ownerApp(owner);
        View photos = editDrillsPhotos(main);
        // Deleting slot one and refilling it with blue, then filling the empty slot three with
        // yellow, leaves slot two untouched.
        photos.findViewById(R.id.iv_delete_one).performClick();
        photos.findViewById(R.id.iv_small_image_one).performClick();
        pickPhoto(main, Color.BLUE);
        photos.findViewById(R.id.iv_small_image_three).performClick();
        pickPhoto(main, Color.YELLOW);
        photos.findViewById(R.id.tv_next).performClick();

        assertTrue(Host.waitUntil(() -> fragment(main, EditItemDetailsFragment.class) != null, 5000));
        View form = fragment(main, EditItemDetailsFragment.class).getView();
        // More than one row means the subcategories have loaded, so the prefilled checks can be
        // read.
        assertTrue(Host.waitUntil(() -> ((ExpandableListView) form.findViewById(R.id.elv_subcategories)).getCount() > 1, 10000));
        assertEquals("Drill", ((EditText) form.findViewById(R.id.et_title)).getText().toString());
        // The stored subcategory 101 comes back ticked.
        assertTrue(box(form, "Power tools").isChecked());
        fill(form, "Cordless drill", "A strong drill", "6", "40");
        menu(main, R.id.action_done);

        assertTrue(Host.waitUntil(() -> item.name.equals("Cordless drill"), 20000));
        assertEquals(6.0, item.price, 0);
        assertEquals("still per day", 1, item.priceType);
        // Three photos in slot order: the replacement, the kept URL, then the addition.
        assertEquals(3, item.imageUrls.size());
        assertEquals(kept, item.imageUrls.get(1));
        assertEquals(Color.BLUE, served(item.imageUrls.get(0)));
        assertEquals(Color.YELLOW, served(item.imageUrls.get(2)));
        // The dialog shown after saving is cancelled before checking that the owner view shows the
        // new name.
        assertTrue(Host.waitUntil(() -> dialogWith(R.id.text_view) != null, 5000));
        dialogWith(R.id.text_view).cancel();
        assertTrue(Host.waitUntil(() -> fragment(main, MySingleItemFragment.class) != null && Host.visibleTexts(main).contains("Cordless drill"), 10000));
    }

    @Test
    public void deleteMyItem() throws Exception {
        Db.User owner = user("olga", true);
        listed(owner, "Drill", 12, Color.RED);
        AppCompatActivity main = ownerApp(owner);
        myItems(main);
        openMyItem(main, 0, "Drill");

        menu(main, R.id.delete);
        confirmAlert();
        // The item must leave the server and the owner view must close.
        assertTrue(Host.waitUntil(() -> Db.items.isEmpty() && fragment(main, MySingleItemFragment.class) == null, 10000));
        // With no items left, the list falls back to EmptySearchAdapter.
        assertTrue(Host.waitUntil(() -> fragment(main, MyItemsFragment.class) != null && list(main, MyItemsFragment.class,
                R.id.recycler_view).getAdapter() instanceof EmptySearchAdapter, 10000));
    }

    @Test
    public void setMyItemNotAvailable() throws Exception {
        Db.User owner = user("olga", true);
        Db.Item item = listed(owner, "Drill", 12, Color.RED);
        AppCompatActivity main = ownerApp(owner);
        myItems(main);
        openMyItem(main, 0, "Drill");

        menu(main, R.id.change_status);
        assertTrue(Host.waitUntil(() -> fragment(main, ChangeStatusFragment.class) != null, 5000));
        RadioButton available = main.findViewById(R.id.available_for_rent);
        // For an item listed with status 12, available starts out checked.
        assertTrue(available.isChecked());
        ((RadioButton) main.findViewById(R.id.not_available_for_rent)).performClick();
        menu(main, R.id.action_update);
        // After choosing not available, the test expects the server to store 13 and the owner view
        // to come back.
        assertTrue(Host.waitUntil(() -> item.status == 13 && fragment(main, MySingleItemFragment.class) != null, 10000));
    }

    @Test
    public void availabilityIsRefusedWhileAwaitingApprovalOrRented() throws Exception {
        Db.User owner = user("olga", true);
        listed(owner, "Ladder", 1, Color.GREEN);
        Db.Item rented = listed(owner, "Drill", 14, Color.RED);
        rented.renterId = user("piet", true).id;
        AppCompatActivity main = ownerApp(owner);
        myItems(main);
        openMyItem(main, 0, "Ladder");
        menu(main, R.id.change_status);
        // For the Ladder, change_status only shows the not_allowed text and opens no status
        // screen.
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(main).contains(main.getString(R.string.not_allowed)), 5000));
        assertEquals(null, fragment(main, ChangeStatusFragment.class));

        // Back to My items, where visible row 1 is the Drill.
        main.onBackPressed();
        openMyItem(main, 1, "Drill");
        menu(main, R.id.change_status);
        ((RadioButton) main.findViewById(R.id.available_for_rent)).performClick();
        menu(main, R.id.action_update);
        // The server refuses with the rented message, and the status stays 14.
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(main).contains("This item is rented at the moment; cancel the booking first"), 10000));
        assertEquals(14, rented.status);
    }

    @Test
    public void cancelABookingOfMyItem() throws Exception {
        Db.User owner = user("olga", true);
        Db.User renter = user("piet", true);
        Db.Item item = listed(owner, "Drill", 14, Color.RED);
        item.renterId = renter.id;
        item.rentalStart = System.currentTimeMillis();
        // 86400000 ms is 24 hours, so the rental runs one day from now.
        item.rentalEnd = item.rentalStart + 86400000L;
        AppCompatActivity main = ownerApp(owner);
        myItems(main);
        openMyItem(main, 0, "Drill");
        View cancel = main.findViewById(R.id.cancel_booking);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // The booking line names the renter.
        assertTrue(((TextView) main.findViewById(R.id.date_from_to)).getText().toString().contains("piet"));

        menu(main, R.id.delete);
        confirmAlert();
        // Deleting a rented item is refused with its own message.
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(main).contains("This item is rented at the moment; cancel the booking before deleting it"), 10000));

        cancel.performClick();
        confirmAlert();
        // Once cancelled, the control hides and the test expects status 12, renter 0, and the
        // newest notification addressed to the renter.
        assertTrue(Host.waitUntil(() -> cancel.getVisibility() == View.GONE, 10000));
        assertEquals(12, item.status);
        assertEquals(0, item.renterId);
        assertEquals(renter.id, Db.notifications.get(Db.notifications.size() - 1).get("toUserId"));
    }

    @Test
    public void listTwoPhotosWhenTheImageFolderIsMissingAndRefuseAPointAsPrice() throws Exception {
        AppCompatActivity main = ownerApp(user("olga", true));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Removing the image folder before the camera flow makes the app create it, since shoot
        // asserts that the photo's folder exists.
        noImageFolder();
        drawer(main, 1);
        takePhoto(main, Color.RED);
        // The second slot is filled from the gallery, after the camera photo in the first.
        main.findViewById(R.id.iv_rent_out_two).performClick();
        pickPhoto(main, Color.BLUE);
        View form = detailsForm(main, R.id.tvItem);
        // A lone point as price is refused with the same toast as a missing field.
        fill(form, "Drill", "A strong drill", ".", "50");
        tick(form, "Power tools");
        menu(main, R.id.action_done);
        assertEquals("Please fill in all the fields.", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_price)).setText("5");
        menu(main, R.id.action_done);

        assertTrue(Host.waitUntil(() -> Db.items.size() == 1, 20000));
        Db.Item item = Db.items.values().iterator().next();
        assertEquals(Color.RED, served(item.imageUrls.get(0)));
        // Both photos are stored in slot order.
        assertEquals(Color.BLUE, served(item.imageUrls.get(1)));
    }

    @Test
    public void doneIsRefusedWhenTheCategoriesCouldNotBeLoaded() throws Exception {
        AppCompatActivity main = ownerApp(user("olga", true));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        drawer(main, 1);
        pickPhoto(main, Color.RED);
        stopServer();   // no network from here on
        try {
            // With the server down, Next must still move the fragment's ViewSwitcher to child 1,
            // the form, within 30 seconds.
            main.findViewById(R.id.tv_next).performClick();
            assertTrue(Host.waitUntil(() -> fragment(main, RentOutPhotoFragment.class) != null
                    && ((ViewSwitcher) fragment(main, RentOutPhotoFragment.class).getView()).getDisplayedChild() == 1, 30000));
            // No subcategory can be ticked, so done is refused even with the other fields filled.
            fill(fragment(main, RentOutPhotoFragment.class).getView(), "Drill", "A strong drill", "5", "50");
            menu(main, R.id.action_done);
            assertEquals("Please fill in all the fields.", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarted in finally so later tests have a server even after a failed assertion.
            StubServer.start();
        }
    }

    @Test
    public void editRetakeBeforeTappingASlotThenDoneAfterRefusedPriceAndCategories() throws Exception {
        Db.User owner = user("olga", true);
        Db.Item item = listed(owner, "Drill", 12, Color.RED);
        AppCompatActivity main = ownerApp(owner);
        View photos = editDrillsPhotos(main);
        // The folder is removed and a camera installed before retake, which starts the camera
        // without a slot being tapped first. The intent it starts is answered with a blue photo.
        noImageFolder();
        installCamera();
        photos.findViewById(R.id.tv_retake).performClick();
        Host.idle(100);
        shoot(main, shadowOf(main).getNextStartedActivityForResult().intent, Color.BLUE);
        photos.findViewById(R.id.tv_next).performClick();

        assertTrue(Host.waitUntil(() -> fragment(main, EditItemDetailsFragment.class) != null, 5000));
        View form = fragment(main, EditItemDetailsFragment.class).getView();
        assertTrue(Host.waitUntil(() -> ((ExpandableListView) form.findViewById(R.id.elv_subcategories)).getCount() > 1, 10000));
        // A lone point as price must be refused here as in the listing form.
        fill(form, "Drill", "A strong drill", ".", "40");
        ShadowToast.reset();
        menu(main, R.id.action_done);
        assertEquals("Please fill in all the fields.", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_price)).setText("6");
        // Power tools was already ticked from the stored item, so this tick clears it and done is
        // refused for lack of a category. Ticking it again restores it and done goes through.
        tick(form, "Power tools");
        ShadowToast.reset();
        menu(main, R.id.action_done);
        assertEquals("Please fill in all the fields.", ShadowToast.getTextOfLatestToast());
        tick(form, "Power tools");
        menu(main, R.id.action_done);

        // The new price is stored and the retaken blue photo replaces the first one.
        assertTrue(Host.waitUntil(() -> item.price == 6, 20000));
        assertEquals(Color.BLUE, served(item.imageUrls.get(0)));
    }

    // ------------------------------------------------------------------ helpers

    /** As on a first launch, where the splash could not make the app's image folder before storage was allowed. */
    private static void noImageFolder() {
        // The app's image folder under external storage. Files go first because File.delete fails
        // on a non-empty directory, and listFiles gives null when the folder is missing.
        File folder = new File(Environment.getExternalStorageDirectory(), "YONEIGHBOR/IMAGES");
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        folder.delete();
        // The parent is removed too if it is now empty; the assertion checks the image folder
        // alone.
        folder.getParentFile().delete();
        assertFalse(folder.exists());
    }

    private static AppCompatActivity ownerApp(Db.User owner) throws Exception {
        // Signed in before the app opens, so it starts with that user.
        signedInAs(owner);
        return (AppCompatActivity) openApp();
    }

    /** An item of the owner in the server, in subcategory 101 (Power tools), 5 per day, with photos of those colours. */
    private static Db.Item listed(Db.User owner, String name, int status, int... colors) throws IOException {
        // Each colour becomes a 300 by 200 JPEG that is written to the cache, read back and saved
        // on the stub server, and its URL is appended in the order given. With no colours the item
        // has no photos, as with the rope items.
        Db.Item item = new Db.Item();
        item.id = Db.nextId();
        item.ownerId = owner.id;
        item.name = name;
        item.description = "A strong drill";
        item.price = 5;
        item.currencyId = 5;
        item.subcategoryIds.add(101);
        item.status = status;
        for (int color : colors) {
            // The file name depends only on the colour, so items of one colour reuse the same
            // cache file; its bytes are read right after each write.
            File photo = new File(context().getCacheDir(), "server-" + color + ".jpg");
            write(photo, color, 300, 200);
            item.imageUrls.add(Db.saveFile(Files.readAllBytes(photo.toPath()), "photo.jpg"));
        }
        // Put into Db.items, where the server's item lookups read it.
        Db.items.put(item.id, item);
        return item;
    }

    /** Drawer "My stuff", then its first entry "My items". */
    private static void myItems(Activity main) {
        drawer(main, 2);
        ((ExpandableListView) main.findViewById(R.id.navigation_expandable)).performItemClick(null, 3, 0);
        // The idle lets the drawer's fragment change start before callers poll for it.
        Host.idle(200);
    }

    /** Taps the n-th of my items and waits for its owner view. */
    private static void openMyItem(AppCompatActivity main, int n, String name) {
        // getChildCount counts only rows currently laid out, so n is a visible position, and the
        // wait needs more than n of them.
        assertTrue(Host.waitUntil(() -> fragment(main, MyItemsFragment.class) != null
                && list(main, MyItemsFragment.class, R.id.recycler_view).getChildCount() > n, 10000));
        list(main, MyItemsFragment.class, R.id.recycler_view).getChildAt(n).performClick();
        // Waiting for the name guards against an owner view still empty or showing another item.
        assertTrue(Host.waitUntil(() -> fragment(main, MySingleItemFragment.class) != null
                && name.contentEquals(((TextView) main.findViewById(R.id.item_name)).getText()), 10000));
    }

    /** With camera and storage allowed, opens my first item, the Drill, for editing; its photo step. */
    private static View editDrillsPhotos(AppCompatActivity main) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        myItems(main);
        openMyItem(main, 0, "Drill");
        menu(main, R.id.edit);
        // The visible delete control on slot one shows that the existing photo has reached the
        // edit screen.
        assertTrue(Host.waitUntil(() -> fragment(main, EditItemFragment.class) != null
                && main.findViewById(R.id.iv_delete_one).getVisibility() == View.VISIBLE, 10000));
        return fragment(main, EditItemFragment.class).getView();
    }

    /** Next on the photo step, then the item/service choice; the details form. */
    private static View detailsForm(AppCompatActivity main, int choice) {
        View next = main.findViewById(R.id.tv_next);
        // The Next button's parent must be visible, so a caller on another step fails here.
        assertEquals(View.VISIBLE, ((View) next.getParent()).getVisibility());
        next.performClick();
        assertTrue(Host.waitUntil(() -> dialogWith(choice) != null, 10000));
        // The choice id both marks the dialog and is the button tapped in it.
        dialogWith(choice).findViewById(choice).performClick();
        Host.idle(100);
        // The form is in the same RentOutPhotoFragment as the photo step.
        return fragment(main, RentOutPhotoFragment.class).getView();
    }

    /**
     * An empty string leaves that field empty, which the refusal tests use.
     */
    private static void fill(View form, String title, String description, String price, String deposit) {
        ((EditText) form.findViewById(R.id.et_title)).setText(title);
        ((EditText) form.findViewById(R.id.et_description)).setText(description);
        ((EditText) form.findViewById(R.id.et_price)).setText(price);
        ((EditText) form.findViewById(R.id.etDeposit)).setText(deposit);
    }

    private static RecyclerView list(AppCompatActivity main, Class<? extends Fragment> type, int id) {
        // Throws if the fragment is absent; callers check fragment first where it may be missing.
        return fragment(main, type).getView().findViewById(id);
    }

    /** The colours the rows' images of the fragment's list show. */
    private static List<Integer> rowImages(AppCompatActivity main, Class<? extends Fragment> type, int id) {
        // Rows without R.id.image are skipped. The list is empty while the fragment is absent, so
        // callers can poll it before the screen opens.
        List<Integer> colors = new ArrayList<>();
        if (fragment(main, type) != null) {
            RecyclerView list = list(main, type, id);
            for (int i = 0; i < list.getChildCount(); i++) {
                View image = list.getChildAt(i).findViewById(R.id.image);
                if (image != null) {
                    colors.add(pixel((ImageView) image));
                }
            }
        }
        return colors;
    }

    /** The list row holding the view. */
    private static View row(View view) {
        // Climbs until the parent is a RecyclerView. The view must sit inside one, or the walk
        // leaves the view tree and the cast fails.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The colour of the picture the server serves at the URL. */
    private static int served(String url) throws IOException {
        // Fetches the URL from the stub server, decodes it and reads its centre colour.
        try (InputStream in = new URL(url).openStream()) {
            return pixel(BitmapFactory.decodeStream(in));
        }
    }

    /** The user allows the permission the app asks for with that request code. */
    private static void allow(Activity main, int code, String permission) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(main);
        // Waits until the latest request carries the expected code and checks its first
        // permission. It grants the permission before delivering the result, so checks the app
        // makes while handling the result see it granted.
        assertTrue(Host.waitUntil(() -> shadow.getLastRequestedPermission() != null
                && shadow.getLastRequestedPermission().requestCode == code, 5000));
        assertEquals(permission, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle(100);
    }

    /**
     * Answers the open "Please choose:" dialog with the gallery, which gives back a photo of that
     * colour, then plays the crop screen: it writes the square crop where it was asked to.
     */
    private static void pickPhoto(Activity main, int color) throws IOException {
        // The chooser's negative button is the gallery.
        Intent gallery = choose(main, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(context().getCacheDir(), "picked-" + color + ".jpg");
        write(picked, color, 640, 480);
        // The picked file goes back as the result's data Uri.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(main, color);
    }

    /** As {@link #pickPhoto}, with the device's camera app, which saves the photo where asked. */
    private static void takePhoto(Activity main, int color) throws IOException {
        // The camera must resolve before the chooser's positive button starts the capture intent.
        installCamera();
        shoot(main, choose(main, AlertDialog.BUTTON_POSITIVE), color);
    }

    /** The device's camera app, which answers the capture intent. */
    private static void installCamera() {
        // A component with an ACTION_IMAGE_CAPTURE filter in the default category lets an implicit
        // capture intent resolve. MediaScanner is registered under MediaStore's authority for the
        // call made when the camera starts.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(camera, capture);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The camera app, started with that intent, saves the photo where asked, in a folder it does not make; then the crop. */
    private static void shoot(Activity main, Intent shot, int color) throws IOException {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The path comes from the EXTRA_OUTPUT Uri the app put in the intent.
        File photo = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Checked before writing, because write's mkdirs would otherwise hide a folder the app
        // failed to make.
        assertTrue("camera's folder exists", photo.getParentFile().isDirectory());
        write(photo, color, 480, 640);
        // The result carries no data, so the app has to use the path it chose.
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
        crop(main, color);
    }

    /**
     * The device's media store, as far as starting the camera asks it: to scan the photo's file
     * (the Uri it answers replaces the file Uri the app gives); this one answers the file Uri.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Answers any method with the file Uri of the given path under EXTRA_STREAM.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // Creation succeeds; the other operations return null or 0 and change nothing.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Intent choose(Activity main, int button) {
        // Waits for a showing alert dialog, taps the given button, then returns the intent that
        // tap started for a result.
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle(100);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static void crop(Activity main, int color) throws IOException {
        Host.idle(100);
        // The crop must be the activity started next. Its output Uri gets a 480 by 480 picture of
        // the colour, and the result hands back the same Uri.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(out.getPath()), color, 480, 480);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        Host.idle(100);
    }

    private static void write(File file, int color, int width, int height) throws IOException {
        // mkdirs lets callers write into folders that do not exist yet. Quality 95 keeps colours
        // close enough for pixel's rounding.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private static int pixel(ImageView image) {
        // Gives 0 for a missing or non-bitmap drawable. Color.rgb always sets full alpha, so 0
        // never equals a colour the other overload returns.
        return image.getDrawable() instanceof BitmapDrawable ? pixel(((BitmapDrawable) image.getDrawable()).getBitmap()) : 0;
    }

    private static int pixel(Bitmap b) {
        // Example: a decoded red of (250, 3, 0) becomes rgb(255, 0, 0), which is Color.RED; a
        // channel of exactly 127 rounds to none.
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // JPEG is lossy: round each channel to full or none
        return Color.rgb(Color.red(p) > 127 ? 255 : 0, Color.green(p) > 127 ? 255 : 0, Color.blue(p) > 127 ? 255 : 0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(AppCompatActivity main, Class<T> type) {
        // Returns the first added fragment of that type that has a view, or null, so callers can
        // poll for it.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) {
                return (T) f;
            }
        }
        return null;
    }

    private static Dialog dialogWith(int id) {
        // Only the latest dialog is examined, and it counts only while showing and containing the
        // id, so a dismissed or unrelated dialog gives null.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(id) != null ? d : null;
    }

    /** Taps the toolbar's menu entry, which must be shown. */
    private static void menu(Activity main, int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Idles first so the toolbar menu reflects the screen's latest state. A missing or hidden
        // entry fails the test instead of being triggered anyway.
        Host.idle(100);
        MenuItem item = toolbar.getMenu().findItem(id);
        assertNotNull("menu entry shown", item);
        assertTrue(item.isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        Host.idle(100);
    }

    /** Ticks the subcategory's box in the form's list. */
    private static void tick(View form, String name) {
        CheckBox box = box(form, name);
        assertNotNull("box " + name, box);
        // A click toggles the box, so ticking one already checked clears it.
        box.performClick();
    }

    /** The subcategory's box in the form's list, scrolled to; null when the list has none. */
    private static CheckBox box(View form, String name) {
        ExpandableListView list = form.findViewById(R.id.elv_subcategories);
        // Each position is selected in turn and the list given time to lay out, because only rows
        // on screen have views. Returns the first matching checkbox, or null after every position
        // has been tried.
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            Host.idle(50);
            CheckBox box = find(list, CheckBox.class, name);
            if (box != null) {
                return box;
            }
        }
        return null;
    }

    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        // Depth-first, returning the first match in tree order. contentEquals compares the text by
        // content, whatever CharSequence type the view holds.
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
