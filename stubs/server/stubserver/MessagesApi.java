package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Endpoints of the replacement server: conversations and chat messages. A conversation is between
 * two users about one item (or about none, when it was opened from a profile); each user has their
 * own read mark and may remove it from their own list, which hides its messages so far from them.
 * Shown to the app in its Conversation, MessageWrapper and Messages keys.
 */
public final class MessagesApi {
    /** Notification and push type of a new message (the app's PushUtils.Type.MESSAGE_RECEIVED). */
    static final int TYPE_MESSAGE_RECEIVED = 21;

    /** One conversation; ids come from {@link Db#nextId()}, so they never equal a user id. */
    static final class Conversation {
        int id;
        /** 0 when the conversation is about no item. */
        int itemId;
        int userA;
        int userB;
        long created;
        final List<Message> messages = new ArrayList<>();
        /** Per user: the id of the last message they have read. */
        final Map<Integer, Integer> readUpTo = new HashMap<>();
        /** Per user: messages up to this id are hidden from them (they removed the conversation). */
        final Map<Integer, Integer> hiddenUpTo = new HashMap<>();

        boolean has(int userId) {
            return userA == userId || userB == userId;
        }

        int other(int userId) {
            return userA == userId ? userB : userA;
        }

        List<Message> visibleTo(int userId) {
            int hidden = hiddenUpTo.getOrDefault(userId, 0);
            List<Message> visible = new ArrayList<>();
            for (Message m : messages) {
                if (m.id > hidden) {
                    visible.add(m);
                }
            }
            return visible;
        }

        boolean isRead(int userId) {
            int read = readUpTo.getOrDefault(userId, 0);
            for (Message m : visibleTo(userId)) {
                if (m.senderId != userId && m.id > read) {
                    return false;
                }
            }
            return true;
        }

        long lastActivity() {
            return messages.isEmpty() ? created : messages.get(messages.size() - 1).time;
        }
    }

    static final class Message {
        int id;
        int senderId;
        String text;
        long time;
    }

    static final Map<Integer, Conversation> conversations = new LinkedHashMap<>();

    private MessagesApi() {
    }

    static void register(StubServer server) {
        Db.onReset(conversations::clear);

        server.route("api/message/GetConversations", r -> {
            Db.User me = Db.requireUser(r);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Conversation c : conversations.values()) {
                if (c.has(me.id) && !c.visibleTo(me.id).isEmpty()) {
                    list.add(conversationJson(c, me));
                }
            }
            return list;
        });

