package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for the ActiveAndroid library, which no registry serves: initialize opens the app's
 * SQLite database and dispose closes it. The app calls nothing else of it.
 */
public final class ActiveAndroid {

    private static SQLiteDatabase database;

    public static synchronized void initialize(Context context) {
        dispose();
        database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
    }

    public static synchronized void dispose() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
