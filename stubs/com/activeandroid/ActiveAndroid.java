// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: a small object store on
// android.database.sqlite. It holds the open database; each Model class gets its table on first use.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Opens (or creates) the named database and the tables of the given models. A second call, as
     * from a new application instance, reopens it.
     */
    @SafeVarargs
    public static synchronized void initialize(Context context, String databaseName, Class<? extends Model>... models) {
        if (database != null) {
            database.close();
        }
        database = context.getApplicationContext().openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        TableInfo.reset();
        for (Class<? extends Model> model : models) {
            TableInfo.of(model);
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return database;
    }
}
