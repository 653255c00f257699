/*
 * Holds one nested setting entry parsed from JSON by Gson; because it is Serializable, it travels
 * inside a parent RegistrationSetting Parcel as a serialized object. Most primitive fields are
 * exposed through boxed getters and setters, so values are autoboxed on the way out and unboxed on
 * the way in.
 */
package com.selnenia.fcmlibrary.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SettingDetail implements Serializable {

    /**
     * Fixed so that Java serialization treats instances written before and after compatible class
     * changes as the same version.
     */
    private final static long serialVersionUID = 7795152465934178986L;
    @SerializedName("RegistrationSettingID")
    @Expose
    private int registrationSettingID;
    @Expose
    @SerializedName("ApplicationSettingsID")
    private int applicationSettingsID;
    @Expose
    @SerializedName("Name")
    private String name;
    @Expose
    @SerializedName("Value")
    private int value;
    @SerializedName("ParentID")
    @Expose
    private int parentID;
    @SerializedName("IsDefault")
    @Expose
    private boolean isDefault;
    @Expose
    @SerializedName("DisplayButton")
    private boolean displayButton;
    /**
     * Boxed, so unlike the other numeric fields it can be null.
     */
    @Expose
    @SerializedName("Order")
    private Float order;

    public int getRegistrationSettingID() {
        return registrationSettingID;
    }

    public void setRegistrationSettingID(int registrationSettingID) {
        this.registrationSettingID = registrationSettingID;
    }

    /**
     * Autoboxes the int field, so it never returns null; when Gson finds no value in the JSON the
     * field stays 0.
     */
    public Integer getApplicationSettingsID() {
        return applicationSettingsID;
    }

    /**
     * The Integer is unboxed into an int field, so passing null throws NullPointerException.
     */
    public void setApplicationSettingsID(Integer applicationSettingsID) {
        this.applicationSettingsID = applicationSettingsID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Integer getParentID() {
        return parentID;
    }

    public void setParentID(Integer parentID) {
        this.parentID = parentID;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Boolean getDisplayButton() {
        return displayButton;
    }

    public void setDisplayButton(Boolean displayButton) {
        this.displayButton = displayButton;
    }

    public Float getOrder() {
        return order;
    }

    public void setOrder(Float order) {
        this.order = order;
    }

}
