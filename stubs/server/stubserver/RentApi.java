package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Endpoints of the replacement server: renting. A rental is asked for by the rentee (the owner
 * accepts or rejects it) or offered by the owner (the rentee accepts, rejects or ignores it); once
 * accepted the item is rented (status 14) for its dates, may be extended by the owner and is
 * marked returned by the owner. Each step gives the other user a notification (the app's type
 * codes, PushUtils.Type); a clock gives both users the notifications of the rental's start, its
 * near end and its end. Items are shown through ItemsApi.itemJson.
 */
public final class RentApi {
    // Notification types (the app's PushUtils.Type).
    static final int TYPE_INFORMATIVE = 10;
    static final int TYPE_RENTAL_TIME_BEGUN = 14;
    static final int TYPE_RENTAL_TIME_EXPIRES_2_HRS = 15;
    static final int TYPE_RENTAL_TIME_EXPIRED_RENTER = 16;
    static final int TYPE_RENTAL_TIME_EXPIRED_OWNER = 17;
    static final int TYPE_RENTAL_TIME_EXPIRES_2_DAYS = 23;
    /** To the owner: a neighbour asks to rent the item (the owner accepts or rejects). */
    static final int TYPE_REQUEST_ITEM_FOR_RENT = 27;
    /** To the owner: the rentee accepted the owner's offer. */
    static final int TYPE_ACCEPT_RENT = 28;
    /** To the rentee: the owner accepted the request, or set the item rented to them. */
    static final int TYPE_CONGRATULATIONS_RENT_SUCCESS = 29;
    /** To the owner: the rentee declined the owner's offer. */
    static final int TYPE_DECLINE_RENT = 30;
    /** To the rentee: the owner offers the item for dates (the rentee accepts, rejects or ignores). */
    static final int TYPE_OWNER_ACCEPT_REJECT = 32;
    /** To the rentee: the owner marked the item returned; the rentee may rate it. */
    static final int TYPE_ITEM_RETURNED_PLEASE_RATE = 34;
    /** To the owner: the rental time of the item has begun. */
    static final int TYPE_ITEM_HAS_BEGUN = 35;

    // Rental states.
    static final int PENDING = 0;
    static final int ACCEPTED = 1;
    static final int REJECTED = 2;
    static final int IGNORED = 3;
    static final int RETURNED = 4;
    /** The booking was cancelled elsewhere (the item left the rented status). */
    static final int CANCELLED = 5;
    private static final String[] STATE_NAMES = {"pending", "accepted", "declined", "ignored", "returned", "cancelled"};

    private static final long HOUR = 3600_000L;
    /** Leeway for the time a request takes to arrive. */
    private static final long LEEWAY = 60_000L;

    static final class Rental {
        int id;
        int itemId;
        int ownerId;
        int renteeId;
        long start;
        long end;
        /** Offered by the owner (else asked for by the rentee). */
        boolean byOwner;
        int state = PENDING;
        int conversationId;
        /** The item shows this rental (rented to the rentee for its dates). */
        boolean applied;
        boolean begunTold;
        boolean endsSoonTold;
        boolean endsInDaysTold;
        boolean endedTold;
        final List<Map<String, Object>> notifications = new ArrayList<>();
    }

    static final Map<Integer, Rental> rentals = new LinkedHashMap<>();
    private static Timer clock;
    /** Added to the real time to give the server's time: tests move it forward to a rental's end. */
    public static volatile long clockOffset;

    private RentApi() {
    }

