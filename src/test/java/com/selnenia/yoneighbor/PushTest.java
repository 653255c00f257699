/*
 * Robolectric tests for the app's push features, run against the stub app server (Db,
 * MessagesApi), the stub push server (PushApi) and the Host helper that drives activities,
 * services and broadcasts. Each test seeds users, items and notifications in Db, signs in, opens
 * the app and works its views through clicks, drawer indices and synthetic touch events. App and
 * library work finishes asynchronously, so results are polled with Host.waitUntil and a timeout
 * rather than read at once. Tests that need a linked device call awaitLinked first, because
 * registration is stored only after app start. The helpers at the end turn listener callbacks into
 * return values and read notification, badge, dot and list state.
 */
package com.selnenia.yoneighbor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obtalia.reloaded.buffer.GenericRunnable;
import com.obtalia.reloaded.push.c2dm.PushServerRegistrar;
import com.selnenia.fcmlibrary.api.APICalls;
import com.selnenia.fcmlibrary.api.PushProxy;
import com.selnenia.fcmlibrary.api.listener.CheckVersionListener;
import com.selnenia.fcmlibrary.api.listener.ResponseListener;
import com.selnenia.fcmlibrary.api.model.ApiResponse;
import com.selnenia.fcmlibrary.api.model.KeyValuePair;
import com.selnenia.fcmlibrary.api.model.Language;
import com.selnenia.fcmlibrary.api.model.Platform;
import com.selnenia.fcmlibrary.api.model.PushMessage;
import com.selnenia.fcmlibrary.api.model.Registration;
import com.selnenia.fcmlibrary.api.model.RegistrationSetting;
import com.selnenia.fcmlibrary.api.model.SettingDetail;
import com.selnenia.yoneighbor.fragments.MessagesFragment;
import com.selnenia.yoneighbor.fragments.MySingleItemFragment;
import com.selnenia.yoneighbor.fragments.NotificationsFragment;
import com.selnenia.yoneighbor.fragments.NotificationsSettingsFragment;
import com.selnenia.yoneighbor.fragments.ProfileFragment;
import com.selnenia.yoneighbor.fragments.SettingsFragment;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.utilities.PushUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stubhost.Host;
import stubserver.Db;
import stubserver.MessagesApi;
import stubserver.PushApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Issue 8: the notification list and settings, pushes received on the Firebase and GCM paths,
 * and the calls of the two push libraries, against the replacement app and push servers.
 */
public class PushTest extends AppTestBase {

    /**
     * Reads the Firebase instance's current token, which the tests compare with the device token
     * the push server stored and use to fetch queued pushes.
     */
    private static String token() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /** A notification of the type about the item, as the other jobs give them. */
    private static Map<String, Object> given(Db.User to, int type, int itemId) {
        // Builds the minimal notification body of type and item id, then hands it to Db.notify for
        // the receiver; the returned map is whatever Db.notify gives back.
        Map<String, Object> n = new HashMap<>();
        n.put("type", type);
        n.put("itemId", itemId);
        return Db.notify(to.id, n);
    }

    @Test
    public void appStartRegistersTheDeviceAndLinksItToTheUser() throws Exception {
        // The second argument is passed through unchanged to the base class's user helper.
        Db.User me = user("anna", true);
        signedInAs(me);
        openApp();
        // Registration and linking run after the app starts, so the guid read next is only
        // meaningful once awaitLinked has seen the stored flag.
        awaitLinked();
        String guid = PushUtils.getPushId(context());
        // The push id stored by the app is the registration's key on the push server; that
        // registration must carry this device's Firebase token.
        assertEquals(token(), PushApi.registration(guid).deviceToken);
        given(me, 20, 0);
        // Because the device is linked to anna, a notification for her queues exactly one push for
        // this token.
        assertEquals(1, PushApi.takePushes(token()).size());
    }

