package com.selnenia.yoneighbor;

import android.app.Activity;
import android.content.Intent;

import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.ui.RegisterActivity;
import com.selnenia.yoneighbor.ui.TutorialActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import stubhost.Host;
import stubserver.Db;
import stubserver.GeneralApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void firstLaunchShowsTheTutorial() throws Exception {
        Activity next = Host.waitForNext(launch(), 10000);
        assertEquals(TutorialActivity.class, next.getClass());
    }

    @Test
    public void storedSessionIsRefreshedThenMainOpens() throws Exception {
        Db.User user = user("anna", true);
        signedInAs(user);
        Activity next = Host.waitForNext(launch(), 10000);
        assertEquals(MainActivity.class, next.getClass());
        assertEquals(user.token, SecurePreferences.getInstance(context()).getString("USER_TOKEN"));
        assertEquals("anna", SecurePreferences.getInstance(context()).getString("USER_USERNAME"));
    }

    @Test
    public void unknownSessionGoesToRegister() throws Exception {
        signedInAs(user("ben", false));
        Db.users.clear();
        assertEquals(RegisterActivity.class, Host.waitForNext(launch(), 10000).getClass());
    }

    @Test
    public void noSessionOpensMainAsGuest() throws Exception {
        SecurePreferences.getInstance(context()).put("FIRST_TIME", "FIRST_TIME");
        assertEquals(MainActivity.class, Host.waitForNext(launch(), 10000).getClass());
    }

    @Test
    public void outdatedVersionOpensTheStoreAndClosedServiceCloses() throws Exception {
        GeneralApi.minimumVersion = "9.0";
        Activity splash = launch();
        Intent[] store = new Intent[1];
        assertTrue(Host.waitUntil(() -> (store[0] = Shadows.shadowOf(splash).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, store[0].getAction());
        assertTrue(store[0].getDataString().endsWith("id=com.selnenia.yoneighbor"));

        GeneralApi.closed = true;
        Activity closed = launch();
        assertTrue(Host.waitUntil(closed::isFinishing, 10000));
    }
}
