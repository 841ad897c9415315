// Stand-in for ActiveAndroid's Model (com.activeandroid), which no registry serves: a stored row
// with the "Id" key column; save inserts or updates it.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    Long id;

    public final Long getId() {
        return id;
    }

    public final Long save() {
        TableInfo table = TableInfo.of(getClass());
        ContentValues values = table.toValues(this);
        if (id != null) {
            values.put(TableInfo.ID, id);
        }
        id = ActiveAndroid.getDatabase().insertWithOnConflict(table.name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }
}
