package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the ActiveAndroid stand-in (the ORM can't be had here): the table part of a
 * {@link Select} or {@link Delete}, with its where clause. The clause is SQL with ? marks; the
 * arguments are bound as parameters, never written into the SQL. Selected rows come back in the
 * order they were first saved.
 */
public final class From {
    private final Class<? extends Model> type;
    private final boolean select;
    private String where;
    private final List<String> arguments = new ArrayList<>();

    From(Class<? extends Model> type, boolean select) {
        this.type = type;
        this.select = select;
    }

    /** Adds a where clause (joined to an earlier one with AND), e.g. {@code where("userId = ?", id)}. */
    public From where(String clause, Object... args) {
        where = where == null ? clause : "(" + where + ") AND (" + clause + ")";
        if (args != null) {
            for (Object arg : args) {
                arguments.add(argument(arg));
            }
        }
        return this;
    }

    /** Select: the matching rows, an empty list when none. Delete: removes the matching rows. */
    public <T extends Model> List<T> execute() {
        return run(false);
    }

    /** Select: the first matching row, or null. Delete: removes the matching rows and returns null. */
    public <T extends Model> T executeSingle() {
        List<T> rows = run(true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T extends Model> List<T> run(boolean single) {
        TableInfo info = TableInfo.of(type);
        SQLiteDatabase db = info.database();
        String table = "\"" + info.getTableName() + "\"";
        String[] args = arguments.toArray(new String[0]);
        List<T> rows = new ArrayList<>();
        if (!select) {
            db.execSQL("DELETE FROM " + table + (where == null ? "" : " WHERE " + where), args);
            return rows;
        }
        String sql = "SELECT * FROM " + table + (where == null ? "" : " WHERE " + where)
                + " ORDER BY " + TableInfo.ID_COLUMN + (single ? " LIMIT 1" : "");
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                rows.add(info.<T>fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static String argument(Object arg) {
        if (arg == null) {
            return null;
        }
        if (arg instanceof Boolean) {
            return (Boolean) arg ? "1" : "0";
        }
        return String.valueOf(arg);
    }
}
