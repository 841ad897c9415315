// Stand-in for ActiveAndroid's From (com.activeandroid.query), which no registry serves: the body of
// a SELECT or DELETE with where, orderBy and limit; every value goes to SQLite as a bound parameter.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {
    private final Class<? extends Model> table;
    private final boolean delete;
    private String where;
    private final List<Object> args = new ArrayList<>();
    private String orderBy;
    private int limit = -1;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    /**
     * A second where is joined to the first with AND.
     */
    public From where(String where, Object... args) {
        this.where = this.where == null ? "(" + where + ")" : this.where + " AND (" + where + ")";
        this.args.addAll(Arrays.asList(args));
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Runs the statement: a select returns its rows, a delete returns null.
     */
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String name = TableInfo.tableName(table);
        String whereSql = where == null ? "" : " WHERE " + where;
        if (delete) {
            db.execSQL("DELETE FROM " + name + whereSql, bindable(args));
            return null;
        }
        String sql = "SELECT * FROM " + name + whereSql
                + (orderBy == null ? "" : " ORDER BY " + orderBy)
                + (limit < 0 ? "" : " LIMIT " + limit);
        Object[] values = bindable(args);
        String[] selectionArgs = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            selectionArgs[i] = values[i] == null ? null : String.valueOf(values[i]);
        }
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            while (cursor.moveToNext()) {
                list.add(TableInfo.fromCursor(table, cursor));
            }
        }
        return list;
    }

    static Object[] bindable(List<Object> args) {
        Object[] out = new Object[args.size()];
        for (int i = 0; i < out.length; i++) {
            Object v = args.get(i);
            out[i] = v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : v;
        }
        return out;
    }
}
