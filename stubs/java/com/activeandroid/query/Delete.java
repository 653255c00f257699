package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Stand-in for ActiveAndroid's Delete query (the ORM can't be had here: no registry serves it):
 * {@code new Delete().from(Type.class).where("col = ?", value).execute()}; without a where
 * clause every row of the table goes.
 */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
