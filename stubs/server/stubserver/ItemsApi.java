package stubserver;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Endpoints of the replacement server for browsing: the category tree, the items of a
 * subcategory (paged, near a location, sorted and filtered as asked), the search by name and one
 * item's details. {@link #itemJson} renders a stored item with the app's Item keys for the other
 * areas too.
 */
public final class ItemsApi {
    /** filterType values the app sends. */
    static final int PROXIMITY = 0, RECENT = 1, RATING = 2, PRICE = 3;

    /** Item statuses that are listed to everyone: paid, available, not available, rented. */
    static final List<Integer> LISTED = List.of(3, 12, 13, 14);
    /** Set by a test: a search page past the last one comes as an empty list rather than as no data. */
    public static volatile boolean emptyListPastTheLastPage;

    /** The server's own catalogue: categories (type 1 items to rent, 2 services to hire) and their subcategories. */
    static final class Category {
        final int id;
        final String name;
        final int type;
        final List<Subcategory> subcategories = new ArrayList<>();

        Category(int id, String name, int type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    static final class Subcategory {
        final int id;
        final String name;
        final String hexColor;
        final Category category;

        Subcategory(int id, String name, String hexColor, Category category) {
            this.id = id;
            this.name = name;
            this.hexColor = hexColor;
            this.category = category;
        }
    }

    static final List<Category> CATALOGUE = new ArrayList<>();

    static {
        Category tools = category(1, "Tools", 1);
        sub(tools, 101, "Power tools", "#E65100");
        sub(tools, 102, "Garden tools", "#2E7D32");
        sub(tools, 103, "Ladders", "#5D4037");
        Category electronics = category(2, "Electronics", 1);
        sub(electronics, 201, "Cameras", "#283593");
        sub(electronics, 202, "Gaming", "#6A1B9A");
        sub(electronics, 203, "Audio", "#00838F");
        Category outdoors = category(3, "Outdoors", 1);
        sub(outdoors, 301, "Camping", "#558B2F");
        sub(outdoors, 302, "Bikes", "#C62828");
        sub(outdoors, 303, "Water sports", "#0277BD");
        Category home = category(4, "Home & Party", 1);
        sub(home, 401, "Party supplies", "#AD1457");
        sub(home, 402, "Kitchen", "#EF6C00");
        sub(home, 403, "Furniture", "#4E342E");
        Category services = category(5, "Services", 2);
        sub(services, 501, "Cleaning", "#00695C");
        sub(services, 502, "Handyman", "#455A64");
        sub(services, 503, "Tutoring", "#1565C0");
        sub(services, 504, "Pet sitting", "#9E9D24");
    }

    private ItemsApi() {
    }

    private static Category category(int id, String name, int type) {
        Category c = new Category(id, name, type);
        CATALOGUE.add(c);
        return c;
    }

    private static void sub(Category c, int id, String name, String hexColor) {
        c.subcategories.add(new Subcategory(id, name, hexColor, c));
    }

    /** The subcategory of that id in the catalogue, or null. */
    static Subcategory subcategory(int id) {
        for (Category c : CATALOGUE) {
            for (Subcategory s : c.subcategories) {
                if (s.id == id) {
                    return s;
                }
            }
        }
        return null;
    }

    /** The type (1 item, 2 service) of the category the first known subcategory belongs to; 0 if none is known. */
    public static int categoryTypeOf(List<Integer> subcategoryIds) {
        for (int id : subcategoryIds) {
            Subcategory s = subcategory(id);
            if (s != null) {
                return s.category.type;
            }
        }
        return 0;
    }

    static void register(StubServer server) {
        server.route("api/ItemV2/GetCategories", r -> {
            List<Map<String, Object>> categories = new ArrayList<>();
            for (Category c : CATALOGUE) {
                Map<String, Object> category = new LinkedHashMap<>();
                category.put("categoryId", c.id);
                category.put("categoryName", c.name);
                category.put("categoryType", c.type);
                List<Map<String, Object>> subs = new ArrayList<>();
                for (Subcategory s : c.subcategories) {
                    Map<String, Object> sub = new LinkedHashMap<>();
                    sub.put("subcategoryId", s.id);
                    sub.put("subcategoryName", s.name);
                    sub.put("subcategoryImage", "");
                    sub.put("hexColor", s.hexColor);
                    subs.add(sub);
                }
                category.put("subCategory", subs);
                categories.add(category);
            }
            return categories;
        });

        server.route("api/ItemV2/GetItemsBySubCategoryIdV2", r -> {
            Db.User viewer = Db.user(r);
            int subcategoryId = r.integer("subcategoryId", 0);
            if (subcategory(subcategoryId) == null) {
                throw new ApiError("This category does not exist");
            }
            double[] origin = origin(r, viewer);
            List<Db.Item> found = new ArrayList<>();
            for (Db.Item item : Db.items.values()) {
                if (LISTED.contains(item.status) && item.subcategoryIds.contains(subcategoryId)) {
                    found.add(item);
                }
            }
            found = sortAndFilter(found, r, origin);
            List<Map<String, Object>> items = page(found, r, viewer, origin);
            Map<String, Object> wrapper = new LinkedHashMap<>();
            wrapper.put("Items", items);
            // ItemsFragment compares NumberOfPages with its page size (10) and stops loading more
            // below it: it carries the number of items on this page, so a short page is the last.
            wrapper.put("NumberOfPages", items.size());
            return wrapper;
        });

        server.route("api/ItemV2/GetItemBySearchNameV2", r -> {
            Db.User viewer = Db.user(r);
            String query = r.str("searchString").trim().toLowerCase(Locale.ROOT);
            double[] origin = origin(r, viewer);
            List<Db.Item> found = new ArrayList<>();
            for (Db.Item item : Db.items.values()) {
                if (LISTED.contains(item.status)
                        && (item.name.toLowerCase(Locale.ROOT).contains(query)
                        || item.description.toLowerCase(Locale.ROOT).contains(query))) {
                    found.add(item);
                }
            }
            found = sortAndFilter(found, r, origin);
            List<Map<String, Object>> results = page(found, r, viewer, origin);
            if (results.isEmpty() && r.integer("pageNumber", 1) > 1 && !emptyListPastTheLastPage) {
                // A page past the last one has no data (SearchFragment keeps what it shows); an
                // empty list means that nothing matched (it shows "no results").
                return Reply.ok(null, "No more items");
            }
            return Reply.ok(results, results.isEmpty() ? "No items found" : "Success");
        });

        server.route("api/ItemV2/GetItemByItemIdV2", r -> {
            Db.User viewer = Db.user(r);
            Db.Item item = Db.items.get(r.integer("itemId", -1));
            if (item == null) {
                throw new ApiError("This item does not exist anymore");
            }
            return itemJson(item, viewer, origin(r, viewer));
        });
    }

    /**
     * Where distances are measured from: the location the request carries (the device's), else
     * the viewer's stored profile location, else null.
     */
    static double[] origin(Request r, Db.User viewer) {
        double[] sent = point(r.str("latitude"), r.str("longitude"));
        if (sent != null) {
            return sent;
        }
        return viewer == null ? null : point(viewer.latitude, viewer.longitude);
    }

    static double[] point(String latitude, String longitude) {
        try {
            if (latitude == null || longitude == null || latitude.trim().isEmpty() || longitude.trim().isEmpty()) {
                return null;
            }
            return new double[]{Double.parseDouble(latitude.trim()), Double.parseDouble(longitude.trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Metres between the origin and the item, or -1 when either place is unknown. */
    static double distanceMeters(double[] origin, Db.Item item) {
        double[] to = point(item.latitude, item.longitude);
        if (origin == null || to == null) {
            return -1;
        }
        double earth = 6371000;
        double dLat = Math.toRadians(to[0] - origin[0]);
        double dLng = Math.toRadians(to[1] - origin[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(origin[0])) * Math.cos(Math.toRadians(to[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return earth * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Orders the items by the filterType asked (proximity, recent, rating or price) and, for
     * proximity, keeps those within minimumDistance..maximumDistance km (an empty bound is none;
     * bounds need a known origin).
     */
    static List<Db.Item> sortAndFilter(List<Db.Item> items, Request r, double[] origin) {
        int filter = r.integer("filterType", PROXIMITY);
        List<Db.Item> result = new ArrayList<>(items);
        Comparator<Db.Item> newestFirst = Comparator.comparingLong((Db.Item i) -> i.created).thenComparingInt(i -> i.id).reversed();
        switch (filter) {
            case RECENT:
                result.sort(newestFirst);
                break;
            case RATING:
                result.sort(Comparator.comparingDouble((Db.Item i) -> itemRating(i))
                        .thenComparingDouble(i -> owner(i) == null ? 0 : owner(i).rating()).reversed()
                        .thenComparing(newestFirst));
                break;
            case PRICE:
                result.sort(Comparator.comparingDouble((Db.Item i) -> i.price).thenComparing(newestFirst));
                break;
            default:
                if (origin != null) {
                    double min = r.number("minimumDistance", -1);
                    double max = r.number("maximumDistance", -1);
                    List<Db.Item> near = new ArrayList<>();
                    for (Db.Item i : result) {
                        double km = distanceMeters(origin, i) / 1000;
                        boolean known = km >= 0;
                        if ((min >= 0 || max >= 0) && !known) {
                            continue;
                        }
                        if ((min >= 0 && km < min) || (max >= 0 && km > max)) {
                            continue;
                        }
                        near.add(i);
                    }
                    result = near;
                    // unknown places go last
                    result.sort(Comparator.comparingDouble((Db.Item i) -> {
                        double d = distanceMeters(origin, i);
                        return d < 0 ? Double.MAX_VALUE : d;
                    }).thenComparing(newestFirst));
                } else {
                    result.sort(newestFirst);
                }
                break;
        }
        return result;
    }

    /** Page pageNumber (from 1) of the items, numberperpage to a page, rendered for the viewer. */
    static List<Map<String, Object>> page(List<Db.Item> items, Request r, Db.User viewer, double[] origin) {
        int pageNumber = Math.max(1, r.integer("pageNumber", 1));
        int perPage = Math.max(1, r.integer("numberperpage", 10));
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = (pageNumber - 1) * perPage; i < Math.min(items.size(), pageNumber * perPage); i++) {
            page.add(itemJson(items.get(i), viewer, origin));
        }
        return page;
    }

    static Db.User owner(Db.Item item) {
        return Db.users.get(item.ownerId);
    }

    /** The average of the ratings in the item's comments (key "rating"), 0 when none. */
    static float itemRating(Db.Item item) {
        float sum = 0;
        int count = 0;
        for (Map<String, Object> comment : item.comments) {
            Object rating = comment.get("rating");
            try {
                float value = rating instanceof Number ? ((Number) rating).floatValue() : Float.parseFloat(String.valueOf(rating));
                if (value > 0) {
                    sum += value;
                    count++;
                }
            } catch (NumberFormatException e) {
                // a comment without a rating
            }
        }
        return count == 0 ? 0 : sum / count;
    }

    /** Symbol of the currency id the app sends (always 5 from the upload form). */
    static String currencySymbol(int currencyId) {
        return "AED";
    }

    /**
     * The id of a stored image: the number that starts its file name as {@link Db#saveFile} names
     * it ("files/<id>-<name>"), so it stays the same while the image is kept.
     */
    public static String imageId(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dash = name.indexOf('-');
        String id = dash > 0 ? name.substring(0, dash) : "";
        return id.matches("[0-9]+") ? id : String.valueOf(Math.abs(url.hashCode()));
    }

    /** An image with the app's Image keys. */
    public static Map<String, Object> imageJson(String url) {
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("id", imageId(url));
        image.put("imageUrl", url);
        return image;
    }

    public static List<Map<String, Object>> imagesJson(Db.Item item) {
        List<Map<String, Object>> images = new ArrayList<>();
        for (String url : item.imageUrls) {
            images.add(imageJson(url));
        }
        return images;
    }

    /** The item with the app's Item keys as the viewer (null for a guest) sees it, distances from the viewer's stored place. */
    public static Map<String, Object> itemJson(Db.Item item, Db.User viewer) {
        return itemJson(item, viewer, viewer == null ? null : point(viewer.latitude, viewer.longitude));
    }

    /** The item with the app's Item keys as the viewer (null for a guest) sees it, distances from origin (may be null). */
    public static Map<String, Object> itemJson(Db.Item item, Db.User viewer, double[] origin) {
        Db.User owner = owner(item);
        Db.User renter = Db.users.get(item.renterId);
        boolean isOwner = viewer != null && viewer.id == item.ownerId;
        boolean rentedByViewer = viewer != null && item.renterId != 0 && item.renterId == viewer.id;
        boolean currentlyRentedByViewer = rentedByViewer && item.status == 14;
        double meters = distanceMeters(origin, item);

        Map<String, Object> json = new LinkedHashMap<>();
        json.put("itemId", item.id);
        json.put("name", item.name);
        json.put("description", item.description);
        json.put("price", new BigDecimal(String.valueOf(item.price)).stripTrailingZeros().toPlainString());
        json.put("priceType", item.priceType);
        json.put("currencySymbol", currencySymbol(item.currencyId));
        json.put("ImageList", imagesJson(item));
        json.put("IsOwner", isOwner);
        json.put("isFavoritedByUser", viewer != null && item.favoritedBy.contains(viewer.id));
        json.put("isLikedByUSer", viewer != null && item.likedBy.contains(viewer.id));
        json.put("numberOfLikes", item.likedBy.size());
        json.put("avgRating", itemRating(item));
        json.put("ratingList", new ArrayList<>(item.comments));
        json.put("itemStatus", item.status);
        json.put("categoryType", item.categoryType);
        json.put("subcategoryId", new ArrayList<>(item.subcategoryIds));
        json.put("latitude", item.latitude);
        json.put("longitude", item.longitude);
        json.put("distance", meters < 0 ? "" : String.format(Locale.US, "%.1f km", meters / 1000));
        json.put("distanceInMeters", meters < 0 ? 0 : (int) Math.round(meters));
        json.put("sellerId", item.ownerId);
        json.put("sellerUserName", owner == null ? "" : owner.userName);
        json.put("sellerImage", owner == null ? "" : owner.imageUrl);
        json.put("userRating", owner == null ? 0f : owner.rating());
        json.put("countUserRating", owner == null ? 0 : owner.ratings.size());
        json.put("canRateUser", rentedByViewer && !isOwner && owner != null && !owner.ratings.containsKey(viewer.id));
        json.put("timeLeft", item.status == 14 && item.rentalEnd > System.currentTimeMillis()
                ? (int) ((item.rentalEnd - System.currentTimeMillis()) / 60000) : 0);
        json.put("wasRentedByUser", rentedByViewer);
        json.put("isCurrentlyRented", currentlyRentedByViewer);
        json.put("startDateRental", item.rentalStart);
        json.put("endDateRental", item.rentalEnd);
        json.put("renteeName", renter == null ? "" : renter.userName);
        json.put("canRate", rentedByViewer && !currentlyRentedByViewer && !isOwner);
        json.put("DepositAmount", item.depositAmount == null ? "" : item.depositAmount);
        json.put("HasDeposit", item.hasDeposit);
        return json;
    }

    // ---- sample data: a few neighbours around Dubai with their items ----

    private static Db.User neighbour(String name, String email, String lat, String lng, String address, String color, float... ratings) {
        Db.User u = new Db.User();
        u.id = Db.nextId();
        u.userName = name;
        u.email = email;
        u.passwordHash = Db.hash("neighbour123");
        u.token = Db.newToken();
        u.mobile = "9715" + (50000000 + u.id);
        u.verified = true;
        u.emailVerified = true;
        u.address = address;
        u.latitude = lat;
        u.longitude = lng;
        u.placeId = "sample-place-" + u.id;
        u.imageUrl = Db.saveFile(png(96, 96, color), name.toLowerCase(Locale.ROOT) + ".png");
        Db.users.put(u.id, u);
        // ratings from neighbours who are not in the sample (negative ids, which no user has)
        int rater = -1;
        for (float r : ratings) {
            u.ratings.put(rater--, r);
        }
        return u;
    }

    private static Db.Item item(Db.User owner, int subcategoryId, String name, String description, double price, int priceType,
                                String deposit, String color, int status) {
        Db.Item i = new Db.Item();
        i.id = Db.nextId();
        i.ownerId = owner.id;
        i.name = name;
        i.description = description;
        i.price = price;
        i.priceType = priceType;
        i.currencyId = 5;
        i.subcategoryIds.add(subcategoryId);
        i.categoryType = categoryTypeOf(i.subcategoryIds);
        i.latitude = owner.latitude;
        i.longitude = owner.longitude;
        i.status = status;
        i.hasDeposit = !deposit.isEmpty();
        i.depositAmount = deposit;
        i.imageUrls.add(Db.saveFile(png(320, 240, color), "item" + i.id + ".png"));
        Db.items.put(i.id, i);
        return i;
    }

    private static void rate(Db.Item item, Db.User by, float rating, String text) {
        Map<String, Object> comment = new LinkedHashMap<>();
        comment.put("commentId", Db.nextId());
        comment.put("userId", String.valueOf(by.id));
        comment.put("userName", by.userName);
        comment.put("userImage", by.imageUrl);
        comment.put("comment", text);
        comment.put("rating", rating);
        comment.put("date", System.currentTimeMillis());
        item.comments.add(comment);
    }

    static void seed() {
        Db.User amira = neighbour("Amira", "amira@neighbours.example", "25.2100", "55.2750", "Downtown, Dubai", "#EF9A9A", 5, 4);
        Db.User omar = neighbour("Omar", "omar@neighbours.example", "25.2300", "55.3000", "Al Karama, Dubai", "#90CAF9", 4);
        Db.User lena = neighbour("Lena", "lena@neighbours.example", "25.1000", "55.2000", "Al Barsha, Dubai", "#A5D6A7", 3, 5, 5);
        Db.User ravi = neighbour("Ravi", "ravi@neighbours.example", "25.3463", "55.4209", "Al Majaz, Sharjah", "#FFE082");

        String[] drills = {"Cordless drill", "Hammer drill", "Angle grinder", "Jigsaw", "Circular saw", "Orbital sander",
                "Impact driver", "Heat gun", "Rotary tool", "Tile cutter", "Nail gun", "Planer"};
        String[] colors = {"#FF7043", "#FFA726", "#FFCA28", "#D4E157", "#66BB6A", "#26A69A",
                "#29B6F6", "#5C6BC0", "#AB47BC", "#EC407A", "#8D6E63", "#78909C"};
        Db.User[] owners = {amira, omar, lena, ravi};
        for (int n = 0; n < drills.length; n++) {
            item(owners[n % owners.length], 101, drills[n], "A " + drills[n].toLowerCase(Locale.ROOT) + " in good shape, with its case.",
                    15 + n * 5, 1, n % 3 == 0 ? "100" : "", colors[n], n == 5 ? 13 : 12);
        }
        Db.Item mower = item(omar, 102, "Lawn mower", "Electric lawn mower, 40 cm cut.", 60, 1, "200", "#43A047", 12);
        item(lena, 102, "Hedge trimmer", "Petrol hedge trimmer.", 45, 1, "", "#7CB342", 12);
        item(amira, 103, "Ladder 3 m", "Aluminium step ladder, 3 metres.", 20, 1, "", "#6D4C41", 12);
        Db.Item camera = item(lena, 201, "DSLR camera", "DSLR with an 18-55 mm lens and two batteries.", 120, 1, "500", "#3949AB", 12);
        item(ravi, 202, "Game console", "Game console with two controllers.", 80, 1, "300", "#8E24AA", 12);
        item(amira, 203, "Party speaker", "Bluetooth party speaker with lights.", 70, 1, "", "#00ACC1", 12);
        Db.Item tent = item(omar, 301, "Family tent", "Tent for six people, easy to set up.", 90, 1, "150", "#689F38", 12);
        item(ravi, 302, "Mountain bike", "Mountain bike, size M, with a helmet.", 50, 1, "250", "#E53935", 12);
        item(lena, 303, "Paddle board", "Inflatable paddle board with its pump.", 100, 1, "", "#039BE5", 12);
        item(amira, 401, "Party lights", "Fairy lights, 20 metres.", 25, 1, "", "#D81B60", 12);
        item(omar, 402, "Stand mixer", "Stand mixer with three bowls.", 35, 1, "", "#FB8C00", 12);
        item(lena, 501, "Home cleaning", "Deep cleaning of a flat, products included.", 40, 2, "", "#00897B", 12);
        item(ravi, 502, "Handyman help", "Shelves, curtains, small repairs.", 60, 2, "", "#546E7A", 12);
        item(amira, 503, "Maths tutoring", "Maths lessons for school pupils.", 80, 2, "", "#1E88E5", 12);
        item(omar, 504, "Dog walking", "Walks for your dog, morning or evening.", 30, 2, "", "#C0CA33", 12);

        rate(mower, amira, 5, "Worked perfectly.");
        rate(camera, omar, 4, "Great pictures, thanks!");
        rate(camera, ravi, 5, "Very kind owner.");
        rate(tent, lena, 3, "A bit hard to fold.");
    }

    /** A small PNG of a coloured background with a lighter square in the middle (the sample photos). */
    static byte[] png(int width, int height, String hexColor) {
        int rgb = Integer.parseInt(hexColor.substring(1), 16);
        int[] bg = {(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF};
        int[] fg = {(bg[0] + 255) / 2, (bg[1] + 255) / 2, (bg[2] + 255) / 2};
        byte[] raw = new byte[height * (width * 3 + 1)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            raw[p++] = 0;
            for (int x = 0; x < width; x++) {
                boolean inner = x > width / 3 && x < width * 2 / 3 && y > height / 3 && y < height * 2 / 3;
                int[] c = inner ? fg : bg;
                raw[p++] = (byte) c[0];
                raw[p++] = (byte) c[1];
                raw[p++] = (byte) c[2];
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;  // bit depth
        header[9] = 2;  // colour type: RGB
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.write(length, 0, 4);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] sum = new byte[4];
        putInt(sum, 0, (int) crc.getValue());
        out.write(sum, 0, 4);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }
}
