/*
 * Holds one listed item with its seller, ratings, images, rental period, deposit and location, as
 * read from JSON by Gson and passed between Android components as a Parcelable. Gson fills each
 * field from its @SerializedName key, or from a key spelled like the field name where there is no
 * annotation. The full constructor and the copy constructor build instances in code. writeToParcel
 * and the Parcel constructor flatten and rebuild an instance in one fixed field order, and CREATOR
 * is the entry point the platform calls.
 */
package com.selnenia.yoneighbor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Every field is mutable through a setter, so an Item held in several places can change under any
 * of them.
 */
public class Item implements Parcelable {

    private float avgRating;
    /**
     * Filled from the JSON key "ratingList", so comments arrive under a rating name; each element
     * must be Parcelable because the list goes through writeTypedList.
     */
    @SerializedName("ratingList")
    private ArrayList<ItemComment> commentList;
    /**
     * Filled from the capitalized key "ImageList"; Gson matches keys case-sensitively by default,
     * so a key spelled "imageList" would leave this null.
     */
    @SerializedName("ImageList")
    private ArrayList<Image> itemImages;
    @SerializedName("IsOwner")
    private boolean isOwner;
    @SerializedName("isFavoritedByUser")
    private boolean isFavorited;
    @SerializedName("itemStatus")
    private int itemStatus;
    private String currencySymbol;
    @SerializedName("description")
    private String itemDescription;
    /**
     * The annotated key is "isLikedByUSer" with a capital S; incoming JSON must use that exact
     * spelling, or the flag keeps its default of false.
     */
    @SerializedName("isLikedByUSer")
    private boolean isLikedByUser;
    @SerializedName("itemId")
    private int itemID;
    /**
     * Distance is held both as this string and as the int distanceInMeters; each is set separately
     * and nothing here keeps the two in step.
     */
    private String distance;
    /**
     * Coordinates are kept as strings and must be parsed before they are used as numbers.
     */
    private String latitude;
    private String longitude;
    @SerializedName("name")
    private String itemName;
    private int numberOfLikes;
    private String price;
    @SerializedName("sellerId")
    private int sellerID;
    @SerializedName("sellerUserName")
    private String sellerUsername;
    @SerializedName("sellerImage")
    private String sellerImage;
    /**
     * The key "subcategoryId" is singular, but it maps to a list of ids.
     */
    @SerializedName("subcategoryId")
    private ArrayList<Integer> subcategoryID;
    private int timeLeft;
    private boolean wasRentedByUser;
    /**
     * Rental start and end are plain longs; nothing in this class checks that start comes before
     * end.
     */
    private long startDateRental;
    private long endDateRental;
    private boolean isCurrentlyRented;
    private String renteeName;
    private int priceType;
    private boolean canRate;

    @SerializedName("categoryType")
    private int categoryType;
    @SerializedName("countUserRating")
    private int countUserRating;
    @SerializedName("distanceInMeters")
    private int distanceInMeters;
    @SerializedName("userRating")
    private float userRating;

    @SerializedName("canRateUser")
    private boolean canRateUser;


    /**
     * Deposit keys are capitalized; the amount is text and hasDeposit is a separate flag, so
     * nothing here ties an amount to the flag being true.
     */
    @SerializedName("DepositAmount")
    private String depositAmount;
    @SerializedName("HasDeposit")
    private boolean hasDeposit;

