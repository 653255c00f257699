package com.selnenia.yoneighbor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.selnenia.yoneighbor.fragments.EditLocationFragment;
import com.selnenia.yoneighbor.fragments.SettingsFragment;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.ui.EditPhotoActivity;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.ui.MapActivityNew;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubhost.Host;
import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestBase {

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static SecurePreferences prefs() {
        return SecurePreferences.getInstance(context());
    }

    /** Width of the picture the drawer header shows, once one came from a URL (0 before). */
    private static int headerPhotoWidth(MainActivity main) {
        ImageView photo = main.findViewById(R.id.profile_image);
        return photo.getDrawable() instanceof BitmapDrawable && !(photo.getDrawable().getClass() == BitmapDrawable.class)
                ? ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** Opens the app signed in as the user and taps Settings (entry 7) in the drawer. */
    private static SettingsFragment openSettings(MainActivity main) {
        ExpandableListView drawer = main.findViewById(R.id.navigation_expandable);
        drawer.performItemClick(null, 7, 7);
        SettingsFragment[] settings = new SettingsFragment[1];
        assertTrue(Host.waitUntil(() -> (settings[0] = (SettingsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.frame)) != null
                && ((ViewSwitcher) settings[0].getView()).getDisplayedChild() == 1, 10000));
        return settings[0];
    }

    private static boolean shows(Activity activity, String text) {
        return Host.visibleTexts(activity).contains(text);
    }

    /** Gives the finished activity's result to the one that started it for a result. */
    private static void returnResult(Activity child, Activity parent) {
        assertTrue(Host.waitUntil(child::isFinishing, 10000));
        ShadowActivity result = Shadows.shadowOf(child);
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), result.getResultCode(), result.getResultIntent());
    }

    @Test
    public void settingsLoadsMyProfileAndTheHeaderShowsMe() throws Exception {
        Db.User me = user("carla", true);
        me.imageUrl = Db.saveFile(png(37, 41), "carla.png");
        signedInAs(me);
        MainActivity main = (MainActivity) openApp();
        assertEquals("carla", main.username.getText().toString());
        assertTrue(Host.waitUntil(() -> headerPhotoWidth(main) == 37, 10000));

        me.imageUrl = Db.saveFile(png(20, 20), "new.png");
        openSettings(main);
        assertTrue(Host.waitUntil(() -> me.imageUrl.equals(prefs().getString("USER_IMAGE")), 10000));
        assertTrue(shows(main, "Edit name"));
    }

    @Test
    public void editNameSavesTheTrimmedName() throws Exception {
        Db.User me = user("carla", true);
        signedInAs(me);
        MainActivity main = (MainActivity) openApp();
        SettingsFragment settings = openSettings(main);
        settings.getView().findViewById(R.id.edit_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit_name);
        assertEquals("carla", name.getText().toString());
        name.setText("  Carla Brown ");
        dialog.findViewById(R.id.save).performClick();

        assertTrue(Host.waitUntil(() -> shows(main, "Your profile was updated"), 10000));
        assertEquals("Carla Brown", me.userName);
        assertEquals("Carla Brown", main.username.getText().toString());
        assertEquals("Carla Brown", prefs().getString("USER_USERNAME"));
    }

    @Test
    public void changePhotoFromTheGalleryUploadsItAndTheHeaderShowsIt() throws Exception {
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Db.User me = user("carla", true);
        signedInAs(me);
        MainActivity main = (MainActivity) openApp();
        SettingsFragment settings = openSettings(main);
        settings.getView().findViewById(R.id.edit_photo).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Activity edit = Host.waitForNext(main, 10000);
        assertEquals(EditPhotoActivity.class, edit.getClass());
        Intent gallery = Shadows.shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(context().getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png(300, 200));
        Shadows.shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Activity crop = Host.waitForNext(edit, 10000);
        System.out.println("EXPLORE crop " + crop + " " + Host.visibleTexts(crop));
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        returnResult(crop, edit);
        returnResult(edit, main);
        System.out.println("EXPLORE edit result " + Shadows.shadowOf(edit).getResultCode() + " toast " + ShadowToast.getTextOfLatestToast() + " pref " + prefs().getString("USER_IMAGE") + " server " + me.imageUrl);

        assertTrue(me.imageUrl != null && me.imageUrl.equals(prefs().getString("USER_IMAGE")));
        assertTrue(Host.waitUntil(() -> headerPhotoWidth(main) == 200, 10000));
    }

    @Test
    public void editLocationWithAPlaceFoundOnTheMapScreen() throws Exception {
        Db.User me = user("carla", true);
        signedInAs(me);
        MainActivity main = (MainActivity) openApp();
        SettingsFragment settings = openSettings(main);
        settings.getView().findViewById(R.id.edit_location).performClick();
        Host.idle(200);
        EditLocationFragment location = (EditLocationFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        location.getView().findViewById(R.id.address).performClick();

        Activity map = Host.waitForNext(main, 10000);
        assertEquals(MapActivityNew.class, map.getClass());
        map.findViewById(R.id.etAddress).performClick();
        Activity places = Host.waitForNext(map, 10000);
        ViewGroup form = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("Dubai Marina");
        ((EditText) form.getChildAt(2)).setText("25.08");
        ((EditText) form.getChildAt(3)).setText("55.14");
        form.getChildAt(4).performClick();
        System.out.println("EXPLORE places result " + Shadows.shadowOf(places).getResultCode() + " " + Shadows.shadowOf(places).getResultIntent() + " finishing " + places.isFinishing());
        returnResult(places, map);
        System.out.println("EXPLORE map result " + Shadows.shadowOf(map).getResultCode() + " " + Shadows.shadowOf(map).getResultIntent() + " finishing " + map.isFinishing() + " " + map.getIntent());
        returnResult(map, main);
        System.out.println("EXPLORE frag now " + main.getSupportFragmentManager().findFragmentById(R.id.frame) + " " + location);
        Host.idle(200);
        assertEquals("Dubai Marina", ((EditText) location.getView().findViewById(R.id.address)).getText().toString());
        location.getView().findViewById(R.id.done).performClick();

        assertTrue(Host.waitUntil(() -> "Dubai Marina".equals(me.address), 10000));
        assertEquals("25.08", me.latitude);
        assertEquals("55.14", me.longitude);
        assertNotEquals("", me.placeId);
        assertTrue(Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof SettingsFragment, 10000));
        assertEquals("Dubai Marina", prefs().getString("address"));
    }

    @Test
    public void inviteFriendsSharesTheStoreLink() throws Exception {
        signedInAs(user("carla", true));
        MainActivity main = (MainActivity) openApp();
        SettingsFragment settings = openSettings(main);
        settings.getView().findViewById(R.id.invite_friends).performClick();
        Intent share = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.selnenia.yoneighbor"));
    }
}
