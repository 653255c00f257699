package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the replacement server around one item: like it, keep it among one's favourites,
 * list those, comment on it with a rating (once it was rented and given back), and edit or delete
 * one's comment. Likes and favourites are kept on the item (Db.Item.likedBy, favoritedBy), the
 * comments in Db.Item.comments with the app's ItemComment keys. The owner is told of likes and
 * comments. Rating or reporting a user are the account area's (AccountApi).
 */
public final class ItemDetailsApi {
    /** Notification types (the app's PushUtils.Type). */
    static final int COMMENTED = 20, LIKED = 22;

    private ItemDetailsApi() {
    }

    static void register(StubServer server) {
        server.route("api/Item/LikeAnItem", r -> {
            Db.User user = Db.requireUser(r);
            Db.Item item = item(r);
            if (item.ownerId == user.id) {
                throw new ApiError("You can't like your own item");
            }
            if (r.integer("isLiked", 0) == 1) {
                if (item.likedBy.add(user.id)) {
                    Db.notify(item.ownerId, ListingApi.itemNotification(LIKED, item, user,
                            user.userName + " likes your item " + item.name));
                }
                return Reply.ok(item.likedBy.size(), "You like this item");
            }
            item.likedBy.remove(user.id);
            return Reply.ok(item.likedBy.size(), "You don't like this item anymore");
        });

        server.route("api/Item/AddItemToFavotire", r -> {
            Db.User user = Db.requireUser(r);
            Db.Item item = item(r);
            if (item.ownerId == user.id) {
                throw new ApiError("This is your own item");
            }
            item.favoritedBy.add(user.id);
            return Reply.ok(1, "Added to your favorites");
        });

        server.route("api/Item/RemoveFromFavorites", r -> {
            Db.User user = Db.requireUser(r);
            item(r).favoritedBy.remove(user.id);
            return Reply.ok(1, "Removed from your favorites");
        });

        server.route("api/Item/GetItemsFavorites", r -> {
            Db.User user = Db.requireUser(r);
            List<Map<String, Object>> favorites = new ArrayList<>();
            for (Db.Item item : Db.items.values()) {
                if (item.favoritedBy.contains(user.id)) {
                    favorites.add(ListingApi.favoriteJson(item));
                }
            }
            return favorites;
        });

        server.route("api/Item/RateAnItem", r -> {
            Db.User user = Db.requireUser(r);
            Db.Item item = item(r);
            // as the item's canRate says: the user rented it and gave it back
            if (item.ownerId == user.id || item.renterId != user.id || item.status == 14) {
                throw new ApiError(item.categoryType == 1 ? "You can rate an item once you have rented it and given it back"
                        : "You can rate a service once you have hired it");
            }
            float rating = Math.max(0, Math.min(5, (float) r.number("rating", 0)));
            boolean withText = r.params().containsKey("comment");
            String text = r.str("comment").trim();
            Map<String, Object> comment = commentOf(item, user.id);
            if (rating == 0 && (withText ? text.isEmpty() : comment == null)) {
                throw new ApiError("Please give a rating or write a comment");
            }
            if (comment == null) {
                comment = new LinkedHashMap<>();
                comment.put("commentId", Db.nextId());
                comment.put("userId", String.valueOf(user.id));
                comment.put("comment", "");
                item.comments.add(comment);
            }
            comment.put("userName", user.userName);
            comment.put("userImage", user.imageUrl);
            if (withText) {
                comment.put("comment", text);
            }
            comment.put("rating", rating);
            comment.put("date", System.currentTimeMillis());
            Db.notify(item.ownerId, ListingApi.itemNotification(COMMENTED, item, user,
                    user.userName + " commented on your item " + item.name));
            return Reply.ok(comment.get("commentId"), "Thank you for your review");
        });

        server.route("api/Comment/EditCommentToItem", r -> {
            Db.User user = Db.requireUser(r);
            Map<String, Object> comment = ownComment(item(r), user, r.integer("commentId", -1));
            comment.put("comment", r.str("comment").trim());
            comment.put("date", System.currentTimeMillis());
            return Reply.ok(1, "Your comment was changed");
        });

        server.route("api/Comment/DeleteCommentToItem", r -> {
            Db.User user = Db.requireUser(r);
            Db.Item item = item(r);
            Map<String, Object> comment = ownComment(item, user, r.integer("commentId", -1));
            item.comments.remove(comment);
            return Reply.ok(1, "Your comment was deleted");
        });
    }

    /** The item of the request's itemId (sent as ItemId or itemId, a number or its text). */
    private static Db.Item item(Request r) throws ApiError {
        Db.Item item = Db.items.get(r.integer("itemId", -1));
        if (item == null) {
            throw new ApiError("This item does not exist anymore");
        }
        return item;
    }

    /** The user's comment on the item, or null. */
    private static Map<String, Object> commentOf(Db.Item item, int userId) {
        for (Map<String, Object> comment : item.comments) {
            if (String.valueOf(userId).equals(String.valueOf(comment.get("userId")))) {
                return comment;
            }
        }
        return null;
    }

    /** The comment of that id on the item, which the user must have written. */
    private static Map<String, Object> ownComment(Db.Item item, Db.User user, int commentId) throws ApiError {
        for (Iterator<Map<String, Object>> it = item.comments.iterator(); it.hasNext(); ) {
            Map<String, Object> comment = it.next();
            Object id = comment.get("commentId");
            if (id instanceof Number && ((Number) id).intValue() == commentId) {
                if (!String.valueOf(user.id).equals(String.valueOf(comment.get("userId")))) {
                    throw new ApiError("You can only change your own comments");
                }
                return comment;
            }
        }
        throw new ApiError("This comment does not exist anymore");
    }
}
