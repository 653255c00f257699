package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for ActiveAndroid (com.michaelpardo:activeandroid), which can't be had here: no
 * registry serves it. Only what the app calls: it opens one SQLite database of the application
 * ("Application.db", through Android's own android.database.sqlite) and wraps its transactions.
 * Tables are created from the annotated model classes as each is first used ({@link TableInfo}).
 */
public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";

    private static Context applicationContext;
    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Opens the database of the context's application. Calling it again for the same application
     * does nothing, so both the Application and each screen may call it.
     */
    public static synchronized void initialize(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application == applicationContext && database != null && database.isOpen()) {
            return;
        }
        if (database != null && database.isOpen()) {
            database.close();
        }
        applicationContext = application;
        database = application.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        TableInfo.forgetCreatedTables();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return database;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
