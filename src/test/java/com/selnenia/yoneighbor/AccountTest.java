/*
 * Drives the app's account flows from the screen down to the server records: the first-start
 * tutorial, sign-up, sign-in, email verification, password reset and change, SMS mobile
 * verification and log-out, followed by the cases each flow must refuse. Each test seeds users in
 * Db, clicks real views, and checks three places: what the screen shows or starts, what Db and
 * AccountApi recorded, and what SecurePreferences holds. The helpers at the bottom wrap the
 * repeated steps. Most waits go through Host.waitUntil with a timeout, and the test asserts its
 * result, so a stalled step fails instead of hanging. The tests share the latest-dialog and
 * started-activity queues, so the order of clicks and waits inside a test matters.
 */
package com.selnenia.yoneighbor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.selnenia.yoneighbor.fragments.RentOutFragment;
import com.selnenia.yoneighbor.fragments.SettingsFragment;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.ui.ChangePasswordActivity;
import com.selnenia.yoneighbor.ui.ForgotPasswordCodeActivity;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.ui.MapActivityNew;
import com.selnenia.yoneighbor.ui.RegisterActivity;
import com.selnenia.yoneighbor.ui.TutorialActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.function.Predicate;

import stubhost.Host;
import stubserver.AccountApi;
import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    // ------------------------------------------------------------------ jobs

    @Test
    public void tutorialSkipAndDoneOpenRegister() throws Exception {
        // The first launch is expected to open the tutorial within 10 seconds; the skip button
        // must lead straight to the register screen.
        Activity tutorial = Host.waitForNext(Host.launch(), 10000);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        tutorial.findViewById(R.id.skip).performClick();
        Activity register = Host.openNext(tutorial);
        assertEquals(RegisterActivity.class, register.getClass());
        // its location request opens Dexter's screen, which the manifest must declare
        assertNotNull(context().getPackageManager().resolveActivity(new Intent(register, DexterActivity.class), 0));

        ((ViewPager) tutorial.findViewById(R.id.id_viewpager)).setCurrentItem(2, false);
        // The done button is reached by jumping the pager to page index 2 without animation; the
        // short idle lets that page settle before its button is clicked.
        Host.idle(100);
        tutorial.findViewById(R.id.done).performClick();
        assertEquals(RegisterActivity.class, Host.openNext(tutorial).getClass());
    }

    @Test
    public void signUpWithAPlaceOrAPinFromTheMap() throws Exception {
        // Covers both ways of filling the address: a named place typed on the places screen, then
        // a pin dropped on the map. The last filled address is the one sent to the server.
        Activity register = toRegister();
        register.findViewById(R.id.sign_up_button).performClick();
        Host.idle(100);
        type(register, R.id.username, "dora");
        type(register, R.id.email, "dora@example.com");
        type(register, R.id.email_confirm, "dora@example.com");
        type(register, R.id.password, "secret1");
        type(register, R.id.mobile, "1234567");
        type(register, R.id.country, "United Arab Emirates");

        register.findViewById(R.id.address).performClick();
        // startedFrom keeps the request intent so the map's result can later be handed back
        // against it.
        Intent mapRequest = startedFrom(register);
        assertEquals(MapActivityNew.class.getName(), mapRequest.getComponent().getClassName());
        Activity map = Host.openNext(register);
        map.findViewById(R.id.etAddress).performClick();
        Intent placesRequest = startedFrom(map);
        Activity places = Host.openNext(map);
        // The place fields are located by their hint text rather than by id.
        typeHint(places, "Place name", "Marina Walk");
        typeHint(places, "Latitude, e.g. 25.2048", "25.08");
        typeHint(places, "Longitude, e.g. 55.2708", "55.14");
        find(places.getWindow().getDecorView(), v -> "Use this place".contentEquals(v.getText())).performClick();
        // Results travel back innermost first: places to map, then map to register. Reversing the
        // two calls would give register the map's result before the map had received the place.
        returnResult(map, placesRequest, places);
        returnResult(register, mapRequest, map);
        assertEquals("Marina Walk", text(register, R.id.address));

        // then a pin: the user allows location and moves the pin from where they are
        shadowOf(register.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fine-location permission is granted before this second trip to the map.
        register.findViewById(R.id.address).performClick();
        mapRequest = startedFrom(register);
        map = Host.openNext(register);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.2048);
        here.setLongitude(55.2708);
        // A fix is simulated through the shadow LocationManager, and the idle gives the map time
        // to receive it before the my-location button is pressed.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Host.idle(200);
        map.findViewById(R.id.ivMyLocation).performClick();
        View drawn = ((AppCompatActivity) map).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at a quarter of the map view's width and height moves the pin away
        // from the centre. The later check therefore only needs the address to start with "25.2",
        // not an exact coordinate.
        drawn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, drawn.getWidth() / 4f, drawn.getHeight() / 4f, 0));
        map.findViewById(R.id.tvSubmit).performClick();
        returnResult(register, mapRequest, map);
        String pin = text(register, R.id.address);
        assertTrue(pin, pin.startsWith("25.2"));

        // Registering first shows a terms dialog that must be accepted before anything is sent.
        register.findViewById(R.id.register).performClick();
        acceptTerms();
        // Success is signalled by a dialog containing text_view, given up to 10 seconds to appear.
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_view) != null, 10000));
        // findFirst().get() throws if no user was stored with the typed email, which fails the
        // test at this point.
        Db.User dora = Db.users.values().stream().filter(u -> u.email.equals("dora@example.com")).findFirst().get();
        assertEquals("dora", dora.userName);
        // The mobile typed as 1234567 is expected to be stored with a prefix as 971501234567, so
        // the country choice feeds the stored number.
        assertEquals("971501234567", dora.mobile);
        assertEquals(pin, dora.address);
        // The pin address is stored both as the address and, split, as latitude and longitude that
        // rejoin with " - " into the same text.
        assertEquals(pin, dora.latitude + " - " + dora.longitude);
        assertFalse(dora.emailVerified);
        assertNotNull(AccountApi.lastCodeSentTo("dora@example.com"));
        // the dialog closes itself and the sign-in tab comes back
        assertTrue(Host.waitUntil(() -> register.findViewById(R.id.login) != null, 8000));
    }

    /**
     * The second argument to user is false here, and the session ends with ISVerified at "0"; the
     * other stored keys must match the Db record.
     */
    @Test
    public void signInStoresTheSessionAndOpensMain() throws Exception {
        Db.User anna = user("anna", false);
        Activity register = toRegister();
        signIn(register, anna.email, "secret1");
        Activity main = Host.waitForNext(register, 10000);
        assertEquals(MainActivity.class, main.getClass());
        SecurePreferences prefs = SecurePreferences.getInstance(context());
        assertEquals(anna.token, prefs.getString("USER_TOKEN"));
        assertEquals(String.valueOf(anna.id), prefs.getString("userId"));
        assertEquals("anna", prefs.getString("USER_USERNAME"));
        assertEquals("0", prefs.getString("ISVerified"));
    }

    @Test
    public void signInFromTheLoginPromptReturnsToTheScreenBelow() throws Exception {
        // Drawer entry 7 is Settings (see the settings helper). Without a session it shows an
        // alert, and confirming that alert opens the register screen.
        Db.User anna = user("anna", true);
        MainActivity main = (MainActivity) openApp();
        drawer(main, 7);
        confirmAlert();
        Activity register = drained(Host.openNext(main));
        assertEquals(RegisterActivity.class, register.getClass());
        signIn(register, anna.email, "secret1");
        // After signing in, register is expected to finish rather than open a new main screen. The
        // settings call at the end then succeeds on the same main activity now that a session
        // exists.
        assertTrue(Host.waitUntil(register::isFinishing, 10000));
        assertEquals(anna.token, SecurePreferences.getInstance(context()).getString("USER_TOKEN"));
        settings(main);
    }

    @Test
    public void resendVerificationEmailThenTheLinkLetsTheUserIn() throws Exception {
        // The email-verified flag is cleared before the resend, so sign-in works at the end only
        // if following the mailed link set it again.
        Db.User anna = user("anna", true);
        anna.emailVerified = false;
        Activity register = toRegister();
        register.findViewById(R.id.resend_verification).performClick();
        // The dialog is expected to close itself once the resend succeeds.
        Dialog dialog = answerDialog(R.id.email, anna.email, R.id.submit);
        assertTrue(Host.waitUntil(() -> !dialog.isShowing(), 10000));
        assertTrue(shows(register, "We sent you a new verification email"));

        String mail = AccountApi.outbox.get(AccountApi.outbox.size() - 1).text;
        try (InputStream in = new URL(mail.substring(mail.indexOf("https://"))).openStream()) {
            in.readAllBytes();
        }
        signIn(register, anna.email, "secret1");
        assertEquals(MainActivity.class, Host.waitForNext(register, 10000).getClass());
    }

    @Test
    public void forgotPasswordResetsItByEmailedCode() throws Exception {
        Db.User anna = user("anna", true);
        Activity register = toRegister();
        // askResetCode leaves the code in AccountApi, and it is read back here as the value the
        // user would type.
        Activity reset = askResetCode(register, anna.email);

        type(reset, R.id.code, AccountApi.lastCodeSentTo(anna.email));
        type(reset, R.id.new_password, "better7");
        type(reset, R.id.confirm_new_password, "better7");
        reset.findViewById(R.id.confirm).performClick();
        assertTrue(Host.waitUntil(reset::isFinishing, 10000));

        signIn(register, anna.email, "better7");
        assertEquals(MainActivity.class, Host.waitForNext(register, 10000).getClass());
    }

    @Test
    public void closingRegisterContinuesAsGuestWithoutSession() throws Exception {
        // A session is stored for a user, then every user is removed from Db. The next launch is
        // expected to go to the register screen instead of main.
        signedInAs(user("ben", true));
        Db.users.clear();
        Activity register = drained(Host.waitForNext(Host.launch(), 10000));
        assertEquals(RegisterActivity.class, register.getClass());
        register.findViewById(R.id.close_button).performClick();
        // RegisterActivity, then MainActivity, each in a cleared task: the user is left on MainActivity
        assertEquals(MainActivity.class, Host.openNext(register).getClass());
        SecurePreferences prefs = SecurePreferences.getInstance(context());
        assertEquals("", prefs.getString("USER_TOKEN"));
        assertEquals("", prefs.getString("userId"));
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        Db.User anna = user("anna", true);
        signedInAs(anna);
        MainActivity main = (MainActivity) openApp();
        settings(main).getView().findViewById(R.id.change_password).performClick();
        // The change-password screen is started from the settings fragment, and startedFrom also
        // checks that the manifest declares it.
        assertEquals(ChangePasswordActivity.class.getName(), startedFrom(main).getComponent().getClassName());
        Activity change = Host.openNext(main);
        type(change, R.id.old_pasword, "secret1");
        type(change, R.id.new_password, "better7");
        type(change, R.id.confirm_new_password, "better7");
        change.findViewById(R.id.save).performClick();
        assertTrue(Host.waitUntil(change::isFinishing, 10000));
        // The check is on the server side: the stored hash must equal Db.hash of the new password.
        assertEquals(Db.hash("better7"), anna.passwordHash);
    }

    @Test
    public void verifyMobileBySmsFromSettings() throws Exception {
        Db.User anna = user("anna", false);
        signedInAs(anna);
        MainActivity main = (MainActivity) openApp();
        settings(main).getView().findViewById(R.id.edit_mobile_number).performClick();
        // The edited number is entered in a dialog on the settings screen, and saving it triggers
        // the SMS code.
        answerDialog(R.id.edit_mobile_number, "971521234567", R.id.save);

        enterSmsCode(main, "971521234567", true);
        // The verify dialog, tagged "verify", must disappear. Then the server flag, the stored
        // number, the local ISVerified value and a thank-you alert all confirm the verification.
        assertTrue(Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("verify") == null, 10000));
        assertTrue(anna.verified);
        assertEquals("971521234567", anna.mobile);
        assertEquals("1", SecurePreferences.getInstance(context()).getString("ISVerified"));
        assertTrue(Host.waitUntil(() -> shownAlert(main.getString(R.string.thank_you_verify_number)), 5000));
    }

    @Test
    public void uploadGateVerifiesMobileThenLetsThrough() throws Exception {
        Db.User anna = user("anna", false);
        signedInAs(anna);
        MainActivity main = (MainActivity) openApp();
        // Drawer entry 1 is gated for a user whose mobile is unverified: instead of opening, it
        // asks for a number and sends a code.
        drawer(main, 1);
        answerDialog(R.id.mobile_number, "971551234567", R.id.send_code);
        enterSmsCode(main, "971551234567", true);
        assertTrue(Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("verify") == null, 10000));
        assertTrue(anna.verified);
        assertTrue(Host.waitUntil(() -> shownAlert(main.getString(R.string.thank_you_verify_number)), 5000));
        // After verification the same drawer entry must open RentOutFragment in the frame.
        drawer(main, 1);
        assertTrue(Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof RentOutFragment, 5000));
    }

    @Test
    public void logOutFromDrawerEndsTheSession() throws Exception {
        Db.User anna = user("anna", true);
        signedInAs(anna);
        MainActivity main = (MainActivity) openApp();
        // Drawer entry 11 logs out after a confirmation alert. The server token is expected to be
        // cleared as well as the local session.
        drawer(main, 11);
        confirmAlert();
        assertCleared(main);
        assertTrue(Host.waitUntil(() -> anna.token.isEmpty(), 10000));
    }

    @Test
    public void logOutFromSettings() throws Exception {
        signedInAs(user("anna", true));
        MainActivity main = (MainActivity) openApp();
        settings(main).getView().findViewById(R.id.logout).performClick();
        confirmAlert();
        assertCleared(main);
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void signInRefusesEmptyFieldsWrongPasswordAndUnverifiedEmail() throws Exception {
        Db.User anna = user("anna", true);
        Db.User carl = user("carl", true);
        carl.emailVerified = false;
        Activity register = toRegister();
        signIn(register, anna.email, "");
        assertTrue(shows(register, register.getString(R.string.fill_all_missing_fields)));
        signIn(register, anna.email, "secret2");
        assertTrue(shows(register, "Wrong email or password"));
        signIn(register, carl.email, "secret1");
        assertTrue(shows(register, "Please verify your email first: open the link we sent you, or ask for a new one"));
        assertNull(shadowOf(register).getNextStartedActivity());
        assertEquals("", SecurePreferences.getInstance(context()).getString("USER_TOKEN"));
    }

    @Test
    public void signUpChecksTheFormThenTheServerRefusesATakenEmail() throws Exception {
        // Form checks are exercised one at a time: a short password, mismatching emails, a
        // five-digit mobile. Each time, only the field at fault is corrected.
        user("anna", true);
        Activity register = toRegister();
        register.findViewById(R.id.sign_up_button).performClick();
        Host.idle(100);
        type(register, R.id.username, "anna2");
        type(register, R.id.email, "anna@example.com");
        type(register, R.id.email_confirm, "anna@example.com");
        type(register, R.id.password, "short");
        type(register, R.id.country, "United Arab Emirates");
        type(register, R.id.address, "25.1 - 55.2");
        register.findViewById(R.id.register).performClick();
        assertTrue(shows(register, register.getString(R.string.six_minimumum)));
        type(register, R.id.password, "secret1");
        type(register, R.id.email_confirm, "anna@example.org");
        register.findViewById(R.id.register).performClick();
        assertTrue(shows(register, register.getString(R.string.email_not_matching)));
        type(register, R.id.email_confirm, "anna@example.com");
        type(register, R.id.mobile, "12345");
        register.findViewById(R.id.register).performClick();
        assertTrue(shows(register, register.getString(R.string.incorrect_mobile_number)));
        // An empty mobile passes the form, so the request reaches the server, which refuses the
        // taken email. The user count stays at 1.
        type(register, R.id.mobile, "");
        register.findViewById(R.id.register).performClick();
        acceptTerms();
        assertTrue(shows(register, "An account with this email already exists"));
        assertEquals(1, Db.users.size());
    }

    @Test
    public void resetRefusesMismatchAndWrongCode() throws Exception {
        Db.User anna = user("anna", true);
        Activity register = toRegister();
        Activity reset = askResetCode(register, anna.email);
        String code = AccountApi.lastCodeSentTo(anna.email);
        type(reset, R.id.code, code);
        type(reset, R.id.new_password, "better7");
        type(reset, R.id.confirm_new_password, "better8");
        reset.findViewById(R.id.confirm).performClick();
        assertTrue(shows(reset, reset.getString(R.string.passwords_not_matching)));
        // The wrong code is chosen to differ from the sent one: "111111" if the real code is
        // "000000", otherwise "000000".
        type(reset, R.id.code, code.equals("000000") ? "111111" : "000000");
        type(reset, R.id.confirm_new_password, "better7");
        reset.findViewById(R.id.confirm).performClick();
        assertTrue(shows(reset, "This code is not valid"));
        assertFalse(reset.isFinishing());
        // Neither refusal may change the stored password hash.
        assertEquals(Db.hash("secret1"), anna.passwordHash);
    }

    @Test
    public void changePasswordRefusesAWrongCurrentPassword() throws Exception {
        Db.User anna = user("anna", true);
        signedInAs(anna);
        MainActivity main = (MainActivity) openApp();
        settings(main).getView().findViewById(R.id.change_password).performClick();
        Activity change = Host.openNext(main);
        type(change, R.id.old_pasword, "secret9");
        type(change, R.id.new_password, "better7");
        type(change, R.id.confirm_new_password, "better7");
        change.findViewById(R.id.save).performClick();
        // The screen must stay open and the stored hash must be unchanged after the refusal.
        assertTrue(shows(change, "Your current password is not correct"));
        assertFalse(change.isFinishing());
        assertEquals(Db.hash("secret1"), anna.passwordHash);
    }

    @Test
    public void wrongSmsCodeKeepsTheGateClosed() throws Exception {
        Db.User anna = user("anna", false);
        signedInAs(anna);
        MainActivity main = (MainActivity) openApp();
        drawer(main, 1);
        answerDialog(R.id.mobile_number, "971551234567", R.id.send_code);
        // Here enterSmsCode is asked to type a code other than the one sent.
        TextView error = enterSmsCode(main, "971551234567", false).findViewById(R.id.error);
        assertTrue(Host.waitUntil(() -> error.isShown() && error.getText().toString().equals("Wrong code, please try again"), 10000));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("verify"));
        assertFalse(anna.verified);
        assertEquals("0", SecurePreferences.getInstance(context()).getString("ISVerified"));
        // frame is expected to return the fragment in the main frame; the gate must not have
        // opened the upload screen.
        assertFalse(frame(main) instanceof RentOutFragment);
    }

    // ------------------------------------------------------------------ helpers

    /** First start: the tutorial, skipped, leads to the register screen. */
    private static Activity toRegister() throws Exception {
        // Waits up to 10 seconds for the launch to reach the tutorial.
        Activity tutorial = Host.waitForNext(Host.launch(), 10000);
        tutorial.findViewById(R.id.skip).performClick();
        return drained(Host.openNext(tutorial));
    }

    /** The activity, once the permission requests it starts on opening are out of the way. */
    private static Activity drained(Activity activity) {
        Host.idle(200);
        // getNextStartedActivity consumes the queued intents, so the loop drains both the
        // activity's and the application's queues, idling 50 ms between polls. It has no timeout,
        // so it stops only when both queues are empty.
        while (shadowOf(activity).getNextStartedActivity() != null || shadowOf(activity.getApplication()).getNextStartedActivity() != null) {
            Host.idle(50);
        }
        return activity;
    }

    private static void signIn(Activity register, String email, String password) {
        type(register, R.id.email, email);
        type(register, R.id.password, password);
        register.findViewById(R.id.login).performClick();
        // The 100 ms idle only lets the click's work begin; callers wait for its outcome
        // themselves.
        Host.idle(100);
    }

    /** Opens Settings from the drawer and waits for the profile to load. */
    private static SettingsFragment settings(MainActivity main) {
        drawer(main, 7);
        // The one-element array lets the lambda keep the fragment it found. Because of &&
        // short-circuiting, the cast and assignment run only once instanceof has passed.
        SettingsFragment[] f = new SettingsFragment[1];
        assertTrue(Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof SettingsFragment
                && (f[0] = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame)).getView()
                .findViewById(R.id.logout).isShown(), 10000));
        // Waiting until logout is shown is taken as the sign that the profile has loaded; the
        // extra idle lets the rest of the view settle.
        Host.idle(500);
        return f[0];
    }

    /**
     * Waits for the SMS code dialog, then enters the code the server sent to the number (or, when
     * wrong, another one) and taps verify; returns the dialog's view.
     */
    private static View enterSmsCode(AppCompatActivity main, String mobile, boolean right) {
        DialogFragment[] verify = new DialogFragment[1];
        // The fragment is captured inside the wait, and its view must exist before any field is
        // set.
        assertTrue(Host.waitUntil(() -> (verify[0] = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("verify")) != null && verify[0].getView() != null, 10000));
        String code = AccountApi.lastCodeSentTo(mobile);
        View view = verify[0].getView();
        ((TextView) view.findViewById(R.id.code)).setText(right ? code : code.equals("0000") ? "1111" : "0000");
        view.findViewById(R.id.verify).performClick();
        return view;
    }

    /** Forgot password on the sign-in tab: asks a code for the email and opens the reset screen. */
    private static Activity askResetCode(Activity register, String email) {
        register.findViewById(R.id.forgot_password).performClick();
        answerDialog(R.id.email, email, R.id.submit);
        // The asserted intent stays queued, so Host.openNext can open the reset screen from it.
        assertEquals(ForgotPasswordCodeActivity.class.getName(), startedFrom(register).getComponent().getClassName());
        return Host.openNext(register);
    }

    /** Types the text into the field of the dialog shown and taps its button. */
    private static Dialog answerDialog(int field, String text, int button) {
        Dialog[] d = new Dialog[1];
        // Only the latest dialog is checked; it must be showing and already hold the button, for
        // up to 5 seconds. A missing field view fails with a NullPointerException.
        assertTrue(Host.waitUntil(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing()
                && d[0].findViewById(button) != null, 5000));
        ((TextView) d[0].findViewById(field)).setText(text);
        d[0].findViewById(button).performClick();
        return d[0];
    }

    private static boolean shownAlert(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only when the latest dialog is a showing AlertDialog with a TextView whose text
        // equals the message exactly.
        return d instanceof AlertDialog && d.isShowing() && find(d.getWindow().getDecorView(), v -> message.contentEquals(v.getText())) != null;
    }

    private static void assertCleared(Activity main) {
        // getNextStartedActivity consumes the intent; if nothing was started, next is null and the
        // following line fails.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        SecurePreferences prefs = SecurePreferences.getInstance(context());
        assertEquals("", prefs.getString("USER_TOKEN"));
        assertEquals("", prefs.getString("userId"));
        assertEquals("", prefs.getString("USER_USERNAME"));
    }

    /**
     * The intent the activity (or a fragment of it) started last, left for Host.openNext; the
     * manifest must declare its screen.
     */
    private static Intent startedFrom(Activity activity) {
        Intent[] next = new Intent[1];
        // peekNextStartedActivity reads without removing, unlike getNextStartedActivity, so the
        // intent stays in the queue.
        assertTrue(Host.waitUntil(() -> (next[0] = shadowOf(activity).peekNextStartedActivity()) != null, 10000));
        // resolveActivity returns null for an activity the manifest does not declare, and the
        // failure message names the intent.
        assertNotNull("declared " + next[0], context().getPackageManager().resolveActivity(next[0], 0));
        return next[0];
    }

    /** Hands the finished child's result back to the activity that started it. */
    private static void returnResult(Activity parent, Intent request, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        // The child must have finished first. Its result code and data are then delivered to the
        // parent as the answer to the original request.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        Host.idle(100);
    }

    private static void acceptTerms() {
        // The terms dialog counts as present once the latest dialog holds ok_button, waited for up
        // to 5 seconds.
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok_button) != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
    }

    private static boolean shows(Activity activity, String text) {
        // Polls the visible texts for up to 10 seconds and returns false on timeout; callers wrap
        // it in assertTrue.
        return Host.waitUntil(() -> Host.visibleTexts(activity).contains(text), 10000);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void typeHint(Activity activity, String hint, String text) {
        // A view with no hint is skipped. If no view matches, find returns null and setText
        // throws.
        find(activity.getWindow().getDecorView(), v -> v.getHint() != null && hint.contentEquals(v.getHint())).setText(text);
    }

    /**
     * Searches depth-first, checking each view before its children, and returns the first TextView
     * that matches, or null. The loop condition tests for ViewGroup on each pass, so a leaf view
     * never enters the loop.
     */
    private static TextView find(View view, Predicate<TextView> match) {
        if (view instanceof TextView && match.test((TextView) view)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
