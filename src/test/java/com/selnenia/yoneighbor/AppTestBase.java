package com.selnenia.yoneighbor;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;

import com.selnenia.yoneighbor.local.SecurePreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import stubhost.Host;
import stubserver.Db;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts each test with an empty replacement server and opens the app from its launcher, as a
 * user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the app past the splash (tutorial already seen) and returns the screen it routes to. */
    protected static Activity openApp() throws ClassNotFoundException {
        SecurePreferences.getInstance(context()).put("FIRST_TIME", "FIRST_TIME");
        return Host.waitForNext(Host.launch(), 10000);
    }

    /** A user of the server, as sign up leaves one (verified mobile when asked). */
    protected static Db.User user(String name, boolean verified) {
        Db.User user = new Db.User();
        user.id = Db.nextId();
        user.userName = name;
        user.email = name + "@example.com";
        user.passwordHash = Db.hash("secret1");
        user.mobile = "+10000000" + user.id;
        user.verified = verified;
        user.emailVerified = true;
        user.latitude = "52.52";
        user.longitude = "13.40";
        Db.users.put(user.id, user);
        return user;
    }

    /** An item of the owner in "Power tools", listed and available. */
    protected static Db.Item item(Db.User owner, String name) {
        Db.Item item = new Db.Item();
        item.id = Db.nextId();
        item.ownerId = owner.id;
        item.name = name;
        item.description = "A good " + name;
        item.price = 10;
        item.currencyId = 5;
        item.subcategoryIds.add(101);
        item.status = 12;
        item.latitude = "52.52";
        item.longitude = "13.40";
        Db.items.put(item.id, item);
        return item;
    }

    /** Leaves the app as after signing in as the user, without the tutorial: the next launch uses the session. */
    protected static void signedInAs(Db.User user) {
        user.token = Db.newToken();
        SecurePreferences prefs = SecurePreferences.getInstance(context());
        prefs.put("FIRST_TIME", "FIRST_TIME");
        prefs.put("USER_TOKEN", user.token);
        prefs.put("userId", String.valueOf(user.id));
        prefs.put("USER_USERNAME", user.userName);
        prefs.put("ISVerified", user.verified ? "1" : "0");
    }

    /** Taps the entry (group) of MainActivity's drawer menu. */
    protected static void drawer(Activity main, int group) {
        ExpandableListView list = main.findViewById(R.id.navigation_expandable);
        list.performItemClick(null, group, group);
        Host.idle(200);
    }

    /** The fragment shown in MainActivity's frame. */
    protected static Fragment frame(Activity main) {
        return ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The row at that adapter position of the list, once it is shown. */
    protected static View row(RecyclerView list, int position) {
        assertTrue(Host.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 10000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A black PNG of that size, as a photo's bytes. */
    protected static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** No network: the server stops listening (StubServer.start, as at each test's start, listens again). */
    protected static void stopServer() {
        ((HttpServer) System.getProperties().remove(StubServer.HOST)).stop(0);
    }

    /** Waits for the (support) alert dialog and taps its positive button. */
    protected static void confirmAlert() {
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(200);
    }
}