    static void register(StubServer server) {
        Db.onReset(() -> {
            rentals.clear();
            clockOffset = 0;
        });
        startClock();

        server.route("api/Rent/RenteeCreateRequest", r -> {
            Db.User me = Db.requireUser(r);
            Db.Item item = item(r);
            if (item.ownerId == me.id) {
                throw new ApiError("This is your own item");
            }
            checkRentable(item);
            Rental rental = newRental(item, me.id, dates(r, "startingDate"), dates(r, "endingDate"), false);
            Db.User owner = Db.requireUser(item.ownerId);
            ask(rental, item, owner, me);
            return Reply.ok(MessagesApi.conversationJson(conversation(rental), me),
                    "Your request was sent to " + owner.userName);
        });

        server.route("api/Rent/OwnerCreateRequest", r -> {
            Db.User me = Db.requireUser(r);
            Db.Item item = ownItem(r, me);
            Db.User rentee = Db.users.get(r.integer("userId", -1));
            if (rentee == null || rentee.id == me.id) {
                throw new ApiError("Please choose the neighbour to rent to");
            }
            checkRentable(item);
            Rental rental = newRental(item, rentee.id, dates(r, "startingDate"), dates(r, "endingDate"), true);
            ask(rental, item, me, rentee);
            return Reply.ok(MessagesApi.conversationJson(conversation(rental), me),
                    "Your offer was sent to " + rentee.userName);
        });

        server.route("api/Item/SetItemAsStatus", r -> {
            Db.User me = Db.requireUser(r);
            Db.Item item = ownItem(r, me);
            int status = r.integer("itemStatus", -1);
            if (status == 14) {
                Db.User rentee = Db.users.get(r.integer("userId", -1));
                if (rentee == null || rentee.id == me.id) {
                    throw new ApiError("Please choose the neighbour to rent to");
                }
                checkRentable(item);
                Rental rental = newRental(item, rentee.id, dates(r, "startingDate"), dates(r, "endingDate"), true);
                answered(r);
                setState(rental, ACCEPTED);
                tell(rental, rentee.id, TYPE_CONGRATULATIONS_RENT_SUCCESS, "Rented",
                        me.userName + " rented " + item.name + " to you", me);
                return Reply.ok(1, item.name + " is rented to " + rentee.userName);
            }
            if (status != 12 && status != 13) {
                throw new ApiError("This status can't be set");
            }
            if (active(item.id) != null) {
                throw new ApiError("The item is rented; mark it returned first");
            }
            answered(r);
            item.status = status;
            return Reply.ok(1, "The status of " + item.name + " was changed");
        });

        server.route("api/Rent/OwnerAcceptRequest", r -> {
            Db.User me = Db.requireUser(r);
            Rental rental = pending(r, me, false);
            checkFree(Db.items.get(rental.itemId), rental.start, rental.end, rental);
            answered(r);
            setState(rental, ACCEPTED);
            Db.Item item = Db.items.get(rental.itemId);
            tell(rental, rental.renteeId, TYPE_CONGRATULATIONS_RENT_SUCCESS, "Request accepted",
                    me.userName + " accepted your request to rent " + item.name, me);
            return Reply.ok(MessagesApi.conversationJson(conversation(rental), me), "You accepted the request");
        });

        server.route("api/Rent/OwnerRejectRequest", r -> {
            Db.User me = Db.requireUser(r);
            Rental rental = pending(r, me, false);
            answered(r);
            setState(rental, REJECTED);
            tell(rental, rental.renteeId, TYPE_INFORMATIVE, "Request declined",
                    me.userName + " declined your request to rent " + Db.items.get(rental.itemId).name, me);
            return Reply.ok(1, "You declined the request");
        });

        server.route("api/Rent/RenteeAcceptRequest", r -> {
            Db.User me = Db.requireUser(r);
            Rental rental = pending(r, me, true);
            checkFree(Db.items.get(rental.itemId), rental.start, rental.end, rental);
            answered(r);
            setState(rental, ACCEPTED);
            tell(rental, rental.ownerId, TYPE_ACCEPT_RENT, "Offer accepted",
                    me.userName + " accepted your offer for " + Db.items.get(rental.itemId).name, me);
            return Reply.ok(1, "You accepted the offer");
        });

        server.route("api/Rent/RenteeRejectRequest", r -> {
            Db.User me = Db.requireUser(r);
            Rental rental = pending(r, me, true);
            answered(r);
            setState(rental, REJECTED);
            tell(rental, rental.ownerId, TYPE_DECLINE_RENT, "Offer declined",
                    me.userName + " declined your offer for " + Db.items.get(rental.itemId).name, me);
            return Reply.ok(1, "You declined the offer");
        });

        // Ignoring tells nobody: the offer just goes away.
        server.route("api/Rent/RenteeIgnoreRequest", r -> {
            Db.User me = Db.requireUser(r);
            Rental rental = pending(r, me, true);
            answered(r);
            setState(rental, IGNORED);
            return Reply.ok(1, "You ignored the offer");
        });

        // Applies at once: the rental gets its new end.
        server.route("api/Rent/OwnerExtendRequest", r -> {
            Db.User me = Db.requireUser(r);
            Db.Item item = ownItem(r, me);
            Rental rental = rentedTo(r, item);
            long end = dates(r, "endingDate");
            if (end <= now() - LEEWAY) {
                throw new ApiError("The dates can't be in the past");
            }
            if (end <= rental.start) {
                throw new ApiError("The end date must be after the start date");
            }
            checkFree(item, rental.start, end, rental);
            answered(r);
            if (end > rental.end) {
                rental.endsSoonTold = false;
                rental.endsInDaysTold = false;
                rental.endedTold = false;
            }
            rental.end = end;
            refreshItem(item.id);
            for (Map<String, Object> n : rental.notifications) {
                n.put("endingDate", end);
            }
            settle(rental);
            tell(rental, rental.renteeId, TYPE_INFORMATIVE, "Rental extended",
                    me.userName + " extended your rental of " + item.name, me);
            return Reply.ok(MessagesApi.conversationJson(conversation(rental), me),
                    "The rental of " + item.name + " was extended");
        });

        server.route("api/item/SetItemAsReturned", r -> {
            Db.User me = Db.requireUser(r);
            Db.Item item = ownItem(r, me);
            Rental rental = rentedTo(r, item);
            answered(r);
            setState(rental, RETURNED);
            tell(rental, rental.renteeId, TYPE_ITEM_RETURNED_PLEASE_RATE, "Item returned",
                    me.userName + " marked " + item.name + " as returned. Please rate it", me);
            return Reply.ok(1, item.name + " is marked as returned");
        });

        server.route("api/Item/GetMyRentedItems", r -> {
            Db.User me = Db.requireUser(r);
            refreshAll();
            List<Rental> mine = new ArrayList<>();
            for (Rental rental : rentals.values()) {
                if (rental.renteeId == me.id && (rental.state == ACCEPTED || rental.state == RETURNED)
                        && Db.items.containsKey(rental.itemId)) {
                    mine.add(rental);
                }
            }
            // Newest rental first, one row per item.
            mine.sort((a, b) -> Long.compare(b.start, a.start));
            List<Integer> seen = new ArrayList<>();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Rental rental : mine) {
                if (seen.contains(rental.itemId)) {
                    continue;
                }
                seen.add(rental.itemId);
                Map<String, Object> json = new LinkedHashMap<>(ItemsApi.itemJson(Db.items.get(rental.itemId), me));
                json.put("startDateRental", rental.start);
                json.put("endDateRental", rental.end);
                json.put("renteeName", me.userName);
                if (rental.state == ACCEPTED) {
                    json.put("itemStatus", 14);
                }
                list.add(json);
            }
            return list;
        });
    }

    // ------------------------------------------------------------------ rentals

    /** The server's time: the real one moved by {@link #clockOffset}. */
    static long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /**
     * For setting up data: a rental of the item to the rentee as the endpoints leave one, either
     * pending (a request of the rentee, or an offer of the owner when byOwner; the other user is
     * told) or accepted (the item shows it). Returns its id (the notifications' requestId).
     */
    public static int rental(int itemId, int renteeId, long start, long end, boolean byOwner, boolean accepted) throws ApiError {
        synchronized (Db.class) {
            Db.Item item = Db.items.get(itemId);
            Rental rental = newRental(item, renteeId, start, end, byOwner);
            if (accepted) {
                setState(rental, ACCEPTED);
            } else {
                ask(rental, item, Db.requireUser(item.ownerId), Db.requireUser(renteeId));
            }
            return rental.id;
        }
    }

    /** Tells the owner of the rentee's request, or the rentee of the owner's offer. */
    private static void ask(Rental rental, Db.Item item, Db.User owner, Db.User rentee) {
        if (rental.byOwner) {
            tell(rental, rentee.id, TYPE_OWNER_ACCEPT_REJECT, "Rent offer",
                    owner.userName + " offers to rent " + item.name + " to you", owner);
        } else {
            tell(rental, owner.id, TYPE_REQUEST_ITEM_FOR_RENT, "Rent request",
                    rentee.userName + " would like to rent " + item.name, rentee);
        }
    }

    private static Rental newRental(Db.Item item, int renteeId, long start, long end, boolean byOwner) throws ApiError {
        if (start <= now() - LEEWAY) {
            throw new ApiError("The dates can't be in the past");
        }
        if (end <= start) {
            throw new ApiError("The end date must be after the start date");
        }
        checkFree(item, start, end, null);
        Rental rental = new Rental();
        rental.id = Db.nextId();
        rental.itemId = item.id;
        rental.ownerId = item.ownerId;
        rental.renteeId = renteeId;
        rental.start = start;
        rental.end = end;
        rental.byOwner = byOwner;
        rental.conversationId = MessagesApi.conversationFor(item.id, item.ownerId, renteeId).id;
        rentals.put(rental.id, rental);
        return rental;
    }

    private static void setState(Rental rental, int state) {
        rental.state = state;
        settle(rental);
        refreshItem(rental.itemId);
    }

    /**
     * A notification whose actions no longer apply (a request or offer answered, an ended rental
     * returned or extended) becomes an informative one, saying how it ended.
     */
    private static void settle(Rental rental) {
        for (Map<String, Object> n : rental.notifications) {
            Object type = n.get("type");
            boolean answerable = Integer.valueOf(TYPE_REQUEST_ITEM_FOR_RENT).equals(type)
                    || Integer.valueOf(TYPE_OWNER_ACCEPT_REJECT).equals(type);
            boolean ended = Integer.valueOf(TYPE_RENTAL_TIME_EXPIRED_OWNER).equals(type);
            if (answerable && rental.state != PENDING) {
                n.put("type", TYPE_INFORMATIVE);
                n.put("message", n.get("message") + " (" + STATE_NAMES[rental.state] + ")");
            } else if (ended && (rental.state != ACCEPTED || rental.end > now())) {
                n.put("type", TYPE_INFORMATIVE);
                n.put("message", n.get("message") + " (" + (rental.state == ACCEPTED ? "extended" : STATE_NAMES[rental.state]) + ")");
            }
        }
    }

    /**
     * The rental the request answers: by "requestId", else by the notification it came from, else
     * the latest pending one of the item for this user. The owner answers a request, the rentee
     * an offer.
     */
    private static Rental pending(Request r, Db.User me, boolean asRentee) throws ApiError {
        refreshAll();
        Rental rental = rentals.get(r.integer("requestId", -1));
        if (rental == null) {
            Map<String, Object> n = notification(r);
            if (n != null && n.get("requestId") != null) {
                rental = rentals.get(Integer.parseInt(String.valueOf(n.get("requestId"))));
            }
        }
        if (rental == null) {
            int itemId = r.integer("itemId", -1);
            for (Rental each : rentals.values()) {
                if (each.itemId == itemId && each.state == PENDING && each.byOwner == asRentee
                        && (asRentee ? each.renteeId : each.ownerId) == me.id) {
                    rental = each;
                }
            }
        }
        if (rental == null || (asRentee ? rental.renteeId : rental.ownerId) != me.id || rental.byOwner != asRentee) {
            throw new ApiError("This request does not exist");
        }
        if (rental.state != PENDING) {
            throw new ApiError("This request was already answered");
        }
        if (!Db.items.containsKey(rental.itemId)) {
            throw new ApiError("This item does not exist any more");
        }
        return rental;
    }

    /** The rental the item shows now, to the neighbour "userId" names (any when it names none). */
    private static Rental rentedTo(Request r, Db.Item item) throws ApiError {
        Rental rental = active(item.id);
        int renteeId = r.integer("userId", -1);
        if (rental == null || (renteeId > 0 && rental.renteeId != renteeId)) {
            throw new ApiError("This item is not rented to this neighbour");
        }
        return rental;
    }

    /** The accepted rental the item shows now, or null. */
    private static Rental active(int itemId) {
        refreshItem(itemId);
        for (Rental rental : rentals.values()) {
            if (rental.itemId == itemId && rental.applied && rental.state == ACCEPTED) {
                return rental;
            }
        }
        return null;
    }

    /**
     * Puts the item's rented status and rental in line with its accepted rentals: the earliest
     * accepted one is shown (status 14); with none, a rented item is available again. A shown
     * rental whose item left the rented status elsewhere (a cancelled booking) is cancelled.
     */
    private static void refreshItem(int itemId) {
        Db.Item item = Db.items.get(itemId);
        Rental first = null;
        for (Rental rental : rentals.values()) {
            if (rental.itemId != itemId) {
                continue;
            }
            if (item == null || (rental.applied && rental.state == ACCEPTED && item.status != 14)) {
                rental.state = item == null ? rental.state : CANCELLED;
                rental.applied = false;
                settle(rental);
                continue;
            }
            rental.applied = false;
            if (rental.state == ACCEPTED && (first == null || rental.start < first.start)) {
                first = rental;
            }
        }
        if (item == null) {
            return;
        }
        if (first != null) {
            first.applied = true;
            item.status = 14;
            item.renterId = first.renteeId;
            item.rentalStart = first.start;
            item.rentalEnd = first.end;
        } else if (item.status == 14) {
            item.status = 12;
        }
    }

    private static void refreshAll() {
        List<Integer> ids = new ArrayList<>();
        for (Rental rental : rentals.values()) {
            if (!ids.contains(rental.itemId)) {
                ids.add(rental.itemId);
            }
        }
        for (int id : ids) {
            refreshItem(id);
        }
    }

    /** Fails when an accepted rental of the item (other than this one) overlaps the dates. */
    private static void checkFree(Db.Item item, long start, long end, Rental except) throws ApiError {
        refreshItem(item.id);
        for (Rental rental : rentals.values()) {
            if (rental != except && rental.itemId == item.id && rental.state == ACCEPTED
                    && rental.start < end && start < rental.end) {
                throw new ApiError("The item is already booked for these dates");
            }
        }
    }

    /** Items that are listed and not switched off (available, paid or rented) may be rented. */
    private static void checkRentable(Db.Item item) throws ApiError {
        if (item.status != 12 && item.status != 3 && item.status != 14) {
            throw new ApiError("This item is not available for rent");
        }
    }

    private static MessagesApi.Conversation conversation(Rental rental) {
        MessagesApi.Conversation c = MessagesApi.conversations.get(rental.conversationId);
        return c != null ? c : MessagesApi.conversationFor(rental.itemId, rental.ownerId, rental.renteeId);
    }

    // ------------------------------------------------------------------ notifications

    /** Gives the user a notification about the rental, naming the other user ("userId"). */
    private static void tell(Rental rental, int toUserId, int type, String title, String message, Db.User other) {
        Db.Item item = Db.items.get(rental.itemId);
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("type", type);
        n.put("title", title);
        n.put("message", message);
        n.put("itemId", rental.itemId);
        n.put("itemName", item == null ? "" : item.name);
        n.put("itemImage", item == null || item.imageUrls.isEmpty() ? "" : item.imageUrls.get(0));
        n.put("userId", other.id);
        n.put("userName", other.userName);
        n.put("userImage", other.imageUrl);
        n.put("requestId", String.valueOf(rental.id));
        n.put("conversationId", String.valueOf(rental.conversationId));
        n.put("startingDate", rental.start);
        n.put("endingDate", rental.end);
        rental.notifications.add(Db.notify(toUserId, n));
    }

    /** The notification the request was made from ("notificationId"; may be absent or "null"). */
    private static Map<String, Object> notification(Request r) {
        int id = r.integer("notificationId", -1);
        for (Map<String, Object> n : Db.notifications) {
            if (n.get("id") instanceof Integer && (Integer) n.get("id") == id) {
                return n;
            }
        }
        return null;
    }

    /** The notification the request was made from has been acted on. */
    private static void answered(Request r) {
        Map<String, Object> n = notification(r);
        if (n != null) {
            n.put("isNew", false);
        }
    }

    /** Tells both users as an accepted rental begins, nears its end and ends. */
    private static synchronized void startClock() {
        if (clock != null) {
            return;
        }
        clock = new Timer("stub-rent-clock", true);
        clock.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    synchronized (Db.class) {
                        tick(now());
                    }
                } catch (RuntimeException e) {
                    Db.log("rent clock: " + e);
                }
            }
        }, 1000, 1000);
    }

    static void tick(long now) {
        for (Rental rental : new ArrayList<>(rentals.values())) {
            Db.Item item = Db.items.get(rental.itemId);
            Db.User owner = Db.users.get(rental.ownerId);
            Db.User rentee = Db.users.get(rental.renteeId);
            if (rental.state != ACCEPTED || item == null || owner == null || rentee == null) {
                continue;
            }
            long length = rental.end - rental.start;
            if (!rental.begunTold && now >= rental.start) {
                rental.begunTold = true;
                tell(rental, rentee.id, TYPE_RENTAL_TIME_BEGUN, "Rental begun",
                        "Your rental of " + item.name + " has begun", owner);
                tell(rental, owner.id, TYPE_ITEM_HAS_BEGUN, "Rental begun",
                        "The rental of " + item.name + " to " + rentee.userName + " has begun", rentee);
            }
            if (!rental.endsInDaysTold && length > 48 * HOUR && now >= rental.end - 48 * HOUR && now < rental.end - 2 * HOUR) {
                rental.endsInDaysTold = true;
                tell(rental, rentee.id, TYPE_RENTAL_TIME_EXPIRES_2_DAYS, "Rental ends soon",
                        "Your rental of " + item.name + " ends in 2 days", owner);
            }
            if (!rental.endsSoonTold && length > 2 * HOUR && now >= rental.end - 2 * HOUR && now < rental.end) {
                rental.endsSoonTold = true;
                tell(rental, rentee.id, TYPE_RENTAL_TIME_EXPIRES_2_HRS, "Rental ends soon",
                        "Your rental of " + item.name + " ends in 2 hours", owner);
            }
            if (!rental.endedTold && now >= rental.end) {
                rental.endedTold = true;
                tell(rental, rentee.id, TYPE_RENTAL_TIME_EXPIRED_RENTER, "Rental ended",
                        "Your rental of " + item.name + " has ended. Please return it to " + owner.userName, owner);
                tell(rental, owner.id, TYPE_RENTAL_TIME_EXPIRED_OWNER, "Rental ended",
                        "The rental of " + item.name + " to " + rentee.userName + " has ended", rentee);
            }
        }
    }

    // ------------------------------------------------------------------ requests

    private static Db.Item item(Request r) throws ApiError {
        Db.Item item = Db.items.get(r.integer("itemId", -1));
        if (item == null) {
            throw new ApiError("This item does not exist");
        }
        return item;
    }

    private static Db.Item ownItem(Request r, Db.User me) throws ApiError {
        Db.Item item = item(r);
        if (item.ownerId != me.id) {
            throw new ApiError("This is not your item");
        }
        return item;
    }

    /** A date the app sends as epoch milliseconds text. */
    private static long dates(Request r, String key) throws ApiError {
        try {
            long value = Long.parseLong(r.str(key).trim());
            if (value > 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            // handled below
        }
        throw new ApiError("Please choose the dates");
    }
}
