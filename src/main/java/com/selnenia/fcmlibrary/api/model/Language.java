package com.selnenia.fcmlibrary.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A language the push server offers for the app's messages; only its name is read (its
 * "LanguageID" is what the register and settings calls send as "languageid").
 */
public class Language {

    @SerializedName("Name")
    private String name;

    public String getName() {
        return name;
    }
}