    /**
     * Sets all 35 fields from its arguments; the lists are stored as given, not copied. canRate is
     * a boxed Boolean, so passing null throws NullPointerException when it is unboxed into the
     * primitive field.
     */
    public Item(float avgRating, ArrayList<ItemComment> commentList, String currencySymbol,
                long endDateRental, boolean isCurrentlyRented, boolean isFavorited,
                boolean isLikedByUser, boolean isOwner, String itemDescription, int itemID,
                ArrayList<Image> itemImages, String itemName, int itemStatus, String latitude,
                String longitude, int numberOfLikes, String price, int priceType,
                String renteeName, int sellerID, String sellerImage, String sellerUsername,
                long startDateRental, ArrayList<Integer> subcategoryID, int timeLeft,
                boolean wasRentedByUser, String distance, Boolean canRate, boolean canRateUser,
                int categoryType, int countUserRating, int distanceInMeters, float userRating, String depositAmount, boolean hasDeposit) {

        this.avgRating = avgRating;
        this.commentList = commentList;
        this.currencySymbol = currencySymbol;
        this.endDateRental = endDateRental;
        this.isCurrentlyRented = isCurrentlyRented;
        this.isFavorited = isFavorited;
        this.isLikedByUser = isLikedByUser;
        this.isOwner = isOwner;
        this.itemDescription = itemDescription;
        this.itemID = itemID;
        this.itemImages = itemImages;
        this.itemName = itemName;
        this.itemStatus = itemStatus;
        this.latitude = latitude;
        this.longitude = longitude;
        this.numberOfLikes = numberOfLikes;
        this.price = price;
        this.priceType = priceType;
        this.renteeName = renteeName;
        this.sellerID = sellerID;
        this.sellerImage = sellerImage;
        this.sellerUsername = sellerUsername;
        this.startDateRental = startDateRental;
        this.subcategoryID = subcategoryID;
        this.timeLeft = timeLeft;
        this.wasRentedByUser = wasRentedByUser;
        this.distance = distance;
        this.canRate = canRate;
        this.canRateUser = canRateUser;
        this.categoryType = categoryType;
        this.countUserRating = countUserRating;
        this.distanceInMeters = distanceInMeters;
        this.userRating = userRating;
        this.depositAmount = depositAmount;
        this.hasDeposit = hasDeposit;
    }

