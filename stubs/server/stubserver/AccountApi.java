package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints of the replacement server for accounts: sign up (with a link to verify the email),
 * sign in and session refresh, log out, password change and reset by emailed code, mobile
 * verification by SMS code, profiles (read, update with a photo), rating and reporting users.
 * Users live in {@link Db#users}; the codes this module sends are its own records. There is no mail
 * or SMS gateway: each message "sent" is written to {@link Db#log} and kept in {@link #outbox}.
 */
public final class AccountApi {
    /** How long an emailed password-reset code and an SMS code stay valid. */
    static final long RESET_CODE_TTL_MS = 60 * 60 * 1000L;
    static final long SMS_CODE_TTL_MS = 10 * 60 * 1000L;
    /** Wrong SMS codes allowed before the code is thrown away. */
    static final int SMS_MAX_ATTEMPTS = 5;
    static final int MIN_PASSWORD = 6;

    /** A code sent to a user, for one purpose. */
    static final class Code {
        final int userId;
        final String code;
        final String mobile;
        final long expires;
        int failedAttempts;

        Code(int userId, String code, String mobile, long expires) {
            this.userId = userId;
            this.code = code;
            this.mobile = mobile;
            this.expires = expires;
        }

        boolean expired() {
            return System.currentTimeMillis() > expires;
        }
    }

    /** One mail or SMS the server "sent". */
    public static final class Message {
        public final String to;
        public final String code;
        public final String text;

        Message(String to, String code, String text) {
            this.to = to;
            this.code = code;
            this.text = text;
        }
    }

    /** Email verification codes by user id. */
    static final Map<Integer, String> emailCodes = new HashMap<>();
    /** Password-reset codes by code (the app sends only the code and the new password). */
    static final Map<String, Code> resetCodes = new HashMap<>();
    /** SMS codes by user id. */
    static final Map<Integer, Code> smsCodes = new HashMap<>();
    /** Every mail and SMS sent, oldest first. */
    public static final List<Message> outbox = Collections.synchronizedList(new ArrayList<>());

    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountApi() {
    }

    static void register(StubServer server) {
        Db.onReset(() -> {
            emailCodes.clear();
            resetCodes.clear();
            smsCodes.clear();
            outbox.clear();
        });

        server.route("api/Subscriber/SignUp", AccountApi::signUp);
        server.route("api/Subscriber/VerifyEmail", AccountApi::verifyEmail);
        server.route("api/Subscriber/ResendEmailVerfication", AccountApi::resendEmailVerification);
        server.route("api/SubscriberV2/LoginV2", AccountApi::login);
        server.route("api/SubscriberV2/RefreshLoginV2", AccountApi::refreshLogin);
        server.route("api/SubscriberV2/Logout", AccountApi::logout);
        server.route("api/Subscriber/ChangePassword", AccountApi::changePassword);
        server.route("api/Subscriber/ForgetPasswordCode", AccountApi::forgotPasswordCode);
        server.route("api/Subscriber/ConfirmForgotPassword", AccountApi::confirmForgotPassword);
        server.route("api/SubscriberV2/GetUserProfile", AccountApi::getUserProfile);
        server.route("api/Subscriber/GetUserProfile", AccountApi::getUserProfile);
        server.route("Profile/UpdateProfile.ashx", AccountApi::updateProfile);
        server.route("api/SubscriberV2/SendVerificationCode", AccountApi::sendVerificationCode);
        server.route("api/SubscriberV2/VerifySMSCode", AccountApi::verifySmsCode);
        server.route("api/SubscriberV2/RateUser", AccountApi::rateUser);
        server.route("api/Subscriber/ReportUser", AccountApi::reportUser);
    }

    // ---- sign up, email verification ----

    private static Object signUp(Request r) throws ApiError {
        String userName = r.str("userName").trim();
        String email = r.str("email").trim();
        String password = r.str("password");
        if (userName.isEmpty() || email.isEmpty() || password.isEmpty()) {
            throw new ApiError("Please fill in your username, email and password");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError("Please enter a valid email address");
        }
        if (password.length() < MIN_PASSWORD) {
            throw new ApiError("The password must have at least " + MIN_PASSWORD + " characters");
        }
        if (byEmail(email) != null) {
            throw new ApiError("An account with this email already exists");
        }
        Db.User u = new Db.User();
        u.id = Db.nextId();
        u.userName = userName;
        u.email = email;
        u.passwordHash = Db.hash(password);
        // Without a typed number the app still sends its prefix and network code: no number then.
        u.mobile = validMobile(r.str("mobile")) ? r.str("mobile") : "";
        u.verified = false;
        u.emailVerified = false;
        u.address = r.str("address");
        u.latitude = r.str("latitude");
        u.longitude = r.str("longitude");
        u.placeId = r.str("PlaceId");
        Db.users.put(u.id, u);
        sendEmailVerification(u);
        return Reply.ok(u.id, "Thank you for signing up! We sent a link to " + email
                + " to verify your account. Please verify it, then sign in.");
    }

    private static void sendEmailVerification(Db.User u) {
        String code = Db.newToken();
        emailCodes.put(u.id, code);
        String link = StubServer.BASE_URL + "api/Subscriber/VerifyEmail?email=" + java.net.URLEncoder.encode(u.email,
                java.nio.charset.StandardCharsets.UTF_8) + "&code=" + code;
        send("mail", u.email, code, "Welcome to Yo Neighbor, " + u.userName + "! Verify your email: " + link);
    }

    /** The link of the verification mail (not called by the app). */
    private static Object verifyEmail(Request r) throws ApiError {
        Db.User u = byEmail(r.str("email"));
        if (u == null) {
            throw new ApiError("No account with this email");
        }
        if (u.emailVerified) {
            return Reply.ok(u.id, "Your email is already verified");
        }
        String code = emailCodes.get(u.id);
        if (code == null || !code.equals(r.str("code"))) {
            throw new ApiError("This verification link is not valid any more");
        }
        u.emailVerified = true;
        emailCodes.remove(u.id);
        return Reply.ok(u.id, "Your email is verified. You can sign in now.");
    }

    private static Object resendEmailVerification(Request r) throws ApiError {
        Db.User u = byEmail(r.str("email"));
        if (u == null) {
            throw new ApiError("No account with this email");
        }
        if (u.emailVerified) {
            return Reply.ok(u.id, "Your email is already verified. You can sign in.");
        }
        sendEmailVerification(u);
        return Reply.ok(u.id, "We sent you a new verification email");
    }

    // ---- sessions ----

    private static Object login(Request r) throws ApiError {
        Db.User u = byEmail(r.str("email"));
        if (u == null || !u.passwordHash.equals(Db.hash(r.str("password")))) {
            throw new ApiError("Wrong email or password");
        }
        if (!u.emailVerified) {
            throw new ApiError("Please verify your email first: open the link we sent you, or ask for a new one");
        }
        if (u.token == null || u.token.isEmpty()) {
            u.token = Db.newToken();
        }
        return Reply.ok(loginJson(u), "Welcome back, " + u.userName + "!");
    }

    private static Object refreshLogin(Request r) throws ApiError {
        Db.User u = Db.user(r);
        if (u == null) {
            throw new ApiError("Your session has ended, please sign in again");
        }
        return Reply.ok(loginJson(u), "Welcome back, " + u.userName + "!");
    }

    /** Ends the session of the token sent; an unknown or empty token has none to end. */
    private static Object logout(Request r) throws ApiError {
        Db.User u = Db.user(r);
        if (u != null) {
            u.token = "";
        }
        return Reply.ok(null, "You are signed out");
    }

    /** The app's LoginModel keys. */
    static Map<String, Object> loginJson(Db.User u) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("userId", String.valueOf(u.id));
        json.put("username", u.userName);
        json.put("imageUrl", u.imageUrl);
        json.put("userToken", u.token);
        json.put("isVerified", u.verified);
        json.put("mobileNumber", u.mobile);
        return json;
    }

    // ---- passwords ----

    private static Object changePassword(Request r) throws ApiError {
        Db.User u = Db.requireUser(r);
        if (!u.passwordHash.equals(Db.hash(r.str("oldPassword")))) {
            throw new ApiError("Your current password is not correct");
        }
        String newPassword = r.str("newPassword");
        if (newPassword.length() < MIN_PASSWORD) {
            throw new ApiError("The password must have at least " + MIN_PASSWORD + " characters");
        }
        u.passwordHash = Db.hash(newPassword);
        return Reply.ok(u.id, "Your password was changed");
    }

    private static Object forgotPasswordCode(Request r) throws ApiError {
        Db.User u = byEmail(r.str("email"));
        if (u == null) {
            throw new ApiError("No account with this email");
        }
        // One code per user: a new request replaces the last one.
        resetCodes.values().removeIf(c -> c.userId == u.id);
        String code;
        do {
            code = digits(6);
        } while (resetCodes.containsKey(code));
        resetCodes.put(code, new Code(u.id, code, null, System.currentTimeMillis() + RESET_CODE_TTL_MS));
        send("mail", u.email, code, "Your Yo Neighbor password reset code is " + code + ". It is valid for one hour.");
        return Reply.ok(u.id, "We sent a code to " + u.email + ". Enter it with your new password.");
    }

    private static Object confirmForgotPassword(Request r) throws ApiError {
        Code code = resetCodes.get(r.str("code").trim());
        if (code == null) {
            throw new ApiError("This code is not valid");
        }
        if (code.expired()) {
            resetCodes.remove(code.code);
            throw new ApiError("This code has expired, please ask for a new one");
        }
        String newPassword = r.str("newPassword");
        if (newPassword.length() < MIN_PASSWORD) {
            throw new ApiError("The password must have at least " + MIN_PASSWORD + " characters");
        }
        Db.User u = Db.users.get(code.userId);
        if (u == null) {
            resetCodes.remove(code.code);
            throw new ApiError("This code is not valid");
        }
        u.passwordHash = Db.hash(newPassword);
        // The code came by mail, so the address is proven too.
        u.emailVerified = true;
        resetCodes.remove(code.code);
        return Reply.ok(u.id, "Your password was changed. You can sign in with it now.");
    }

    // ---- profile ----

    /**
     * V2 (JSON: userId, loggedInUserToken) and V1 (query: userToken, userId). With a userId, that
     * user as the token's user (or a guest) sees them; without one, the token's own profile.
     */
    private static Object getUserProfile(Request r) throws ApiError {
        Db.User viewer = Db.user(r);
        Db.User u;
        if (r.has("userId")) {
            u = Db.requireUser(r.integer("userId", -1));
        } else {
            u = Db.requireUser(r);
        }
        return Reply.ok(userJson(u, viewer), "Profile of " + u.userName);
    }

    /** Form or multipart: the fields sent replace the token user's, the file part ImageUrl the photo. */
    private static Object updateProfile(Request r) throws ApiError {
        Db.User u = Db.requireUser(r);
        Map<String, String> p = r.params();
        if (p.containsKey("username")) {
            String name = r.str("username").trim();
            if (name.isEmpty()) {
                throw new ApiError("The username can't be empty");
            }
            u.userName = name;
        }
        if (p.containsKey("mobileNumber")) {
            String mobile = r.str("mobileNumber").trim();
            // Every edit resends the stored number, so only a changed one is checked.
            if (!mobile.equals(u.mobile) && !mobile.isEmpty() && !validMobile(mobile)) {
                throw new ApiError("Incorrect mobile number");
            }
            if (!mobile.equals(u.mobile)) {
                // A new number has to be verified again.
                u.mobile = mobile;
                u.verified = false;
            }
        }
        if (p.containsKey("address")) {
            u.address = r.str("address");
        }
        if (p.containsKey("latitude")) {
            u.latitude = r.str("latitude");
        }
        if (p.containsKey("longitude")) {
            u.longitude = r.str("longitude");
        }
        if (p.containsKey("placeID")) {
            u.placeId = r.str("placeID");
        }
        Request.FilePart image = r.file("ImageUrl");
        if (image != null) {
            if (image.data.length == 0) {
                throw new ApiError("The photo is empty");
            }
            u.imageUrl = Db.saveFile(image.data, image.fileName.isEmpty() ? "profile.jpg" : image.fileName);
        }
        return Reply.ok(userJson(u, u), "Your profile was updated");
    }

    /** The app's User keys for u as viewer (null for a guest) sees it. */
    static Map<String, Object> userJson(Db.User u, Db.User viewer) {
        boolean self = viewer != null && viewer.id == u.id;
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("userId", String.valueOf(u.id));
        json.put("username", u.userName);
        json.put("imageUrl", u.imageUrl);
        json.put("address", u.address);
        json.put("latitude", u.latitude);
        json.put("longitude", u.longitude);
        json.put("placeID", u.placeId);
        json.put("mobileNumber", u.mobile);
        json.put("userToken", self ? u.token : "");
        json.put("isVerified", u.verified);
        json.put("hasBeenReported", viewer != null && u.reportedBy.contains(viewer.id));
        json.put("hasNotifications", self && hasNewNotifications(u));
        json.put("canRateUser", canRateUser(viewer, u));
        json.put("userRating", u.rating());
        json.put("countUserRating", u.ratings.size());
        List<Map<String, Object>> items = new ArrayList<>();
        for (Db.Item item : Db.items.values()) {
            if (item.ownerId == u.id && (self || ItemsApi.LISTED.contains(item.status))) {
                items.add(ownerItemJson(item));
            }
        }
        json.put("Items", items);
        return json;
    }

    /** An item with the app's OwnerItem keys. */
    static Map<String, Object> ownerItemJson(Db.Item item) {
        Db.User renter = Db.users.get(item.renterId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("itemId", item.id);
        json.put("name", item.name);
        json.put("description", item.description);
        json.put("itemStatus", String.valueOf(item.status));
        json.put("ImageList", ItemsApi.imagesJson(item));
        json.put("startDateRental", item.rentalStart);
        json.put("endDateRental", item.rentalEnd);
        json.put("renteeName", renter == null ? "" : renter.userName);
        json.put("DepositAmount", item.depositAmount == null ? "" : item.depositAmount);
        json.put("HasDeposit", item.hasDeposit);
        return json;
    }

    private static boolean hasNewNotifications(Db.User u) {
        for (Map<String, Object> n : Db.notifications) {
            if (Integer.valueOf(u.id).equals(n.get("toUserId")) && Boolean.TRUE.equals(n.get("isNew"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether one of the two rented an item of the other (the item's current or last rental). */
    static boolean rentedBetween(Db.User a, Db.User b) {
        for (Db.Item item : Db.items.values()) {
            if (item.renterId != 0 && (item.ownerId == a.id && item.renterId == b.id
                    || item.ownerId == b.id && item.renterId == a.id)) {
                return true;
            }
        }
        return false;
    }

    /** The viewer may rate u: they rented with each other and the viewer has not rated u yet. */
    static boolean canRateUser(Db.User viewer, Db.User u) {
        return viewer != null && viewer.id != u.id && !u.ratings.containsKey(viewer.id) && rentedBetween(viewer, u);
    }

    // ---- mobile verification ----

    /** JSON: mobileNumber, userId (no session token, as the app sends it). */
    private static Object sendVerificationCode(Request r) throws ApiError {
        Db.User u = Db.requireUser(r.integer("userId", -1));
        String mobile = r.str("mobileNumber").trim();
        if (!validMobile(mobile)) {
            throw new ApiError("Incorrect mobile number");
        }
        String code = digits(4);
        smsCodes.put(u.id, new Code(u.id, code, mobile, System.currentTimeMillis() + SMS_CODE_TTL_MS));
        send("sms", mobile, code, "Your Yo Neighbor verification code is " + code);
        return Reply.ok(u.id, "We sent a code by SMS to " + mobile);
    }

    /** JSON: mobileNumber, VerificationCode, userId. The right code verifies that number for the user. */
    private static Object verifySmsCode(Request r) throws ApiError {
        int userId = r.integer("userId", -1);
        Code code = smsCodes.get(userId);
        Db.User u = Db.users.get(userId);
        if (code == null || u == null) {
            throw new ApiError("Please ask for a new code");
        }
        if (code.expired()) {
            smsCodes.remove(userId);
            throw new ApiError("This code has expired, please ask for a new one");
        }
        if (!code.mobile.equals(r.str("mobileNumber").trim())) {
            throw new ApiError("This code was sent to another number");
        }
        if (!code.code.equals(r.str("VerificationCode").trim())) {
            if (++code.failedAttempts >= SMS_MAX_ATTEMPTS) {
                smsCodes.remove(userId);
                throw new ApiError("Wrong code too many times, please ask for a new one");
            }
            throw new ApiError("Wrong code, please try again");
        }
        smsCodes.remove(userId);
        u.mobile = code.mobile;
        u.verified = true;
        return Reply.ok(u.id, "Your mobile number is verified");
    }

    // ---- rating and reporting users ----

    /** JSON: userToken, userId (number), rating (may be a fraction). A second rating replaces the first. */
    private static Object rateUser(Request r) throws ApiError {
        Db.User rater = Db.requireUser(r);
        Db.User u = Db.requireUser(r.integer("userId", -1));
        if (u.id == rater.id) {
            throw new ApiError("You can't rate yourself");
        }
        double rating = r.number("rating", 0);
        if (rating <= 0 || rating > 5) {
            throw new ApiError("Please choose from 1 to 5 stars");
        }
        if (!rentedBetween(rater, u)) {
            throw new ApiError("You can rate a neighbour once you rented with them");
        }
        u.ratings.put(rater.id, (float) rating);
        Map<String, Object> n = notification(36, rater, "New rating",
                rater.userName + " rated you " + stars(rating) + " stars");
        Db.notify(u.id, n);
        return Reply.ok(u.ratings.size(), "Thank you for rating " + u.userName);
    }

    /** JSON: userToken, userId and itemId (text), reportUser (1 report, 0 withdraw), notificationId. */
    private static Object reportUser(Request r) throws ApiError {
        Db.User reporter = Db.requireUser(r);
        Db.User u = Db.requireUser(r.integer("userId", -1));
        if (u.id == reporter.id) {
            throw new ApiError("You can't report yourself");
        }
        if (r.integer("reportUser", 1) == 0) {
            u.reportedBy.remove(Integer.valueOf(reporter.id));
            return Reply.ok(u.id, "Your report was withdrawn");
        }
        if (u.reportedBy.contains(reporter.id)) {
            return Reply.ok(u.id, "You already reported " + u.userName);
        }
        u.reportedBy.add(reporter.id);
        Db.log("report: user " + reporter.id + " reported user " + u.id + " (item " + r.str("itemId") + ")");
        Map<String, Object> n = notification(19, reporter, "Reported", "A neighbour reported you. Please keep to the rules.");
        Db.Item item = Db.items.get(r.integer("itemId", -1));
        if (item != null) {
            n.put("itemId", item.id);
            n.put("itemName", item.name);
        }
        Db.notify(u.id, n);
        return Reply.ok(u.id, "Thank you, we will look into it");
    }

    /** A notification with the app's NotificationModel keys, from the given user. */
    private static Map<String, Object> notification(int type, Db.User from, String title, String message) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("type", type);
        n.put("title", title);
        n.put("message", message);
        n.put("userId", from.id);
        n.put("userName", from.userName);
        n.put("userImage", from.imageUrl);
        return n;
    }

    private static String stars(double rating) {
        return rating == Math.rint(rating) ? String.valueOf((int) rating) : String.format(Locale.US, "%.1f", rating);
    }

    // ---- helpers ----

    static Db.User byEmail(String email) {
        String e = email == null ? "" : email.trim();
        if (e.isEmpty()) {
            return null;
        }
        for (Db.User u : Db.users.values()) {
            if (e.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    /** A full international number: digits only, as the app builds it (971 and 9 digits in the UAE). */
    static boolean validMobile(String mobile) {
        return mobile != null && mobile.matches("[0-9]{10,15}");
    }

    private static String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** "Sends" a mail or an SMS: to the log, where a user of this setup reads it, and to the outbox. */
    private static void send(String kind, String to, String code, String text) {
        outbox.add(new Message(to, code, text));
        Db.log(kind + " to " + to + ": " + text);
    }

    /** The code of the last mail or SMS sent to that address or number, or null. */
    public static String lastCodeSentTo(String to) {
        synchronized (outbox) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                Message m = outbox.get(i);
                if (m.to.equalsIgnoreCase(to)) {
                    return m.code;
                }
            }
        }
        return null;
    }
}
