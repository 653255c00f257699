package com.selnenia.fcmlibrary.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A language the push server offers for the app's messages; its id is what the register and
 * settings calls send as "languageid".
 */
public class Language {

    @SerializedName("LanguageID")
    private int languageID;
    @SerializedName("Name")
    private String name;

    public int getLanguageID() {
        return languageID;
    }

    public String getName() {
        return name;
    }
}
