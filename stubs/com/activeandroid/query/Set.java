// Stand-in for ActiveAndroid's Set (com.activeandroid.query), which no registry serves: an UPDATE
// statement; every value goes to SQLite as a bound parameter.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final Update update;
    private final String set;
    private String where;
    private final List<Object> args = new ArrayList<>();

    Set(Update update, String set, Object... args) {
        this.update = update;
        this.set = set;
        this.args.addAll(Arrays.asList(args));
    }

    public Set where(String where, Object... args) {
        this.where = this.where == null ? "(" + where + ")" : this.where + " AND (" + where + ")";
        this.args.addAll(Arrays.asList(args));
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + TableInfo.tableName(update.table) + " SET " + set + (where == null ? "" : " WHERE " + where);
        ActiveAndroid.getDatabase().execSQL(sql, From.bindable(args));
    }
}
