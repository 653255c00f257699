package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the replacement server: the notification list and settings, and the link between a
 * user and the device's push registration (Notification/...).
 *
 * Other areas give notifications with Db.notify(toUserId, map), the map holding the app's
 * NotificationModel keys: "type" (the app's code, utilities/PushUtils.Type) and, as they apply,
 * "title", "message", "itemId", "userId" (the other person), "requestId", "conversationId" (the
 * chat's sessionId), "startingDate"/"endingDate" (epoch ms), and "bulk": true for news sent to
 * many users. Names and pictures of the item and the user are filled in here. The list rows offer actions by type: 27 (rent request, to the owner:
 * accept/reject/profile/chat/report), 32 (owner's offer, to the rentee: accept/reject/ignore),
 * 17 (rental ended, to the owner: returned/extend), 34 (returned, to the rentee: rate); the answer
 * endpoints get the notification's id as notificationId and may change or remove the entry.
 *
 * A kind the user switched off (settings) is dropped when given; otherwise it is queued as a push
 * for each device linked to the user (PushApi).
 */
public final class NotificationsApi {
    static final String COMMENTS = "commentedOnListing";
    static final String MESSAGES = "someoneSentAMessage";
    static final String APPROVAL = "adminApprovesItem";
    static final String BULK = "bulkNotifications";
    private static final String[] KINDS = {APPROVAL, BULK, COMMENTS, MESSAGES};

    /** The settings of each user who changed them; absent means all on. */
    static final Map<Integer, Map<String, Boolean>> settings = new HashMap<>();
    /** The user each push registration (the fcm RegistrationGuid the app sends) belongs to. */
    static final Map<String, Integer> pushLinks = new LinkedHashMap<>();

    private static final Map<Integer, String> TITLES = new HashMap<>();

    static {
        TITLES.put(10, "News from YoNeighbor");
        TITLES.put(11, "Your item was approved");
        TITLES.put(12, "Your item is ready for payment");
        TITLES.put(13, "Your item is online");
        TITLES.put(14, "Your rental has begun");
        TITLES.put(15, "Your rental ends in 2 hours");
        TITLES.put(16, "Your rental has ended");
        TITLES.put(17, "The rental of your item has ended");
        TITLES.put(18, "You got a high rating");
        TITLES.put(19, "You were reported");
        TITLES.put(20, "New comment on your listing");
        TITLES.put(21, "New message");
        TITLES.put(22, "Someone liked your item");
        TITLES.put(23, "Your rental ends in 2 days");
        TITLES.put(24, "Your item has expired");
        TITLES.put(26, "Your item was rejected");
        TITLES.put(27, "New rent request");
        TITLES.put(28, "Your rental offer was accepted");
        TITLES.put(29, "Your rent request was accepted");
        TITLES.put(30, "Your rental offer was declined");
        TITLES.put(31, "The item was returned");
        TITLES.put(32, "A neighbour offers you a rental");
        TITLES.put(34, "The item was returned, please rate it");
        TITLES.put(35, "Your rental has begun");
        TITLES.put(36, "You were rated");
    }

    private NotificationsApi() {
    }

    /**
     * The settings switch that covers a notification, or null for those always given (the
     * rentals, informative ones). News sent to many users is marked by its giver with
     * "bulk": true.
     */
    static String kindOf(int type, Map<String, Object> notification) {
        if (Boolean.TRUE.equals(notification.get("bulk"))) {
            return BULK;
        }
        switch (type) {
            case 20:
            case 22:
                return COMMENTS;
            case 21:
                return MESSAGES;
            case 11:
            case 12:
            case 13:
            case 24:
            case 26:
                return APPROVAL;
            default:
                return null;
        }
    }

    static void register(StubServer server) {
        Db.onReset(() -> {
            settings.clear();
            pushLinks.clear();
        });

        server.route("api/Notification/GetNotificationMessage", r -> {
            Db.User user = Db.requireUser(r);
            // The whole list, newest first (the app asks for it all).
            List<Map<String, Object>> mine = new ArrayList<>();
            for (int i = Db.notifications.size() - 1; i >= 0; i--) {
                Map<String, Object> n = Db.notifications.get(i);
                if (intOf(n.get("toUserId")) == user.id) {
                    mine.add(n);
                }
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> n : mine) {
                list.add(render(n));
            }
            // Shown now, so no longer new (the drawer dot goes out).
            for (Map<String, Object> n : mine) {
                n.put("isNew", false);
            }
            return Reply.ok(list, list.isEmpty() ? "You have no notifications" : "Success");
        });
        server.route("api/Notification/RemoveNotificationMessage", r -> {
            Db.User user = Db.requireUser(r);
            int id = r.integer("id", -1);
            for (Map<String, Object> n : Db.notifications) {
                if (intOf(n.get("id")) == id && intOf(n.get("toUserId")) == user.id) {
                    Db.notifications.remove(n);
                    return Reply.ok(null, "Notification removed");
                }
            }
            throw new ApiError("Notification not found");
        });
        server.route("api/Notification/GetNotificationSettings", r -> {
            Db.User user = Db.requireUser(r);
            return settingsJson(user.id);
        });
        server.route("api/Notification/ChangeNotificationSettings", r -> {
            Db.User user = Db.requireUser(r);
            Map<String, Boolean> mine = settings.computeIfAbsent(user.id, k -> allOn());
            for (String kind : KINDS) {
                if (r.has(kind)) {
                    mine.put(kind, r.bool(kind));
                }
            }
            return Reply.ok(settingsJson(user.id), "Notification settings saved");
        });
        server.route("api/Notification/RegisterUserWithPushID", r -> {
            Db.User user = Db.requireUser(r);
            String pushRegId = r.str("pushRegId");
            if (pushRegId.isEmpty()) {
                throw new ApiError("No push registration id");
            }
            // A device belongs to the user who last signed in on it.
            pushLinks.put(pushRegId, user.id);
            return Reply.ok(pushRegId, "Registered for push notifications");
        });
        server.route("api/Notification/UnRegisterUserForPush", r -> {
            String pushRegId = r.str("pushRegId");
            Integer owner = pushLinks.get(pushRegId);
            if (owner != null && owner == r.integer("userId", -1)) {
                pushLinks.remove(pushRegId);
            }
            return Reply.ok(null, "Unregistered from push notifications");
        });
    }

    /** A notification was given (Db.notify): dropped if its kind is off for the user, else pushed. */
    static void given(int toUserId, Map<String, Object> notification) {
        int type = intOf(notification.get("type"));
        String kind = kindOf(type, notification);
        if (kind != null && !settingsOf(toUserId).get(kind)) {
            Db.notifications.remove(notification);
            Db.log("notification of type " + type + " to user " + toUserId + " dropped: " + kind + " is off");
            return;
        }
        int badge = 0;
        for (Map<String, Object> n : Db.notifications) {
            if (intOf(n.get("toUserId")) == toUserId && Boolean.TRUE.equals(n.get("isNew"))) {
                badge++;
            }
        }
        Map<String, Object> shown = render(notification);
        String screen = String.valueOf(type);
        boolean chat = type == 15 || type == 16 || type == 21;
        if (chat && !String.valueOf(shown.get("conversationId")).isEmpty()) {
            screen += shown.get("conversationId");
        } else if (!chat && intOf(shown.get("itemId")) > 0) {
            screen += shown.get("itemId");
        }
        for (Map.Entry<String, Integer> link : pushLinks.entrySet()) {
            if (link.getValue() == toUserId) {
                PushApi.queue(link.getKey(), kind, type, screen, (String) shown.get("title"), (String) shown.get("message"),
                        badge, BULK.equals(kind));
            }
        }
    }

    /** A notification with the app's NotificationModel keys, each of its type. */
    static Map<String, Object> render(Map<String, Object> n) {
        Map<String, Object> out = new LinkedHashMap<>();
        int type = intOf(n.get("type"));
        int itemId = intOf(n.get("itemId"));
        int userId = intOf(n.get("userId"));
        Db.Item item = Db.items.get(itemId);
        Db.User user = Db.users.get(userId);
        out.put("id", intOf(n.get("id")));
        out.put("type", type);
        out.put("title", text(n.get("title"), TITLES.containsKey(type) ? TITLES.get(type) : "YoNeighbor"));
        out.put("message", text(n.get("message"), ""));
        out.put("date", MessagesApi.utc(longOf(n.get("date"))));
        out.put("isNew", Boolean.TRUE.equals(n.get("isNew")));
        out.put("itemId", itemId);
        out.put("itemName", text(n.get("itemName"), item == null ? "" : item.name));
        out.put("itemImage", text(n.get("itemImage"), item == null || item.imageUrls.isEmpty() ? "" : item.imageUrls.get(0)));
        out.put("userId", userId);
        out.put("userName", text(n.get("userName"), user == null ? "" : user.userName));
        out.put("userImage", text(n.get("userImage"), user == null ? "" : user.imageUrl));
        out.put("requestId", text(n.get("requestId"), ""));
        out.put("conversationId", text(n.get("conversationId"), ""));
        out.put("startingDate", longOf(n.get("startingDate")));
        out.put("endingDate", longOf(n.get("endingDate")));
        return out;
    }

    private static Map<String, Boolean> allOn() {
        Map<String, Boolean> on = new LinkedHashMap<>();
        for (String kind : KINDS) {
            on.put(kind, true);
        }
        return on;
    }

    private static Map<String, Boolean> settingsOf(int userId) {
        Map<String, Boolean> mine = settings.get(userId);
        return mine == null ? allOn() : mine;
    }

    /** The app's Notification (settings) keys, as JSON booleans. */
    private static Map<String, Object> settingsJson(int userId) {
        return new LinkedHashMap<>(settingsOf(userId));
    }

    private static String text(Object value, String otherwise) {
        return value == null || String.valueOf(value).isEmpty() ? otherwise : String.valueOf(value);
    }

    static int intOf(Object value) {
        return (int) longOf(value);
    }

    private static long longOf(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : (long) Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
