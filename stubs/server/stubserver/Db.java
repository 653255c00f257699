package stubserver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the replacement server keeps, in memory: users and their sessions, uploaded files and the
 * notifications each user is given. Each area keeps its own records and clears them on reset.
 */
public final class Db {
    public static final String API_TOKEN = System.getProperty("stub.apiToken", "YOUR_API_TOKEN");

    /** A registered user. */
    public static class User {
        public int id;
        public String userName = "";
        public String email = "";
        public String passwordHash = "";
        public String token = "";
        public String imageUrl = "";
        public String mobile = "";
        public boolean verified;
        public boolean emailVerified;
        public String address = "";
        public String latitude = "";
        public String longitude = "";
        public String placeId = "";
        /** Ratings this user was given, by rater id. */
        public final Map<Integer, Float> ratings = new LinkedHashMap<>();
        public final List<Integer> reportedBy = new ArrayList<>();

        public float rating() {
            float sum = 0;
            for (float r : ratings.values()) {
                sum += r;
            }
            return ratings.isEmpty() ? 0 : sum / ratings.size();
        }
    }

    /** An item listed for rent. How it is shown to a user (the app's Item keys) is ItemsApi's. */
    public static class Item {
        public int id;
        public int ownerId;
        public String name = "";
        public String description = "";
        public double price;
        /** 1 per day, 2 per hour. */
        public int priceType = 1;
        public int currencyId;
        /** 1 item, 2 service. */
        public int categoryType = 1;
        public final List<Integer> subcategoryIds = new ArrayList<>();
        public final List<String> imageUrls = new ArrayList<>();
        public String latitude = "";
        public String longitude = "";
        /** The app's item status codes (see the notes' enumerations). */
        public int status = 1;
        public boolean hasDeposit;
        public String depositAmount = "";
        public final java.util.Set<Integer> likedBy = new java.util.LinkedHashSet<>();
        public final java.util.Set<Integer> favoritedBy = new java.util.LinkedHashSet<>();
        /** Comments with ratings, each a map of the app's ItemComment keys plus "userId". */
        public final List<Map<String, Object>> comments = new ArrayList<>();
        /** The current or last rental: renter, dates in epoch ms; 0 when none. */
        public int renterId;
        public long rentalStart;
        public long rentalEnd;
        public final long created = System.currentTimeMillis();
    }

    public static final Map<Integer, Item> items = new LinkedHashMap<>();
    public static final Map<Integer, User> users = new LinkedHashMap<>();
    /** Notifications given to users, newest last; each a map of the app's Notification keys. */
    public static final List<Map<String, Object>> notifications = new ArrayList<>();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final List<Runnable> resets = new ArrayList<>();
    private static int lastId = 0;

    private Db() {
    }

    public static synchronized int nextId() {
        return ++lastId;
    }

    /** Lets an area clear its own records whenever the server's data is reset. */
    public static synchronized void onReset(Runnable reset) {
        resets.add(reset);
    }

    /** Forgets everything stored. Tests call it before each test. */
    public static synchronized void reset() {
        users.clear();
        items.clear();
        notifications.clear();
        files.clear();
        for (Runnable r : resets) {
            r.run();
        }
    }

    /** A few neighbours and items so that a first start has something to show. */
    public static synchronized void seed() {
        ItemsApi.seed();
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user whose session token the request carries, or null for a guest or unknown token. */
    public static User user(Request request) {
        String token = request.userToken();
        if (token.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    /** As {@link #user(Request)}, but a guest or unknown token is a failure. */
    public static User requireUser(Request request) throws ApiError {
        User u = user(request);
        if (u == null) {
            throw new ApiError("Please sign in first");
        }
        return u;
    }

    /** The user of that id; an unknown id is a failure. */
    public static User requireUser(int id) throws ApiError {
        User u = users.get(id);
        if (u == null) {
            throw new ApiError("This user does not exist");
        }
        return u;
    }

    /** Checks the app's API key, which every call carries. */
    public static void checkApiToken(Request request) throws ApiError {
        if (!API_TOKEN.equals(request.str("token"))) {
            throw new ApiError("Invalid API token");
        }
    }

    /** Keeps an uploaded file and returns the URL it is served at. */
    public static String saveFile(byte[] data, String name) {
        String key = nextId() + "-" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        files.put(key, data);
        return StubServer.BASE_URL + "files/" + key;
    }

    static byte[] file(String key) {
        return files.get(key);
    }

    static String contentType(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    /**
     * Gives a user a notification: the map holds the app's Notification keys (type, message,
     * itemId, ...); its id, date and isNew are set here.
     */
    public static Map<String, Object> notify(int toUserId, Map<String, Object> notification) {
        notification.put("id", nextId());
        notification.put("toUserId", toUserId);
        notification.put("isNew", true);
        notification.put("date", System.currentTimeMillis());
        notifications.add(notification);
        NotificationsApi.given(toUserId, notification);
        return notification;
    }

    /** What the server "sends" by mail or SMS, and each call, go to its log. */
    public static void log(String line) {
        System.out.println("[stub-server] " + line);
    }
}