    /**
     * Copies every field of another Item as a shallow copy: the three lists (comments, images,
     * subcategory ids) are the same objects, so adding to one of them through either Item shows in
     * both. Passing null throws NullPointerException at the first field read.
     */
    public Item(Item clone) {

        this.avgRating = clone.avgRating;
        this.commentList = clone.commentList;
        this.currencySymbol = clone.currencySymbol;
        this.isFavorited = clone.isFavorited;
        this.isLikedByUser = clone.isLikedByUser;
        this.isOwner = clone.isOwner;
        this.itemDescription = clone.itemDescription;
        this.itemID = clone.itemID;
        this.itemImages = clone.itemImages;
        this.itemName = clone.itemName;
        this.itemStatus = clone.itemStatus;
        this.latitude = clone.latitude;
        this.longitude = clone.longitude;
        this.numberOfLikes = clone.numberOfLikes;
        this.price = clone.price;
        this.sellerID = clone.sellerID;
        this.sellerImage = clone.sellerImage;
        this.sellerUsername = clone.sellerUsername;
        this.subcategoryID = clone.subcategoryID;
        this.timeLeft = clone.timeLeft;
        this.wasRentedByUser = clone.wasRentedByUser;
        this.startDateRental = clone.startDateRental;
        this.endDateRental = clone.endDateRental;
        this.isCurrentlyRented = clone.isCurrentlyRented;
        this.renteeName = clone.renteeName;
        this.priceType = clone.priceType;
        this.distance = clone.distance;
        this.canRate = clone.canRate;
        this.canRateUser = clone.canRateUser;
        this.categoryType = clone.categoryType;
        this.countUserRating = clone.countUserRating;
        this.distanceInMeters = clone.distanceInMeters;
        this.userRating = clone.userRating;

        this.hasDeposit = clone.hasDeposit;
        this.depositAmount = clone.depositAmount;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public float getAvgRating() {
        return avgRating;
    }

    public void setAvgRating(float avgRating) {
        this.avgRating = avgRating;
    }

    /**
     * Returns the held list itself, so a caller that modifies it changes this Item and any shallow
     * copy made from it.
     */
    public ArrayList<ItemComment> getCommentList() {
        return commentList;
    }

    public void setCommentList(ArrayList<ItemComment> commentList) {
        this.commentList = commentList;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public long getEndDateRental() {
        return endDateRental;
    }

    public void setEndDateRental(long endDateRental) {
        this.endDateRental = endDateRental;
    }

    public boolean isCurrentlyRented() {
        return isCurrentlyRented;
    }

    public void setCurrentlyRented(boolean currentlyRented) {
        isCurrentlyRented = currentlyRented;
    }

    public boolean isFavorited() {
        return isFavorited;
    }

    public void setFavorited(boolean favorited) {
        isFavorited = favorited;
    }

    public boolean isLikedByUser() {
        return isLikedByUser;
    }

    public void setLikedByUser(boolean likedByUser) {
        isLikedByUser = likedByUser;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    /**
     * Like getCommentList, this returns the held image list, not a copy.
     */
    public ArrayList<Image> getItemImages() {
        return itemImages;
    }

    public void setItemImages(ArrayList<Image> itemImages) {
        this.itemImages = itemImages;
    }

    public int getItemStatus() {
        return itemStatus;
    }

    public void setItemStatus(int itemStatus) {
        this.itemStatus = itemStatus;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public int getNumberOfLikes() {
        return numberOfLikes;
    }

    public void setNumberOfLikes(int numberOfLikes) {
        this.numberOfLikes = numberOfLikes;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public String getRenteeName() {
        return renteeName;
    }

    public void setRenteeName(String renteeName) {
        this.renteeName = renteeName;
    }

    public int getSellerID() {
        return sellerID;
    }

    public void setSellerID(int sellerID) {
        this.sellerID = sellerID;
    }

    public String getSellerImage() {
        return sellerImage;
    }

    public void setSellerImage(String sellerImage) {
        this.sellerImage = sellerImage;
    }

    public String getSellerUsername() {
        return sellerUsername;
    }

    public void setSellerUsername(String sellerUsername) {
        this.sellerUsername = sellerUsername;
    }

    public long getStartDateRental() {
        return startDateRental;
    }

    public void setStartDateRental(long startDateRental) {
        this.startDateRental = startDateRental;
    }

    /**
     * Returns the held id list itself, not a copy.
     */
    public ArrayList<Integer> getSubcategoryID() {
        return subcategoryID;
    }

    public void setSubcategoryID(ArrayList<Integer> subcategoryID) {
        this.subcategoryID = subcategoryID;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public boolean isWasRentedByUser() {
        return wasRentedByUser;
    }

    public void setWasRentedByUser(boolean wasRentedByUser) {
        this.wasRentedByUser = wasRentedByUser;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public boolean isCanRate() {
        return canRate;
    }

    public void setCanRate(boolean canRate) {
        this.canRate = canRate;
    }

    public boolean isCanRateUser() {
        return canRateUser;
    }

    public void setCanRateUser(boolean canRateUser) {
        this.canRateUser = canRateUser;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public int getCountUserRating() {
        return countUserRating;
    }

    public void setCountUserRating(int countUserRating) {
        this.countUserRating = countUserRating;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(int distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public float getUserRating() {
        return userRating;
    }

    /**
     * Takes an int that widens into the float field, so only whole values can be set this way; the
     * constructors, Gson and the parcel can carry fractions.
     */
    public void setUserRating(int userRating) {
        this.userRating = userRating;
    }

    public String getDepositAmount() {
        return depositAmount;
    }

    public void setDepositAmount(String depositAmount) {
        this.depositAmount = depositAmount;
    }

    public boolean isHasDeposit() {
        return hasDeposit;
    }

    public void setHasDeposit(boolean hasDeposit) {
        this.hasDeposit = hasDeposit;
    }

    /**
     * Zero says the flattened form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order, and the Parcel constructor must read them in exactly the
     * same order and with the same types. A parcel carries no field names, so adding, removing or
     * reordering a write here without the matching read shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean goes out as one byte, 1 for true and 0 for false, and is read back as true
        // for any nonzero byte.
        dest.writeByte((byte) (this.canRateUser ? 1 : 0));
        dest.writeInt(this.categoryType);
        dest.writeInt(this.countUserRating);
        dest.writeInt(this.distanceInMeters);
        dest.writeFloat(this.userRating);
        // A null list is written as a count of -1 and read back as null rather than as an empty
        // list; otherwise each element is flattened by its own writeToParcel.
        dest.writeTypedList(this.commentList);
        dest.writeTypedList(this.itemImages);
        dest.writeByte((byte) (this.canRate ? 1 : 0));
        dest.writeByte((byte) (this.isOwner ? 1 : 0));
        dest.writeByte((byte) (this.isFavorited ? 1 : 0));
        dest.writeInt(this.itemStatus);

        // A float keeps its exact value through the parcel; a string may be null, and writeString
        // and readString carry the null through.
        dest.writeFloat(this.avgRating);
        // distance is written among the strings here, away from where it is declared; the read
        // side follows this written order, not the declaration order.
        dest.writeString(this.distance);
        dest.writeString(this.currencySymbol);
        dest.writeString(this.itemDescription);
        dest.writeByte((byte) (this.isLikedByUser ? 1 : 0));
        dest.writeInt(this.itemID);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeString(this.itemName);
        dest.writeInt(this.numberOfLikes);
        dest.writeString(this.price);
        dest.writeInt(this.sellerID);
        dest.writeString(this.sellerUsername);
        dest.writeString(this.sellerImage);

        dest.writeInt(this.timeLeft);
        dest.writeByte((byte) (this.wasRentedByUser ? 1 : 0));
        // The two rental times are written as 8-byte longs and must be read with readLong, not
        // readInt, or every later field goes out of step.
        dest.writeLong(this.startDateRental);
        dest.writeLong(this.endDateRental);
        dest.writeByte((byte) (this.isCurrentlyRented ? 1 : 0));
        dest.writeString(this.renteeName);
        dest.writeInt(this.priceType);
        // The deposit fields are written last, so the Parcel constructor reads them last.
        dest.writeString(this.depositAmount);
        dest.writeByte(this.hasDeposit ? (byte) 1 : (byte) 0);
    }

    /**
     * Rebuilds an Item from a parcel by reading values in the order writeToParcel wrote them, and
     * is called through CREATOR. A parcel written in a different order gives wrong values silently
     * rather than an error.
     */
    protected Item(Parcel in) {
        // canRateUser is read first because it was written first, not because of its place among
        // the declarations.
        this.canRateUser = in.readByte() != 0;
        this.categoryType = in.readInt();
        this.countUserRating = in.readInt();
        this.distanceInMeters = in.readInt();
        this.userRating = in.readFloat();
        // The element CREATORs rebuild each ItemComment and Image; a -1 count written for a null
        // list gives back null here.
        this.commentList = in.createTypedArrayList(ItemComment.CREATOR);
        this.itemImages = in.createTypedArrayList(Image.CREATOR);
        this.canRate = in.readByte() != 0;
        this.isOwner = in.readByte() != 0;
        this.isFavorited = in.readByte() != 0;
        this.itemStatus = in.readInt();
        this.avgRating = in.readFloat();
        this.distance = in.readString();
        this.currencySymbol = in.readString();
        this.itemDescription = in.readString();
        this.isLikedByUser = in.readByte() != 0;
        this.itemID = in.readInt();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.itemName = in.readString();
        this.numberOfLikes = in.readInt();
        this.price = in.readString();
        this.sellerID = in.readInt();
        this.sellerUsername = in.readString();
        this.sellerImage = in.readString();

        this.timeLeft = in.readInt();
        this.wasRentedByUser = in.readByte() != 0;
        this.startDateRental = in.readLong();
        this.endDateRental = in.readLong();
        this.isCurrentlyRented = in.readByte() != 0;
        this.renteeName = in.readString();
        this.priceType = in.readInt();
        this.depositAmount = in.readString();
        // Reads the last value written; any field later added to writeToParcel needs its read
        // placed after this line.
        this.hasDeposit = in.readByte() != 0;
    }

    /**
     * The platform finds this public static field by the name CREATOR to rebuild Items, for
     * example from an Intent extra or a saved state Bundle, so it must keep that name.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            // Makes an empty array of the given size for the platform to fill, as when typed
            // arrays are read from a parcel.
            return new Item[size];
        }
    };

    /**
     * Builds a one-line debug string from field values; the list fields print through their
     * elements' own toString.
     */
    @Override
    public String toString() {
        return "Item{" +
                "avgRating=" + avgRating +
                ", commentList=" + commentList +
                ", itemImages=" + itemImages +
                ", isOwner=" + isOwner +
                ", isFavorited=" + isFavorited +
                ", itemStatus=" + itemStatus +
                ", currencySymbol='" + currencySymbol + '\'' +
                ", itemDescription='" + itemDescription + '\'' +
                ", isLikedByUser=" + isLikedByUser +
                ", itemID=" + itemID +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", itemName='" + itemName + '\'' +
                ", numberOfLikes=" + numberOfLikes +
                ", price='" + price + '\'' +
                ", sellerID=" + sellerID +
                ", sellerUsername='" + sellerUsername + '\'' +
                ", sellerImage='" + sellerImage + '\'' +
                ", subcategoryID=" + subcategoryID +
                ", timeLeft=" + timeLeft +
                ", wasRentedByUser=" + wasRentedByUser +
                ", startDateRental=" + startDateRental +
                ", endDateRental=" + endDateRental +
                ", isCurrentlyRented=" + isCurrentlyRented +
                ", renteeName='" + renteeName + '\'' +
                ", priceType=" + priceType +
                "', distance=" + distance +
                "', canRate=" + canRate +
                '}';
    }
}
