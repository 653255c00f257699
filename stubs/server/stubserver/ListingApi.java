package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the replacement server for listing items: put an item up for rent with its photos,
 * edit it (photos kept, replaced, added or deleted), delete it, list an owner's items, set it
 * available or not, and cancel its booking. Uploaded photos are kept with {@link Db#saveFile} and
 * served back at the URLs stored on the item. {@link #favoriteJson} renders an item with the
 * app's Favorites keys (the OwnerItem keys are AccountApi.ownerItemJson's).
 */
public final class ListingApi {
    /** Photos an item can have (the app's three slots). */
    static final int MAX_PHOTOS = 3;

    private ListingApi() {
    }

    static void register(StubServer server) {
        server.route("Item/InsertItemV2.ashx", ListingApi::insertItem);
        server.route("Item/UpdateItem.ashx", ListingApi::updateItem);

        server.route("api/Item/DeleteItem", r -> {
            Db.Item item = ownItem(r, Db.requireUser(r));
            if (item.status == 14) {
                throw new ApiError("This item is rented at the moment; cancel the booking before deleting it");
            }
            Db.items.remove(item.id);
            return Reply.ok(1, "Your item was deleted");
        });

        server.route("api/ItemV2/GetOwnersItemsV2", r -> {
            Db.User viewer = Db.requireUser(r);
            int ownerId = r.has("userId") ? r.integer("userId", -1) : viewer.id;
            List<Map<String, Object>> items = new ArrayList<>();
            for (Db.Item item : Db.items.values()) {
                // others see only the listed items of an owner; the owner sees every status
                if (item.ownerId == ownerId && (ownerId == viewer.id || ItemsApi.LISTED.contains(item.status))) {
                    items.add(AccountApi.ownerItemJson(item));
                }
            }
            return items;
        });

        server.route("api/Item/SetItemAvailability", r -> {
            Db.Item item = ownItem(r, Db.requireUser(r));
            boolean available = r.integer("availability", -1) == 1;
            switch (item.status) {
                case 14:
                    throw new ApiError("This item is rented at the moment; cancel the booking first");
                case 3:
                case 12:
                case 13:
                    item.status = available ? 12 : 13;
                    return Reply.ok(1, available ? "Your item is available for rent" : "Your item is not available for rent");
                default:
                    throw new ApiError("The availability of this item can't be changed now");
            }
        });

        server.route("api/Item/CancelBooking", r -> {
            Db.User owner = Db.requireUser(r);
            Db.Item item = ownItem(r, owner);
            if (item.status != 14 || item.renterId == 0) {
                throw new ApiError("This item has no booking to cancel");
            }
            int renterId = item.renterId;
            item.status = 12;
            item.renterId = 0;
            item.rentalStart = 0;
            item.rentalEnd = 0;
            Map<String, Object> notification = itemNotification(10, item, owner,
                    owner.userName + " cancelled your booking of " + item.name);
            Db.notify(renterId, notification);
            return Reply.ok(1, "The booking was cancelled");
        });
    }

    /**
     * Item/InsertItemV2.ashx: a new item of the signed-in user, with the photos sent as file parts
     * (all named "images"). There is no one to review it here, so it is listed at once (status
     * 12) and its owner is told so, as an approval would.
     */
    private static Object insertItem(Request r) throws ApiError {
        Db.User owner = Db.requireUser(r);
        Db.Item item = new Db.Item();
        item.ownerId = owner.id;
        item.currencyId = r.integer("CurrencyID", 5);
        applyDetails(item, r, owner);
        List<String> urls = new ArrayList<>();
        for (Request.FilePart part : r.fileParts()) {
            if (urls.size() < MAX_PHOTOS) {
                urls.add(Db.saveFile(part.data, part.fileName));
            }
        }
        item.imageUrls.addAll(urls);
        item.id = Db.nextId();
        item.status = 12;
        Db.items.put(item.id, item);
        Db.notify(owner.id, itemNotification(13, item, owner, "Your item " + item.name + " is now listed"));
        return Reply.ok(favoriteJson(item), "Your item is listed");
    }

    /**
     * Item/UpdateItem.ashx: the owner's changes. Photos: "deleteImage" lists the ids of photos to
     * drop; a file part named after a photo's id replaces that photo in its place; a file part
     * "image_N" is a new photo for slot N (1 to 3). Photos not named are kept.
     */
    private static Object updateItem(Request r) throws ApiError {
        Db.User owner = Db.requireUser(r);
        Db.Item item = ownItem(r, owner);
        // check everything before changing anything
        Db.Item changed = new Db.Item();
        changed.currencyId = item.currencyId;
        applyDetails(changed, r, owner);

        List<String> slots = new ArrayList<>(item.imageUrls);
        while (slots.size() < MAX_PHOTOS) {
            slots.add(null);
        }
        for (String id : r.str("deleteImage").split(",")) {
            int slot = indexOfImage(item, id.trim());
            if (slot >= 0) {
                slots.set(slot, null);
            }
        }
        for (Request.FilePart part : r.fileParts()) {
            int slot = indexOfImage(item, part.name);
            if (slot >= 0) {
                slots.set(slot, Db.saveFile(part.data, part.fileName));
            }
        }
        List<String> added = new ArrayList<>();
        for (Request.FilePart part : r.fileParts()) {
            if (part.name.toLowerCase().startsWith("image_")) {
                String url = Db.saveFile(part.data, part.fileName);
                // a name that is no slot number adds the photo after the others
                int slot = parseInt(part.name.substring("image_".length())) - 1;
                if (slot >= 0 && slot < slots.size() && slots.get(slot) == null) {
                    slots.set(slot, url);
                } else {
                    added.add(url);
                }
            }
        }
        List<String> photos = new ArrayList<>();
        for (String url : slots) {
            if (url != null) {
                photos.add(url);
            }
        }
        photos.addAll(added);
        if (photos.isEmpty()) {
            throw new ApiError("Your item needs at least one photo");
        }
        if (photos.size() > MAX_PHOTOS) {
            throw new ApiError("An item can have up to " + MAX_PHOTOS + " photos");
        }

        item.name = changed.name;
        item.description = changed.description;
        item.price = changed.price;
        item.priceType = changed.priceType;
        item.subcategoryIds.clear();
        item.subcategoryIds.addAll(changed.subcategoryIds);
        item.categoryType = changed.categoryType;
        item.hasDeposit = changed.hasDeposit;
        item.depositAmount = changed.depositAmount;
        item.latitude = changed.latitude;
        item.longitude = changed.longitude;
        item.imageUrls.clear();
        item.imageUrls.addAll(photos);
        return Reply.ok(null, "Your item was updated");
    }

    /**
     * Reads and checks the form fields both upload forms send (title, description, price and its
     * type, subcategories, deposit, place) into the item.
     */
    private static void applyDetails(Db.Item item, Request r, Db.User owner) throws ApiError {
        item.name = r.str("title").trim();
        item.description = r.str("description").trim();
        if (item.name.isEmpty() || item.description.isEmpty()) {
            throw new ApiError("Please give your item a title and a description");
        }
        double price = r.number("price", -1);
        if (price < 0) {
            throw new ApiError("Please give a valid price");
        }
        item.price = price;
        item.priceType = r.integer("priceType", 2) == 1 ? 1 : 2;

        List<Integer> subcategories = new ArrayList<>();
        for (String id : r.str("subcategoryIds").split(",")) {
            if (!id.trim().isEmpty()) {
                ItemsApi.Subcategory s = ItemsApi.subcategory(parseInt(id.trim()));
                if (s == null) {
                    throw new ApiError("Unknown category " + id.trim());
                }
                if (!subcategories.contains(s.id)) {
                    subcategories.add(s.id);
                }
            }
        }
        if (subcategories.isEmpty() || subcategories.size() > 3) {
            throw new ApiError("Please choose 1 to 3 categories");
        }
        item.subcategoryIds.clear();
        item.subcategoryIds.addAll(subcategories);
        item.categoryType = ItemsApi.categoryTypeOf(subcategories);

        // only items (type 1) take a deposit, and only with an amount
        String deposit = r.str("depositAmount").trim();
        item.hasDeposit = item.categoryType == 1 && r.bool("HasDeposit") && !deposit.isEmpty();
        item.depositAmount = item.hasDeposit ? deposit : "";

        // the app sends the owner's profile place; the stored one is the fallback
        boolean sent = ItemsApi.point(r.str("latitude"), r.str("longitude")) != null;
        item.latitude = sent ? r.str("latitude").trim() : owner.latitude;
        item.longitude = sent ? r.str("longitude").trim() : owner.longitude;
    }

    /** The item of the request's itemId (any spelling), which the user must own. */
    static Db.Item ownItem(Request r, Db.User user) throws ApiError {
        Db.Item item = Db.items.get(r.integer("itemId", -1));
        if (item == null) {
            throw new ApiError("This item does not exist anymore");
        }
        if (item.ownerId != user.id) {
            throw new ApiError("Only the owner can change this item");
        }
        return item;
    }

    /** Index in the item's photos of the photo with that id, or -1. */
    private static int indexOfImage(Db.Item item, String id) {
        for (int i = 0; i < item.imageUrls.size(); i++) {
            if (ItemsApi.imageId(item.imageUrls.get(i)).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** A notification about the item from a user, with the app's notification keys. */
    static Map<String, Object> itemNotification(int type, Db.Item item, Db.User from, String message) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("type", type);
        n.put("title", item.name);
        n.put("message", message);
        n.put("itemId", item.id);
        n.put("itemName", item.name);
        n.put("itemImage", item.imageUrls.isEmpty() ? "" : item.imageUrls.get(0));
        n.put("userId", from.id);
        n.put("userName", from.userName);
        n.put("userImage", from.imageUrl);
        return n;
    }

    /** The item with the app's Favorites keys (favourites list, the answer to a new item). */
    public static Map<String, Object> favoriteJson(Db.Item item) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("itemId", item.id);
        json.put("name", item.name);
        json.put("itemStatus", item.status);
        json.put("ImageList", ItemsApi.imagesJson(item));
        json.put("DepositAmount", item.depositAmount == null ? "" : item.depositAmount);
        json.put("HasDeposit", item.hasDeposit);
        return json;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