        // The app puts the token and the id in the query string and sends no body.
        server.route("api/message/RemoveConversation", r -> {
            Db.User me = Db.requireUser(r);
            Conversation c = conversations.get(r.integer("sessionListId", -1));
            if (c == null || !c.has(me.id)) {
                throw new ApiError("This conversation does not exist");
            }
            int last = c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).id;
            c.hiddenUpTo.put(me.id, last);
            c.readUpTo.put(me.id, last);
            return Reply.ok(1, "The conversation was removed");
        });

        server.route("api/message/GetMessage", r -> {
            Db.User me = Db.requireUser(r);
            Conversation c;
            if (r.has("conversationId")) {
                c = resolve(r.str("conversationId"), me);
            } else {
                Db.Item item = Db.items.get(r.integer("itemId", -1));
                if (item == null) {
                    throw new ApiError("This item does not exist");
                }
                if (item.ownerId == me.id) {
                    throw new ApiError("This is your own item");
                }
                c = conversationFor(item.id, item.ownerId, me.id);
            }
            List<Message> visible = c.visibleTo(me.id);
            int lastId = r.integer("LastMessageId", 0);
            int limit = r.integer("SetLimitMsgs", 1000);
            boolean next = r.integer("NextOrPreviousMsg", 1) == 1;
            List<Message> page = new ArrayList<>();
            if (next) {
                // The oldest messages after the last one the app has.
                for (Message m : visible) {
                    if (m.id > lastId && page.size() < limit) {
                        page.add(m);
                    }
                }
            } else {
                // The newest messages before the given one, oldest first.
                for (int i = visible.size() - 1; i >= 0 && page.size() < limit; i--) {
                    if (lastId <= 0 || visible.get(i).id < lastId) {
                        page.add(0, visible.get(i));
                    }
                }
            }
            if (!visible.isEmpty()) {
                c.readUpTo.put(me.id, visible.get(visible.size() - 1).id);
            }
            List<Map<String, Object>> messages = new ArrayList<>();
            for (Message m : page) {
                messages.add(messageJson(m));
            }
            Map<String, Object> wrapper = new LinkedHashMap<>();
            wrapper.put("conversation", conversationJson(c, me));
            wrapper.put("item", itemJson(c, me));
            wrapper.put("messages", messages);
            return wrapper;
        });

        // "userId" carries the chat key the app opened the chat with (see resolve).
        server.route("api/message/SendMessage", r -> {
            Db.User me = Db.requireUser(r);
            String text = r.str("Message");
            if (text.trim().isEmpty()) {
                throw new ApiError("The message is empty");
            }
            Message m = send(me, resolve(r.str("userId"), me), text);
            return Reply.ok(messageJson(m), "Message sent");
        });
    }

    /** Adds the user's message to the conversation and tells the other participant (type 21). */
    private static Message send(Db.User me, Conversation c, String text) {
        Message m = new Message();
        m.id = Db.nextId();
        m.senderId = me.id;
        m.text = text;
        m.time = System.currentTimeMillis();
        c.messages.add(m);
        c.readUpTo.put(me.id, m.id);

        int to = c.other(me.id);
        Db.Item item = Db.items.get(c.itemId);
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("type", TYPE_MESSAGE_RECEIVED);
        n.put("title", me.userName);
        n.put("message", text);
        n.put("conversationId", String.valueOf(c.id));
        n.put("itemId", c.itemId);
        n.put("itemName", item == null ? "" : item.name);
        n.put("itemImage", item == null || item.imageUrls.isEmpty() ? "" : item.imageUrls.get(0));
        n.put("userId", me.id);
        n.put("userName", me.userName);
        n.put("userImage", me.imageUrl);
        Db.notify(to, n);
        return m;
    }

    /**
     * For setting up data: the conversation of two users about an item (0 for none), made when
     * there is none yet, with a message from the first; returns the conversation id (the app's
     * sessionId).
     */
    public static int say(int itemId, Db.User from, Db.User to, String text) {
        synchronized (Db.class) {
            Db.Item item = Db.items.get(itemId);
            Conversation c = item != null && item.ownerId == to.id ? conversationFor(itemId, to.id, from.id)
                    : conversationFor(itemId, from.id, to.id);
            send(from, c, text);
            return c.id;
        }
    }

    /** For checking: the messages of a conversation, with the app's Messages keys. */
    public static List<Map<String, Object>> messages(int conversationId) {
        synchronized (Db.class) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Message m : conversations.get(conversationId).messages) {
                list.add(messageJson(m));
            }
            return list;
        }
    }

    /**
     * The chat key the app sends: a conversation id (every caller but the profile screen) or the
     * other user's id (the profile screen), which gives their latest conversation with this user,
     * or a new one about no item.
     */
    private static Conversation resolve(String key, Db.User me) throws ApiError {
        int id;
        try {
            id = Integer.parseInt(key.trim());
        } catch (NumberFormatException e) {
            throw new ApiError("This conversation does not exist");
        }
        Conversation c = conversations.get(id);
        if (c != null) {
            if (!c.has(me.id)) {
                throw new ApiError("This conversation does not exist");
            }
            return c;
        }
        Db.User other = Db.users.get(id);
        if (other == null || other.id == me.id) {
            throw new ApiError("This conversation does not exist");
        }
        Conversation latest = null;
        for (Conversation each : conversations.values()) {
            if (each.has(me.id) && each.has(other.id)
                    && (latest == null || each.lastActivity() >= latest.lastActivity())) {
                latest = each;
            }
        }
        return latest != null ? latest : conversationFor(0, other.id, me.id);
    }

    /** The conversation of these two users about this item, made when there is none yet. */
    static Conversation conversationFor(int itemId, int ownerId, int otherUserId) {
        for (Conversation c : conversations.values()) {
            if (c.itemId == itemId && c.has(ownerId) && c.has(otherUserId)) {
                return c;
            }
        }
        Conversation c = new Conversation();
        c.id = Db.nextId();
        c.itemId = itemId;
        c.userA = ownerId;
        c.userB = otherUserId;
        c.created = System.currentTimeMillis();
        conversations.put(c.id, c);
        return c;
    }

    /** The app's Conversation keys, as seen by the viewer (userId is the other participant). */
    static Map<String, Object> conversationJson(Conversation c, Db.User viewer) {
        Db.User other = Db.users.get(c.other(viewer.id));
        Db.Item item = Db.items.get(c.itemId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("sessionId", String.valueOf(c.id));
        json.put("userId", String.valueOf(c.other(viewer.id)));
        json.put("userName", other == null ? "" : other.userName);
        json.put("userImage", other == null ? "" : other.imageUrl);
        json.put("date", utc(c.lastActivity()));
        json.put("isRead", c.isRead(viewer.id));
        json.put("itemId", c.itemId);
        json.put("itemName", item == null ? "" : item.name);
        return json;
    }

    /** The app's ItemMessageModel keys (ids and status as text). */
    private static Map<String, Object> itemJson(Conversation c, Db.User viewer) {
        Db.Item item = Db.items.get(c.itemId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("isOwner", item != null && item.ownerId == viewer.id);
        json.put("itemId", String.valueOf(item == null ? 0 : item.id));
        json.put("itemName", item == null ? "" : item.name);
        json.put("itemStatus", String.valueOf(item == null ? 0 : item.status));
        return json;
    }

    /** The app's Messages keys. */
    static Map<String, Object> messageJson(Message m) {
        Db.User sender = Db.users.get(m.senderId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", String.valueOf(m.id));
        json.put("UserId", String.valueOf(m.senderId));
        json.put("message", m.text);
        json.put("utcDate", utc(m.time));
        json.put("userImageUrl", sender == null ? "" : sender.imageUrl);
        json.put("userName", sender == null ? "" : sender.userName);
        json.put("status", 1);
        return json;
    }

    /** A time as the app reads server dates: UTC, "yyyy-MM-dd'T'HH:mm:ss.SSS". */
    static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
