/*
 * Tests the settings screen and the drawer header against a stub server: profile loading, name
 * editing, photo picking through camera or gallery and crop, location editing through the map and
 * place search, and the invite share. Each test signs a fresh user in, opens the app and usually
 * reaches settings through openSettings, which waits until the screen has left its first state.
 * Results are checked on the stub database's user, on the app's secure preferences and on what the
 * activity shows. Child activities are driven by hand: returnResult passes a finished child's
 * result back to the activity that started it, in order from the innermost screen outward.
 */
package com.selnenia.yoneighbor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selnenia.yoneighbor.fragments.EditLocationFragment;
import com.selnenia.yoneighbor.fragments.SettingsFragment;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.ui.EditPhotoActivity;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.ui.MapActivityNew;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;


import stubhost.Host;
import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings and my profile (issue 9): load, name, photo, location, invite friends. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestBase {

    /**
     * The app's secure preferences, read to check what the app saved locally after each edit.
     */
    private static SecurePreferences prefs() {
        return SecurePreferences.getInstance(context());
    }

    /** Width of the picture Picasso put in the drawer header (0 while it shows the placeholder). */
    private static int headerPhotoWidth(MainActivity main) {
        // The width is taken only when the drawable is a subclass of BitmapDrawable rather than a
        // plain BitmapDrawable; any other drawable yields 0.
        ImageView photo = main.findViewById(R.id.profile_image);
        return photo.getDrawable().getClass() != BitmapDrawable.class && photo.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** Signs in as a new user, opens the app and taps Settings (entry 7) in the drawer. */
    private static MainActivity openSettings(Db.User me) throws Exception {
        // The user is signed in before the app opens, so it starts logged in.
        signedInAs(me);
        MainActivity main = (MainActivity) openApp();
        drawer(main, 7);
        // The settings fragment's root is a ViewSwitcher; waiting for child 1 means the screen has
        // moved past its first child before the test taps anything.
        assertTrue(Host.waitUntil(() -> settings(main) != null
                && ((ViewSwitcher) settings(main).getView()).getDisplayedChild() == 1, 10000));
        return main;
    }

    private static SettingsFragment settings(MainActivity main) {
        // Returns null while any other fragment is in the frame, which lets waits poll until
        // settings is back on top.
        Object shown = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        return shown instanceof SettingsFragment ? (SettingsFragment) shown : null;
    }

    private static void tap(MainActivity main, int row) {
        // Taps a row of the settings screen; it fails if settings is not on top.
        settings(main).getView().findViewById(row).performClick();
    }

    private static boolean shows(Activity activity, String text) {
        return Host.visibleTexts(activity).contains(text);
    }

    /** Gives the finished activity's result to the one that started it for a result. */
    private static void returnResult(Activity child, Activity parent) {
        // Waits for the child to finish so its result code and data are set before they are read.
        assertTrue(Host.waitUntil(child::isFinishing, 10000));
        ShadowActivity result = Shadows.shadowOf(child);
        // Hands the result over by hand, using the intent the child was started with to match the
        // pending request.
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), result.getResultCode(), result.getResultIntent());
    }

    /** Opens Settings › Edit location and returns its screen. */
    private static EditLocationFragment openEditLocation(MainActivity main) {
        tap(main, R.id.edit_location);
        // Idles so the new fragment is in the frame; the cast fails if another screen is on top.
        Host.idle(200);
        return (EditLocationFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static void grantPhotoPermissions() {
        // Granted on the application, so later permission checks from any activity pass.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void settingsLoadsMyProfileAndTheHeaderShowsMe() throws Exception {
        Db.User me = user("carla", true);
        // A 37 by 41 picture, so the header width reaching 37 shows the real image loaded.
        me.imageUrl = Db.saveFile(png(37, 41), "carla.png");
        signedInAs(me);
        MainActivity main = (MainActivity) openApp();
        assertEquals("carla", main.username.getText().toString());
        assertTrue(Host.waitUntil(() -> headerPhotoWidth(main) == 37, 10000));

        // The server's image is changed after the app has opened, so opening settings must fetch
        // the profile again and store the new URL.
        me.imageUrl = Db.saveFile(png(20, 20), "new.png");
        drawer(main, 7);
        assertTrue(Host.waitUntil(() -> me.imageUrl.equals(prefs().getString("USER_IMAGE")), 10000));
        assertTrue(shows(main, "Edit name"));
    }

    @Test
    public void profileThatCannotLoadShowsWhyAndBlocksTheEdits() throws Exception {
        Db.User me = user("carla", true);
        signedInAs(me);
        MainActivity main = (MainActivity) openApp();
        // Emptying the token after the app has opened makes the settings load fail and show its
        // sign-in message.
        me.token = "";
        drawer(main, 7);
        assertTrue(Host.waitUntil(() -> shows(main, "Please sign in first"), 10000));
        tap(main, R.id.edit_location);
        // Both edits are refused while the profile has not loaded, and the screen stays on
        // settings.
        tap(main, R.id.edit_name);
        Host.idle(200);
        assertTrue(shows(main, main.getString(R.string.error_profile)));
        assertTrue(settings(main) != null);

        // The number dialog opens without a profile, but saving sends nothing.
        tap(main, R.id.edit_mobile_number);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_mobile_number)).setText("971521234567");
        dialog.findViewById(R.id.save).performClick();
        Host.idle(200);
        assertTrue(shows(main, main.getString(R.string.error_profile)));
        // The stored mobile keeps its seeded value, so nothing reached the server.
        assertEquals("+10000000" + me.id, me.mobile);
    }

    @Test
    public void editNameSavesTheTrimmedNameAndRefusesABlankOne() throws Exception {
        Db.User me = user("carla", true);
        MainActivity main = openSettings(me);
        tap(main, R.id.edit_name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit_name);
        assertEquals("carla", name.getText().toString());
        // Whitespace only counts as blank: a toast is shown and the dialog stays open.
        name.setText("   ");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(main.getString(R.string.empty_username), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Surrounding spaces are trimmed before saving, and the trimmed name reaches the server,
        // the header and the preferences.
        name.setText("  Carla Brown ");
        dialog.findViewById(R.id.save).performClick();
        assertTrue(Host.waitUntil(() -> shows(main, "Your profile was updated"), 10000));
        assertEquals("Carla Brown", me.userName);
        assertEquals("Carla Brown", main.username.getText().toString());
        assertEquals("Carla Brown", prefs().getString("USER_USERNAME"));
    }

    @Test
    public void changePhotoFromTheGalleryUploadsItAndTheHeaderShowsIt() throws Exception {
        // Permissions are granted first so tapping the photo row opens the camera or gallery
        // chooser.
        grantPhotoPermissions();
        Db.User me = user("carla", true);
        MainActivity main = openSettings(me);
        tap(main, R.id.edit_photo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Activity edit = Host.waitForNext(main, 10000);
        assertEquals(EditPhotoActivity.class, edit.getClass());
        // The edit screen starts a content picker, which the test answers with a 300 by 200
        // picture written to the cache.
        Intent gallery = Shadows.shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(context().getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png(300, 200));
        Shadows.shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Activity crop = Host.waitForNext(edit, 10000);
        // Done does nothing until the crop screen has laid its square over the picture, which it
        // does in the background: tap it until the screen closes.
        assertTrue(Host.waitUntil(() -> {
            // Tapped on every poll because the crop screen ignores it until its crop area is
            // ready.
            crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            return crop.isFinishing();
        }, 10000));
        // Results are passed from the crop screen to the edit screen and then to the main
        // activity, in that order.
        returnResult(crop, edit);
        returnResult(edit, main);

        // The uploaded picture's URL is saved in preferences as soon as the edit screen's result
        // is handled.
        assertEquals(me.imageUrl, prefs().getString("USER_IMAGE"));
        // The crop screen's square starts at 4/5 of the picture's height.
        assertTrue(Host.waitUntil(() -> headerPhotoWidth(main) == 160, 10000));
    }

    @Test
    public void photoNeedsCameraAndStorageThenTakesOneWithTheCamera() throws Exception {
        MainActivity main = openSettings(user("carla", true));
        tap(main, R.id.edit_photo);
        Host.idle(200);
        assertTrue(shows(main, main.getString(R.string.error_profile)));
        assertEquals(Manifest.permission.CAMERA, Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        grantPhotoPermissions();
        tap(main, R.id.edit_photo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity edit = Host.waitForNext(main, 10000);
        Intent camera = Shadows.shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is asked to write to this URI; its last path segment is the file name under
        // the cache's photos folder.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(new File(context().getCacheDir(), "photos"), output.getLastPathSegment());
        // Writes a 64 by 48 picture where the camera would have saved it, then reports success
        // with no data, as the camera does when given an output URI.
        Files.write(photo.toPath(), png(64, 48));
        Shadows.shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);

        Activity crop = Host.waitForNext(edit, 10000);
        assertEquals(CropImageActivity.class, crop.getClass());
        // The crop screen is started on that very file.
        assertEquals(Uri.fromFile(photo), crop.getIntent().getData());
    }

    @Test
    public void editLocationWithAPlaceFoundOnTheMapScreen() throws Exception {
        Db.User me = user("carla", true);
        MainActivity main = openSettings(me);
        EditLocationFragment location = openEditLocation(main);
        location.getView().findViewById(R.id.address).performClick();
        Activity map = Host.waitForNext(main, 10000);
        assertEquals(MapActivityNew.class, map.getClass());
        // The map screen must show the app name exactly once.
        assertEquals(1, Collections.frequency(Host.visibleTexts(map), map.getString(R.string.app_name)));

        map.findViewById(R.id.etAddress).performClick();
        Activity places = Host.waitForNext(map, 10000);
        // The place search form is read by position: children 1 to 3 are the name, latitude and
        // longitude fields, and child 4 is the submit control.
        ViewGroup form = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("Dubai Marina");
        ((EditText) form.getChildAt(2)).setText("25.08");
        ((EditText) form.getChildAt(3)).setText("55.14");
        form.getChildAt(4).performClick();
        // Results go from the place search to the map, then from the map to the main activity.
        returnResult(places, map);
        returnResult(map, main);
        assertEquals("Dubai Marina", ((TextView) location.getView().findViewById(R.id.address)).getText().toString());
        location.getView().findViewById(R.id.done).performClick();

        // Done sends the change and returns to settings; the server's user then holds the address,
        // coordinates and a non-empty place id, also saved in preferences.
        assertTrue(Host.waitUntil(() -> settings(main) != null, 10000));
        assertEquals("Dubai Marina", me.address);
        assertEquals("25.08", me.latitude);
        assertEquals("55.14", me.longitude);
        assertFalse(me.placeId.isEmpty());
        assertEquals("Dubai Marina", prefs().getString("address"));
        assertEquals(me.placeId, prefs().getString("PlaceId"));
    }

    @Test
    public void editLocationNeedsAnAddressThenTakesThePinFromTheMap() throws Exception {
        Db.User me = user("carla", true);
        MainActivity main = openSettings(me);
        EditLocationFragment location = openEditLocation(main);
        // Done with no address is refused with the required-field message and nothing is sent.
        location.getView().findViewById(R.id.done).performClick();
        Host.idle(200);
        assertTrue(shows(main, main.getString(R.string.fill_the_required_field)));
        assertEquals("", me.address);

        location.getView().findViewById(R.id.address).performClick();
        Activity map = Host.waitForNext(main, 10000);
        Host.idle(200);
        View drawn = ((AppCompatActivity) map).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The map fragment must start below the address field, so the field is not hidden under
        // it.
        assertTrue(drawn.getTop() >= map.findViewById(R.id.etAddress).getBottom());   // its caption shows
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at a quarter of the map's width and height places the pin up and to
        // the left in the map view.
        drawn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, drawn.getWidth() / 4f, drawn.getHeight() / 4f, 0));
        map.findViewById(R.id.tvSubmit).performClick();
        returnResult(map, main);
        // With a pin and no place name, the address field shows the coordinates as latitude, " -
        // ", longitude.
        String coords = ((TextView) location.getView().findViewById(R.id.address)).getText().toString();
        location.getView().findViewById(R.id.done).performClick();

        assertTrue(Host.waitUntil(() -> settings(main) != null, 10000));
        assertEquals(coords, me.address);
        assertEquals(coords, me.latitude + " - " + me.longitude);
        // Checks only that the pin landed north of one latitude and west of one longitude,
        // matching a tap up and left in the map view.
        assertTrue(Double.parseDouble(me.latitude) > 52.52 && Double.parseDouble(me.longitude) < 13.40);
    }

    @Test
    public void inviteFriendsSharesTheStoreLink() throws Exception {
        MainActivity main = openSettings(user("carla", true));
        tap(main, R.id.invite_friends);
        // The share intent is started straight from the main activity, so it is read from that
        // activity's started intents.
        Intent share = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.selnenia.yoneighbor"));
    }
}
