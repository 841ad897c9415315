// Stand-in for ActiveAndroid's Update (com.activeandroid.query), which no registry serves: starts an
// update of the rows of a Model class.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    final Class<? extends Model> table;

    public Update(Class<? extends Model> table) {
        this.table = table;
    }

    /**
     * set is an SQL assignment list such as "title=?"; args fill its placeholders.
     */
    public Set set(String set, Object... args) {
        return new Set(this, set, args);
    }
}
