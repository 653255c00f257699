package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Stand-in for ActiveAndroid's Select query (the ORM can't be had here: no registry serves it):
 * {@code new Select().from(Type.class).where("col = ?", value).execute()}.
 */
public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
