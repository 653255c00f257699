/*
 * Robolectric tests that drive the app's messaging screens against a stub server and a stub host.
 * Each test seeds users, items and messages through `Db` and `MessagesApi`, signs a user in, opens
 * the app and moves through the drawer, the conversation list and the chat. Every wait polls
 * `Host.waitUntil` with a 10-second limit. `rows` reads each chat row back as a short string so
 * whole conversations can be compared at once. `serverIds` and the local `Messages` store are
 * checked against each other to show that sent, failed and resent messages end up stored once on
 * each side.
 */
package com.selnenia.yoneighbor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selnenia.yoneighbor.fragments.ConversationsFragment;
import com.selnenia.yoneighbor.fragments.MessagesFragment;
import com.selnenia.yoneighbor.fragments.ProfileFragment;
import com.selnenia.yoneighbor.fragments.SingleItemFragment;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Messages;
import com.selnenia.yoneighbor.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubhost.Host;
import stubserver.Db;
import stubserver.MessagesApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Conversations and chat between two users of the replacement server: the list with its unread
 * marks and swipe removal, the chat opened from a conversation, an item and a profile, resending a
 * message that failed, and new messages arriving by push while the list or the chat is open.
 */
public class MessagesTest extends AppTestBase {

    @Test
    public void conversationsShowUnreadAndSwipeRemovesOne() throws Exception {
        Db.User anna = user("anna", true), ben = user("ben", true);
        Db.Item drill = item(ben, "Drill");
        // The message is seeded before sign-in, so the list opens with exactly one conversation
        // that anna has not read yet.
        MessagesApi.say(drill.id, ben, anna, "It is free on Sunday");
        signedInAs(anna);
        Activity main = openApp();

        ListView list = openConversations(main);
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.unread).getVisibility());
        assertTrue(Host.visibleTexts(main).containsAll(Arrays.asList("ben", "Drill")));

        // The delete control on the row removes the conversation; the list is then empty, so the
        // empty-list image becomes visible.
        row.findViewById(R.id.delete).performClick();
        assertTrue(Host.waitUntil(() -> main.findViewById(R.id.ivNoMessages).getVisibility() == View.VISIBLE, 10000));

        // Removed for her only: his next message brings it back, without what came before.
        MessagesApi.say(drill.id, ben, anna, "Still want it?");
        // `waitForChat(main, 1)` demands exactly one row, so the chat must not show the earlier
        // "It is free on Sunday".
        openConversations(main).getChildAt(0).findViewById(R.id.surface).performClick();
        assertEquals(Arrays.asList("other: Still want it?"), rows(waitForChat(main, 1)));
    }

    @Test
    public void chatStartedFromAnItemIsAnsweredByTheOwner() throws Exception {
        Db.User anna = user("anna", true), ben = user("ben", true);
        Db.Item drill = item(ben, "Drill");
        signedInAs(anna);
        Activity main = openApp();
        ((MainActivity) main).goToItem(drill.id, "Drill", false);
        // The test waits for the click listener as well as the fragment, because a `performClick`
        // before the listener is attached would do nothing.
        assertTrue(Host.waitUntil(() -> frame(main) instanceof SingleItemFragment
                && frame(main).getView().findViewById(R.id.messages_top_linear).hasOnClickListeners(), 10000));
        frame(main).getView().findViewById(R.id.messages_top_linear).performClick();
        // Starting a chat from an item goes through a dialog that must be confirmed with its
        // proceed button.
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed).performClick();
        Fragment chat = waitForChat(main, 0);
        send(chat, "Is it free on Sunday?");
        assertTrue(Host.waitUntil(() -> rows(chat).equals(Arrays.asList("me: Is it free on Sunday? (sent)")), 10000));
        // The fragment's "userId" argument is the key for both the local `Messages` store and the
        // server session that `serverIds` parses.
        String session = chat.getArguments().getString("userId");
        List<Messages> kept = Messages.getMessagesForUser(session);
        assertEquals(1, kept.size());
        // The single kept message has status 1 while its row shows as sent.
        assertEquals(1, kept.get(0).getStatus());
        // The local copy carries the same id as the only message the server holds for this
        // session.
        assertEquals(serverIds(session), Arrays.asList(kept.get(0).getMessageId()));

        // `switchTo` clears the local store first, so ben's device state starts empty.
        switchTo(ben);
        Activity benMain = openApp();
        openConversations(benMain).getChildAt(0).findViewById(R.id.surface).performClick();
        Fragment benChat = waitForChat(benMain, 1);
        assertEquals(Arrays.asList("other: Is it free on Sunday?"), rows(benChat));
        send(benChat, "Yes, come by");
        assertTrue(Host.waitUntil(() -> rows(benChat).size() == 2 && rows(benChat).get(1).equals("me: Yes, come by (sent)"), 10000));

        // The store is cleared again here, so both rows anna sees must be rebuilt from the server.
        switchTo(anna);
        Activity annaAgain = openApp();
        openConversations(annaAgain).getChildAt(0).findViewById(R.id.surface).performClick();
        Fragment annaChat = waitForChat(annaAgain, 2);
        assertEquals(Arrays.asList("me: Is it free on Sunday? (sent)", "other: Yes, come by"), rows(annaChat));
    }

    @Test
    public void chatFromTheirProfileGoesOnInTheLatestConversation() throws Exception {
        Db.User anna = user("anna", true), ben = user("ben", true);
        // `say` returns the server's session number for the new conversation.
        int session = MessagesApi.say(item(ben, "Drill").id, ben, anna, "Hello");
        signedInAs(anna);
        Activity main = openApp();
        openConversations(main).getChildAt(0).findViewById(R.id.surface).performClick();
        // Tapping the other user's name in the chat opens their profile.
        waitForChat(main, 1).getView().findViewById(R.id.name).performClick();
        assertTrue(Host.waitUntil(() -> frame(main) instanceof ProfileFragment
                && frame(main).getView().findViewById(R.id.message).isShown(), 10000));
        frame(main).getView().findViewById(R.id.message).performClick();
        Fragment chat = waitForChat(main, 1);
        // From a profile, the chat is keyed by ben's user id rather than a session number.
        assertEquals(String.valueOf(ben.id), chat.getArguments().getString("userId"));
        send(chat, "Saw your profile");
        assertTrue(Host.waitUntil(() -> rows(chat).equals(Arrays.asList("other: Hello", "me: Saw your profile (sent)")), 10000));
        // Two messages in the session created above show that the profile chat continued that
        // conversation rather than starting a new one.
        assertEquals(2, serverIds(String.valueOf(session)).size());
    }

    @Test
    public void failedMessageIsResentOnceByTappingIt() throws Exception {
        Db.User anna = user("anna", true), ben = user("ben", true);
        Db.Item drill = item(ben, "Drill");
        MessagesApi.say(drill.id, ben, anna, "Hello");
        signedInAs(anna);
        Activity main = openApp();
        openConversations(main).getChildAt(0).findViewById(R.id.surface).performClick();
        Fragment chat = waitForChat(main, 1);
        String token = anna.token;
        // The server refuses the send while the token is changed. The real token is saved first so
        // it can be restored for the resend.
        anna.token = "expired";
        send(chat, "Are you there?");
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(main).contains("Please sign in first"), 10000));
        assertEquals(Arrays.asList("other: Hello", "me: Are you there? (failed)"), rows(chat));

        // Back to the list and into the chat again: the unsent message is offered for resending.
        anna.token = token;
        main.onBackPressed();
        View row = openConversations(main).getChildAt(0);
        // The unread mark stays hidden because anna has already opened this conversation.
        assertEquals(View.GONE, row.findViewById(R.id.unread).getVisibility());
        row.findViewById(R.id.surface).performClick();
        // Two rows on reopening show that the failed message was kept locally.
        Fragment again = waitForChat(main, 2);
        // Child 1 is the failed message, and tapping it triggers the resend.
        recycler(again).getChildAt(1).performClick();
        assertTrue(Host.waitUntil(() -> rows(again).get(1).equals("me: Are you there? (sent)"), 10000));
        String session = again.getArguments().getString("userId");
        // The server holds exactly two messages, so the resend was delivered once.
        assertEquals(2, serverIds(session).size());

        // The resent message keeps the server's id, so later fetches bring only what is new.
        MessagesApi.say(drill.id, ben, anna, "Yes");
        main.onBackPressed();
        openConversations(main).getChildAt(0).findViewById(R.id.surface).performClick();
        Fragment third = waitForChat(main, 3);
        // If the resent message did not carry the server's id, the next fetch would bring it back
        // as a duplicate row.
        assertEquals(Arrays.asList("other: Hello", "me: Are you there? (sent)", "other: Yes"), rows(third));
        // Three local entries, one per server message, with no duplicate for the resent one.
        assertEquals(3, Messages.getMessagesForUser(session).size());
    }

    @Test
    public void myMessagesShowWithoutAPhotoAndOnceSentAreNotOfferedForResending() throws Exception {
        Db.User anna = user("anna", true), ben = user("ben", true);   // anna has no photo
        Db.Item drill = item(ben, "Drill");
        MessagesApi.say(drill.id, ben, anna, "Hello");
        // A message anna sent, seeded on the server, must still render as her own row marked sent.
        MessagesApi.say(drill.id, anna, ben, "Hi");
        signedInAs(anna);
        Activity main = openApp();
        openConversations(main).getChildAt(0).findViewById(R.id.surface).performClick();
        Fragment chat = waitForChat(main, 2);
        assertEquals(Arrays.asList("other: Hello", "me: Hi (sent)"), rows(chat));
        String token = anna.token;
        anna.token = "expired";
        send(chat, "Are you there?");
        assertTrue(Host.waitUntil(() -> rows(chat).equals(Arrays.asList("other: Hello", "me: Hi (sent)", "me: Are you there? (failed)")), 10000));

        anna.token = token;
        main.onBackPressed();
        openConversations(main).getChildAt(0).findViewById(R.id.surface).performClick();
        Fragment again = waitForChat(main, 3);
        // Child 2 is the failed message in this three-row chat.
        recycler(again).getChildAt(2).performClick();
        assertTrue(Host.waitUntil(() -> rows(again).get(2).equals("me: Are you there? (sent)"), 10000));
        // After the resend, no row has a click listener: neither the sent messages nor the other
        // user's.
        for (int i = 0; i < recycler(again).getChildCount(); i++) {
            assertTrue(!recycler(again).getChildAt(i).hasOnClickListeners());
        }
    }

    @Test
    public void newMessagePushMarksTheListOpensItsChatAndRefreshesIt() throws Exception {
        Db.User anna = user("anna", true), ben = user("ben", true);
        Db.Item drill = item(ben, "Drill");
        MessagesApi.say(drill.id, ben, anna, "Hello");
        signedInAs(anna);
        Activity main = openApp();
        // Pushes are only delivered after the app has stored "registered" under "pushRegistered",
        // so the test waits for that before sending any.
        assertTrue(Host.waitUntil(() -> "registered".equals(SecurePreferences.getInstance(context()).getString("pushRegistered")), 10000));
        openConversations(main);

        // A message while the list is open: the drawer marks Messages, and the push opens the chat.
        MessagesApi.say(drill.id, ben, anna, "Are you there?");
        // `deliverPushes` returns how many pushes reached the given token; exactly one is
        // expected.
        assertEquals(1, Host.deliverPushes(FirebaseInstanceId.getInstance().getToken()));
        assertTrue(Host.waitUntil(() -> messagesDot(main), 10000));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The push posts exactly one notification, and its content intent is what opens the chat.
        assertTrue(Host.waitUntil(() -> Shadows.shadowOf(manager).size() == 1, 10000));
        Notification shown = Shadows.shadowOf(manager).getAllNotifications().get(0);
        Host.runStartedServices();
        shown.contentIntent.send();
        // `waitForNext` returns the activity started after `main`, which is the one that holds the
        // chat opened from the notification.
        Activity opened = Host.waitForNext(main, 10000);
        Fragment chat = waitForChat(opened, 2);
        assertEquals(Arrays.asList("other: Hello", "other: Are you there?"), rows(chat));

        // A message while the chat is open shows in it.
        MessagesApi.say(drill.id, ben, anna, "I am outside");
        assertEquals(1, Host.deliverPushes(FirebaseInstanceId.getInstance().getToken()));
        // With the chat open, the push must start exactly one service, and that service's run
        // refreshes the chat.
        assertTrue(Host.waitUntil(() -> Host.runStartedServices().size() == 1, 10000));
        assertTrue(Host.waitUntil(() -> rows(chat).size() == 3 && rows(chat).get(2).equals("other: I am outside"), 10000));
    }

    @Test
    public void messageSentBeforeTheChatLoadedIsKeptAsSent() throws Exception {
        Db.User anna = user("anna", true), ben = user("ben", true);
        MessagesApi.say(item(ben, "Drill").id, ben, anna, "Hello");
        signedInAs(anna);
        Activity main = openApp();
        View row = openConversations(main).getChildAt(0);
        String token = anna.token;
        // The token is changed before the chat opens, so loading it fails, the sign-in message
        // shows and the chat opens with no rows.
        anna.token = "expired";
        row.findViewById(R.id.surface).performClick();
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(main).contains("Please sign in first"), 10000));
        Fragment chat = waitForChat(main, 0);
        // The real token is restored before sending, so the send itself succeeds.
        anna.token = token;
        send(chat, "Are you there?");
        String session = chat.getArguments().getString("userId");
        // The local store must hold just the new message, with status 1, even though the chat
        // never loaded the earlier "Hello".
        assertTrue(Host.waitUntil(() -> Messages.getMessagesForUser(session).size() == 1
                && Messages.getMessagesForUser(session).get(0).getStatus() == 1, 10000));
        // The extra idle time lets any late work finish before the ids are compared.
        Host.idle(200);
        // Server index 0 is the seeded "Hello" and index 1 is the message just sent, so the local
        // copy must hold the second server id.
        assertEquals(serverIds(session).get(1), Messages.getMessagesForUser(session).get(0).getMessageId());
        // The app must still be on the same chat fragment.
        assertTrue(frame(main) == chat);
    }

    @Test
    public void messagesSentBeforeTheFirstReplyAreEachMarkedSent() throws Exception {
        Db.User anna = user("anna", true), ben = user("ben", true);
        MessagesApi.say(item(ben, "Drill").id, ben, anna, "Hello");
        signedInAs(anna);
        Activity main = openApp();
        openConversations(main).getChildAt(0).findViewById(R.id.surface).performClick();
        Fragment chat = waitForChat(main, 1);
        // Both messages are sent before any reply arrives, and each row must still turn to sent.
        send(chat, "Is it free?");
        send(chat, "On Sunday?");
        assertTrue(Host.waitUntil(() -> rows(chat).equals(Arrays.asList("other: Hello",
                "me: Is it free? (sent)", "me: On Sunday? (sent)")), 10000));
    }

    @Test
    public void reportRowOnTheirProfileReportsThem() throws Exception {
        Db.User anna = user("anna", true), ben = user("ben", true);
        MessagesApi.say(item(ben, "Drill").id, ben, anna, "Hello");
        signedInAs(anna);
        Activity main = openApp();
        openConversations(main).getChildAt(0).findViewById(R.id.surface).performClick();
        waitForChat(main, 1).getView().findViewById(R.id.name).performClick();
        assertTrue(Host.waitUntil(() -> frame(main) instanceof ProfileFragment
                && frame(main).getView().findViewById(R.id.report_user).isShown(), 10000));
        frame(main).getView().findViewById(R.id.report_user).performClick();
        // The report asks for confirmation, and `confirmAlert` accepts it.
        confirmAlert();
        // The stub server records the report by adding anna's id to ben's `reportedBy`.
        assertTrue(Host.waitUntil(() -> ben.reportedBy.contains(anna.id), 10000));
    }

    /**
     * Drawer group 5 is Messages, the same index `openConversations` opens. Passing null as the
     * recycled view makes the adapter build a fresh header, so the dot reflects the adapter's
     * current state.
     */
    private static boolean messagesDot(Activity main) {
        ExpandableListView menu = main.findViewById(R.id.navigation_expandable);
        View header = menu.getExpandableListAdapter().getGroupView(5, false, null, menu);
        return header.findViewById(R.id.unread_dot).getVisibility() == View.VISIBLE;
    }

    /** Opens Messages from the drawer and waits for its rows. */
    private static ListView openConversations(Activity main) {
        // Index 5 in the drawer opens Messages.
        drawer(main, 5);
        // At least one row is required, so calling this with no conversations fails on the timeout
        // rather than returning an empty list.
        assertTrue(Host.waitUntil(() -> frame(main) instanceof ConversationsFragment
                && ((ListView) main.findViewById(R.id.list_view)).getChildCount() > 0, 10000));
        return main.findViewById(R.id.list_view);
    }

    /** Another user signs in on the device: as after signing out, no messages are kept. */
    private static void switchTo(Db.User user) {
        // The store is cleared before signing in, so no messages from the previous user remain for
        // the next one.
        Messages.deleteAllMessages();
        signedInAs(user);
    }

    /**
     * The wait passes only when the chat fragment shows exactly `rows` messages and its send
     * button is visible. A wrong count fails the test even if the chat has opened.
     */
    private static Fragment waitForChat(Activity main, int rows) {
        assertTrue(Host.waitUntil(() -> frame(main) instanceof MessagesFragment && rows(frame(main)).size() == rows
                && frame(main).getView().findViewById(R.id.send).isShown(), 10000));
        return frame(main);
    }

    /**
     * The text is set first, so the click sends what was typed.
     */
    private static void send(Fragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.comment)).setText(text);
        chat.getView().findViewById(R.id.send).performClick();
    }

    private static RecyclerView recycler(Fragment chat) {
        return chat.getView().findViewById(R.id.recycler_view);
    }

    /** The shown messages: "me: text (sent|failed)" or "other: text". */
    private static List<String> rows(Fragment chat) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = recycler(chat);
        // Only the children the recycler currently holds are read.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.message)).getText().toString();
            ImageView status = row.findViewById(R.id.status);
            rows.add(status == null ? "other: " + text : "me: " + text
                    + (Shadows.shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.success ? " (sent)" : " (failed)"));
        }
        return rows;
    }

    /**
     * The session string must be numeric or `Integer.parseInt` throws. The ids come back in the
     * order `MessagesApi.messages` returns them, and the tests compare by position on that order.
     */
    private static List<String> serverIds(String session) {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> m : MessagesApi.messages(Integer.parseInt(session))) {
            ids.add((String) m.get("id"));
        }
        return ids;
    }
}