    @Test
    public void notificationsListReloadsOnPullAndRemovesAndOpensTheirItem() throws Exception {
        Db.User me = user("anna", true);
        Db.Item drill = item(me, "Drill");
        given(me, 22, drill.id);
        signedInAs(me);
        Activity main = openApp();
        // openNotifications returns only once the list shows at least one title, so titles can be
        // read straight away.
        RecyclerView list = openNotifications(main);
        assertEquals(Arrays.asList("Someone liked your item"), titles(list));

        // A pull that fails ends the refresh, so the list can be pulled again.
        String session = me.token;
        // Swapping the session token makes the server reject the refresh; the old token is kept in
        // session and put back afterwards.
        me.token = "expired";
        pull(list);
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(main).contains("Please sign in first"), 10000));
        // Gives the refresh a moment to settle after the error text shows, so isShown checks the
        // state after the failure has been handled.
        Host.idle(200);
        assertTrue(list.isShown());
        me.token = session;

        // A new one comes; pulling the list down reloads it, newest first.
        given(me, 20, drill.id);
        pull(list);
        // Type 20 shows as "New comment on your listing" and type 22 as "Someone liked your item";
        // the newer one must come first.
        assertTrue(Host.waitUntil(() -> titles(list).equals(Arrays.asList("New comment on your listing", "Someone liked your item")), 10000));

        row(list, "New comment on your listing").findViewById(R.id.notification_remove).performClick();
        // The remove button must delete on the server too, so both the list and Db.notifications
        // shrink to one.
        assertTrue(Host.waitUntil(() -> titles(list).equals(Arrays.asList("Someone liked your item")) && Db.notifications.size() == 1, 10000));

        row(list, "Someone liked your item").performClick();
        // Tapping the remaining row opens its item's screen, which the test recognises by the
        // fragment type.
        assertTrue(Host.waitUntil(() -> frame(main) instanceof MySingleItemFragment, 10000));
    }

    @Test
    public void switchedOffKindIsNoLongerGiven() throws Exception {
        Db.User me = user("anna", true), ben = user("ben", true);
        Db.Item drill = item(me, "Drill");
        signedInAs(me);
        Activity main = openApp();
        awaitLinked();
        // Drawer position 7 leads to the settings screen, as the wait below confirms.
        drawer(main, 7);
        assertTrue(Host.waitUntil(() -> frame(main) instanceof SettingsFragment && frame(main).getView() != null, 10000));
        frame(main).getView().findViewById(R.id.notifications).performClick();
        // Waiting for the messages switch to be checked means the saved settings have loaded, so
        // the click below turns it off rather than on.
        assertTrue(Host.waitUntil(() -> frame(main) instanceof NotificationsSettingsFragment
                && ((Switch) main.findViewById(R.id.messages)).isChecked(), 10000));
        main.findViewById(R.id.messages).performClick();
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(main).contains("Notification settings saved"), 10000));

        // With messages switched off, ben's chat message must produce neither a push nor a stored
        // notification.
        MessagesApi.say(drill.id, ben, me, "Is it free?");
        given(me, 20, drill.id);
        List<Map<String, String>> pushes = PushApi.takePushes(token());
        assertEquals(1, pushes.size());
        // The payload's Screen value is the type followed by the item id as text; for example,
        // with drill.id 5 it reads "205".
        assertEquals("{\"Screen\":\"20" + drill.id + "\"}", pushes.get(0).get("DataPayload"));
        // Only the type 20 notification reaches Db; the message queued none.
        assertEquals(1, Db.notifications.size());
    }

    @Test
    public void firebasePushIsShownReportedAndTappingItOpensItsScreen() throws Exception {
        Db.User me = user("anna", true);
        Db.Item drill = item(me, "Drill");
        signedInAs(me);
        Activity main = openApp();
        awaitLinked();
        given(me, 22, drill.id);
        // deliverPushes hands this token's queued pushes to the app and returns how many there
        // were.
        assertEquals(1, Host.deliverPushes(token()));
        Notification shown = awaitNotification();
        assertEquals("Someone liked your item", Shadows.shadowOf(shown).getContentTitle());
        // Status 3 means received: showing the push must report it exactly once.
        assertEquals(1, statusesOf(3).size());
        // The unread dot and a badge of 1 both follow the single received push.
        assertTrue(Host.waitUntil(() -> notificationDot(main) && lastBadge() == 1, 10000));

        // Sending the notification's PendingIntent is the tap; it starts a new activity that opens
        // the item.
        shown.contentIntent.send();
        Activity opened = Host.waitForNext(main, 10000);
        assertTrue(Host.waitUntil(() -> frame(opened) instanceof MySingleItemFragment, 10000));
        // The clicked reports (status 4) must name the same push ids as the received ones.
        assertTrue(Host.waitUntil(() -> statusesOf(4).equals(statusesOf(3)), 10000));
    }

    @Test
    public void pushWithoutANotificationEntryIsShownWithTheDefaults() throws Exception {
        // Starts the Firebase messaging service directly with push id 7 and a payload that no Db
        // notification matches.
        Host.startService(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("PushID", "7")
                .putExtra("DataPayload", "{\"Screen\":\"2201\"}"));
        // With no entry to take a title from, the notification falls back to the app's name as its
        // title.
        assertEquals("YoNeighbor", Shadows.shadowOf(awaitNotification()).getContentTitle());
    }

    @Test
    public void dotAndBadgeCountWhatIsUnreadUntilTheListIsSeen() throws Exception {
        Db.User me = user("anna", true);
        Db.Item drill = item(me, "Drill");
        signedInAs(me);
        Activity main = openApp();
        awaitLinked();
        given(me, 22, drill.id);
        given(me, 20, drill.id);
        assertEquals(2, Host.deliverPushes(token()));
        // Two pushes before the list is seen give a badge of 2 and a visible dot.
        assertTrue(Host.waitUntil(() -> lastBadge() == 2 && notificationDot(main), 10000));

        openNotifications(main);
        // Opening the list marks it seen, so the dot must go.
        assertTrue(Host.waitUntil(() -> !notificationDot(main), 10000));
        given(me, 22, drill.id);
        assertEquals(1, Host.deliverPushes(token()));
        // The badge counts only what arrived after the list was seen: one push gives 1, not 3.
        assertTrue(Host.waitUntil(() -> lastBadge() == 1, 10000));
        Host.idle(200);
        // The pause lets any pending update run; the dot must still be hidden after a push that
        // came after viewing.
        assertFalse(notificationDot(main));
    }

    @Test
    public void refreshedTokenIsRegisteredWithThePushServer() throws Exception {
        // The token-refresh service event on its own must register the device and store a push id.
        Host.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        assertTrue(Host.waitUntil(() -> !PushUtils.getPushId(context()).isEmpty(), 10000));
        assertEquals(token(), PushApi.registration(PushUtils.getPushId(context())).deviceToken);
    }

    @Test
    public void gcmRegistersOnTheRegisterScreenAndShowsItsPushes() throws Exception {
        // Grants the phone-state permission to the application before launch, for the GCM
        // registration path.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // Host.launch starts the app; the tutorial is the next activity, and skipping it leads to
        // the register screen.
        Activity tutorial = Host.waitForNext(Host.launch(), 10000);
        tutorial.findViewById(R.id.skip).performClick();
        Activity register = Host.openNext(tutorial);
        // The register screen starts the C2DM register service with the sender extra;
        // getNextStartedService returns that intent.
        Intent asked = Shadows.shadowOf(register).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", asked.getAction());
        assertEquals("YOUR_GCM_SENDER_ID", asked.getStringExtra("sender"));

        // Simulates the C2DM answer carrying a registration id, which the app must forward to the
        // push server.
        Host.gcmBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-token-1"));
        assertTrue(Host.waitUntil(() -> PushUtils.CheckIfPushRegistered(context()), 10000));
        // The legacy library's stored registration id is the key the push server used for the GCM
        // token.
        String rid = com.obtalia.reloaded.push.c2dm.Registration.getStored(context()).getRegistrationID();
        assertEquals("gcm-token-1", PushApi.registration(rid).deviceToken);

        // A C2DM receive broadcast carries its fields as plain extras; the notification's text
        // comes from Body.
        Host.gcmBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Title", "ben").putExtra("Body", "Is it free?")
                .putExtra("Type", "21").putExtra("Screen", "2157"));
        assertEquals("Is it free?", Shadows.shadowOf(awaitNotification()).getContentText());
    }

    @Test
    public void messageRowOpensItsChatAndReportOpensTheReportedProfile() throws Exception {
        // Ben must exist before the chat message below is stored.
        Db.User me = user("anna", true), ben = user("ben", true);
        Db.Item drill = item(me, "Drill");
        MessagesApi.say(drill.id, ben, me, "Is it free?");
        // Type 27 with a userId is a rent request from ben, which this test later reports through
        // the row's menu.
        Map<String, Object> request = new HashMap<>();
        request.put("type", 27);
        request.put("itemId", drill.id);
        request.put("userId", ben.id);
        Db.notify(me.id, request);
        signedInAs(me);
        Activity main = openApp();
        // The message notification's row is titled with the sender's name, and tapping it opens
        // the chat.
        row(openNotifications(main), "ben").performClick();
        assertTrue(Host.waitUntil(() -> frame(main) instanceof MessagesFragment && Host.visibleTexts(main).contains("Is it free?"), 10000));

        // Going back must return to the notifications list, with the rent request row still
        // present.
        main.onBackPressed();
        assertTrue(Host.waitUntil(() -> frame(main) instanceof NotificationsFragment
                && titles(frame(main).getView().findViewById(R.id.recycler_view)).contains("New rent request"), 10000));
        // Pressing the report button raises a confirmation dialog; its positive button sends the
        // report and opens the profile.
        row(frame(main).getView().findViewById(R.id.recycler_view), "New rent request").findViewById(R.id.notification_report).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitUntil(() -> frame(main) instanceof ProfileFragment, 10000));
        // The report is stored on ben with anna's id as the only reporter.
        assertEquals(Arrays.asList(me.id), ben.reportedBy);
    }

    @Test
    public void logoutUnregistersTheDeviceSoTheUsersPushesStop() throws Exception {
        Db.User me = user("anna", true);
        signedInAs(me);
        Activity main = openApp();
        awaitLinked();
        // The guid is kept before logout, because logout clears the stored copy.
        String guid = PushUtils.getPushId(context());
        // Drawer position 11 asks to log out through a dialog, confirmed on the next line.
        drawer(main, 11);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout must delete the push server registration and clear the local push id.
        assertTrue(Host.waitUntil(() -> PushApi.registration(guid) == null && PushUtils.getPushId(context()).isEmpty(), 10000));

        // The register screen registers the device anew, for no one.
        Host.waitForNext(main, 10000);
        // The register screen registers the device again, so a push id reappears.
        assertTrue(Host.waitUntil(() -> !PushUtils.getPushId(context()).isEmpty(), 10000));
        given(me, 20, 0);
        // The new registration is linked to no user, so anna's notification queues nothing for
        // this token.
        assertEquals(0, PushApi.takePushes(token()).size());
    }

    @Test
    public void pushLibraryCallsWorkAgainstThePushServer() throws Exception {
        Context c = context();
        // The app GUID comes from the library's own PushUtils, which is separate from the app's
        // PushUtils imported above.
        String app = com.selnenia.fcmlibrary.utils.PushUtils.getAppGUID(c);
        // An unknown app GUID makes the server reject the call; fails returns the rejection
        // message.
        assertEquals("Unknown application", PushTest.<String>fails(l -> PushProxy.register(c, token(), "another-app", "1", l)));
        assertEquals("Device registered", this.<String>call(l -> PushProxy.register(c, token(), app, "1", l)));
        // A successful register stores the push id that unRegister is checked against later.
        String guid = PushUtils.getPushId(c);

        // The server's first language is English, and it knows two platforms.
        assertEquals("English", this.<ApiResponse<ArrayList<Language>>>call(l -> PushProxy.getLanguages(c, l)).getData().get(0).getName());
        assertEquals(2, this.<ApiResponse<ArrayList<Platform>>>call(l -> PushProxy.getPlatforms(c, l)).getData().size());
        RegistrationSetting messages = this.<ApiResponse<ArrayList<RegistrationSetting>>>call(
                l -> PushProxy.getRegistrationSettings(c, "1", l)).getData().get(0);
        assertEquals("Messages", messages.getName());
        // The library sends its third argument as the setting's value.
        this.<String>call(l -> PushProxy.updateRegistrationSettings(c, String.valueOf(messages.getRegistrationSettingID()), "0", l));
        // Reading the settings back shows the value written by the update.
        assertEquals(0, this.<ApiResponse<ArrayList<RegistrationSetting>>>call(
                l -> PushProxy.getRegistrationSettings(c, "1", l)).getData().get(0).getValue());
        assertEquals("User info saved", this.<String>call(l -> PushProxy.setUserInfo(c, "user-1",
                new ArrayList<>(Arrays.asList(new KeyValuePair("city", "Berlin"))), l)));

        // A one-element array lets the anonymous listener hand back which callback ran; a failure
        // stores its message instead.
        String[] version = new String[1];
        PushProxy.checkVersionControl(c, "0.1", "1", new CheckVersionListener() {
            public void denyAccess(String m) { version[0] = "deny"; }
            public void forceUpdate(String m) { version[0] = "force"; }
            public void optionalUpdate(String m) { version[0] = "optional"; }
            public void allowAccess(String m) { version[0] = "allow"; }
            public void failure(String m) { version[0] = m; }
        });
        assertTrue(Host.waitUntil(() -> version[0] != null, 10000));
        // Version "0.1" must get the forced-update answer from the server.
        assertEquals("force", version[0]);

        this.<String>call(l -> PushProxy.unRegister(c, l));
        // unRegister removes the server registration and empties the stored push id.
        assertEquals(null, PushApi.registration(guid));
        assertEquals("", PushUtils.getPushId(c));
    }

    @Test
    public void legacyRegistrarCallsWorkAgainstThePushServer() throws Exception {
        // Same permission grant as the GCM test, since the legacy registrar runs on the same path.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Context c = context();
        // Registering through the legacy registrar returns the registration whose id keys the
        // server entry.
        String rid = PushServerRegistrar.register(c, "gcm-token-2", "YOUR_PUSH_APP_ID", true).getRegistrationID();
        assertEquals("gcm-token-2", PushApi.registration(rid).deviceToken);

        List<com.obtalia.reloaded.push.c2dm.RegistrationSetting> settings = PushServerRegistrar.getRegistrationSettings(c, rid, true);
        // The server gives four settings, all enabled at first.
        assertEquals(Arrays.asList(true, true, true, true), enabled(settings));
        // Only the first setting is changed; update sends the whole list back, and the reread
        // shows just that one off.
        settings.get(0).enabled = false;
        assertTrue(PushServerRegistrar.updateRegistrationSettings(c, settings, rid, true));
        assertEquals(Arrays.asList(false, true, true, true), enabled(PushServerRegistrar.getRegistrationSettings(c, rid, true)));

        // The first unregister succeeds; the second finds nothing and must throw PushException
        // with the server's message.
        PushServerRegistrar.unregister(c, rid, true);
        try {
            PushServerRegistrar.unregister(c, rid, true);
            fail();
        } catch (com.obtalia.reloaded.push.c2dm.PushException e) {
            assertEquals("Registration not found", e.getMessage());
        }
    }

    @Test
    public void genericRunnableRunsItsTaskLifecycle() {
        List<String> calls = new ArrayList<>();
        // A local task records each callback together with the status seen at that moment.
        class Task extends GenericRunnable {
            final boolean abortWhileRunning;

            Task(boolean abortWhileRunning) {
                this.abortWhileRunning = abortWhileRunning;
            }

            @Override
            public void execute() {
                calls.add("execute " + getStatus());
                if (abortWhileRunning) {
                    // Aborts from inside execute, to check how a running task ends when it is
                    // aborted.
                    abort();
                }
            }

            @Override
            public void onFinish() {
                calls.add("finish " + getStatus());
            }
        }
        Task task = new Task(false);
        assertEquals(GenericRunnable.STATUS_PENDING, task.getStatus());
        // run calls execute at once, with status 1, while onFinish is posted and appears only
        // after idling.
        task.run();
        assertEquals(Arrays.asList("execute 1"), calls);
        Host.idle(50);
        // onFinish sees status 2.
        assertEquals(Arrays.asList("execute 1", "finish 2"), calls);

        Task aborted = new Task(true);
        aborted.run();
        Host.idle(50);
        // A task aborted while running still ends finished, and its onFinish is not called, as the
        // final calls list shows.
        assertEquals(GenericRunnable.STATUS_FINISHED, aborted.getStatus());
        Task recycled = new Task(false), cancelled = new Task(false);
        // A recycled task stays recycled even when aborted later, and aborting before run sets
        // aborted; neither runs execute.
        recycled.recycle();
        recycled.abort();
        cancelled.abort();
        recycled.run();
        cancelled.run();
        Host.idle(50);
        assertEquals(GenericRunnable.STATUS_RECYCLED, recycled.getStatus());
        assertEquals(GenericRunnable.STATUS_ABORTED, cancelled.getStatus());
        // The third entry is the aborted task's execute; recycled and cancelled added nothing.
        assertEquals(Arrays.asList("execute 1", "finish 2", "execute 1"), calls);
    }

    @Test
    public void pushLibraryCallsTellTheirListenerWhenThePushServerCannotBeReached() throws Exception {
        Context c = context();
        String app = com.selnenia.fcmlibrary.utils.PushUtils.getAppGUID(c);
        // With the server stopped, every call below must end in its listener's failure method.
        stopServer();   // no network: the push server is down
        assertEquals("failure", PushTest.<String>outcome(l -> PushProxy.register(c, token(), app, "1", l)));
        assertEquals("failure", PushTest.<ApiResponse<Registration>>outcome(l -> APICalls.registerPushSync(c, token(), app, l)));
        assertEquals("failure", PushTest.<String>outcome(l -> PushProxy.unRegister(c, l)));
        assertEquals("failure", PushTest.<String>outcome(l -> APICalls.setPushStatusListSync(c, app, new ArrayList<>(), l)));
        assertEquals("failure", PushTest.<String>outcome(l -> PushProxy.setUserInfo(c, "user-1", new ArrayList<>(), l)));
        assertEquals("failure", PushTest.<ApiResponse<ArrayList<Language>>>outcome(l -> PushProxy.getLanguages(c, l)));
        assertEquals("failure", PushTest.<ApiResponse<ArrayList<Platform>>>outcome(l -> PushProxy.getPlatforms(c, l)));
        assertEquals("failure", PushTest.<ApiResponse<ArrayList<RegistrationSetting>>>outcome(l -> PushProxy.getRegistrationSettings(c, "1", l)));
        assertEquals("failure", PushTest.<String>outcome(l -> PushProxy.updateRegistrationSettings(c, "1", "0", l)));
        assertEquals("failure", PushTest.<String>outcome(l -> APICalls.setPushStatus(c, app, new PushMessage("1", 3, 0, 0), l)));
        assertEquals("failure", PushTest.<String>outcome(l -> APICalls.setPushStatusList(c, app, new ArrayList<>(), l)));
    }

    @Test
    public void registrationKeepsItsSettingsOptionsThroughAParcel() {
        SettingDetail on = new SettingDetail();
        on.setName("On");
        RegistrationSetting messages = new RegistrationSetting();
        messages.setSettings(Arrays.asList(on));
        Registration registration = new Registration();
        registration.setRegistrationSettingsList(new ArrayList<>(Arrays.asList(messages)));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(registration, 0);
        // The position must be rewound to 0 before reading, or readParcelable would start past the
        // written data.
        parcel.setDataPosition(0);
        Registration copy = parcel.readParcelable(Registration.class.getClassLoader());
        // The nested setting detail survives writing and reading back, so settings lists are
        // parcelled in depth.
        assertEquals("On", copy.getRegistrationSettingsList().get(0).getSettings().get(0).getName());
    }

    /** Makes a push library call and says which of its listener's methods ran (waits out the client's retries). */
    private static <T> String outcome(Consumer<ResponseListener<T>> call) {
        // The first callback to run sets the result; the wait is not asserted, so a call that
        // never answers yields null.
        String[] got = new String[1];
        call.accept(new ResponseListener<T>() {
            @Override
            public void Success(T response) {
                got[0] = "success";
            }

            @Override
            public void failure(String message) {
                got[0] = "failure";
            }
        });
        // The longer 30-second wait covers the client's retries before it gives up and calls
        // failure.
        Host.waitUntil(() -> got[0] != null, 30000);
        return got[0];
    }

    /**
     * Maps the legacy settings to their enabled flags in list order, for example four settings
     * with the first off give false, true, true, true.
     */
    private static List<Boolean> enabled(List<com.obtalia.reloaded.push.c2dm.RegistrationSetting> settings) {
        List<Boolean> on = new ArrayList<>();
        for (com.obtalia.reloaded.push.c2dm.RegistrationSetting s : settings) {
            on.add(s.enabled);
        }
        return on;
    }

    /** Makes a push library call and returns what its listener's Success got. */
    private <T> T call(Consumer<ResponseListener<T>> call) {
        // Slot 0 holds the success value and slot 1 the failure message.
        Object[] got = answer(call);
        assertTrue("failed: " + got[1], got[1] == null);
        // The cast is unchecked; it trusts the type argument the caller chose for the listener.
        return (T) got[0];
    }

    /** Makes a push library call that must fail and returns the failure's message. */
    private static <T> String fails(Consumer<ResponseListener<T>> call) {
        // Returns the failure message, or null if the call succeeded instead.
        return (String) answer(call)[1];
    }

    private static <T> Object[] answer(Consumer<ResponseListener<T>> call) {
        // Array slots let the anonymous listener write results that the caller can read after the
        // wait.
        Object[] got = new Object[2];
        boolean[] done = new boolean[1];
        call.accept(new ResponseListener<T>() {
            @Override
            public void Success(T response) {
                got[0] = response;
                done[0] = true;
            }

            @Override
            public void failure(String message) {
                got[1] = message;
                done[0] = true;
            }
        });
        // Fails the test if neither callback runs within ten seconds.
        assertTrue(Host.waitUntil(() -> done[0], 10000));
        return got;
    }

    /** Waits until the app has told the app server this device's push registration. */
    private static void awaitLinked() {
        // The app writes "registered" under pushRegistered in its secure preferences once linking
        // is done.
        assertTrue(Host.waitUntil(() -> "registered".equals(SecurePreferences.getInstance(context()).getString("pushRegistered")), 10000));
    }

    private static Notification awaitNotification() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Requires exactly one posted notification, so a duplicate or a missing one fails here.
        assertTrue(Host.waitUntil(() -> Shadows.shadowOf(manager).size() == 1, 10000));
        return Shadows.shadowOf(manager).getAllNotifications().get(0);
    }

    /** The push ids the push server was told of with the status (3 received, 4 clicked). */
    private static List<Object> statusesOf(int status) {
        List<Object> ids = new ArrayList<>();
        // Iterates over a copy, so statuses the server adds meanwhile do not disturb the loop.
        for (Map<String, Object> s : new ArrayList<>(PushApi.statuses)) {
            // PushStatusID may arrive as any Number type, so it is compared through intValue.
            if (((Number) s.get("PushStatusID")).intValue() == status) {
                ids.add(s.get("PushID"));
            }
        }
        return ids;
    }

    /** The last launcher badge count the app set above 0 (resumes set it back to 0). */
    private static int lastBadge() {
        // Scans every badge broadcast and keeps the last positive one; for example, broadcasts of
        // 1, 2 and 0 give 2. Returns 0 if there are none.
        int count = 0;
        for (Intent b : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(b.getAction()) && b.getIntExtra("badge_count", 0) > 0) {
                count = b.getIntExtra("badge_count", 0);
            }
        }
        return count;
    }

    private static boolean notificationDot(Activity main) {
        ExpandableListView menu = main.findViewById(R.id.navigation_expandable);
        // Builds group 4's header view afresh from the drawer's adapter, so the dot reflects the
        // adapter's state at the time of the call.
        View header = menu.getExpandableListAdapter().getGroupView(4, false, null, menu);
        return header.findViewById(R.id.unread_dot).getVisibility() == View.VISIBLE;
    }

    /** Opens the notifications from the drawer and waits for the list. */
    private static RecyclerView openNotifications(Activity main) {
        // Drawer position 4 is the notifications entry.
        drawer(main, 4);
        // Waits for a non-empty list too, so callers can look up rows at once.
        assertTrue(Host.waitUntil(() -> frame(main) instanceof NotificationsFragment && frame(main).getView() != null
                && !titles(frame(main).getView().findViewById(R.id.recycler_view)).isEmpty(), 10000));
        return frame(main).getView().findViewById(R.id.recycler_view);
    }

    private static List<String> titles(RecyclerView list) {
        // Only attached child views are read, so rows scrolled out of view are not listed; order
        // follows child index.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a title view are skipped.
            TextView title = list.getChildAt(i).findViewById(R.id.notification_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.notification_title);
            if (t != null && t.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test outright when no visible row has that title.
        throw new AssertionError("no row " + title);
    }

    /** Drags the list down from its top and lets go, as a user pulls to reload. */
    private static void pull(RecyclerView list) {
        // All events share one down and event time; the stepped y positions carry the drag.
        long t = android.os.SystemClock.uptimeMillis();
        // Starts near the top, at y 10.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves to y 60, 110 and so on up to 360, idling 30 ms after each step so the refresh
        // layout can follow the drag.
        for (int y = 60; y <= 400; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
            Host.idle(30);
        }
        // Lets go at y 400, far enough past the start to trigger the reload.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
    }
}
