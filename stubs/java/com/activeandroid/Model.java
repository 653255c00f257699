package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for ActiveAndroid's Model (the ORM can't be had here: no registry serves it). A
 * subclass annotated with {@link com.activeandroid.annotation.Table} is one row of that table.
 * Building an instance does not touch the database (Gson builds models too); {@link #save()}
 * inserts a new row, or updates the row the instance was loaded from or saved to before. A
 * model's row id is kept out of Gson (transient). Two models are equal when they are the same
 * row of the same table.
 */
public abstract class Model {
    /** The row id, null until saved or loaded; -1 after an insert that failed. */
    transient Long mId;

    /**
     * Inserts the row (a failed insert, e.g. a value already in a unique column, returns -1 and
     * leaves the table as it was) or updates it by row id. Returns the row id.
     */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = info.database();
        ContentValues values = info.toValues(this);
        if (mId == null) {
            mId = db.insert("\"" + info.getTableName() + "\"", null, values);
        } else {
            db.update("\"" + info.getTableName() + "\"", values, TableInfo.ID_COLUMN + " = ?", new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Model && mId != null) {
            Model other = (Model) obj;
            return mId.equals(other.mId)
                    && TableInfo.of(getClass()).getTableName().equals(TableInfo.of(other.getClass()).getTableName());
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        int hash = 31 * (mId == null ? super.hashCode() : mId.hashCode());
        return hash + 31 * TableInfo.of(getClass()).getTableName().hashCode();
    }
}
