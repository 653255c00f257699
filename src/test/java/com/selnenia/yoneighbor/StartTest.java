/*
 * Robolectric tests of what the launcher screen does at start: with a stored session it ends on
 * MainActivity, with the user's token and username in SecurePreferences, and with no session it
 * still ends on MainActivity. The stub server's GeneralApi flags steer the other cases: a
 * minimumVersion above the app's makes the launcher screen start a view intent for the store
 * listing, and a closed service makes it finish.
 */
package com.selnenia.yoneighbor;

import android.app.Activity;
import android.content.Intent;

import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import stubhost.Host;
import stubserver.Db;
import stubserver.GeneralApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void storedSessionIsRefreshedThenMainOpens() throws Exception {
        Db.User user = user("anna", true);
        signedInAs(user);
        Activity next = openApp();
        assertEquals(MainActivity.class, next.getClass());
        assertEquals(user.token, SecurePreferences.getInstance(context()).getString("USER_TOKEN"));
        assertEquals("anna", SecurePreferences.getInstance(context()).getString("USER_USERNAME"));
    }

    @Test
    public void noSessionOpensMainAsGuest() throws Exception {
        assertEquals(MainActivity.class, openApp().getClass());
    }

    @Test
    public void outdatedVersionOpensTheStoreAndClosedServiceCloses() throws Exception {
        GeneralApi.minimumVersion = "9.0";
        Activity splash = Host.launch();
        // A one-element array lets the lambda keep the intent it found, because
        // getNextStartedActivity removes each intent it returns.
        Intent[] store = new Intent[1];
        assertTrue(Host.waitUntil(() -> (store[0] = Shadows.shadowOf(splash).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, store[0].getAction());
        assertTrue(store[0].getDataString().endsWith("id=com.selnenia.yoneighbor"));

        // minimumVersion is still 9.0 here, so this second launch runs with both flags set.
        GeneralApi.closed = true;
        Activity closed = Host.launch();
        assertTrue(Host.waitUntil(closed::isFinishing, 10000));
    }
}
