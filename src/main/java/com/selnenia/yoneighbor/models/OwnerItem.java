/*
 * Describes one listed item, with its images, status, rental period and deposit, as read from JSON
 * by Gson, and can flatten it into an Android Parcel. The Parcel layout follows writeToParcel's
 * order rather than the field declaration order, and OwnerItem(Parcel) must read the same
 * sequence. The image list is nested through Image.CREATOR. User nests these items inside its own
 * Parcel, so changing this layout changes how User is parcelled too.
 */
package com.selnenia.yoneighbor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OwnerItem implements Parcelable {
    /**
     * Under Gson's default naming, fields without SerializedName match JSON keys equal to their
     * own names, for example "endDateRental"; images, depositAmount and hasDeposit use the
     * capitalised keys given in their annotations.
     */
    private String description;
    private long endDateRental;
    @SerializedName("ImageList")
    private ArrayList<Image> images;
    private int itemId;
    private String itemStatus;
    private String name;
    private String renteeName;
    private long startDateRental;
    @SerializedName("DepositAmount")
    private String depositAmount;
    @SerializedName("HasDeposit")
    private boolean hasDeposit;

    /**
     * Parameter names differ from the fields they fill: endDate, status, itemName and startDate go
     * to endDateRental, itemStatus, name and startDateRental. The list is stored as given, so
     * later changes to it show through getImages.
     */
    public OwnerItem(String description, long endDate, ArrayList<Image> images, int itemId, String status, String itemName,
                     String renteeName, long startDate, String depositAmount, boolean hasDeposit) {
        this.description = description;
        this.endDateRental = endDate;
        this.images = images;
        this.itemId = itemId;
        this.itemStatus = status;
        this.name = itemName;
        this.renteeName = renteeName;
        this.startDateRental = startDate;
        this.depositAmount = depositAmount;
        this.hasDeposit = hasDeposit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.description);
        // writeTypedList records the list size, or -1 for a null list, followed by each Image;
        // createTypedArrayList in the constructor reverses this and gives null back for -1.
        dest.writeTypedList(this.images);
        dest.writeInt(this.itemId);
        dest.writeString(this.name);
        dest.writeString(this.itemStatus);
        dest.writeLong(this.startDateRental);
        dest.writeLong(this.endDateRental);
        dest.writeString(this.renteeName);
        dest.writeString(this.depositAmount);
        dest.writeByte(this.hasDeposit ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads back in writeToParcel's order: description, images, itemId, name, itemStatus, start,
     * end, renteeName, depositAmount, then the deposit byte, where any non-zero value means true.
     */
    protected OwnerItem(Parcel in) {
        this.description = in.readString();
        this.images = in.createTypedArrayList(Image.CREATOR);
        this.itemId = in.readInt();
        this.name = in.readString();
        this.itemStatus = in.readString();
        this.startDateRental = in.readLong();
        this.endDateRental = in.readLong();
        this.renteeName = in.readString();
        this.depositAmount = in.readString();
        this.hasDeposit = in.readByte() != 0;
    }

    public static final Creator<OwnerItem> CREATOR = new Creator<OwnerItem>() {
        @Override
        public OwnerItem createFromParcel(Parcel source) {
            return new OwnerItem(source);
        }

        @Override
        public OwnerItem[] newArray(int size) {
            return new OwnerItem[size];
        }
    };

    /**
     * Returns the same static CREATOR, for callers that want a method instead of the field.
     */
    public static Creator<OwnerItem> getCREATOR() {
        return CREATOR;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getEndDateRental() {
        return endDateRental;
    }

    public void setEndDateRental(long endDateRental) {
        this.endDateRental = endDateRental;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getItemStatus() {
        return itemStatus;
    }

    public void setItemStatus(String itemStatus) {
        this.itemStatus = itemStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getRenteeName() {
        return renteeName;
    }

    public void setRenteeName(String renteeName) {
        this.renteeName = renteeName;
    }

    public long getStartDateRental() {
        return startDateRental;
    }

    public void setStartDateRental(long startDateRental) {
        this.startDateRental = startDateRental;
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
     * The text leaves out depositAmount and hasDeposit, so output of this form shows no deposit
     * data.
     */
    @Override
    public String toString() {
        return "OwnerItem{" +
                "description='" + description + '\'' +
                ", images=" + images +
                ", itemId=" + itemId +
                ", name='" + name + '\'' +
                ", itemStatus='" + itemStatus + '\'' +
                ", startDateRental=" + startDateRental +
                ", endDateRental=" + endDateRental +
                ", renteeName='" + renteeName + '\'' +
                '}';
    }
}
