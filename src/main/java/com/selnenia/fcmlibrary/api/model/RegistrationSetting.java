/*
 * Models one setting with its ids, name, value, parent, display flags, ordering and nested
 * SettingDetail list; Gson fills it from JSON, and it is passed between components as a
 * Parcelable. writeToParcel and the Parcel constructor share one fixed order that differs from the
 * declaration order: rendering type, the two ids, name, value, parent, default flag, button flag,
 * optional order, then the detail list. A change must be made at the same position on both sides.
 */
package com.selnenia.fcmlibrary.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RegistrationSetting implements Parcelable {

    @SerializedName("Name")
    private String Name;
    @SerializedName("RegistrationSettingID")
    private int RegistrationSettingID;
    @SerializedName("ApplicationSettingsID")
    private int ApplicationSettingsID;
    @SerializedName("RenderingType")
    private int renderingType;
    @SerializedName("Value")
    private int Value;
    @SerializedName("ParentID")
    private int parentID;
    /**
     * Boxed so that a missing JSON Order can stay null; the Parcel format carries that null
     * explicitly.
     */
    @SerializedName("Order")
    private Float order;
    @SerializedName("DisplayButton")
    private boolean displayButton;
    @SerializedName("IsDefault")
    private boolean isDefault;
    @SerializedName("Settings")
    private java.util.List<SettingDetail> settings;

    public RegistrationSetting(){

    }

    /**
     * Reads in write order, so renderingType comes first even though it is declared fourth.
     */
    protected RegistrationSetting(Parcel in) {
        renderingType = in.readInt();
        RegistrationSettingID = in.readInt();
        ApplicationSettingsID = in.readInt();
        Name = in.readString();
        Value = in.readInt();
        parentID = in.readInt();
        // Booleans travel as one byte each, 1 for true and 0 for false; any nonzero byte is read
        // as true.
        isDefault = in.readByte() != 0;
        displayButton = in.readByte() != 0;
        // A leading 0 byte means no order was written and no float follows; for example, an order
        // of 2.5 is read as byte 1 then 2.5, while null is the single byte 0.
        if (in.readByte() == 0) {
            order = null;
        } else {
            order = in.readFloat();
        }
        // SettingDetail is Serializable, so each entry travels as a Serializable value.
        settings = in.readArrayList(SettingDetail.class.getClassLoader());
    }

    public int getRegistrationSettingID() {
        return RegistrationSettingID;
    }

    public void setRegistrationSettingID(int registrationSettingID) {
        RegistrationSettingID = registrationSettingID;
    }

    public int getApplicationSettingsID() {
        return ApplicationSettingsID;
    }

    public void setApplicationSettingsID(int applicationSettingsID) {
        ApplicationSettingsID = applicationSettingsID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getValue() {
        return Value;
    }

    public void setValue(int value) {
        Value = value;
    }

    public int getRenderingType() {
        return renderingType;
    }

    public void setRenderingType(int renderingType) {
        this.renderingType = renderingType;
    }

    public int getParentID() {
        return parentID;
    }

    public void setParentID(int parentID) {
        this.parentID = parentID;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public boolean isDisplayButton() {
        return displayButton;
    }

    public void setDisplayButton(boolean displayButton) {
        this.displayButton = displayButton;
    }

    public Float getOrder() {
        return order;
    }

    public void setOrder(Float order) {
        this.order = order;
    }

    /**
     * Returns the field itself, so a caller's changes to the list show in this object and in what
     * writeToParcel later writes.
     */
    public java.util.List<SettingDetail> getSettings() {
        return settings;
    }

    public void setSettings(java.util.List<SettingDetail> settings) {
        this.settings = settings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(renderingType);
        dest.writeInt(RegistrationSettingID);
        dest.writeInt(ApplicationSettingsID);
        dest.writeString(Name);
        dest.writeInt(Value);
        dest.writeInt(parentID);
        dest.writeByte((byte) (isDefault ? 1 : 0));
        dest.writeByte((byte) (displayButton ? 1 : 0));
        // The presence byte comes before the value so the reader knows whether to call readFloat;
        // a float alone could not express null.
        if (order == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(order);
        }
        // Must stay last to match the final readArrayList in the Parcel constructor.
        dest.writeList(settings);
    }

    public static final Creator<RegistrationSetting> CREATOR = new Creator<RegistrationSetting>() {
        @Override
        public RegistrationSetting createFromParcel(Parcel in) {
            return new RegistrationSetting(in);
        }

        @Override
        public RegistrationSetting[] newArray(int size) {
            return new RegistrationSetting[size];
        }
    };
}
